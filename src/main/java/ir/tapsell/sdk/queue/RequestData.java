/*
 * Carries one queued request, with its URL, params, body, method, headers, attempt count and retry
 * flag, from ApiRequest through the file-backed RequestQueue to TapsellApi.execute. The queue
 * writes these objects to disk and reads them back as an array, so their fields are what persists
 * between app runs.
 */
package ir.tapsell.sdk.queue;

import ir.tapsell.sdk.api.ApiClient;

import java.util.Map;

public class RequestData {

    private String url;
    private Map<String, String> params;
    private Object body;

    private ApiClient.RequestMethod method;

    private String[] headers;

    /**
     * New instances are retryable; the flag is passed on to ApiClient when the request runs.
     */
    private boolean retryable = true;
    /**
     * Selects the branch in TapsellApi.execute: 1 and 2 go through listeners, and every other
     * value, including this default 0, calls ApiClient directly.
     */
    private int attempts = 0;

    public RequestData() {
        retryable = true;
    }

    public String getUrl() {
        return url;
    }

    public void setAttempts(int value) {
        this.attempts = value;
    }

    public void setMethod(ApiClient.RequestMethod value) {
        this.method = value;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Object getBody() {
        return body;
    }

    public ApiClient.RequestMethod getMethod() {
        return method;
    }

    public int getAttempts() {
        return attempts;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
