/*
 * Picks a reachable site host for the app and remembers it across launches. resolve first
 * re-probes the host stored in SharedPreferences. Otherwise it fetches a host list: each HTTPS
 * mirror in SOURCES is tried in turn, then a DNS-over-HTTPS TXT lookup, and each host is probed in
 * list order. A list is used only after its Ed25519 signature and app code check out, and a
 * verified payload may also pass gateway lists to Gateway. resolve blocks on network calls, so
 * callers should run it off the main thread.
 */
package top.anime4.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainResolver {
    private static final String TAG = "DomainResolver";
    /**
     * Raw Ed25519 public key bytes in standard Base64; the constructor wraps them once and every
     * payload signature is checked against them.
     */
    private static final String PUBLIC_KEY_B64 = "0ymgWysp0paSvpADzgqECOvQVlRAM24c0USPpEDvmgI=";
    private static final String APP_CODE = "a4";
    private static final String FALLBACK_DOMAIN = "fallback-site.example";
    private static final String PREFS_NAME = "domain_prefs";
    private static final String KEY_LAST_DOMAIN = "last_domain";
    /**
     * Tried strictly in this order; the first mirror yielding a verified list wins, and the TXT
     * record is consulted only after all of them fail.
     */
    private static final String[] SOURCES = {
        "https://mirror-one.example/config/a4.json",
        "https://mirror-two.example/config/a4.json",
        "https://mirror-three.example/config/a4.json",
    };

    private final EdDSAPublicKey publicKey;
    private final Context context;

    public DomainResolver(Context context) {
        this.context = context;
        EdDSANamedCurveSpec spec = EdDSANamedCurveTable.getByName("Ed25519");
        byte[] raw = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
        EdDSAPublicKeySpec pubSpec = new EdDSAPublicKeySpec(raw, spec);
        this.publicKey = new EdDSAPublicKey(pubSpec);
    }

    public String resolve() {
        String lastGood = getLastDomain();
        // Fast path: a live cached host is returned at once while the list is refreshed on a
        // background thread. That refresh's list is discarded, but a verified payload still
        // updates gateways inside parseAndVerify.
        if (lastGood != null && isDomainAlive(lastGood)) {
            new Thread(this::fetchDomainList).start();
            return lastGood;
        }

        List<String> domains = fetchDomainList();
        boolean fetched = (domains != null && !domains.isEmpty());
        // With no verified list, the built-in fallback becomes the only candidate to probe.
        if (!fetched) {
            domains = new ArrayList<>();
            domains.add(FALLBACK_DOMAIN);
        }

        // The first host that answers is saved, so the next call can take the fast path.
        for (String domain : domains) {
            if (isDomainAlive(domain)) {
                saveLastDomain(domain);
                return domain;
            }
        }

        // Nothing reachable: keep the last domain unless a fresh list no longer contains it
        String fallback = lastGood != null && (!fetched || domains.contains(lastGood))
            ? lastGood : domains.get(0);
        // Example: cached a, verified list [b, c], neither alive gives b; if the fetch had failed,
        // a is kept; with no cached host and no list, FALLBACK_DOMAIN is used. The choice is saved
        // even though it did not answer.
        saveLastDomain(fallback);
        return fallback;
    }

    private List<String> fetchDomainList() {
        for (String url : SOURCES) {
            try {
                // Connect and each read are bounded to five seconds; a non-200 reply gives null
                // and the next mirror is tried.
                String response = httpGet(url, 5000);
                if (response == null) continue;
                List<String> domains = parseAndVerify(response);
                // A null result means the JSON, signature or app code was rejected, so the loop
                // moves on to the next source.
                if (domains != null) return domains;
            } catch (Exception e) {
                Log.w(TAG, "Source failed: " + url, e);
            }
        }
        // Reached only when every mirror failed; this may itself return null.
        return fetchFromTxt();
    }

    private List<String> fetchFromTxt() {
        try {
            // The Accept header selects the resolver's JSON answer format, parsed below as an
            // Answer array.
            String response = httpGetWithHeader(
                "https://cloudflare-dns.com/dns-query"
                    + "?name=records.config-host.example&type=TXT",
                "Accept", "application/dns-json", 5000);
            if (response == null) return null;
            JSONObject json = new JSONObject(response);
            JSONArray answers = json.optJSONArray("Answer");
            if (answers == null) return null;
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                // 16 = TXT record
                if (answer.optInt("type") != 16) continue;
                // TXT data in the JSON answer arrives wrapped in quote characters, which are
                // stripped here before splitting.
                String data = answer.optString("data", "").replace("\"", "");
                if (data.isEmpty()) continue;
                // Record format: "<payload>.<signature>"
                int dot = data.indexOf('.');
                if (dot < 0) continue;
                String p = data.substring(0, dot);
                String s = data.substring(dot + 1);
                // Rebuilds the envelope shape the mirrors serve, so both sources share one
                // verification path.
                String combined = "{\"p\":\"" + p
                    + "\",\"s\":\"" + s + "\"}";
                List<String> domains = parseAndVerify(combined);
                if (domains != null) return domains;
            }
        } catch (Exception e) {
            Log.w(TAG, "TXT fetch failed", e);
        }
        return null;
    }

    private List<String> parseAndVerify(String envelopeStr) {
        try {
            JSONObject envelope = new JSONObject(envelopeStr);
            String pB64 = envelope.getString("p");
            String sB64 = envelope.getString("s");

            // The signature covers the Base64url text of p as UTF-8 bytes, so the payload is
            // verified before it is ever decoded or parsed.
            byte[] pBytes = pB64.getBytes("UTF-8");
            byte[] sigBytes = base64UrlDecode(sB64);

            EdDSAEngine engine = new EdDSAEngine(
                MessageDigest.getInstance("SHA-512"));
            engine.initVerify(publicKey);
            engine.update(pBytes);
            if (!engine.verify(sigBytes)) {
                Log.w(TAG, "Signature verification failed");
                return null;
            }

            byte[] pJson = base64UrlDecode(pB64);
            JSONObject payload = new JSONObject(
                new String(pJson, "UTF-8"));

            String app = payload.optString("app");
            // A payload validly signed for a different app code is rejected.
            if (!APP_CODE.equals(app)) {
                Log.w(TAG, "Wrong app code");
                return null;
            }

            // domains is required: a missing array throws and the whole payload is rejected.
            // Entries keep their signed order, which is the order resolve probes them in.
            JSONArray domainsArr = payload.getJSONArray("domains");
            List<String> domains = new ArrayList<>();
            for (int i = 0; i < domainsArr.length(); i++) {
                domains.add(domainsArr.getString(i));
            }

            // gw is optional and gwp is read only when gw exists; when the list came from the
            // background refresh, this gateway update still runs.
            JSONArray gwArr = payload.optJSONArray("gw");
            if (gwArr != null) {
                List<String> gw = new ArrayList<>();
                for (int i = 0; i < gwArr.length(); i++) {
                    gw.add(gwArr.optString(i));
                }
                List<String> gwp = new ArrayList<>();
                JSONArray gwpArr = payload.optJSONArray("gwp");
                if (gwpArr != null) {
                    for (int i = 0; i < gwpArr.length(); i++) {
                        gwp.add(gwpArr.optString(i));
                    }
                }
                Gateway.setGateways(context, gw, gwp);
            }

            return domains;
        } catch (Exception e) {
            Log.w(TAG, "Parse/verify failed", e);
            return null;
        }
    }

    private boolean isDomainAlive(String domain) {
        try {
            // A HEAD on robots.txt without following redirects, so only the named host itself is
            // judged.
            String urlStr = "https://" + domain + "/robots.txt";
            HttpURLConnection conn = (HttpURLConnection)
                new URL(urlStr).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("HEAD");
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            conn.disconnect();
            // Status 200 to 499 counts as alive, so 301, 403 or 404 still show a host that
            // answers; 5xx or any exception counts as dead.
            return code >= 200 && code < 500;
        } catch (Exception ignored) {
        }
        return false;
    }

    private String getLastDomain() {
        SharedPreferences sp = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        // Null when nothing was ever saved, which makes resolve skip the fast path.
        return sp.getString(KEY_LAST_DOMAIN, null);
    }

    private void saveLastDomain(String domain) {
        SharedPreferences sp = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the next getLastDomain already sees the new
        // value in memory.
        sp.edit().putString(KEY_LAST_DOMAIN, domain).apply();
    }

    private static String httpGet(String urlStr, int timeout)
            throws Exception {
        return httpGetWithHeader(urlStr, null, null, timeout);
    }

    private static String httpGetWithHeader(String urlStr,
            String headerName, String headerValue, int timeout)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection)
            new URL(urlStr).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (headerName != null) {
            conn.setRequestProperty(headerName, headerValue);
        }
        try {
            // Only an exact 200 counts; any other status returns null, which callers treat as a
            // failed source. The finally block disconnects in every case.
            if (conn.getResponseCode() != 200) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            // The body is always decoded as UTF-8, whatever the response headers say.
            return bos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Decodes the URL-safe, unpadded form used for both the payload and the signature.
     */
    private static byte[] base64UrlDecode(String s) {
        return Base64.decode(s,
            Base64.URL_SAFE
            | Base64.NO_WRAP
            | Base64.NO_PADDING);
    }
}
