/*
 * Estimates download speed by sampling this app's received-byte counter and the elapsed-realtime
 * clock on each call. The singleton keeps the last sample and the last computed rate, and each
 * call measures against the sample before it.
 */
package ir.tapsell.sdk.util;

import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

/**
 * This app's download rate, measured from the bytes it received between one call and the next.
 */
public class BandwidthMeter {

    private static BandwidthMeter instance;

    /**
     * -1 marks that no sample exists yet, so the first call only records a baseline.
     */
    private long lastBytes = -1;
    private long lastTime;
    private long bandwidth = 0;

    private BandwidthMeter() {
    }

    public static synchronized BandwidthMeter getInstance() {
        if (instance == null) {
            instance = new BandwidthMeter();
        }
        return instance;
    }

    /**
     * Kbit/s since the previous call; 0 until there is a measure.
     */
    public synchronized long getBandwidth() {
        long bytes = TrafficStats.getUidRxBytes(Process.myUid());
        long now = SystemClock.elapsedRealtime();
        if (bytes == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        // A rate is skipped, and the last one kept, when there is no baseline, no time has passed,
        // or the counter went backwards. Bytes times 8 over milliseconds is kbit/s: 125000 bytes
        // in 1000 ms gives 1000.
        if (lastBytes >= 0 && now > lastTime && bytes >= lastBytes) {
            bandwidth = (bytes - lastBytes) * 8 / (now - lastTime);
        }
        lastBytes = bytes;
        lastTime = now;
        return bandwidth;
    }
}
