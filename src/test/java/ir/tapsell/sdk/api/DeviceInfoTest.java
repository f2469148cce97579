/*
 * Robolectric tests for the headers DeviceInfo.buildHeaders returns and for its device model
 * string. The first test seeds the preferences file TokenStorage reads, then changes the shadowed
 * network and file-system stats between calls and checks that each header follows, which shows the
 * headers are rebuilt on every call.
 */
package ir.tapsell.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit() writes synchronously, so the value is on disk before the next assertion runs.
     */
    private void store(String key, String value) {
        app.getSharedPreferences("back_end", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Installs a connected active network of the given type, subtype 0, on the shadow
     * ConnectivityManager.
     */
    private void connect(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void headersCarryStoredValuesNetworkTypeAndCacheCapacity() {
        store("device_identifier", "device-1");
        Map<String, String> headers = DeviceInfo.buildHeaders(app);
        // No token stored yet, so the authorization header must be absent.
        assertFalse(headers.containsKey("authorization"));
        // device-imei is expected to begin with the stored identifier followed directly by the
        // package name and to end with the word direct.
        assertTrue(headers.get("device-imei").startsWith("device-1" + app.getPackageName()));
        assertTrue(headers.get("device-imei").endsWith("direct"));
        assertEquals("android", headers.get("device-os"));

        // Once a token is stored the next build carries it with the bearer prefix.
        store("auth_token", "token-1");
        assertEquals("bearer token-1", DeviceInfo.buildHeaders(app).get("authorization"));

        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals("wifi", DeviceInfo.buildHeaders(app).get("t-network-type"));
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals("data", DeviceInfo.buildHeaders(app).get("t-network-type"));
        // Bluetooth and no active network both map to none; only Wi-Fi and mobile get words of
        // their own.
        connect(ConnectivityManager.TYPE_BLUETOOTH);
        assertEquals("none", DeviceInfo.buildHeaders(app).get("t-network-type"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("none", DeviceInfo.buildHeaders(app).get("t-network-type"));

        // registerStats takes total, free and available blocks; 40 of 100 available gives 40.
        ShadowStatFs.registerStats(app.getCacheDir(), 100, 40, 40);
        assertEquals("40", DeviceInfo.buildHeaders(app).get("t-network-cache-capacity"));
        // With 3 of 100 blocks available the header is expected to read 10, not 3.
        ShadowStatFs.registerStats(app.getCacheDir(), 100, 3, 3);
        assertEquals("10", DeviceInfo.buildHeaders(app).get("t-network-cache-capacity"));
    }

    @Test
    public void deviceModelNamesTheManufacturerOnce() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        // The manufacturer is capitalized and put before the model, and when the model already
        // starts with it the name appears only once.
        assertEquals("Acme X1", DeviceInfo.getDeviceModel());
        ShadowBuild.setModel("acme X2");
        assertEquals("Acme X2", DeviceInfo.getDeviceModel());
    }
}
