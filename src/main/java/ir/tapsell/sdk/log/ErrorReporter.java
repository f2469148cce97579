/*
 * Logs a caught throwable with its stack trace at error level under the Logger tag.
 */
package ir.tapsell.sdk.log;

import android.util.Log;

/**
 * Writes caught errors to the SDK's log.
 */
public class ErrorReporter {

    public static void report(Throwable throwable) {
        Log.e(Logger.TAG, "reported error", throwable);
    }
}
