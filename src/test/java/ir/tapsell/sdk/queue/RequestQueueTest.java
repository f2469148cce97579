/*
 * Robolectric tests for RequestQueue's file-backed queue: a request is written to a JSON file,
 * sent by a worker thread, and removed from the file once sent, while a failed send stays and an
 * unsendable one is dropped. setUp clears the class's static fields by reflection so each test
 * starts with the queue loaded afresh from the file. Since sending happens on another thread, the
 * tests wait on the mock server and poll the file.
 */
package ir.tapsell.sdk.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import adnetwork.AdNetworkServer;

import ir.tapsell.sdk.api.ApiClient;
import ir.tapsell.sdk.api.ApiRequest;
import ir.tapsell.sdk.report.CrashReport;
import ir.tapsell.sdk.util.FileUtils;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

    /**
     * Format with %s for the session, used both to build entries and to search the saved file.
     */
    private static final String STATUS_URL = "https://api.adnetwork.example/v2/suggestions/%s/status/";

    private final Application app = RuntimeEnvironment.getApplication();
    private AdNetworkServer server;
    private File file;

    /** Each test starts as a new process would: no queue in memory, the file in this app's storage. */
    @Before
    public void setUp() throws Exception {
        server = AdNetworkServer.get();
        server.reset();
        // Fields are cleared by name, so renaming them in RequestQueue breaks this setup.
        for (String name : new String[]{"instance", "queue", "file"}) {
            Field field = RequestQueue.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The path the queue is expected to use: QueuedRequests.sr inside the app's private
        // Requests directory.
        file = new File(app.getDir("Requests", Context.MODE_PRIVATE), "QueuedRequests.sr");
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private RecordedRequest take(String path) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(path, request.getPath());
        return request;
    }

    private void awaitFileGone() throws InterruptedException {
        // Waits up to 100 times 100 ms, ten seconds, for the worker to delete the file before
        // failing.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(file.exists());
    }

    @Test
    public void queuedStateIsSavedSentAndRemoved() throws Exception {
        // Holding the queue's lock keeps the worker from rewriting the file before it is read here.
        synchronized (RequestQueue.getInstance(app)) {
            // sendNewState is expected to write the entry before it returns, so the file already
            // holds its URL and body.
            ApiRequest.sendNewState(app, "session-1", 2);
            assertTrue(saved().contains(String.format(STATUS_URL, "session-1")));
            // The body holds only newState.
            assertTrue(saved().contains("{\"newState\":2}"));
        }
        // No token yet: 401, then the queue fetches one and resends.
        take("/v2/suggestions/session-1/status/");
        take("/v2/token/");
        RecordedRequest resent = take("/v2/suggestions/session-1/status/");
        assertEquals("{\"newState\":2}", resent.getBody().readUtf8());
        awaitFileGone();
    }

    @Test
    public void entrySavedByAnEarlierRunIsSentWithTheSameBody() throws Exception {
        // Fetches a token first so the stored entry is sent without a 401 and token fetch in
        // between.
        ApiClient.getInstance().fetchToken(app);
        server.reset();
        RequestData earlier = new RequestData();
        earlier.setUrl(String.format(STATUS_URL, "session-2"));
        earlier.setBody(Collections.singletonMap("newState", 3));
        earlier.setMethod(ApiClient.RequestMethod.POST_JSON);
        // Writes the file through FileUtils, as if an earlier process had left it.
        FileUtils.writeObject(app, file, Collections.singletonList(earlier));

        // Creating the queue alone must load the stored entry and send it.
        RequestQueue.getInstance(app);
        // The number must come back as 3, not 3.0, after its round trip through the file.
        assertEquals("{\"newState\":3}", take("/v2/suggestions/session-2/status/").getBody().readUtf8());
        awaitFileGone();
    }

    @Test
    public void failedEntryStaysInTheFile() throws Exception {
        // The one send is answered 404; the entry is expected to remain in the file afterwards.
        server.answerNext(404, "{}");
        ApiRequest.sendNewState(app, "session-3", 1);
        take("/v2/suggestions/session-3/status/");
        // Gives the worker a second to handle the failure before the file is read.
        Thread.sleep(1000);
        assertTrue(saved().contains(String.format(STATUS_URL, "session-3")));
    }

    @Test
    public void entryWithMalformedUrlIsDropped() throws Exception {
        // A URL that cannot be parsed cannot be sent, so the queue is expected to drop the entry
        // and delete the file rather than keep it.
        ApiRequest.create("htp:/broken-url", new HashMap<>(), ApiClient.RequestMethod.POST_JSON, 0, null).send(app);
        awaitFileGone();
    }

    @Test
    public void crashReportIsSentThroughTheQueue() throws Exception {
        ApiClient.getInstance().fetchToken(app);
        server.reset();
        // The crash report body is expected to carry the SDK version field and the exception
        // message.
        ApiRequest.sendCrashReport(app, CrashReport.buildCrashReport(app, new RuntimeException("boom")));
        String body = take("/v2/common/send-crash").getBody().readUtf8();
        assertTrue(body.contains("\"tapsellSDKVersion\":\"3.1.11\""));
        assertTrue(body.contains("boom"));
        awaitFileGone();
    }
}
