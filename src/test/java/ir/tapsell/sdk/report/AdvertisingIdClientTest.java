/*
 * Robolectric tests for AdvertisingIdClient.fetchAdvertisingInfo against an installed fake
 * advertising ID service. The fetch runs on a worker thread while the test thread idles the main
 * looper, which delivers the service connection; a fetch on the main thread itself is expected to
 * throw.
 */
package ir.tapsell.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import playservices.AdvertisingIdService;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Fetches on another thread while the main looper delivers the service connection. */
    private AdvertisingIdInfo fetchInBackground() throws Exception {
        // A single worker; shutdownNow in finally interrupts it if the deadline passed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<AdvertisingIdInfo> future = executor.submit(() -> AdvertisingIdClient.fetchAdvertisingInfo(app));
            long deadline = System.currentTimeMillis() + 10_000;
            // Loops until the fetch finishes or ten seconds pass, running queued main-looper tasks
            // each turn so the binding can complete.
            while (!future.isDone() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // get rethrows a fetch failure wrapped in ExecutionException, which
            // failsWithoutPlayStore unwraps.
            return future.get();
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void readsIdAndFlagFromPlayServices() throws Exception {
        new AdvertisingIdService("ad-id-1", true).install(app);
        AdvertisingIdInfo info = fetchInBackground();
        assertEquals("ad-id-1", info.getAdvertisingId());
        assertTrue(info.getLimitAdTrackingEnabled());

        // The test body runs on the main thread, where the fetch is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AdvertisingIdClient.fetchAdvertisingInfo(app));
    }

    @Test
    public void failsWithoutPlayStore() {
        // With no fake service installed the fetch is expected to fail with NameNotFoundException
        // for the missing package.
        ExecutionException thrown = assertThrows(ExecutionException.class, this::fetchInBackground);
        assertTrue(thrown.getCause() instanceof PackageManager.NameNotFoundException);
    }
}
