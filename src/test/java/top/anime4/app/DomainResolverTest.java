/*
 * Drives DomainResolver.resolve() against the local Servers hosts and checks the domain it returns
 * and what it leaves in the domain_prefs and gateway_prefs preferences. Each test gets its own
 * Servers, started in @Before and closed in @After so the default HTTPS socket factory is put
 * back. Hosts never given a status answer 503. Most tests swap the resolver's publicKey for the
 * Servers key so the lists it signs pass the check, and one keeps the production key to see them
 * refused.
 */
package top.anime4.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.anime4.app.stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class DomainResolverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Servers servers;

    @Before
    public void startServers() throws Exception {
        servers = new Servers();
    }

    @After
    public void stopServers() throws Exception {
        servers.close();
    }

    /** A resolver that takes the stand-in's lists: the production key's private half is not to be had. */
    private DomainResolver resolverTrustingStandIn() throws Exception {
        DomainResolver resolver = new DomainResolver(context);
        // Reflection reaches the private publicKey field, so renaming that field in DomainResolver
        // makes every test using this helper fail with NoSuchFieldException.
        Field publicKey = DomainResolver.class.getDeclaredField("publicKey");
        publicKey.setAccessible(true);
        publicKey.set(resolver, servers.publicKey());
        return resolver;
    }

    private String stored(String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }

    private void storeLastDomain(String domain) {
        context.getSharedPreferences("domain_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_domain", domain).commit();
    }

    /**
     * The payload is left without its closing brace so callers can append fields such as gw and
     * gwp first; list("a4", "\"x\"") + "}" gives {"app":"a4","domains":["x"]}.
     */
    private static String list(String app, String domains) {
        return "{\"app\":\"" + app + "\",\"domains\":[" + domains + "]";
    }

    @Test
    public void firstLiveDomainOfNextMirrorIsStoredWithItsGateways() throws Exception {
        // mirror-one fails with 500, so the resolver must move on to mirror-two; site-one has no
        // status and answers 503, which makes site-two, at 204 rather than 200, the first live
        // domain.
        servers.status("mirror-one.example", 500);
        servers.publish("mirror-two.example", list("a4", "\"site-one.example\",\"site-two.example\"")
            + ",\"gw\":[\"gw-one.example\",\"gw-two.example\"],\"gwp\":[\"8443\"]}");
        servers.status("site-two.example", 204);

        assertEquals("site-two.example", resolverTrustingStandIn().resolve());
        assertEquals("site-two.example", stored("domain_prefs", "last_domain"));
        assertEquals("[\"gw-one.example\",\"gw-two.example\"]", stored("gateway_prefs", "gw"));
        assertEquals("[\"8443\"]", stored("gateway_prefs", "gwp"));
    }

    @Test
    public void listWithoutGwpStoresAnEmptyOne() throws Exception {
        // Only the gateway lists are checked here; the list has no gwp field, and an empty JSON
        // array is still written for it.
        servers.publish("mirror-one.example", list("a4", "\"site-one.example\"") + ",\"gw\":[\"gw-one.example\"]}");

        resolverTrustingStandIn().resolve();
        assertEquals("[\"gw-one.example\"]", stored("gateway_prefs", "gw"));
        assertEquals("[]", stored("gateway_prefs", "gwp"));
    }

    @Test
    public void txtRecordIsUsedWhenNoMirrorServesThisApp() throws Exception {
        servers.status("mirror-one.example", 500);
        // mirror-two answers 200, but its list names app "other", so it is passed over even though
        // site-one is live, and the TXT record's list gives site-two.
        servers.publish("mirror-two.example", list("other", "\"site-one.example\"") + "}");
        servers.publishTxt(list("a4", "\"site-two.example\"") + "}");
        servers.status("site-one.example", 200);
        servers.status("site-two.example", 200);

        assertEquals("site-two.example", resolverTrustingStandIn().resolve());
    }

    @Test
    public void productionKeyRefusesForeignListsAndFallbackComesBack() throws Exception {
        servers.publish("mirror-one.example", list("a4", "\"site-one.example\"") + "}");
        servers.publishTxt(list("a4", "\"site-one.example\"") + "}");
        servers.status("site-one.example", 200);

        // Neither list was signed by the production key, so both are refused and the fallback
        // comes back, although site-one answers 200 and fallback-site.example has no status.
        assertEquals("fallback-site.example", new DomainResolver(context).resolve());
    }

    @Test
    public void aliveLastDomainComesBack() throws Exception {
        // The stored last domain is live, so it wins over site-two, the list's first live entry.
        storeLastDomain("site-one.example");
        servers.publish("mirror-one.example", list("a4", "\"site-two.example\"") + "}");
        servers.status("site-one.example", 200);
        servers.status("site-two.example", 200);

        assertEquals("site-one.example", resolverTrustingStandIn().resolve());
    }

    @Test
    public void whenNothingAnswersLastDomainStaysOnlyWhileTheListHoldsIt() throws Exception {
        storeLastDomain("site-one.example");
        DomainResolver resolver = resolverTrustingStandIn();
        // No site has a status, so both answer 503; the stored last domain is still on the list
        // and is kept.
        servers.publish("mirror-one.example", list("a4", "\"site-two.example\",\"site-one.example\"") + "}");
        assertEquals("site-one.example", resolver.resolve());

        // Once the list drops site-one, the list's first entry comes back even though it is not
        // live, and it replaces the stored last domain.
        servers.publish("mirror-one.example", list("a4", "\"site-two.example\"") + "}");
        assertEquals("site-two.example", resolver.resolve());
        assertEquals("site-two.example", stored("domain_prefs", "last_domain"));
    }
}
