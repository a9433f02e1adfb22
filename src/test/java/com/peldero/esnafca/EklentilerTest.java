/*
 * Each test starts a fresh MainActivity through Sayfa and calls one plugin method with JSON
 * options, as the page would. It checks the bridge's answer together with the Android side effect
 * the call should leave: the window background for PencereRengi, the MediaStore insert, write,
 * update or delete for GaleriKaydet, and the recorded install source for KurulumKaynagi.
 * Robolectric's shadows record these effects, so the assertions read them back from the shadows
 * rather than from a device.
 */
package com.peldero.esnafca;

import static com.peldero.esnafca.Sayfa.hata;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** PencereRengi, GaleriKaydet, KurulumKaynagi and FirebaseDurum, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class EklentilerTest {

    // --- PencereRengi ---

    private static int arkaPlan(Sayfa sayfa) {
        // The cast fails with ClassCastException unless the decor view's background is a plain
        // ColorDrawable, so both tests also require that kind of drawable.
        return ((ColorDrawable) sayfa.etkinlik.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void pencereRengiVerilenRengiVeVarsayilaniUygular() throws Exception {
        Sayfa sayfa = new Sayfa();
        assertTrue(sayfa.cagir("PencereRengi", "ayarla", "{\"renk\":\"#112233\"}").getBoolean("success"));
        assertEquals(Color.parseColor("#112233"), arkaPlan(sayfa));
        // Empty options must still succeed and give #FFF7EC, the default this test expects when
        // renk is absent.
        assertTrue(sayfa.cagir("PencereRengi", "ayarla", "{}").getBoolean("success"));
        assertEquals(Color.parseColor("#FFF7EC"), arkaPlan(sayfa));
    }

    @Test
    public void pencereRengiCozulemeyenRengiReddeder() throws Exception {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name, so the three-digit #FFF
        // cannot be parsed and must come back as the plugin's rejection.
        assertEquals("renk geçersiz",
            hata(new Sayfa().cagir("PencereRengi", "ayarla", "{\"renk\":\"#FFF\"}")).getString("message"));
    }

    // --- GaleriKaydet ---

    /** The uri ShadowContentResolver gives the first insert. */
    private static final Uri KAYIT =
        Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");

    @Test
    public void galeriKaydetBaytlariBekleyenKaydaYazipYayinlar() throws Exception {
        Sayfa sayfa = new Sayfa();
        ShadowContentResolver cozumleyici = shadowOf(sayfa.etkinlik.getContentResolver());
        ByteArrayOutputStream yazilan = new ByteArrayOutputStream();
        // Any openOutputStream on KAYIT now writes into yazilan, so the test can read back exactly
        // the bytes the plugin wrote.
        cozumleyici.registerOutputStream(KAYIT, yazilan);

        JSONObject yanit = sayfa.cagir("GaleriKaydet", "kaydet",
            "{\"ad\":\"fis.png\",\"veri\":\"AQID\",\"tur\":\"image/png\"}");

        assertTrue(yanit.getBoolean("success"));
        // The decoded bytes of veri must reach the stream unchanged and in order.
        assertArrayEquals(new byte[] {1, 2, 3}, yazilan.toByteArray());
        ContentValues eklenen = cozumleyici.getInsertStatements().get(0).getContentValues();
        assertEquals("fis.png", eklenen.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", eklenen.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Dükkanca", eklenen.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The record is inserted as pending, which hides it from other apps while the bytes are
        // being written.
        assertEquals(1, (int) eklenen.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        ShadowContentResolver.UpdateStatement guncelleme = cozumleyici.getUpdateStatements().get(0);
        assertEquals(KAYIT, guncelleme.getUri());
        // The update publishes the record by changing IS_PENDING alone, to 0, and touches no other
        // column.
        assertEquals(1, guncelleme.getContentValues().size());
        assertEquals(0, (int) guncelleme.getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // A successful save deletes nothing.
        assertTrue(cozumleyici.getDeletedUris().isEmpty());
    }

    @Test
    public void galeriKaydetBozukBase64KaydiSilipReddeder() throws Exception {
        Sayfa sayfa = new Sayfa();
        ShadowContentResolver cozumleyici = shadowOf(sayfa.etkinlik.getContentResolver());
        // A single base64 character cannot decode, and android.util.Base64 throws with the message
        // bad base-64, which the plugin passes on after kaydedilemedi.
        assertEquals("kaydedilemedi: bad base-64",
            hata(sayfa.cagir("GaleriKaydet", "kaydet", "{\"ad\":\"fis.png\",\"veri\":\"A\"}")).getString("message"));
        // KAYIT being deleted shows the record was inserted before decoding failed. The missing
        // update shows it was never published.
        assertEquals(KAYIT, cozumleyici.getDeletedUris().get(0));
        assertTrue(cozumleyici.getUpdateStatements().isEmpty());
    }

    @Test
    public void galeriKaydetEksikBilgiyiVeEskiAndroiduKayitAcmadanReddeder() throws Exception {
        Sayfa sayfa = new Sayfa();
        assertEquals("ad ya da veri yok",
            hata(sayfa.cagir("GaleriKaydet", "kaydet", "{\"ad\":\"fis.png\"}")).getString("message"));
        assertEquals("ad ya da veri yok",
            hata(sayfa.cagir("GaleriKaydet", "kaydet", "{\"veri\":\"AQID\"}")).getString("message"));
        int surum = Build.VERSION.SDK_INT;
        // Lowers SDK_INT to P, below Q, where MediaStore's RELATIVE_PATH and IS_PENDING columns
        // begin. The plugin must then answer ESKI.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("ESKI", hata(sayfa.cagir("GaleriKaydet", "kaydet",
                "{\"ad\":\"fis.png\",\"veri\":\"AQID\"}")).getString("code"));
        } finally {
            // Restored in finally, so a failing assertion cannot leave the rest of this test
            // running on API 28.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", surum);
        }
        // Neither the calls missing ad or veri nor the old-Android call may have inserted a row.
        assertTrue(shadowOf(sayfa.etkinlik.getContentResolver()).getInsertStatements().isEmpty());
    }

    // --- KurulumKaynagi ---

    @Test
    public void kurulumKaynagiKaydedilenMagazayiYoksaNullVerir() throws Exception {
        Sayfa sayfa = new Sayfa();
        // A fresh Robolectric package manager records no installer, so kaynak must be present with
        // the value JSON null.
        assertTrue(sayfa.cagir("KurulumKaynagi", "al", "{}").getJSONObject("data").isNull("kaynak"));
        // Records Play as this app's install source, so the second call returns that package name.
        shadowOf(sayfa.etkinlik.getPackageManager())
            .setInstallSourceInfo(sayfa.etkinlik.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending",
            sayfa.cagir("KurulumKaynagi", "al", "{}").getJSONObject("data").getString("kaynak"));
    }

    // --- FirebaseDurum ---

    @Test
    public void firebaseDurumAyarsizDerlemedeHazirDegil() throws Exception {
        // This build defines no non-empty google_app_id, so hazir is false.
        JSONObject yanit = new Sayfa().cagir("FirebaseDurum", "durum", "{}");
        assertFalse(yanit.getJSONObject("data").getBoolean("hazir"));
    }
}
