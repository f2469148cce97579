/*
 * Reports device RAM through ActivityManager and this process's Java heap through Runtime, all in
 * bytes.
 */
package ir.tapsell.sdk.util;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryUtils {

    /**
     * Each call queries the system service afresh, so the two device getters called in turn may
     * reflect different moments.
     */
    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem;
    }

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem;
    }

    public static long getJvmFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long getJvmUsedMemory() {
        // Used heap is the heap currently reserved minus its free part; the heap can still grow up
        // to the maxMemory limit getJvmHeapSize returns.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static long getJvmHeapSize() {
        return Runtime.getRuntime().maxMemory();
    }
}
