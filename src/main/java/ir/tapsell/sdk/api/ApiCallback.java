/*
 * Callbacks for one API call: its start, its status and body, or its failure, whose status may be
 * null.
 */
package ir.tapsell.sdk.api;

public interface ApiCallback {
    void onStart();

    void onResponse(int statusCode, String body);

    void onFailure(Integer statusCode, Throwable error);
}
