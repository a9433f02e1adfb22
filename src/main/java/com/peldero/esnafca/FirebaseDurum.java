/*
 * Resolves the page's call with one boolean, found by looking the resource up by name at run time
 * in the app's own package.
 */
package com.peldero.esnafca;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * FirebaseDurum — bu derlemede Firebase ayarlarının olup olmadığını bildirir.
 *
 * FirebaseDurum.durum() { hazir } ile çözülür: boş olmayan bir google_app_id
 * metin kaynağı varsa true, yoksa false.
 */
@CapacitorPlugin(name = "FirebaseDurum")
public class FirebaseDurum extends Plugin {

    @PluginMethod
    public void durum(PluginCall cagri) {
        // Looked up by name, so the ids in the committed R do not matter.
        int kimlik = getContext().getResources()
            .getIdentifier("google_app_id", "string", getContext().getPackageName());
        JSObject geri = new JSObject();
        // getIdentifier gives 0 when no such string exists, and the && stops getString(0) from
        // running, since getString(0) would throw Resources.NotFoundException. An existing but
        // empty value also counts as not ready.
        geri.put("hazir", kimlik != 0 && !getContext().getString(kimlik).isEmpty());
        cagri.resolve(geri);
    }
}
