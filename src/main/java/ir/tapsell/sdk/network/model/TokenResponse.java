/*
 * Gson model of the token body, filled reflectively through its private field.
 */
package ir.tapsell.sdk.network.model;

/**
 * Body of the token endpoint: {"token": "..."}.
 */
public class TokenResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
