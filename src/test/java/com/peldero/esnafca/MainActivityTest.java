package com.peldero.esnafca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void baslangictaBesEklentiKoprude() throws Exception {
        Sayfa sayfa = new Sayfa();
        for (String ad : new String[] {"KurulumKaynagi", "PencereRengi", "GaleriKaydet", "OdemePlay", "FirebaseDurum"}) {
            assertNotNull(ad, sayfa.kopru.getPlugin(ad));
            assertNotNull(ad, sayfa.kopru.getPlugin(ad).getInstance());
        }
    }

    private static int arkaPlan(Sayfa sayfa) {
        return ((ColorDrawable) sayfa.etkinlik.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void pencereRengiVerilenRengiVeVarsayilaniUygular() throws Exception {
        Sayfa sayfa = new Sayfa();
        assertTrue(sayfa.cagir("PencereRengi", "ayarla", "{\"renk\":\"#112233\"}").getBoolean("success"));
        assertEquals(Color.parseColor("#112233"), arkaPlan(sayfa));
        assertTrue(sayfa.cagir("PencereRengi", "ayarla", "{}").getBoolean("success"));
        assertEquals(Color.parseColor("#FFF7EC"), arkaPlan(sayfa));
    }

    @Test
    public void pencereRengiCozulemeyenRengiReddeder() throws Exception {
        Sayfa sayfa = new Sayfa();
        JSONObject y = sayfa.cagir("PencereRengi", "ayarla", "{\"renk\":\"#FFF\"}");
        assertFalse(y.getBoolean("success"));
        assertEquals("renk geçersiz", y.getJSONObject("error").getString("message"));
    }
}
