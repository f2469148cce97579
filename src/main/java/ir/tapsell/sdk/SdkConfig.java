/*
 * Process-wide SDK settings: a mutable plugin version and a debug-build check.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class SdkConfig {

    /**
     * Version of the plugin that wraps the SDK; empty when there is none.
     */
    public static String pluginVersion = "";

    public static boolean isDebugMode(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the app's manifest flags, so a release build gives
        // false.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
