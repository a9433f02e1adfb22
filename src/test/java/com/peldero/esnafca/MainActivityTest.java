/*
 * Starts MainActivity and checks that the bridge holds a live instance for each of the five
 * plugins the tests call, using the plugin name as the assertion message.
 */
package com.peldero.esnafca;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void baslangictaBesEklentiKoprudeYuklu() throws Exception {
        Sayfa sayfa = new Sayfa();
        for (String ad : new String[] {"KurulumKaynagi", "PencereRengi", "GaleriKaydet", "OdemePlay", "FirebaseDurum"}) {
            assertNotNull(ad, sayfa.kopru.getPlugin(ad).getInstance());
        }
    }
}
