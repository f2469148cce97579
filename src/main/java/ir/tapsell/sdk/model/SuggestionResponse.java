/*
 * Fieldless model, so any JSON object body parses into an empty instance.
 */
package ir.tapsell.sdk.model;

public class SuggestionResponse {
}
