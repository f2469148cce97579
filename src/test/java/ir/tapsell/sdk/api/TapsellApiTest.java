/*
 * Robolectric tests that drive TapsellApi and ApiClient against the AdNetworkServer mock and check
 * the requests it records: paths, hosts, headers, bodies and query strings. They cover the 401
 * path that fetches a token and resends, how server errors reach listeners, and the offline case.
 * Listener turns callbacks from background threads into a queue so each test can wait for them in
 * order, and every test resets the server first so no earlier request is taken by mistake.
 */
package ir.tapsell.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import adnetwork.AdNetworkServer;

import ir.tapsell.sdk.TokenStorage;
import ir.tapsell.sdk.model.CachingStrategy;
import ir.tapsell.sdk.model.SdkConfig;
import ir.tapsell.sdk.model.SuggestionResponse;
import ir.tapsell.sdk.report.AdRequest;
import ir.tapsell.sdk.report.AdStateEvent;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TapsellApiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AdNetworkServer server;

    /** Records what reaches a listener: "start", the result, or "error <status> <message>". */
    static class Listener<T> implements TapsellApi.ResultListener<T> {
        /**
         * A blocking queue because callbacks arrive on other threads and next waits on them.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onSuccess(T result) {
            events.add(result);
        }

        @Override
        public void onError(int status, Throwable error) {
            // Only the message is kept, so tests compare the text built from the error body.
            events.add("error " + status + " " + error.getMessage());
        }

        Object next() throws InterruptedException {
            // Gives null after ten seconds with no event, so a missing callback fails the next
            // assertion instead of hanging the test.
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AdNetworkServer.get();
        server.reset();
    }

    /** Has the SDK fetch and store a token, so that requests with device headers pass at once. */
    private void authorize() throws Exception {
        ApiClient.getInstance().fetchToken(app);
        // Resets after the token fetch so that request is not the first one a test takes.
        server.reset();
    }

    /**
     * Takes the next recorded request in arrival order and fails if its method and path differ, so
     * a run of take calls also checks the order of requests.
     */
    private RecordedRequest take(String method, String path) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(method + " " + path, request.getMethod() + " " + request.getPath());
        return request;
    }

    @Test
    public void suggestionRequestFetchesTokenOn401AndResendsWithIt() throws Exception {
        Listener<SuggestionResponse> listener = new Listener<>();
        TapsellApi.requestSuggestion(app, new AdRequest(app, "zone-1", 1), listener);

        // The first event must be the result, so no start or error event may reach the listener
        // before it.
        assertTrue(listener.next() instanceof SuggestionResponse);
        RecordedRequest first = take("POST", "/v2/suggestions/");
        // The suggestion request and the token request are expected on different hosts.
        assertEquals("api.adnetwork.example", first.getHeader("Host"));
        // Nothing is stored yet, so the first request goes without authorization, and the answer
        // to it leads to the token fetch.
        assertNull(first.getHeader("authorization"));
        RecordedRequest token = take("GET", "/v2/token/");
        assertEquals("api.ad-network.example", token.getHeader("Host"));
        RecordedRequest resent = take("POST", "/v2/suggestions/");
        // Read after the resend, so it is the token the fetch stored, which the resend must carry
        // exactly.
        String storedToken = TokenStorage.getInstance().getAuthToken(app);
        assertEquals("bearer " + storedToken, resent.getHeader("authorization"));
        String body = resent.getBody().readUtf8();
        // The matches assume compact JSON with no spaces after colons, as Gson writes by default.
        assertTrue(body.contains("\"zoneId\":\"zone-1\""));
        assertTrue(body.contains("\"userExtraInfo\":{"));
        assertEquals("3.1.11", resent.getHeader("sdk-version"));
        assertEquals(DeviceInfo.getDeviceModel(), resent.getHeader("device-model"));
        assertEquals(app.getPackageName(), resent.getHeader("app-package-name"));
        assertEquals("data", resent.getHeader("t-network-type"));

        // Later requests carry the stored token from the start.
        Listener<String> later = new Listener<>();
        TapsellApi.sendUserData(app, new Object(), later);
        // A String listener gets the raw body text, trailing newline included.
        assertEquals("{}\n", later.next());
        assertEquals("bearer " + storedToken, take("POST", "/v2/user-data").getHeader("authorization"));
    }

    @Test
    public void syncRequestAnswered401CompletesItsCallbackOnce() throws Exception {
        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(int statusCode, String body) {
                statuses.add(statusCode);
            }

            @Override
            public void onFailure(Integer statusCode, Throwable error) {
                statuses.add(-1);
            }
        };
        // Called directly with a callback; the returned Response is expected to hold the 200 of
        // the resend.
        Response response = ApiClient.getInstance().execute(app, "https://api.adnetwork.example/v2/user-data", null,
                new Object(), ApiClient.RequestMethod.POST_JSON, callback, true, true);

        assertEquals(Integer.valueOf(200), response.getStatusCode());
        take("POST", "/v2/user-data");
        take("GET", "/v2/token/");
        take("POST", "/v2/user-data");
        // The callback sees 401 once and never the resend's 200; execute has returned, so a second
        // poll with no timeout giving null proves there was no second call.
        assertEquals(Integer.valueOf(401), statuses.poll());
        assertNull(statuses.poll());
    }

    @Test
    public void stateChangeIsPostedToItsSession() throws Exception {
        // Stores a token first so the request goes straight through without a 401.
        authorize();
        UUID session = UUID.randomUUID();
        Listener<String> listener = new Listener<>();
        TapsellApi.postSuggestionStatus(app, new AdStateEvent(session, 2, 3), listener);

        assertEquals("{}\n", listener.next());
        // The session UUID goes into the path between suggestions and status.
        RecordedRequest request = take("POST", "/v2/suggestions/" + session + "/status/");
        // The body holds only newState and zoneType, in that order, with the session left out.
        assertEquals("{\"newState\":2,\"zoneType\":3}", request.getBody().readUtf8());
    }

    @Test
    public void configAndCachingStrategyAreFetchedWithQueryParameters() throws Exception {
        authorize();
        Listener<SdkConfig> config = new Listener<>();
        TapsellApi.fetchSdkConfig(app, "key-1", config);
        assertTrue(config.next() instanceof SdkConfig);
        // The secret key travels as the secretKey query parameter.
        take("GET", "/v2/sdks/config?secretKey=key-1");

        Listener<CachingStrategy> strategy = new Listener<>();
        TapsellApi.fetchCachingStrategy(app, "zone-1", 4, 2, strategy);
        assertTrue(strategy.next() instanceof CachingStrategy);
        // Parameters are checked by name rather than by full path, so their order does not matter.
        RecordedRequest withZone = server.takeRequest();
        assertEquals("4", withZone.getRequestUrl().queryParameter("doneCount"));
        assertEquals("2", withZone.getRequestUrl().queryParameter("doingCount"));
        assertEquals("zone-1", withZone.getRequestUrl().queryParameter("zoneId"));
        assertEquals("/v2/strategies/caching", withZone.getRequestUrl().encodedPath());

        TapsellApi.fetchCachingStrategy(app, null, 0, 0, strategy);
        assertTrue(strategy.next() instanceof CachingStrategy);
        // A null zone leaves zoneId out of the query entirely rather than sending it empty.
        assertFalse(server.takeRequest().getRequestUrl().queryParameterNames().contains("zoneId"));
    }

    @Test
    public void trackerUserDataAndCrashReachTheirPaths() throws Exception {
        authorize();
        Listener<String> listener = new Listener<>();
        TapsellApi.sendTrackerDone(app, new Object(), listener);
        assertEquals("{}\n", listener.next());
        // Tracker requests carry the SDK version header, unlike the crash and fetch requests
        // below.
        assertEquals("3.1.11", take("POST", "/v2/suggestions/tracker/done/").getHeader("sdk-version"));

        TapsellApi.sendUserData(app, new Object(), listener);
        assertEquals("{}\n", listener.next());
        take("POST", "/v2/user-data");

        // Without device headers the crash carries no token: 401, a new token, then the resend.
        TapsellApi.sendCrash(app, new Object(), listener);
        assertEquals("{}\n", listener.next());
        RecordedRequest crash = take("POST", "/v2/common/send-crash");
        assertNull(crash.getHeader("sdk-version"));
        assertNull(crash.getHeader("device-model"));
    }

    @Test
    public void fetchSendsItsGet() throws Exception {
        // fetch takes a full URL and no listener, so the test can only wait on the recorded
        // requests.
        TapsellApi.fetch(app, "https://api.adnetwork.example/v2/impressions/seen?ad=7");
        // Sent without device headers, so without a token: 401, a new token, then the resend.
        assertNull(take("GET", "/v2/impressions/seen?ad=7").getHeader("sdk-version"));
        take("GET", "/v2/token/");
        take("GET", "/v2/impressions/seen?ad=7");
    }

    @Test
    public void serverErrorsReachTheListener() throws Exception {
        authorize();
        Listener<String> listener = new Listener<>();
        // The error field itself holds JSON text; the listener is expected to get its inner
        // message, m.
        server.answerNext(404, "{\"error\":\"{\\\"message\\\":\\\"m\\\"}\"}");
        TapsellApi.sendUserData(app, new Object(), listener);
        assertEquals("error 404 m", listener.next());

        // A plain-string error field is passed on as the message.
        server.answerNext(400, "{\"error\":\"bad zone\"}");
        TapsellApi.sendUserData(app, new Object(), listener);
        assertEquals("error 400 bad zone", listener.next());

        // A body with no error field is passed on whole as the message, trailing newline included.
        server.answerNext(503, "{\"code\":7}");
        TapsellApi.sendUserData(app, new Object(), listener);
        assertEquals("error 503 {\"code\":7}\n", listener.next());
    }

    @Test
    public void offlineCallsOnlyStart() throws Exception {
        // Clearing the active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Listener<SuggestionResponse> listener = new Listener<>();
        TapsellApi.requestSuggestion(app, new AdRequest(app, "zone-1", 1), listener);

        // Only onStart fires; the half-second poll shows no result or error follows, and the
        // server recorded no request.
        assertEquals("start", listener.next());
        assertNull(listener.events.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(0, server.recordedCount());
    }
}
