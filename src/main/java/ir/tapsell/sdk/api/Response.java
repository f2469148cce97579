/*
 * Result of one API call, built by one of three factories: offline, with an HTTP status and body,
 * or with an error. Each factory sets all four fields, and there are no setters, so a Response
 * does not change after it is built.
 */
package ir.tapsell.sdk.api;

public class Response {

    private Integer statusCode;
    private String body;
    private Throwable error;
    private boolean offline;

    public static Response offlineResponse() {
        Response r = new Response();

        r.error = new RuntimeException("No Network");
        r.offline = true;
        r.body = null;
        r.statusCode = null;

        return r;
    }

    public static Response withStatus(int statusCode, String body) {
        Response r = new Response();

        r.error = null;
        r.offline = false;
        r.body = body;
        r.statusCode = statusCode;

        return r;
    }

    public static Response withError(Throwable throwable) {
        Response r = new Response();

        r.error = throwable;
        r.offline = false;
        r.body = null;
        r.statusCode = null;

        return r;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Any non-null status below 400 counts, so 200 and 302 pass, 404 fails and -1 passes; offline
     * and error responses have a null status and never succeed.
     */
    public boolean isSuccess() {
        return statusCode != null && statusCode < 400;
    }
}
