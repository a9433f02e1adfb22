/*
 * Starts the Capacitor bridge activity with the app's five native plugins registered first, so
 * super.onCreate builds the bridge with them.
 */
package com.peldero.esnafca;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Yerel eklentiler super.onCreate'ten önce kaydedilir
        registerPlugin(KurulumKaynagi.class);
        registerPlugin(PencereRengi.class);
        registerPlugin(GaleriKaydet.class);
        registerPlugin(OdemePlay.class);
        registerPlugin(FirebaseDurum.class);
        super.onCreate(savedInstanceState);
    }
}
