/*
 * Gson model of a server error body; the field is set reflectively, as there is no setter.
 */
package ir.tapsell.sdk.model;

/**
 * Body of a server error: {"error": "..."}.
 */
public class ErrorModel {

    private String error;

    public String getError() {
        return error;
    }
}
