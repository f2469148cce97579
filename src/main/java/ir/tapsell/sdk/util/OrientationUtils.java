/*
 * Maps the current configuration's orientation constant to a lowercase word.
 */
package ir.tapsell.sdk.util;

import android.content.Context;
import android.content.res.Configuration;

public class OrientationUtils {

    public static String getOrientation(Context context) {
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            // ORIENTATION_UNDEFINED and any other value, such as the deprecated square one, give
            // undefined.
            default:
                return "undefined";
        }
    }
}
