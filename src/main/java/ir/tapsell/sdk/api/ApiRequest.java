/*
 * Wraps a RequestData built from a URL, body, method, attempt count and headers, and hands it to
 * the RequestQueue singleton, which saves it to a file and sends it on a background thread. Two
 * static helpers use this path for posts whose result the caller never sees: a crash report and a
 * session state change.
 */
package ir.tapsell.sdk.api;

import android.content.Context;

import ir.tapsell.sdk.queue.RequestData;
import ir.tapsell.sdk.queue.RequestQueue;
import ir.tapsell.sdk.report.CrashReport;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest {

    private RequestData request;

    /**
     * The attempts value later picks the branch in TapsellApi.execute; both helpers here pass 0,
     * which takes its default branch and calls ApiClient with no callback.
     */
    public static ApiRequest create(String url, Object body, ApiClient.RequestMethod method, int attempts, String[] headers) {

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.request = new RequestData();
        apiRequest.request.setUrl(url);
        apiRequest.request.setBody(body);
        apiRequest.request.setMethod(method);
        apiRequest.request.setAttempts(attempts);
        apiRequest.request.setHeaders(headers);

        return apiRequest;
    }

    public static void sendCrashReport(Context context, CrashReport crashReport) {
        ApiRequest.create("https://api.adnetwork.example/v2/common/send-crash", crashReport, ApiClient.RequestMethod.POST_JSON, 0, null).send(context);
    }

    public static void sendNewState(Context context, String sessionId, int newState) {

        Map<String, Integer> body = new HashMap<>();
        // The body map holds one entry, so state 3 gives {newState=3}, posted to the status URL of
        // the given session.
        body.put("newState", newState);

        ApiRequest.create(TapsellApi.statusUrl(sessionId),
                body,
                ApiClient.RequestMethod.POST_JSON,
                0,
                null).send(context);
    }

    /**
     * Returns as soon as the request is queued; because the queue writes it to a file first, the
     * request survives an app restart even if it is not sent in this run.
     */
    public void send(Context context) {
        RequestQueue.getInstance(context).enqueue(context, request);
    }
}
