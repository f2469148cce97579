/*
 * Maps SDK operations to endpoints and funnels them through one private sendRequest, which calls
 * the ApiClient singleton with a callback that turns the raw status and body into typed listener
 * calls. A 401 triggers a token fetch and one repeat of the request unless the caller disabled
 * that. Error bodies are parsed for a message; success bodies are passed raw to String listeners
 * and parsed from JSON for any other model. execute serves queued RequestData synchronously,
 * returns the Response and picks its path by the attempt count.
 */
package ir.tapsell.sdk.api;

import android.content.Context;

import ir.tapsell.sdk.util.JsonConverter;
import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.model.CachingStrategy;
import ir.tapsell.sdk.model.EmptyResponse;
import ir.tapsell.sdk.model.ErrorModel;
import ir.tapsell.sdk.model.SdkConfig;
import ir.tapsell.sdk.model.SuggestionResponse;
import ir.tapsell.sdk.queue.RequestData;
import ir.tapsell.sdk.report.AdStateEvent;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class TapsellApi {

    /**
     * The event's session id forms the URL path and the event itself is the JSON body; the
     * listener receives the raw response text.
     */
    public static void postSuggestionStatus(Context context, final AdStateEvent adStateEvent, ResultListener<String> listener) {
        String url = statusUrl(adStateEvent.getSessionId().toString());
        sendRequest(context, url, null, adStateEvent, ApiClient.RequestMethod.POST_JSON, String.class, listener, false, true);
    }

    static String statusUrl(String sessionId) {
        return "https://api.adnetwork.example/v2/suggestions/" + sessionId + "/status/";
    }

    public static void requestSuggestion(Context context, final Object body, ResultListener<SuggestionResponse> listener) {
        sendRequest(context, "https://api.adnetwork.example/v2/suggestions/", null, body, ApiClient.RequestMethod.POST_JSON, SuggestionResponse.class, listener, false, true);
    }

    /**
     * A null request or null context yields an error Response instead of a network call, so the
     * queue still gets a result to judge.
     */
    public static Response execute(Context context, RequestData requestData) {

        Response r = null;
        if (requestData != null) {
            if (context == null) {
                r = Response.withError(new NullPointerException("Null Context"));
            } else {

                // Attempts 1 and 2 go through sendRequest with listeners that only report errors
                // and with token retry disabled; any other value, including the 0 set by
                // ApiRequest, calls ApiClient directly with no callback.
                switch (requestData.getAttempts()) {
                    case 1:
                        ResultListener<EmptyResponse> nobodyResultListener = new ResultListener<EmptyResponse>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(EmptyResponse result) {
                            }

                            @Override
                            public void onError(int status, Throwable error) {
                                ErrorReporter.report(error);
                            }
                        };

                        r = sendRequest(context, requestData.getUrl(), requestData.getParams(), requestData.getBody(), requestData.getMethod(), EmptyResponse.class, nobodyResultListener, true, requestData.isRetryable());

                        break;
                    case 2:
                        ResultListener<EmptyResponse> emptyResultListener = new ResultListener<EmptyResponse>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(EmptyResponse result) {
                            }

                            @Override
                            public void onError(int status, Throwable error) {
                                ErrorReporter.report(error);
                            }
                        };

                        r = sendRequest(context, requestData.getUrl(), requestData.getParams(), requestData.getBody(), requestData.getMethod(), EmptyResponse.class, emptyResultListener, true, requestData.isRetryable());

                        break;
                    default:
                        r = ApiClient.getInstance().execute(context, requestData.getUrl(), requestData.getParams(), requestData.getBody(), requestData.getMethod(), null, true, requestData.isRetryable());
                        break;
                }
            }
        } else {
            r = Response.withError(new NullPointerException("Null Request"));
        }

        return r;
    }

    private static <T> Response sendRequest(final Context context, final String url, final Map<String, String> params, final Object body, final ApiClient.RequestMethod method, final Class<T> responseModelClass, final ResultListener<T> listener, final boolean doNotRetryForAuthToken, final boolean retryable) {

        final ApiClient client = ApiClient.getInstance();
        return client.execute(context, url, params, body, method, new ApiCallback() {
            @Override
            public void onStart() {
                if (listener != null)
                    listener.onStart();
            }

            @Override
            public void onResponse(int status, String respMessage) {

                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && !doNotRetryForAuthToken) {
                    client.fetchToken(context);

                    // The repeat runs synchronously inside the callback and its status replaces
                    // the 401; a missing status becomes -1, which lands in the error branch below,
                    // and a null response leaves the 401 in place.
                    Response response = client.request(context, url, params, body, method, null, true, true, true);

                    if (response != null) {
                        status = response.getStatusCode() != null ? response.getStatusCode() : -1;
                        respMessage = response.getBody();
                    }
                }

                // Statuses outside 200 to 399 are errors; when the parsed ErrorModel has no error
                // text the raw body becomes the message, otherwise extractMessage trims it.
                if (status < 200 || status >= 400) {

                    ErrorModel errorModel = JsonConverter.getInstance().fromJson(respMessage, ErrorModel.class);
                    if (listener != null) {
                        if (errorModel.getError() == null || errorModel.getError().isEmpty())
                            listener.onError(status, new Throwable(respMessage));
                        else
                            listener.onError(status, new Throwable(extractMessage(errorModel.getError())));
                    }
                } else {
                    if (listener != null) {
                        // For String listeners the body is passed through unparsed; any other
                        // model class is parsed from JSON, and a parse failure goes to onError
                        // with the success status.
                        if (responseModelClass == String.class) {
                            try {
                                listener.onSuccess((T) respMessage);
                            } catch (Throwable error) {
                                listener.onError(status, error);
                            }
                        } else {
                            try {
                                T result = JsonConverter.getInstance().fromJson(respMessage, responseModelClass);
                                listener.onSuccess(result);
                            } catch (Throwable error) {
                                error.printStackTrace();
                                listener.onError(status, error);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Integer statusCode, Throwable error) {
                // A failure with no status is reported as status 0.
                if (listener != null)
                    listener.onError(statusCode == null ? 0 : statusCode, error);
            }

        }, doNotRetryForAuthToken, retryable);
    }

    /**
     * Builds "url?k1=v1&k2=v2" by following every pair with "&" and cutting the last character, so
     * {secretKey=abc} gives "url?secretKey=abc"; with an empty map the cut removes the "?" and the
     * bare URL comes back. Pair order follows HashMap iteration.
     */
    static String appendQuery(String url, HashMap<String, String> keyValues) {
        String result = url + "?";
        for (Map.Entry<String, String> kv : keyValues.entrySet()) {
            result += kv.getKey() + "=" + kv.getValue() + "&";
        }

        return result.substring(0, result.length() - 1);
    }

    /**
     * GET with the secret key as a query parameter; the response is parsed as SdkConfig.
     */
    public static void fetchSdkConfig(Context context, String secretKey, final ResultListener<SdkConfig> configFetchListener) {
        HashMap<String, String> keyValues = new HashMap<>();
        keyValues.put("secretKey", secretKey);
        String url = appendQuery("https://api.adnetwork.example/v2/sdks/config", keyValues);
        sendRequest(context, url, null, null, ApiClient.RequestMethod.GET, SdkConfig.class, configFetchListener, false, true);
    }

    public static void sendTrackerDone(Context context, final Object analyticTrackerReportRequest, ResultListener<String> listener) {
        sendRequest(context, "https://api.adnetwork.example/v2/suggestions/tracker/done/", null, analyticTrackerReportRequest, ApiClient.RequestMethod.POST_JSON, String.class, listener, false, true);
    }

    /**
     * Takes the text after "message":" up to the next quote, so {"message":"Bad key"} gives Bad
     * key; when the marker is absent the index lookup throws, the catch keeps the input, and it is
     * returned whole.
     */
    private static String extractMessage(String errorMessageString) {
        String errorMessage = errorMessageString;
        try {
            errorMessage = errorMessageString.split("\"message\":\"")[1].split("\"")[0];

        } catch (Exception ignored) {
        }

        return errorMessage;
    }

    public static void sendCrash(Context context, final Object body, ResultListener<String> listener) {
        // Unlike the other posts here, passes retryable false to ApiClient.
        sendRequest(context, "https://api.adnetwork.example/v2/common/send-crash", null, body, ApiClient.RequestMethod.POST_JSON, String.class, listener, false, false);
    }

    public static void fetchCachingStrategy(Context ctx, String zoneId, int countForDone, int countForDoing, ResultListener<CachingStrategy> listener) {
        Map<String, String> body = new HashMap<>();
        // Counts go as strings in the params map rather than the body, since this is a GET; zoneId
        // is left out when null.
        body.put("doneCount", "" + countForDone);
        body.put("doingCount", "" + countForDoing);
        if (zoneId != null)
            body.put("zoneId", zoneId);
        sendRequest(ctx, "https://api.adnetwork.example/v2/strategies/caching", body, null, ApiClient.RequestMethod.GET, CachingStrategy.class, listener, false, true);
    }

    public static void sendUserData(Context context, final Object userData, ResultListener<String> listener) {
        sendRequest(context, "https://api.adnetwork.example/v2/user-data", null, userData, ApiClient.RequestMethod.POST_JSON, String.class, listener, false, true);
    }

    /**
     * GET with no listener and retryable false, so the response is read but nothing reports it.
     */
    public static void fetch(Context context, String url) {
        sendRequest(context, url, null, null, ApiClient.RequestMethod.GET, String.class, null, false, false);
    }

    /**
     * Typed result of sendRequest: onSuccess gets the parsed model or raw text, and onError gets
     * the HTTP status (0 when the failure had none) with a Throwable carrying the server message
     * or parse error.
     */
    public interface ResultListener<T> {

        void onStart();

        void onSuccess(T result);

        void onError(int status, Throwable error);
    }
}
