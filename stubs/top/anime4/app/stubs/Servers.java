// Stand-in for the servers DomainResolver calls: the list's publisher with an Ed25519 key pair of
// its own, the three mirrors, the DNS-over-HTTPS resolver and the site domains, all on HTTPS at
// 127.0.0.1:443 (root only). The test JVM's hosts file (src/test/hosts) points their names here;
// its names go into the certificate, which HttpsURLConnection trusts until close().
// A host answers the status set for it, 503 until then.
package top.anime4.app.stubs;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.KeyPairGenerator;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class Servers implements AutoCloseable {
    private static final String DOH_HOST = "cloudflare-dns.com";

    private final KeyPair keys = new KeyPairGenerator().generateKeyPair();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final SSLSocketFactory clientDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

    public Servers() throws Exception {
        HeldCertificate.Builder certificate = new HeldCertificate.Builder();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
            String[] names = line.trim().split("\\s+");
            for (int i = 1; i < names.length; i++) certificate.addSubjectAlternativeName(names[i]);
        }
        HeldCertificate held = certificate.build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
            .heldCertificate(held).addTrustedCertificate(held.certificate()).build();
        server.useHttps(tls.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String host = request.getHeader("Host");
                String body = bodies.getOrDefault(host, "");
                // Cloudflare's JSON DNS API answers by the asked name and type, but here every
                // query to this host gets the same TXT answer (type 16) built from the published
                // record, whatever type was asked; only the name is echoed back.
                if (DOH_HOST.equals(host) && !body.isEmpty()) {
                    body = "{\"Status\":0,\"Answer\":[{\"name\":\""
                        + request.getRequestUrl().queryParameter("name")
                        + "\",\"type\":16,\"data\":\"\\\"" + body + "\\\"\"}]}";
                }
                return new MockResponse().setResponseCode(statuses.getOrDefault(host, 503))
                    .setBody(body);
            }
        });
        // Every host shares this one listener, so hosts are told apart only by the Host header,
        // and each path on a host gets the same reply.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory());
    }

    public PublicKey publicKey() {
        return keys.getPublic();
    }

    public void status(String host, int code) {
        statuses.put(host, code);
    }

    /** Signs the payload and serves the envelope {"p","s"} from the mirror. */
    public void publish(String mirror, String payloadJson) throws Exception {
        String[] signed = sign(payloadJson);
        serve(mirror, "{\"p\":\"" + signed[0] + "\",\"s\":\"" + signed[1] + "\"}");
    }

    /** Signs the payload and answers the TXT query with the record "<p>.<s>". */
    public void publishTxt(String payloadJson) throws Exception {
        String[] signed = sign(payloadJson);
        serve(DOH_HOST, signed[0] + "." + signed[1]);
    }

    private void serve(String host, String body) {
        bodies.put(host, body);
        statuses.put(host, 200);
    }

    private String[] sign(String payloadJson) throws Exception {
        Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
        String p = base64Url.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
        EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        engine.initSign(keys.getPrivate());
        engine.update(p.getBytes(StandardCharsets.UTF_8));
        return new String[] {p, base64Url.encodeToString(engine.sign())};
    }

    @Override
    public void close() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientDefault);
        server.shutdown();
    }
}
