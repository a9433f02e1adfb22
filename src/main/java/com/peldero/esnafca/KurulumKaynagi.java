/*
 * Asks the package manager which package installed this app, using the API that fits the running
 * SDK level, and resolves the page's call with that name. The page always receives the key kaynak,
 * holding either a package name or null.
 */
package com.peldero.esnafca;

import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * KurulumKaynagi — uygulamayı kuran mağazanın paket adını bildirir.
 *
 * KurulumKaynagi.al() { kaynak } ile çözülür: Google Play'den kurulduysa
 * 'com.android.vending'. Android bir kaynak kaydetmemişse (dosyadan ya da
 * adb ile kurulum) kaynak null olur.
 */
@CapacitorPlugin(name = "KurulumKaynagi")
public class KurulumKaynagi extends Plugin {

    @PluginMethod
    public void al(PluginCall cagri) {
        PackageManager paketler = getContext().getPackageManager();
        String paket = getContext().getPackageName();
        String kaynak;
        try {
            // getInstallerPackageName is deprecated from Android 11 on, where InstallSourceInfo
            // replaces it.
            kaynak = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? paketler.getInstallSourceInfo(paket).getInstallingPackageName()
                : paketler.getInstallerPackageName(paket);
        } catch (PackageManager.NameNotFoundException e) {
            // Only getInstallSourceInfo declares this checked exception. Here the app queries its
            // own package name, and a failure gives the same null the page sees when no installer
            // was recorded.
            kaynak = null;
        }
        JSObject geri = new JSObject();
        // JSONObject.NULL keeps the key, so the page reads null rather than undefined.
        geri.put("kaynak", kaynak == null ? JSONObject.NULL : kaynak);
        cagri.resolve(geri);
    }
}
