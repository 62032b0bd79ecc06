/*
 * Launches the real MainActivity twice against one Servers. On the first launch the preferences
 * are empty and the production key refuses the list, so the fallback shows, even though
 * fallback-site.example has no status and answers 503. Once a live last_domain is stored, the
 * second launch shows that domain instead.
 */
package top.anime4.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.anime4.app.stubs.Servers;
import top.anime4.app.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsFallbackOnFirstStartThenAliveLastDomain() throws Exception {
        try (Servers servers = new Servers()) {
            // Signed by the stand-in's key, which the production key refuses
            servers.publish("mirror-one.example", "{\"app\":\"a4\",\"domains\":[\"site-one.example\"]}");
            servers.status("site-one.example", 200);
            assertEquals("fallback-site.example", Start.shownDomain());

            // commit() writes at once, so the preference is already there when the second activity
            // resolves.
            RuntimeEnvironment.getApplication().getSharedPreferences("domain_prefs", Context.MODE_PRIVATE)
                .edit().putString("last_domain", "site-two.example").commit();
            servers.status("site-two.example", 200);
            assertEquals("site-two.example", Start.shownDomain());
        }
    }
}
