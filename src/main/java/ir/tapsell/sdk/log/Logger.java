/*
 * Thin wrappers over android.util.Log with one tag, which ErrorReporter also uses.
 */
package ir.tapsell.sdk.log;

import android.util.Log;

public class Logger {

    static final String TAG = "BackEnd";

    /**
     * Writes the message only when enabled is true.
     */
    public static void log(boolean enabled, String message) {
        if (enabled) {
            // String.valueOf makes a null message log as the text null.
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
