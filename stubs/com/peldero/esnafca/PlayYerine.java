/*
 * STAND-IN for Google Play's billing side (the Play Store app and its billing service on the
 * phone), which cannot be had here. It is a Robolectric shadow of the Play Billing Library's
 * BillingClientImpl, registered in src/test/resources/robolectric.properties, with only the
 * members OdemePlay calls. It connects, holds no product and no purchase, and every purchase flow
 * ends unpaid (USER_CANCELED). Only a test's own call adds products or purchases, makes a flow end
 * with a purchase, or sets the response code of the next answer.
 */
package com.peldero.esnafca;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class PlayYerine {

    /** Ürün kimliğinden ProductDetails JSON'una; yalnızca testler ekler. */
    private static final Map<String, String> urunler = new LinkedHashMap<>();
    private static final List<Purchase> satinAlimlar = new ArrayList<>();
    /** Sıradaki akışın biteceği satın alma; null ise akış ödenmeden biter. */
    private static Purchase odenecek;
    private static BillingResult siradakiYanit;

    private PurchasesUpdatedListener dinleyici;
    private boolean hazir;

    // --- Testlerin çağrıları ---

    /** Adds a product, given as Play's ProductDetails JSON (productId, type, name, offers). */
    public static void urunEkle(String json) throws Exception {
        urunler.put(new JSONObject(json).getString("productId"), json);
    }

    /** Adds a purchase, given as Play's Purchase JSON, to what queryPurchasesAsync answers. */
    public static void satinAlimEkle(String json) throws Exception {
        satinAlimlar.add(new Purchase(json, "imza"));
    }

    /** Makes the next purchase flow end paid, with this purchase, which is then held too. */
    public static void sonrakiAkisOdensin(String json) throws Exception {
        odenecek = new Purchase(json, "imza");
    }

    /** The next answer, of whichever member answers first, carries this code and message. */
    public static void sonrakiYanit(int kod, String mesaj) {
        siradakiYanit = sonuc(kod, mesaj);
    }

    @Resetter
    public static void sifirla() {
        urunler.clear();
        satinAlimlar.clear();
        odenecek = null;
        siradakiYanit = null;
    }

    // --- BillingClientImpl ---

    @Implementation
    protected void __constructor__(String surum, PendingPurchasesParams bekleyenler, Context baglam,
            PurchasesUpdatedListener dinleyici,
            @ClassName("com.android.billingclient.api.zzb") Object b,
            @ClassName("com.android.billingclient.api.zzch") Object ch,
            ExecutorService yurutucu, BillingClient.Builder kurucu) {
        this.dinleyici = dinleyici;
    }

    @Implementation
    protected void startConnection(BillingClientStateListener durumDinleyici) {
        // Reports the result to the listener at once on the calling thread and binds to no
        // service, whereas the real client connects to Play and reports later.
        BillingResult sonuc = yanit();
        hazir = sonuc.getResponseCode() == BillingResponseCode.OK;
        durumDinleyici.onBillingSetupFinished(sonuc);
    }

    @Implementation
    protected boolean isReady() {
        return hazir;
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams parametre,
            ProductDetailsResponseListener yanitDinleyici) throws Exception {
        List<ProductDetails> bulunan = new ArrayList<>();
        List<UnfetchedProduct> eksik = new ArrayList<>();
        for (Object o : parametre.zza()) {
            QueryProductDetailsParams.Product urun = (QueryProductDetailsParams.Product) o;
            String json = urunler.get(urun.zza());
            if (json != null) {
                // ProductDetails(String) is package-private in the library
                Constructor<ProductDetails> yapici =
                    ProductDetails.class.getDeclaredConstructor(String.class);
                yapici.setAccessible(true);
                bulunan.add(yapici.newInstance(json));
            } else {
                eksik.add(UnfetchedProduct.fromJson(new JSONObject()
                    .put("productId", urun.zza()).put("type", urun.zzb()).toString()));
            }
        }
        yanitDinleyici.onProductDetailsResponse(yanit(),
            QueryProductDetailsResult.create(bulunan, eksik));
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity etkinlik, BillingFlowParams parametre) {
        // No purchase screen is opened. The real client shows Play's purchase screen over the
        // activity, and here the result is only posted to the main looper.
        BillingResult baslama = yanit();
        if (baslama.getResponseCode() == BillingResponseCode.OK) {
            Purchase alim = odenecek;
            odenecek = null;
            if (alim != null) satinAlimlar.add(alim);
            // Play's screen closes after launchBillingFlow has returned
            new Handler(Looper.getMainLooper()).post(() -> dinleyici.onPurchasesUpdated(
                alim == null ? sonuc(BillingResponseCode.USER_CANCELED, "") : sonuc(BillingResponseCode.OK, ""),
                alim == null ? null : Collections.singletonList(alim)));
        }
        return baslama;
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams parametre,
            PurchasesResponseListener yanitDinleyici) {
        // The query's product type is ignored and every held purchase is returned. The real client
        // answers only with purchases of the queried type.
        yanitDinleyici.onQueryPurchasesResponse(yanit(), new ArrayList<>(satinAlimlar));
    }

    private static BillingResult yanit() {
        BillingResult sonuc = siradakiYanit == null ? sonuc(BillingResponseCode.OK, "") : siradakiYanit;
        siradakiYanit = null;
        return sonuc;
    }

    private static BillingResult sonuc(int kod, String mesaj) {
        return BillingResult.newBuilder().setResponseCode(kod).setDebugMessage(mesaj).build();
    }
}
