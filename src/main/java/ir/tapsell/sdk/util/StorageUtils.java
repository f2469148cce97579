/*
 * Reports free space on the cache directory's volume as a whole percentage paired with kind 2.
 */
package ir.tapsell.sdk.util;

import android.content.Context;
import android.os.StatFs;
import android.util.Pair;

import ir.tapsell.sdk.log.ErrorReporter;

public class StorageUtils {

    /**
     * Kind 2 (a percentage) with the share of free space on the volume of the app's cache dir, or
     * null when it cannot be read.
     */
    public static Pair<Integer, Long> getAvailableStorage(Context context) {
        try {
            StatFs stat = new StatFs(context.getCacheDir().getAbsolutePath());
            long total = stat.getTotalBytes();
            // A zero total would divide by zero, so null is returned instead.
            if (total <= 0) {
                return null;
            }
            // Multiplying before dividing keeps integer precision: 3 of 100 bytes free gives
            // 3*100/100 = 3, while dividing first would give 0.
            return new Pair<>(2, stat.getAvailableBytes() * 100 / total);
        } catch (Throwable t) {
            ErrorReporter.report(t);
            return null;
        }
    }
}
