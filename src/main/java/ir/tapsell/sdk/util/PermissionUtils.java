/*
 * Checks READ_PHONE_STATE; checkCallingOrSelfPermission passes when either this app or a calling
 * process holds it.
 */
package ir.tapsell.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean hasPhoneStatePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
