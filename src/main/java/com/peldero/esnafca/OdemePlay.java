/*
 * Bridges Google Play Billing subscription purchases to the web layer as a Capacitor plugin. Each
 * method that talks to Play goes through bagli, which runs the work at once on a ready client or
 * queues it behind one shared connection attempt, then runs or rejects the queue when setup
 * finishes or the service disconnects. urunler must be called before satinAl, because satinAl
 * looks up the ProductDetails that urunler caches by product id. satinAl parks its call in
 * satinAlmaCagrisi, and onPurchasesUpdated answers that call and also broadcasts every update as a
 * satinAlma event.
 */
package com.peldero.esnafca;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Google Play ile abonelik satın alma eklentisi.
 */
@CapacitorPlugin(name = "OdemePlay")
public class OdemePlay extends Plugin implements PurchasesUpdatedListener {

    /**
     * ProductDetails cached by product id from urunler results; re-queries overwrite entries,
     * nothing removes them, and satinAl only reads from here.
     */
    private final Map<String, ProductDetails> urunler = new ConcurrentHashMap<>();
    private BillingClient istemci;

    // --- Kurulum ---

    @Override
    public void load() {
        // The client is built once when the plugin loads, with this plugin as the purchase
        // listener and pending purchases enabled for one-time products.
        istemci = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build())
            .build();
    }

    // Sürmekte olan satın alma akışını başlatan çağrı
    private PluginCall satinAlmaCagrisi;
    /**
     * Calls waiting for the connection that is being opened, guarded by their own monitor together
     * with baglaniyor, which stays true from the first queued call until setup finishes or the
     * service disconnects.
     */
    private final List<Is> bekleyenIsler = new ArrayList<>();
    private boolean baglaniyor = false;

    // --- Yardımcılar ---

    /** İşi, bağlantı gerekiyorsa kurulduktan sonra çalıştır. */
    private void bagli(PluginCall cagri, Runnable is) {
        // A ready client skips both the Play check and the queue, so the work runs on the caller's
        // thread.
        if (istemci.isReady()) {
            is.run();
            return;
        }
        // Only checks that the Play Store package is installed; without it the call is rejected
        // with PLAY_YOK and no connection is attempted.
        if (!playVar()) {
            cagri.reject("Bu telefonda Google Play yok", "PLAY_YOK");
            return;
        }
        synchronized (bekleyenIsler) {
            bekleyenIsler.add(new Is(cagri, is));
            // The call is queued before baglaniyor is checked, so later callers are served by the
            // first attempt's callback; for example, three urunler calls made before setup trigger
            // one startConnection and three runs.
            if (baglaniyor) return; // bağlantı zaten açılıyor; aynı anda ikinci isteme
            baglaniyor = true;
        }
        istemci.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult hazirlik) {
                // The setup code is stored before the queue is released so that reddet can use it
                // for later failures.
                sonKurulum = hazirlik.getResponseCode();
                List<Is> tumu;
                synchronized (bekleyenIsler) {
                    baglaniyor = false;
                    // The queue is copied and cleared under the lock, and the tasks then run
                    // without holding it; any call that arrives after this point starts a fresh
                    // attempt.
                    tumu = new ArrayList<>(bekleyenIsler);
                    bekleyenIsler.clear();
                }
                boolean tamam = hazirlik.getResponseCode() == BillingResponseCode.OK;
                for (Is i : tumu) {
                    if (tamam) i.is.run();
                    else reddet(i.cagri, hazirlik);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                List<Is> tumu;
                synchronized (bekleyenIsler) {
                    baglaniyor = false;
                    tumu = new ArrayList<>(bekleyenIsler);
                    bekleyenIsler.clear();
                }
                // Queued calls are rejected with AG and nothing reconnects here; because the
                // client is no longer ready, the next bagli call starts a new attempt.
                for (Is i : tumu) i.cagri.reject("Google Play bağlantısı koptu", "AG");
            }
        });
    }

    /** Son bağlantı kurulumunun Play yanıt kodu. */
    private volatile int sonKurulum = BillingResponseCode.OK;

    /**
     * Rejects with Play's debug message, or "Google Play hata: " plus the numeric code when that
     * message is null or empty, and with the string code from kod.
     */
    private void reddet(PluginCall cagri, BillingResult sonuc) {
        int kod = sonuc.getResponseCode();
        // Bağlantı kopmuşsa ve kurulum Play'in kullanılamadığını bildirmişse o kod raporlanır
        if (kod == BillingResponseCode.SERVICE_DISCONNECTED
            && (sonKurulum == BillingResponseCode.BILLING_UNAVAILABLE
             || sonKurulum == BillingResponseCode.SERVICE_UNAVAILABLE)) {
            // For example, a later query that fails with SERVICE_DISCONNECTED after a setup that
            // returned BILLING_UNAVAILABLE is reported as PLAY_YOK instead of AG.
            kod = sonKurulum;
        }
        String mesaj = sonuc.getDebugMessage() == null || sonuc.getDebugMessage().isEmpty()
            ? "Google Play hata: " + kod
            : sonuc.getDebugMessage();
        cagri.reject(mesaj, kod(kod));
    }

    /**
     * Collapses Play response codes into the web-facing codes: timeouts, disconnects and network
     * errors become AG, unavailable billing or service and unsupported features become PLAY_YOK,
     * and any unlisted code becomes HATA.
     */
    private static String kod(int kodu) {
        switch (kodu) {
            case BillingResponseCode.OK:
                return "TAMAM";
            case BillingResponseCode.USER_CANCELED:
                return "VAZGECILDI";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ZATEN_VAR";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "URUN_YOK";
            case BillingResponseCode.SERVICE_TIMEOUT:
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.NETWORK_ERROR:
                return "AG";
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "PLAY_YOK";
            default:
                return "HATA";
        }
    }

    /** Google Play Store uygulaması kurulu mu. */
    private boolean playVar() {
        try {
            getContext().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the JSON shape used both by the satinAlma event and by method results. Any state
     * other than purchased or pending becomes bilinmiyor, and hesap is null when Play returns no
     * account identifiers.
     */
    private static JSObject satinAlmaJs(Purchase satinAlim) {
        JSObject obj = new JSObject();
        obj.put("token", satinAlim.getPurchaseToken());
        JSArray urunList = new JSArray();
        for (String u : satinAlim.getProducts()) urunList.put(u);
        obj.put("urunler", urunList);
        int durum = satinAlim.getPurchaseState();
        obj.put("durum",
            durum == Purchase.PurchaseState.PURCHASED ? "alindi" :
            durum == Purchase.PurchaseState.PENDING ? "bekliyor" : "bilinmiyor");
        obj.put("siparis", satinAlim.getOrderId());
        obj.put("onaylandi", satinAlim.isAcknowledged());
        obj.put("yenileniyor", satinAlim.isAutoRenewing());
        AccountIdentifiers hesapKimligi = satinAlim.getAccountIdentifiers();
        obj.put("hesap", hesapKimligi == null ? null : hesapKimligi.getObfuscatedAccountId());
        return obj;
    }

    private static JSArray satinAlmalarJs(List<Purchase> liste) {
        JSArray dizi = new JSArray();
        // A null purchase list yields an empty array instead of failing.
        if (liste != null) for (Purchase s : liste) dizi.put(satinAlmaJs(s));
        return dizi;
    }

    /** Verilen abonelik kimliklerinin Play bilgilerini getirir. */
    @PluginMethod
    public void urunler(PluginCall cagri) {
        List<String> idler;
        try {
            // A missing or unconvertible idler array is caught here and rejected with the same
            // message as an empty list.
            idler = cagri.getArray("idler").toList();
        } catch (JSONException | NullPointerException e) {
            cagri.reject("idler yok");
            return;
        }
        if (idler.isEmpty()) {
            cagri.reject("idler yok");
            return;
        }
        List<QueryProductDetailsParams.Product> sorgu = new ArrayList<>();
        for (String id : idler) {
            sorgu.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        }
        QueryProductDetailsParams parametre =
            QueryProductDetailsParams.newBuilder().setProductList(sorgu).build();

        bagli(cagri, () -> istemci.queryProductDetailsAsync(parametre,
            (sonuc, detay) -> {
                if (sonuc.getResponseCode() != BillingResponseCode.OK) {
                    reddet(cagri, sonuc);
                    return;
                }
                JSArray paketler = new JSArray();
                for (ProductDetails urun : detay.getProductDetailsList()) {
                    // Caching here is what lets satinAl find the product later; only products Play
                    // returned are cached.
                    urunler.put(urun.getProductId(), urun);
                    JSObject satir = new JSObject();
                    satir.put("id", urun.getProductId());
                    satir.put("ad", urun.getName());
                    JSArray teklifler = new JSArray();
                    List<ProductDetails.SubscriptionOfferDetails> abonelikTeklifleri =
                        urun.getSubscriptionOfferDetails();
                    if (abonelikTeklifleri != null) for (ProductDetails.SubscriptionOfferDetails teklif : abonelikTeklifleri) {
                        // Fiyat bilgisi son fiyat fazından alınır
                        List<ProductDetails.PricingPhase> fazlar =
                            teklif.getPricingPhases().getPricingPhaseList();
                        if (fazlar.isEmpty()) continue;
                        // For example, an offer with a free trial phase followed by a monthly
                        // phase reports the monthly price; offers with no phases are left out of
                        // teklifler.
                        ProductDetails.PricingPhase faz = fazlar.get(fazlar.size() - 1);
                        JSObject t = new JSObject();
                        t.put("temelPlan", teklif.getBasePlanId());
                        t.put("teklif", teklif.getOfferId());
                        t.put("fiyat", faz.getFormattedPrice());
                        t.put("mikro", faz.getPriceAmountMicros());
                        t.put("para", faz.getPriceCurrencyCode());
                        t.put("donem", faz.getBillingPeriod());
                        teklifler.put(t);
                    }
                    satir.put("teklifler", teklifler);
                    paketler.put(satir);
                }
                // Ids that Play could not fetch are returned in eksik rather than failing the
                // whole call.
                JSArray bulunamayan = new JSArray();
                for (UnfetchedProduct eksik : detay.getUnfetchedProductList()) {
                    bulunamayan.put(eksik.getProductId());
                }
                JSObject geri = new JSObject();
                geri.put("urunler", paketler);
                geri.put("eksik", bulunamayan);
                cagri.resolve(geri);
            }));
    }

    /** Satın almayı başlat; kullanıcıyı Google Play ekranına al. */
    @PluginMethod
    public void satinAl(PluginCall cagri) {
        String urun = cagri.getString("urun");
        String temelPlan = cagri.getString("temelPlan");
        String hesap = cagri.getString("hesap");
        String eskiToken = cagri.getString("eskiToken"); // paket değişikliği için
        if (urun == null || temelPlan == null || hesap == null
            || hesap.isEmpty() || hesap.length() > 64) {
            cagri.reject("eksik bilgi");
            return;
        }
        ProductDetails detay = urunler.get(urun);
        if (detay == null || detay.getSubscriptionOfferDetails() == null) {
            cagri.reject("Paket bilgisi yok; önce paketler alınmalı", "URUN_YOK");
            return;
        }
        // Bu temel planın taban teklifi
        String teklifToken = null;
        // Only the base plan's own offer, the one with no offer id, is picked, so promotional
        // offers on the same plan are never launched from here.
        for (ProductDetails.SubscriptionOfferDetails t : detay.getSubscriptionOfferDetails()) {
            if (temelPlan.equals(t.getBasePlanId()) && t.getOfferId() == null) {
                teklifToken = t.getOfferToken();
                break;
            }
        }
        if (teklifToken == null) {
            cagri.reject("Bu dönem Google Play'de yok", "URUN_YOK");
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> seceneklerListesi = new ArrayList<>();
        seceneklerListesi.add(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(detay)
            .setOfferToken(teklifToken)
            .build());
        BillingFlowParams.Builder parametre = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(seceneklerListesi)
            .setObfuscatedAccountId(hesap);
        // With an old purchase token the flow becomes a plan change that replaces that
        // subscription with time proration; an empty token counts as none.
        if (eskiToken != null && !eskiToken.isEmpty()) {
            parametre.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(eskiToken)
                    .setSubscriptionReplacementMode(
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                    .build());
        }
        BillingFlowParams akisParametre = parametre.build();

        // The flow is launched on the UI thread, and satinAlmaCagrisi is set before the launch so
        // the listener can find the call.
        bagli(cagri, () -> getActivity().runOnUiThread(() -> {
            // Bekleyen önceki satın alma çağrısı reddedilir
            if (satinAlmaCagrisi != null) {
                // Only one purchase call is tracked at a time, so the earlier caller is rejected
                // rather than left unanswered.
                satinAlmaCagrisi.reject("Yeni satın alma başladı", "VAZGECILDI");
            }
            satinAlmaCagrisi = cagri;
            BillingResult baslama = istemci.launchBillingFlow(getActivity(), akisParametre);
            // Clearing the slot on a failed launch keeps a later onPurchasesUpdated from answering
            // this already-rejected call.
            if (baslama.getResponseCode() != BillingResponseCode.OK) {
                satinAlmaCagrisi = null;
                reddet(cagri, baslama);
            }
        }));
    }

    // Satın alma güncellemeleri buraya düşer; dinleyicilere her zaman duyurulur.
    @Override
    public void onPurchasesUpdated(BillingResult sonuc, List<Purchase> satinAlimlar) {
        // The tracked call is taken and cleared first, so each satinAl call is answered at most
        // once even if the listener fires again.
        PluginCall cagri = satinAlmaCagrisi;
        satinAlmaCagrisi = null;

        // Sonucu dinleyicilere bildir
        JSObject genel = new JSObject();
        genel.put("kod", kod(sonuc.getResponseCode()));
        genel.put("satinAlmalar", satinAlmalarJs(satinAlimlar));
        notifyListeners("satinAlma", genel);

        if (cagri == null) return; // bu eklentiden başlatılmamış akış
        // Only OK resolves the call, so a user cancel reaches the caller as a rejection coded
        // VAZGECILDI.
        if (sonuc.getResponseCode() == BillingResponseCode.OK) {
            JSObject yanit = new JSObject();
            yanit.put("satinAlmalar", satinAlmalarJs(satinAlimlar));
            cagri.resolve(yanit);
        } else {
            reddet(cagri, sonuc);
        }
    }

    /** Mevcut abonelik satın almalarını döndürür. */
    @PluginMethod
    public void satinAlinanlar(PluginCall cagri) {
        // Asks Play for the account's subscription purchases and converts each one with
        // satinAlmaJs.
        bagli(cagri, () -> {
            QueryPurchasesParams parametre = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
            istemci.queryPurchasesAsync(parametre, (sonuc, cekilen) -> {
                if (sonuc.getResponseCode() != BillingResponseCode.OK) {
                    reddet(cagri, sonuc);
                    return;
                }
                JSObject geri = new JSObject();
                geri.put("satinAlmalar", satinAlmalarJs(cekilen));
                cagri.resolve(geri);
            });
        });
    }

    /** Aboneliği Google Play üzerinden yönet. */
    @PluginMethod
    public void yonet(PluginCall cagri) {
        String urun = cagri.getString("urun");
        String adres = "https://play.google.com/store/account/subscriptions";
        if (urun != null && !urun.isEmpty()) {
            // The product id is URL-encoded and the app's package name is appended as is; without
            // a product id, the general subscriptions page opens.
            adres += "?sku=" + Uri.encode(urun)
                + "&package=" + getContext().getPackageName();
        }
        try {
            Intent niyet = new Intent(Intent.ACTION_VIEW, Uri.parse(adres));
            niyet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(niyet);
            cagri.resolve();
        } catch (Exception e) {
            // Any failure to start the viewer, such as no app being able to handle the link, is
            // reported as PLAY_YOK.
            cagri.reject("Google Play açılamadı", "PLAY_YOK");
        }
    }

    /**
     * Pairs a queued task with its call so the connection callbacks can reject the right call when
     * setup fails or the service disconnects.
     */
    private static final class Is {
        final PluginCall cagri;
        final Runnable is;
        Is(PluginCall cagri, Runnable is) { this.cagri = cagri; this.is = is; }
    }
}
