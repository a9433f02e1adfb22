package com.peldero.esnafca;

import android.graphics.Color;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * PencereRengi — Android Activity penceresinin arka plan rengini ayarlar.
 *
 * PencereRengi.ayarla({ renk: '#FFF7EC' }) çağrıldığında Activity'nin
 * arka planını verilen renk olarak değiştirir. Renk verilmezse '#FFF7EC'
 * kullanılır; çözümlenemeyen renk reddedilir.
 */
@CapacitorPlugin(name = "PencereRengi")
public class PencereRengi extends Plugin {

    @PluginMethod
    public void ayarla(PluginCall call) {
        final int renk;
        try {
            // parseColor throws IllegalArgumentException for input it cannot parse, such as "#FFF"
            // or "FFF7EC".
            renk = Color.parseColor(call.getString("renk", "#FFF7EC"));
        } catch (IllegalArgumentException e) {
            call.reject("renk geçersiz");
            return;
        }

        // Views may only be changed on the UI thread; resolving there makes the caller wait until
        // the color is applied.
        getActivity().runOnUiThread(() -> {
            getActivity().getWindow().getDecorView().setBackgroundColor(renk);
            call.resolve();
        });
    }
}
