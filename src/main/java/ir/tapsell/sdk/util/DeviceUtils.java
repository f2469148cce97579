/*
 * Static lookups of device identity: the ANDROID_ID secure setting, the default time zone ID, and
 * the user ID held by TokenStorage.
 */
package ir.tapsell.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import ir.tapsell.sdk.TokenStorage;

import java.util.TimeZone;

public class DeviceUtils {

    /**
     * Silences the lint warning about reading a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getUserIdentity(Context context) {
        // Null until a user ID has been stored.
        return TokenStorage.getInstance().getUserId(context);
    }
}
