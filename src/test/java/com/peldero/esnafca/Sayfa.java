/*
 * Plays the page's role against one MainActivity under Robolectric. gonder gives each call a fresh
 * callback id and hands the message to the bridge's JavaScript interface. yanit then repeatedly
 * drains the plugin thread and the main looper until a fromNative script for that id appears.
 * Answers that arrive for other ids are kept in yanitlar for a later yanit, so a listener's event
 * can be read after the call that caused it. cagir joins the two steps, and hata asserts a
 * rejection. One instance owns one activity, so each test builds its own.
 */
package com.peldero.esnafca;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part: starts MainActivity, posts calls to Capacitor's bridge as
 * native-bridge.js does, and reads what the bridge hands to window.Capacitor.fromNative.
 */
final class Sayfa {
    /**
     * Only evaluated scripts that begin with this prefix are taken as answers. After the prefix
     * and the final character are stripped, what remains must be a single JSON object.
     */
    private static final String ON_EK = "window.Capacitor.fromNative(";

    /**
     * setup() takes the activity through create, start and resume, so the bridge and its plugins
     * exist before the first call.
     */
    final MainActivity etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Bridge kopru = etkinlik.getBridge();
    private final WebView web = kopru.getWebView();
    private final MessageHandler isleyici =
        (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    /** Answers read so far and not yet taken. */
    private final List<JSONObject> yanitlar = new ArrayList<>();
    /**
     * Ids run c1, c2 and so on within one Sayfa, so each answer can be matched to its call even
     * while several calls are open.
     */
    private int sayac;

    /** Posts a call and returns its callback id; options are a JSON object. */
    String gonder(String eklenti, String yontem, String secenekler) throws Exception {
        String kimlik = "c" + ++sayac;
        isleyici.postMessage(new JSONObject()
            .put("type", "message").put("callbackId", kimlik).put("pluginId", eklenti)
            .put("methodName", yontem).put("options", new JSONObject(secenekler)).toString());
        return kimlik;
    }

    /** Posts a call and waits for its answer. */
    JSONObject cagir(String eklenti, String yontem, String secenekler) throws Exception {
        return yanit(gonder(eklenti, yontem, secenekler));
    }

    /** The error of an answer that must be a rejection: {message, code}. */
    static JSONObject hata(JSONObject yanit) throws Exception {
        // The whole answer is the assertion message, so a failing check prints what actually came
        // back.
        assertFalse(yanit.toString(), yanit.getBoolean("success"));
        return yanit.getJSONObject("error");
    }

    /** Waits for the next answer to the callback id: {success, data} or {success, error}. */
    JSONObject yanit(String kimlik) throws Exception {
        // Allows up to 20 rounds, because an answer can take several hops between the plugin
        // thread and the main looper, such as a billing result posted to the main thread. Each
        // round drains both once.
        for (int tur = 0; tur < 20; tur++) {
            // The plugin thread runs its queue in order, so this latch opens after what it holds.
            CountDownLatch bos = new CountDownLatch(1);
            kopru.execute(bos::countDown);
            bos.await(5, TimeUnit.SECONDS);
            // One task at a time: each may evaluate a script, and the WebView keeps only the last.
            ShadowLooper ana = shadowOf(Looper.getMainLooper());
            ShadowWebView golge = shadowOf(web);
            while (!ana.isIdle()) {
                String once = golge.getLastEvaluatedJavascript();
                ana.runOneTask();
                String js = golge.getLastEvaluatedJavascript();
                if (js != once && js.startsWith(ON_EK)) {
                    // For example, window.Capacitor.fromNative({...}) loses its 28-character
                    // prefix and its closing parenthesis, leaving {...}.
                    yanitlar.add(new JSONObject(js.substring(ON_EK.length(), js.length() - 1)));
                }
            }
            for (JSONObject y : yanitlar) {
                if (kimlik.equals(y.getString("callbackId"))) {
                    // The removal inside the for-each is followed at once by return, so the
                    // iterator never advances after the list has changed.
                    yanitlar.remove(y);
                    return y;
                }
            }
        }
        // After 20 rounds without the id, the wait fails instead of hanging.
        throw new AssertionError("yanıt gelmedi: " + kimlik);
    }
}
