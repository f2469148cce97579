/*
 * Sends the SDK's HTTP requests and hands back each outcome as a Response, either by blocking the
 * caller or through an ApiCallback. request first asks RequestManager for a stored response for
 * the URL and replays it if one exists. Otherwise it picks get, postForm or postJson by
 * RequestMethod and optionally attaches device headers. Each of those checks connectivity, submits
 * a Callable to a shared executor, and then either waits on the Future or returns null at once. A
 * 401 on a call with a callback makes request fetch and store a fresh token and retry once, and
 * getInstance creates the shared instance and installs the TLS socket factory.
 */
package ir.tapsell.sdk.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.URLUtil;

import ir.tapsell.sdk.TokenStorage;
import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.network.model.TokenResponse;
import ir.tapsell.sdk.util.JsonConverter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds two executors: threadPool, with ten threads for ordinary requests, and serialPool, with
 * one thread for get calls whose disableParallelization flag is true, so those run one after
 * another in submission order.
 */
public class ApiClient {

    /**
     * Kind of request; the POST kinds also name the content type of the body
     */
    public enum RequestMethod {
        /**
         * GET's value is the method name, while the POST kinds hold a MIME type; toString returns
         * this value, so GET prints "GET" and POST_JSON prints "application/json".
         */
        GET("GET"), POST_URLENCODED("application/x-www-form-urlencoded"), POST_JSON("application/json");

        private final String value;

        RequestMethod(String value) {
            this.value = value;
        }

        /**
         * Compares against the stored value, not the constant name: "application/json" matches
         * POST_JSON, "POST_JSON" matches nothing, and null is always false.
         */
        public boolean equalsValue(String otherValue) {
            return (otherValue == null) ? false : value.equals(otherValue);
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * Serializes t with JsonConverter and POSTs it as a JSON body. When offline it calls only
     * onStart and returns the offline response without touching the network. When isSync is false
     * it returns null, and the outcome reaches the caller only through the callback, invoked on a
     * pool thread.
     */
    private Response postJson(final Context context, final String url, final Object t, final Map<String, String> headers,
                              final ApiCallback callback, boolean isSync) {
        try {
            // If the connectivity check itself throws, the error is reported and the request goes
            // ahead as if the device were online.
            if (!isNetworkAvailable(context)) {
                if (callback != null) {
                    callback.onStart();
                }
                return Response.offlineResponse();
            }
        } catch (Throwable tr) {
            ErrorReporter.report(tr);
        }
        // threadPool is already set by its field initializer, so this only rebuilds it if
        // something has set it to null.
        if (null == threadPool) {
            threadPool = Executors.newFixedThreadPool(10);
        }
        Future<Response> future = threadPool.submit(new Callable<Response>() {
            @Override
            public Response call() throws IOException {
                // string to pass in network
                String inputs = JsonConverter.getInstance().toJson(t);
                // make connection
                URL createdUrl = new URL(url);
                // This is a JVM-wide system property, so it affects every later HttpURLConnection
                // in the process, not only this one.
                System.setProperty("http.keepAlive", "false");
                HttpURLConnection urlConnection = (HttpURLConnection) createdUrl.openConnection();
                urlConnection.setRequestProperty("connection", "close");
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setRequestProperty("User-Agent", "Android-Agent");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Caller headers are applied after the defaults, and setRequestProperty
                // overwrites, so a caller-supplied User-Agent or Accept replaces the default
                // value.
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        urlConnection.setRequestProperty(key, headers.get(key));
                    }
                }

                // Connect timeout is 30 seconds; read timeout is 20 minutes (1,200,000 ms), so a
                // slow server can hold a pool thread that long.
                urlConnection.setConnectTimeout(30 * 1000);
                urlConnection.setReadTimeout(20 * 60 * 1000);

                Response result = null;
                OutputStream out = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                Integer responseCode = null;
                Throwable error = null;

                // send post request
                try {
                    // A failure while writing the body is only reported; execution continues to
                    // the response code, where a broken connection then surfaces as an error.
                    urlConnection.setDoOutput(true);
                    out = urlConnection.getOutputStream();
                    out.write(inputs.getBytes());
                    out.flush();
                } catch (Throwable tr) {
                    ErrorReporter.report(tr);
                } finally {
                    closeQuietly(out);
                }

                try {
                    // get response code
                    try {
                        // getResponseCode sends the request if needed and blocks for the status
                        // line; after one IOException it is tried once more, and a second failure
                        // goes to the outer catch and becomes an error response.
                        responseCode = urlConnection.getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ErrorReporter.report(e);
                        responseCode = urlConnection.getResponseCode();
                    }

                    // Status 400 and above is read from the error stream, which may be null; then
                    // the body stays empty, so a 404 with no body gives onResponse(404, "").
                    if (responseCode >= 400) {
                        inputStream = urlConnection.getErrorStream();
                    } else {
                        inputStream = urlConnection.getInputStream();
                    }
                    StringBuilder builder = new StringBuilder();
                    if (inputStream != null) {
                        inputStreamReader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String inputLine;
                        // readLine strips line terminators and each line gets '\n' appended, so a
                        // body "a\r\nb" becomes "a\nb\n".
                        while ((inputLine = bufferedReader.readLine()) != null) {
                            builder.append(inputLine).append('\n');
                        }
                    }
                    // Streams and connection are released before the callback runs; the finally
                    // block closes them again, which the quiet helpers absorb.
                    closeQuietly(inputStream);
                    closeQuietly(inputStreamReader);
                    closeQuietly(bufferedReader);
                    disconnectQuietly(urlConnection);
                    String stringResponse = builder.toString();
                    // onResponse fires for every status, including 4xx and 5xx; if the callback
                    // throws, the catch below turns that into onFailure too, so both callbacks can
                    // run for one request.
                    if (callback != null) {
                        callback.onResponse(responseCode, stringResponse);
                    }
                    result = Response.withStatus(responseCode, stringResponse);
                } catch (Throwable tr) {
                    error = tr;
                } finally {
                    closeQuietly(inputStream);
                    closeQuietly(inputStreamReader);
                    closeQuietly(bufferedReader);
                    disconnectQuietly(urlConnection);
                }
                // Any failure while reading yields Response.withError and onFailure with the
                // status code if it was read, otherwise null.
                if (error != null) {
                    if (callback != null) {
                        callback.onFailure(responseCode, error);
                    }
                    result = Response.withError(error);
                }
                return result;
            }
        });
        // In sync mode the caller blocks until the Callable finishes; an exception thrown by it,
        // such as a malformed URL, arrives wrapped by future.get and is returned as an error
        // response.
        if (isSync) {
            try {
                return future.get();
            } catch (Throwable tr) {
                ErrorReporter.report(tr);
                return Response.withError(tr);
            }
        } else {
            return null;
        }
    }

    /**
     * Same flow as postJson, but params are form-encoded into the body and a fixed Content-Length
     * is declared before the body is written.
     */
    private Response postForm(final Context context, final String url, final Map<String, String> params,
                              final Map<String, String> headers, final ApiCallback callback, boolean isSync) {
        Log.e("inputs", "" + params);
        try {
            if (!isNetworkAvailable(context)) {
                if (callback != null) {
                    callback.onStart();
                }
                return Response.offlineResponse();
            }
        } catch (Throwable tr) {
            ErrorReporter.report(tr);
        }
        if (null == threadPool) {
            threadPool = Executors.newFixedThreadPool(10);
        }
        Future<Response> future = threadPool.submit(new Callable<Response>() {
            @Override
            public Response call() throws IOException {
                // params to target link
                String inputs = "";
                // With null params the body is empty and the declared length is 0.
                if (params != null) {
                    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                    StringBuilder inputsBuilder = new StringBuilder();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        inputsBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=");
                        // Pairs are joined in the map's iteration order, so {q="a b", n="1"} can
                        // give "q=a+b&n=1". A null value is appended as the literal text "null"
                        // because StringBuilder writes null that way.
                        inputsBuilder.append(entry.getValue() == null ? entry.getValue() : URLEncoder.encode(entry.getValue(), "UTF-8"));
                        if (iterator.hasNext()) {
                            inputsBuilder.append("&");
                        }
                    }
                    inputs = inputsBuilder.toString();
                }

                // make connection
                URL createdUrl = new URL(url);
                System.setProperty("http.keepAlive", "false");
                HttpURLConnection urlConnection = (HttpURLConnection) createdUrl.openConnection();
                // must call setRequestMethod after making connection
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("connection", "close");
                urlConnection.setRequestProperty("User-Agent", "Android-Agent");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        urlConnection.setRequestProperty(key, headers.get(key));
                    }
                }
                // After URLEncoder every character is ASCII, so the byte count equals the string
                // length; in fixed-length mode writing a different number of bytes than declared
                // makes the stream throw.
                urlConnection.setFixedLengthStreamingMode(inputs.getBytes().length);

                urlConnection.setConnectTimeout(30 * 1000);
                urlConnection.setReadTimeout(20 * 60 * 1000);

                Response result = null;
                OutputStream out = null;
                PrintWriter writer = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                Integer responseCode = null;
                Throwable error = null;
                try {
                    urlConnection.setDoOutput(true);
                    out = urlConnection.getOutputStream();
                    // PrintWriter does not throw on I/O errors but sets an internal error flag, so
                    // write failures at this step do not reach the catch below.
                    writer = new PrintWriter(out);
                    writer.write(inputs);
                    writer.flush();
                } catch (Throwable tr) {
                    ErrorReporter.report(tr);
                } finally {
                    closeQuietly(out);
                    closeQuietly(writer);
                }

                try {
                    try {
                        responseCode = urlConnection.getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ErrorReporter.report(e);
                        responseCode = urlConnection.getResponseCode();
                    }

                    if (responseCode >= 400) {
                        inputStream = urlConnection.getErrorStream();
                    } else {
                        inputStream = urlConnection.getInputStream();
                    }
                    StringBuilder builder = new StringBuilder();
                    if (inputStream != null) {
                        inputStreamReader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String inputLine;
                        while ((inputLine = bufferedReader.readLine()) != null) {
                            builder.append(inputLine).append('\n');
                        }
                    }
                    closeQuietly(inputStream);
                    closeQuietly(inputStreamReader);
                    closeQuietly(bufferedReader);
                    disconnectQuietly(urlConnection);
                    String stringResponse = builder.toString();
                    if (callback != null) {
                        callback.onResponse(responseCode, stringResponse);
                    }
                    result = Response.withStatus(responseCode, stringResponse);
                } catch (Throwable tr) {
                    error = tr;
                } finally {
                    closeQuietly(inputStream);
                    closeQuietly(inputStreamReader);
                    closeQuietly(bufferedReader);
                    disconnectQuietly(urlConnection);
                }
                // Unlike postJson, this path also passes the failure to ErrorReporter before
                // notifying the callback.
                if (error != null) {
                    ErrorReporter.report(error);
                    if (callback != null) {
                        callback.onFailure(responseCode, error);
                    }
                    result = Response.withError(error);
                }
                return result;
            }
        });
        if (isSync) {
            try {
                return future.get();
            } catch (Throwable tr) {
                ErrorReporter.report(tr);
                return Response.withError(tr);
            }
        } else {
            return null;
        }
    }

    private ExecutorService threadPool = Executors.newFixedThreadPool(10);
    private ExecutorService serialPool = Executors.newFixedThreadPool(1);

    /**
     * Builds a query string from params and runs on serialPool when disableParallelization is
     * true, otherwise on threadPool; response handling matches the POST methods.
     */
    private Response get(final Context context, final String url, final Map<String, String> params,
                         final Map<String, String> headers,
                         final ApiCallback callback, boolean isSync, boolean disableParallelization) {
        try {
            if (!isNetworkAvailable(context)) {
                if (callback != null) {
                    callback.onStart();
                }
                return Response.offlineResponse();
            }
        } catch (Throwable tr) {
            ErrorReporter.report(tr);
        }
        if (null == threadPool) {
            threadPool = Executors.newFixedThreadPool(10);
        }
        // With serialPool's single thread, requests queue and run strictly one at a time;
        // fetchToken uses this path.
        Future<Response> future = (disableParallelization ? serialPool : threadPool).submit(new Callable<Response>() {
            @Override
            public Response call() throws IOException {
                // convert link to request
                String inputs;
                if (params != null) {
                    inputs = url + "?";
                    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                    StringBuilder inputsBuilder = new StringBuilder(inputs);
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        inputsBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=");
                        inputsBuilder.append(entry.getValue() == null ? entry.getValue() : URLEncoder.encode(entry.getValue(), "UTF-8"));
                        if (iterator.hasNext()) {
                            inputsBuilder.append("&");
                        }
                    }
                    inputs = inputsBuilder.toString();
                } else {
                    inputs = url;
                }

                URL createdUrl = new URL(inputs);
                System.setProperty("http.keepAlive", "false");
                HttpURLConnection urlConnection = (HttpURLConnection) createdUrl.openConnection();
                // must call setRequestMethod after making connection
                // inputs contains link and parameters
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setRequestProperty("connection", "close");
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        urlConnection.setRequestProperty(key, headers.get(key));
                    }
                }
                urlConnection.setConnectTimeout(30 * 1000);
                urlConnection.setReadTimeout(20 * 60 * 1000);
                // No request body is sent for GET, so only the response side is handled below.
                urlConnection.setDoOutput(false);

                Response result = null;
                Throwable error = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;

                Integer responseCode = null;
                try {
                    try {
                        responseCode = urlConnection.getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ErrorReporter.report(e);
                        responseCode = urlConnection.getResponseCode();
                    }

                    if (responseCode >= 400) {
                        inputStream = urlConnection.getErrorStream();
                    } else {
                        inputStream = urlConnection.getInputStream();
                    }
                    StringBuilder builder = new StringBuilder();
                    if (inputStream != null) {
                        inputStreamReader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String inputLine;
                        while ((inputLine = bufferedReader.readLine()) != null) {
                            builder.append(inputLine).append('\n');
                        }
                    }
                    closeQuietly(inputStream);
                    closeQuietly(inputStreamReader);
                    closeQuietly(bufferedReader);
                    disconnectQuietly(urlConnection);
                    String stringResponse = builder.toString();
                    if (callback != null) {
                        callback.onResponse(responseCode, stringResponse);
                    }
                    result = Response.withStatus(responseCode, stringResponse);
                } catch (Throwable tr) {
                    error = tr;
                } finally {
                    closeQuietly(inputStream);
                    closeQuietly(inputStreamReader);
                    closeQuietly(bufferedReader);
                    disconnectQuietly(urlConnection);
                }
                if (error != null) {
                    ErrorReporter.report(error);
                    if (callback != null) {
                        callback.onFailure(responseCode, error);
                    }
                    result = Response.withError(error);
                }
                return result;
            }
        });
        if (isSync) {
            try {
                return future.get();
            } catch (Throwable tr) {
                ErrorReporter.report(tr);
                return Response.withError(tr);
            }
        } else {
            return null;
        }
    }

    /**
     * Installs a TLS socket factory that validates certificates with the platform trust store
     */
    @SuppressLint("TrulyRandom")
    static void configureSsl() {
        // Initializing with a null KeyStore makes the factory use the platform's default trust
        // store; the resulting factory becomes the default for every HttpsURLConnection created
        // later in the process. On failure the error is reported and the previous default stays.
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Any Throwable from close is reported and swallowed, so cleanup in the request paths never
     * replaces the real result or error.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable tr) {
            ErrorReporter.report(tr);
        }
    }

    /**
     * Only URLs that URLUtil.isHttpsUrl accepts trigger configureSsl; any other URL leaves the
     * socket factory unchanged.
     */
    public static void enableTlsFor(String url) {
        if (URLUtil.isHttpsUrl(url)) {
            configureSsl();
        }
    }

    private void disconnectQuietly(HttpURLConnection connection) {
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Throwable tr) {
            ErrorReporter.report(tr);
        }
    }

    /**
     * Set once by getInstance and shared by all callers afterwards.
     */
    private static ApiClient instance;

    /**
     * One permit, so the semaphore acts as a mutual-exclusion lock around first creation.
     */
    private static final Semaphore initLock = new Semaphore(1);

    /**
     * Checks instance, takes the permit, then checks again so two threads arriving together do not
     * both build an instance. The first creation also runs initialize and configures TLS for the
     * fixed https base URL.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            try {
                initLock.acquire();
            } catch (Throwable tr) {
                ErrorReporter.report(tr);
            }

            if (instance == null) {
                instance = new ApiClient();
                instance.initialize();
                ApiClient.enableTlsFor("https://api.ad-network.example/v2");
            }
            initLock.release();
        }
        return instance;
    }

    /**
     * Only relaxes StrictMode; nothing else is set up here.
     */
    private void initialize() {
        disableStrictMode();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void disableStrictMode() {
        // permitAll applies only to the thread that first calls getInstance, letting it do disk
        // and network work without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Entry point for a first attempt; it always passes retry=false so that request may do its
     * single token-refresh retry.
     */
    Response execute(Context context, String url, Map<String, String> params, Object postBody,
                     RequestMethod method, ApiCallback callback, boolean isSync, boolean sendDeviceInfo) {
        return request(context, url, params, postBody, method, callback, isSync, false, sendDeviceInfo);
    }

    /**
     * Either replays a stored response or performs the request, and on a 401 with a callback
     * refreshes the token and retries once with retry=true.
     */
    Response request(Context context, String url, Map<String, String> params, Object postBody,
                     RequestMethod method, ApiCallback callback, boolean isSync, boolean retry, boolean sendDeviceInfo) {
        // The lookup is keyed by url alone, so params, body and method play no part in matching a
        // stored response.
        Response response = RequestManager.getInstance().getResponse(url);

        if (response != null) {
            if (callback != null) {
                if (response.getBody() != null) {
                    // A stored body takes precedence over a stored error, and a null status code
                    // is reported as 0. If neither body nor error is set, the callback hears
                    // nothing, but the response is still returned.
                    callback.onResponse(response.getStatusCode() == null ? 0 : response.getStatusCode(), response.getBody());
                } else if (response.getError() != null) {
                    callback.onFailure(response.getStatusCode(), response.getError());
                }
            }
            return response;
        }

        // Device headers are added only when sendDeviceInfo is true; otherwise the request carries
        // just the defaults set in each method.
        Map<String, String> headers = sendDeviceInfo ? DeviceInfo.buildHeaders(context) : null;

        // Each of the three kinds has a case; a null method makes the switch throw
        // NullPointerException.
        switch (method) {
            case GET:
                response = get(context, url, params, headers, callback, isSync, false);
                break;
            case POST_URLENCODED:
                response = postForm(context, url, params, headers, callback, isSync);
                break;
            case POST_JSON:
                response = postJson(context, url, postBody, headers, callback, isSync);
                break;
        }

        // unauthorized: refresh the token and retry once. The callback has already had the 401, so
        // the retry runs without it and its result is only returned.
        if (response != null && callback != null && !retry && response.getStatusCode() != null && response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Async calls return null here, so only synchronous calls with a callback reach this.
            // fetchToken blocks on serialPool, and the recursive call has no callback and
            // retry=true, so it cannot trigger another retry.
            fetchToken(context);
            response = request(context, url, params, postBody, method, null, isSync, true, sendDeviceInfo);
        }

        return response;
    }

    /**
     * A null context or a missing connectivity service counts as online so requests still go
     * ahead; otherwise an active, connected network is required.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) (context != null ? context.getSystemService(Context.CONNECTIVITY_SERVICE) : null);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Performs a synchronous GET on serialPool with device headers and no callback, parses the
     * body as TokenResponse, and saves the token if one is present. Any parse failure, for example
     * on an error response, is reported, and the raw response is returned either way.
     */
    public Response fetchToken(Context context) {
        Response response = get(context, "https://api.ad-network.example/v2/token/", null, DeviceInfo.buildHeaders(context), null, true, true);

        if (response != null) {
            try {
                TokenResponse tokenResponse = JsonConverter.getInstance().fromJson(response.getBody(), TokenResponse.class);

                if (tokenResponse != null && tokenResponse.getToken() != null) {
                    TokenStorage.getInstance().saveToken(context, tokenResponse.getToken());
                }
            } catch (Throwable tr) {
                ErrorReporter.report(tr);
            }
        }

        return response;
    }
}
