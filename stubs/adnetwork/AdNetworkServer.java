/*
 * Stand-in for the ad network's HTTPS API (api.adnetwork.example, with its token endpoint on
 * api.ad-network.example), which can't be reached here. It runs on this machine as an HTTPS CONNECT
 * proxy; okhttp's mockwebserver and okhttp-tls do the HTTP and TLS work. Started, it points the JVM
 * at itself with the https.proxy* and javax.net.ssl.trustStore* system properties, so the SDK's
 * URLs stay as they are. Compiled with the tests only.
 */
package adnetwork;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * GET /v2/token/ issues a new token as {"token":"..."}. Any other request without
 * "authorization: bearer &lt;an issued token&gt;" gets 401 with an {"error":...} body, else 200 with {}.
 * A test may script the answer to the next request. Every request but the CONNECTs is recorded.
 */
public class AdNetworkServer {

    private static final String TRUST_STORE_PASSWORD = "stand-in";
    private static AdNetworkServer instance;

    private final MockWebServer server = new MockWebServer();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final Queue<MockResponse> scriptedAnswers = new ConcurrentLinkedQueue<>();
    private final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();

    /**
     * Started once per JVM: the trust store's CA must not change once the SDK has read it.
     */
    public static synchronized AdNetworkServer get() throws IOException, GeneralSecurityException {
        if (instance == null) {
            instance = new AdNetworkServer();
            instance.start();
        }
        return instance;
    }

    private void start() throws IOException, GeneralSecurityException {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.adnetwork.example")
                .addSubjectAlternativeName("api.ad-network.example")
                .signedBy(ca)
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate, ca.certificate())
                .build();

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("adnetwork-ca", ca.certificate());
        File trustStoreFile = File.createTempFile("adnetwork-trust", ".p12");
        trustStoreFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }

        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }

            @Override
            public MockResponse peek() {
                return tunnel();
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);

        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    private static MockResponse tunnel() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }

    private MockResponse answer(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return tunnel();
        }
        requests.add(request);
        MockResponse scripted = scriptedAnswers.poll();
        if (scripted != null) {
            return scripted;
        }
        if ("GET".equals(request.getMethod()) && "/v2/token/".equals(request.getPath())) {
            String token = UUID.randomUUID().toString();
            issuedTokens.add(token);
            return json(200, "{\"token\":\"" + token + "\"}");
        }
        String authorization = request.getHeader("authorization");
        if (authorization == null || !authorization.startsWith("bearer ")
                || !issuedTokens.contains(authorization.substring("bearer ".length()))) {
            return json(401, "{\"error\":\"{\\\"message\\\":\\\"invalid token\\\"}\"}");
        }
        return json(200, "{}");
    }

    /**
     * The next request, whatever it is, gets this status and body.
     */
    public void answerNext(int status, String body) {
        scriptedAnswers.add(json(status, body));
    }

    /**
     * The next recorded request, waiting up to ten seconds; null if none came.
     */
    public RecordedRequest takeRequest() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    public int recordedCount() {
        return requests.size();
    }

    /**
     * Forgets the recorded requests and the scripted answers.
     */
    public void reset() {
        requests.clear();
        scriptedAnswers.clear();
    }
}
