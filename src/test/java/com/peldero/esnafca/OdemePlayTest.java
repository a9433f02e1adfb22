/*
 * Drives OdemePlay over the bridge while PlayYerine answers in place of Play's billing client.
 * Tests fill PlayYerine's static products, purchases, pending payment and queued response code
 * before calling, and its resetter clears them between tests. Most tests use playIle, because
 * without a package named com.android.vending OdemePlay answers PLAY_YOK. satinAl only finds
 * products fetched by an earlier urunler call in the same Sayfa. Rejections are read through
 * Sayfa.hata and kod, which give the error's message and short code.
 */
package com.peldero.esnafca;

import static com.peldero.esnafca.Sayfa.hata;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OdemePlay through the bridge, against the Play stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OdemePlayTest {

    /**
     * Builds one pricing phase in Play's ProductDetails JSON. mikro is the price in millionths of
     * the currency unit, so 49990000 stands for 49.99 TRY, shown as ₺49,99.
     */
    private static String faz(long mikro, String fiyat, String donem) {
        return "{\"priceAmountMicros\":" + mikro + ",\"priceCurrencyCode\":\"TRY\",\"formattedPrice\":\""
            + fiyat + "\",\"billingPeriod\":\"" + donem + "\",\"recurrenceMode\":1,\"billingCycleCount\":0}";
    }

    /** Monthly plan "ay": a promotional offer with a free week first, and the plan's own offer. */
    private static final String AYLIK = "{\"productId\":\"aylik\",\"type\":\"subs\",\"name\":\"Aylık\","
        + "\"title\":\"Aylık (Dükkanca)\",\"subscriptionOfferDetails\":["
        + "{\"basePlanId\":\"ay\",\"offerId\":\"deneme\",\"offerIdToken\":\"t-deneme\",\"pricingPhases\":["
        + faz(0, "Ücretsiz", "P1W") + "," + faz(49990000, "₺49,99", "P1M") + "]},"
        + "{\"basePlanId\":\"ay\",\"offerIdToken\":\"t-ay\",\"pricingPhases\":[" + faz(49990000, "₺49,99", "P1M") + "]},"
        + "{\"basePlanId\":\"yil\",\"offerId\":\"kampanya\",\"offerIdToken\":\"t-yil\",\"pricingPhases\":["
        + faz(399990000, "₺399,99", "P1Y") + "]}]}";

    /**
     * durum becomes purchaseState. The assertions below expect 1 to come out as alindi and 4 as
     * bekliyor.
     */
    private static String satinAlim(String token, int durum) {
        return "{\"orderId\":\"GPA." + token + "\",\"productIds\":[\"aylik\"],\"purchaseToken\":\"" + token
            + "\",\"purchaseState\":" + durum + ",\"acknowledged\":false,\"autoRenewing\":true,"
            + "\"obfuscatedAccountId\":\"hesap-1\"}";
    }

    /** The app with the Play Store installed, as a phone with Play has it. */
    private static Sayfa playIle() {
        Sayfa sayfa = new Sayfa();
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(sayfa.etkinlik.getPackageManager()).installPackage(play);
        return sayfa;
    }

    private static String kod(JSONObject yanit) throws Exception {
        return hata(yanit).optString("code");
    }

    // --- urunler ---

    @Test
    public void urunlerSonFazinFiyatiniVeEksikKimlikleriVerir() throws Exception {
        // Products are static in PlayYerine, so each test adds them again. Its resetter empties
        // them between tests.
        PlayYerine.urunEkle(AYLIK);
        JSONObject veri = playIle().cagir("OdemePlay", "urunler", "{\"idler\":[\"aylik\",\"yok\"]}")
            .getJSONObject("data");

        JSONObject urun = veri.getJSONArray("urunler").getJSONObject(0);
        assertEquals("aylik", urun.getString("id"));
        assertEquals("Aylık", urun.getString("ad"));
        // The first offer is the promotional deneme offer. fiyat, mikro and donem come from its
        // last phase, the paid monthly one, not from the free week.
        JSONObject deneme = urun.getJSONArray("teklifler").getJSONObject(0);
        assertEquals("ay", deneme.getString("temelPlan"));
        assertEquals("deneme", deneme.getString("teklif"));
        assertEquals("₺49,99", deneme.getString("fiyat"));
        assertEquals(49990000L, deneme.getLong("mikro"));
        assertEquals("TRY", deneme.getString("para"));
        assertEquals("P1M", deneme.getString("donem"));
        // All three offers are listed, including the one whose base plan is yil.
        assertEquals(3, urun.getJSONArray("teklifler").length());
        // Ids that Play did not return come back in eksik, in order.
        assertEquals("[\"yok\"]", veri.getJSONArray("eksik").toString());
    }

    @Test
    public void urunlerKimliksizVePlaysizReddedilir() throws Exception {
        Sayfa sayfa = new Sayfa();
        // Without com.android.vending a valid request answers PLAY_YOK.
        assertEquals("PLAY_YOK", kod(sayfa.cagir("OdemePlay", "urunler", "{\"idler\":[\"aylik\"]}")));
        // A missing or empty idler is rejected with idler yok even without Play, so the argument
        // check does not wait on Play.
        assertEquals("idler yok", hata(sayfa.cagir("OdemePlay", "urunler", "{}")).getString("message"));
        assertEquals("idler yok", hata(sayfa.cagir("OdemePlay", "urunler", "{\"idler\":[]}")).getString("message"));
    }

    // --- satinAl ---

    private static final String SATIN_AL =
        "{\"urun\":\"aylik\",\"temelPlan\":\"ay\",\"hesap\":\"hesap-1\"}";

    @Test
    public void satinAlOdenmedenBitenAkistaVazgecildi() throws Exception {
        PlayYerine.urunEkle(AYLIK);
        Sayfa sayfa = playIle();
        // Fetches the products first, since satinAl only knows products fetched earlier.
        sayfa.cagir("OdemePlay", "urunler", "{\"idler\":[\"aylik\"]}");
        // PlayYerine ends every flow unpaid unless told otherwise, and that cancellation becomes
        // VAZGECILDI.
        assertEquals("VAZGECILDI", kod(sayfa.cagir("OdemePlay", "satinAl", SATIN_AL)));
    }

    @Test
    public void satinAlOdenenPaketDegisikligiCozulurVeOlayDinleyiciyeGider() throws Exception {
        PlayYerine.urunEkle(AYLIK);
        PlayYerine.sonrakiAkisOdensin(satinAlim("t-yeni", 1));
        Sayfa sayfa = playIle();
        // The listener is only posted and not awaited, because its callback stays open. The event
        // it receives later is read by this id.
        String dinleyici = sayfa.gonder("OdemePlay", "addListener", "{\"eventName\":\"satinAlma\"}");
        sayfa.cagir("OdemePlay", "urunler", "{\"idler\":[\"aylik\"]}");

        JSONObject yanit = sayfa.cagir("OdemePlay", "satinAl",
            "{\"urun\":\"aylik\",\"temelPlan\":\"ay\",\"hesap\":\"hesap-1\",\"eskiToken\":\"t-eski\"}");

        assertTrue(yanit.toString(), yanit.getBoolean("success"));
        JSONArray alinanlar = yanit.getJSONObject("data").getJSONArray("satinAlmalar");
        assertEquals("t-yeni", alinanlar.getJSONObject(0).getString("token"));
        // The satinAl answer arrived first, and the event for the listener's id was kept by Sayfa
        // until this read.
        JSONObject olay = sayfa.yanit(dinleyici).getJSONObject("data");
        assertEquals("TAMAM", olay.getString("kod"));
        assertEquals("t-yeni", olay.getJSONArray("satinAlmalar").getJSONObject(0).getString("token"));
    }

    @Test
    public void satinAlBilinmeyenPaketVeEksikBilgiReddedilir() throws Exception {
        PlayYerine.urunEkle(AYLIK);
        Sayfa sayfa = playIle();
        // Before any urunler call, even a known product is URUN_YOK.
        assertEquals("URUN_YOK", kod(sayfa.cagir("OdemePlay", "satinAl", SATIN_AL)));
        sayfa.cagir("OdemePlay", "urunler", "{\"idler\":[\"aylik\"]}");
        // "yil" has only a promotional offer, so the plan's own offer is missing
        assertEquals("URUN_YOK", kod(sayfa.cagir("OdemePlay", "satinAl",
            "{\"urun\":\"aylik\",\"temelPlan\":\"yil\",\"hesap\":\"hesap-1\"}")));
        // A missing hesap is rejected as eksik bilgi.
        assertEquals("eksik bilgi", hata(sayfa.cagir("OdemePlay", "satinAl",
            "{\"urun\":\"aylik\",\"temelPlan\":\"ay\"}")).getString("message"));
        String uzun = "{\"urun\":\"aylik\",\"temelPlan\":\"ay\",\"hesap\":\"" + "h".repeat(65) + "\"}";
        // A 65-character hesap is rejected the same way as a missing one.
        assertEquals("eksik bilgi", hata(sayfa.cagir("OdemePlay", "satinAl", uzun)).getString("message"));
    }

    // --- satinAlinanlar ---

    @Test
    public void satinAlinanlarPlaydekiAbonelikleriSekillendirir() throws Exception {
        Sayfa sayfa = playIle();
        // With nothing held in PlayYerine the list is empty, not absent.
        JSONObject bos = sayfa.cagir("OdemePlay", "satinAlinanlar", "{}");
        assertEquals(0, bos.getJSONObject("data").getJSONArray("satinAlmalar").length());

        // Two purchases are held, one with state 1 and one with state 4.
        PlayYerine.satinAlimEkle(satinAlim("t-1", 1));
        PlayYerine.satinAlimEkle(satinAlim("t-2", 4));
        JSONArray liste = sayfa.cagir("OdemePlay", "satinAlinanlar", "{}")
            .getJSONObject("data").getJSONArray("satinAlmalar");
        JSONObject alinan = liste.getJSONObject(0);
        assertEquals("t-1", alinan.getString("token"));
        assertEquals("[\"aylik\"]", alinan.getJSONArray("urunler").toString());
        assertEquals("alindi", alinan.getString("durum"));
        // siparis is Play's orderId, here GPA. followed by the token.
        assertEquals("GPA.t-1", alinan.getString("siparis"));
        assertFalse(alinan.getBoolean("onaylandi"));
        assertTrue(alinan.getBoolean("yenileniyor"));
        assertEquals("hesap-1", alinan.getString("hesap"));
        assertEquals("bekliyor", liste.getJSONObject(1).getString("durum"));
    }

    // --- yonet ---

    @Test
    public void yonetPlayAboneliklerSayfasiniAcar() throws Exception {
        // yonet only opens a page, so it works without Play installed.
        Sayfa sayfa = new Sayfa();
        assertTrue(sayfa.cagir("OdemePlay", "yonet", "{}").getBoolean("success"));
        Intent genel = shadowOf(sayfa.etkinlik.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, genel.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", genel.getDataString());

        sayfa.cagir("OdemePlay", "yonet", "{\"urun\":\"aylık paket\"}");
        // The product is percent-encoded as UTF-8, so ı becomes %C4%B1 and the space becomes %20
        // rather than +. The app's package name is appended after it.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=ayl%C4%B1k%20paket"
                + "&package=com.peldero.esnafca",
            shadowOf(sayfa.etkinlik.getApplication()).getNextStartedActivity().getDataString());
    }

    // --- reddet ---

    @Test
    public void playHatasiKisaKodaVeMesajaCevrilir() throws Exception {
        Sayfa sayfa = playIle();
        // A failed setup rejects the waiting call; the next call connects again.
        PlayYerine.sonrakiYanit(BillingResponseCode.BILLING_UNAVAILABLE, "");
        JSONObject hata = hata(sayfa.cagir("OdemePlay", "satinAlinanlar", "{}"));
        assertEquals("PLAY_YOK", hata.getString("code"));
        assertEquals("Google Play hata: 3", hata.getString("message"));
        // The failed setup is not kept, so the next call connects again and succeeds.
        assertTrue(sayfa.cagir("OdemePlay", "satinAlinanlar", "{}").getBoolean("success"));

        // ITEM_UNAVAILABLE maps to URUN_YOK and keeps Play's own debug message.
        PlayYerine.sonrakiYanit(BillingResponseCode.ITEM_UNAVAILABLE, "ürün kapalı");
        hata = hata(sayfa.cagir("OdemePlay", "satinAlinanlar", "{}"));
        assertEquals("URUN_YOK", hata.getString("code"));
        assertEquals("ürün kapalı", hata.getString("message"));
        PlayYerine.sonrakiYanit(BillingResponseCode.DEVELOPER_ERROR, "");
        // A code with no mapping of its own, such as DEVELOPER_ERROR, becomes the general HATA.
        assertEquals("HATA", kod(sayfa.cagir("OdemePlay", "satinAlinanlar", "{}")));
    }
}
