/*
 * Reads the cagrilar property and replays each call through one Sayfa, printing the options beside
 * the answer. Left empty, it only lists the bridge's plugin names.
 */
package com.peldero.esnafca;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): runs MainActivity under Robolectric, Android's stand-in here, and plays the
 * page's part for the calls in the system property "cagrilar", given as
 * {@code Plugin.method {json options}} one after another ({} for none), printing each answer.
 * With no call it prints the plugins the bridge holds. Not a test: the default test run leaves
 * it out.
 *
 * <pre>mvn -B -q test -Dtest=Baslat -Dcagrilar='PencereRengi.ayarla {"renk":"#112233"}'</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test
    public void baslat() throws Exception {
        Sayfa sayfa = new Sayfa();
        String cagrilar = System.getProperty("cagrilar", "").trim();
        if (cagrilar.isEmpty()) {
            // Reads the Bridge's private field named plugins by reflection, so the field name must
            // match Capacitor's.
            Map<String, ?> eklentiler = ReflectionHelpers.getField(sayfa.kopru, "plugins");
            System.out.println("Köprüdeki eklentiler: " + eklentiler.keySet());
            return;
        }
        // nextTo('{') takes the trimmed text before the next brace, such as PencereRengi.ayarla,
        // and nextValue then parses the options object. Calls can therefore follow each other with
        // only spaces between them.
        JSONTokener girdi = new JSONTokener(cagrilar);
        while (girdi.more()) {
            String cagri = girdi.nextTo('{');
            JSONObject secenekler = (JSONObject) girdi.nextValue();
            // The text is split at the first dot only. Without a dot the array has one element, so
            // the plugin and the method both get that whole text.
            String[] ad = cagri.split("\\.", 2);
            System.out.println(cagri + " " + secenekler + " -> "
                + sayfa.cagir(ad[0], ad[ad.length - 1], secenekler.toString()));
        }
    }
}
