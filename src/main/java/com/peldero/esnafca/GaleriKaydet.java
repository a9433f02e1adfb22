/*
 * Decodes a Base64 payload sent from the web layer and saves it as an image entry in the shared
 * Pictures collection through MediaStore. The entry is inserted with IS_PENDING set to 1, filled
 * through an output stream, then switched to 0 so other apps only see a finished file. Any failure
 * after the insert deletes the half-written entry before the call is rejected.
 */
package com.peldero.esnafca;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * Base64 olarak gelen dosyayı MediaStore ile Dükkanca galeri klasörüne yazar.
 */
@CapacitorPlugin(name = "GaleriKaydet")
public class GaleriKaydet extends Plugin {

    @PluginMethod
    public void kaydet(PluginCall cagri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // RELATIVE_PATH ve IS_PENDING Android 10 öncesinde yok
            cagri.reject("Android 10 öncesi", "ESKI");
            return;
        }

        String ad = cagri.getString("ad");
        String veri = cagri.getString("veri");
        // The MIME type falls back to image/jpeg when tur is omitted; ad and veri have no default,
        // so missing either one rejects the call.
        String tur = cagri.getString("tur", "image/jpeg");
        if (ad == null || veri == null) {
            cagri.reject("ad ya da veri yok");
            return;
        }

        ContentResolver cozumleyici = getContext().getContentResolver();
        ContentValues degerler = new ContentValues();
        degerler.put(MediaStore.Images.Media.DISPLAY_NAME, ad);
        degerler.put(MediaStore.Images.Media.MIME_TYPE, tur);
        degerler.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Dükkanca");
        degerler.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = null;
        try {
            uri = cozumleyici.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                degerler);
            if (uri == null) {
                throw new IllegalStateException("galeri kaydı açılamadı");
            }
            // Base64.decode throws on malformed input, and because the entry already exists at
            // this point, the catch below removes it.
            byte[] bayt = Base64.decode(veri, Base64.DEFAULT);
            try (OutputStream akis = cozumleyici.openOutputStream(uri)) {
                if (akis == null) {
                    throw new IllegalStateException("galeriye yazılamadı");
                }
                akis.write(bayt);
            }
            // The cleared ContentValues make the update send only IS_PENDING, so the name, type
            // and path stay as they were inserted.
            degerler.clear();
            degerler.put(MediaStore.Images.Media.IS_PENDING, 0);
            cozumleyici.update(uri, degerler, null, null);
            cagri.resolve();
        } catch (Exception e) {
            // uri is still null when the insert itself failed, so there is nothing to delete; a
            // failed delete is swallowed so the caller gets the original error message.
            if (uri != null) {
                try { cozumleyici.delete(uri, null, null); } catch (Exception silinemedi) { /* bırak */ }
            }
            cagri.reject("kaydedilemedi: " + e.getMessage());
        }
    }
}
