/*
 * Robolectric tests for the SDK's request and report payloads. Each test builds an object against
 * the test Application, serializes it with JsonConverter and checks the resulting JSON tree.
 * Device state is set up beforehand through the "back_end" SharedPreferences, ShadowBuild tags and
 * serial, granted permissions and the shadow package manager. The installed-apps test must run its
 * steps in order, because sendApps changes what the later report is compared against. It reads
 * that report's encrypted field by decrypting it with Encryptor's key, taken by reflection.
 */
package ir.tapsell.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.tapsell.sdk.util.Encryptor;
import ir.tapsell.sdk.util.JsonConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Parsing the converter's output back into a tree lets the tests check field names and omitted
     * fields exactly as they would be sent.
     */
    private static JsonObject json(Object object) {
        return JsonParser.parseString(JsonConverter.getInstance().toJson(object)).getAsJsonObject();
    }

    private SharedPreferences stored() {
        return app.getSharedPreferences("back_end", Context.MODE_PRIVATE);
    }

    @Test
    public void requestBodiesCarryTheirKeysAndTheDeviceSnapshot() {
        // The unique id is stored before the request is built, because the assertion on uniqueId
        // below shows the request reads it from these preferences.
        stored().edit().putString("unique_id", "12345678901").commit();
        JsonObject request = json(new AdRequest(app, "zone-1", 2));
        assertEquals("zone-1", request.get("zoneId").getAsString());
        assertEquals(2, request.get("clientRequestedCacheType").getAsInt());
        JsonObject info = request.getAsJsonObject("userExtraInfo");
        // Robolectric's default display gives a non-zero size, so these checks only prove the
        // dimensions were filled in.
        assertTrue(info.get("screenWidth").getAsInt() > 0);
        assertTrue(info.get("screenHeight").getAsInt() > 0);
        assertEquals("12345678901", info.get("uniqueId").getAsString());
        // Without a stored advertising_id, the request leaves out the advertisingInfo object
        // entirely rather than sending it empty.
        assertFalse(info.has("advertisingInfo"));

        // Once both advertising keys are stored, a newly built request carries them under
        // advertisingInfo.
        stored().edit().putString("advertising_id", "ad-id").putBoolean("limit_ad_tracking", true).commit();
        JsonObject advertising = json(new AdRequest(app, "zone-1", 2)).getAsJsonObject("userExtraInfo").getAsJsonObject("advertisingInfo");
        assertEquals("ad-id", advertising.get("advertisingId").getAsString());
        assertTrue(advertising.get("limitAdTrackingEnabled").getAsBoolean());

        BannerRequest banner = new BannerRequest("zone-2", 3);
        // A BannerRequest has no device snapshot until setExtraInfo is called, so userExtraInfo is
        // absent from its JSON at first.
        assertFalse(json(banner).has("userExtraInfo"));
        banner.setExtraInfo(DeviceInfo.collect(app));
        JsonObject bannerJson = json(banner);
        assertEquals(3, bannerJson.get("bannerType").getAsInt());
        assertEquals("zone-2", bannerJson.get("zoneId").getAsString());
        assertTrue(bannerJson.getAsJsonObject("userExtraInfo").has("screenWidth"));
    }

    @Test
    public void rootedByTestKeysTag() {
        ShadowBuild.setTags("test-keys");
        // Under Robolectric, the Build tags decide the result: "test-keys" reports rooted and
        // "release-keys" does not.
        assertTrue(DeviceInfo.isRooted());
        ShadowBuild.setTags("release-keys");
        assertFalse(DeviceInfo.isRooted());
    }

    @Test
    public void crashReportCarriesVersionAppAndStackTrace() {
        Throwable throwable = new IllegalStateException("boom");
        JsonObject report = json(CrashReport.buildCrashReport(app, throwable));
        // The SDK version is pinned here, so a version bump must update this expectation.
        assertEquals("3.1.11", report.get("tapsellSDKVersion").getAsString());
        assertEquals("", report.get("tapsellPluginVersion").getAsString());
        assertEquals(app.getPackageName(), report.get("applicationId").getAsString());
        assertEquals(Log.getStackTraceString(throwable), report.get("content").getAsString());
        assertTrue(report.get("content").getAsString().contains("boom"));
        assertEquals("portrait", report.get("orientation").getAsString());
        // Before READ_PHONE_STATE is granted and a serial is set, the report still builds and
        // deviceSerial_ is an empty string.
        assertEquals("", report.get("deviceSerial_").getAsString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowBuild.setSerial("serial-1");
        // With the permission granted and a serial set, the report carries that serial.
        assertEquals("serial-1", json(CrashReport.buildCrashReport(app, throwable)).get("deviceSerial_").getAsString());

        // The check tells stack-trace frames inside ir.tapsell.sdk apart from frames of the host
        // app.
        assertTrue(CrashReport.isSdkPackage("at ir.tapsell.sdk.api.ApiClient.get(ApiClient.java:10)"));
        assertFalse(CrashReport.isSdkPackage("at com.example.Game.run(Game.java:5)"));
    }

    /** Android 10 and later refuse the serial to apps without privileged phone-state access. */
    @Implements(android.os.Build.class)
    public static class SerialRefused extends ShadowBuild {
        @Implementation
        protected static String getSerial() {
            // Throwing here makes the test below check that buildCrashReport survives the
            // exception and falls back to an empty deviceSerial_.
            throw new SecurityException("The user has no access to the device identifiers");
        }
    }

    @Test
    @Config(shadows = SerialRefused.class)
    public void crashReportIsBuiltWhenTheSerialIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        JsonObject report = json(CrashReport.buildCrashReport(app, new IllegalStateException("boom")));
        assertEquals("", report.get("deviceSerial_").getAsString());
        assertTrue(report.get("content").getAsString().contains("boom"));
    }

    /**
     * Both PackageInfo.packageName and applicationInfo.packageName are set, and flags carries
     * FLAG_SYSTEM for the system-app case. Installing the same name again replaces its entry,
     * which is how the diff test upgrades com.example.a.
     */
    private void install(String packageName, int versionCode, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Status by package name, from the report's encrypted payload. */
    private static Map<String, Integer> payload(JsonObject report) throws Exception {
        // KEY is a private static field, so it is read by reflection and decrypted here with the
        // same AES/ECB/PKCS5Padding transformation.
        Field key = Encryptor.class.getDeclaredField("KEY");
        key.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec((byte[]) key.get(null), "AES"));
        // The "eal" field holds NO_WRAP Base64 ciphertext; its plaintext is a JSON array of
        // objects with pName and status.
        byte[] plain = cipher.doFinal(Base64.decode(report.get("eal").getAsString(), Base64.NO_WRAP));
        Map<String, Integer> statuses = new HashMap<>();
        for (JsonElement app : JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonArray()) {
            statuses.put(app.getAsJsonObject().get("pName").getAsString(), app.getAsJsonObject().get("status").getAsInt());
        }
        return statuses;
    }

    @Test
    public void installedAppsReportSendsTheDiffAgainstTheStoredBaseline() throws Exception {
        install("com.example.a", 1, 0);
        install("com.example.b", 1, 0);
        // The FLAG_SYSTEM package is installed only to prove it is filtered out of the payload.
        install("com.example.system", 1, ApplicationInfo.FLAG_SYSTEM);
        InstalledAppsReport first = new InstalledAppsReport(app);
        JsonObject firstJson = json(first);
        // With no baseline yet, the report has sendingType 1 and every listed app has status 1.
        assertEquals(1, firstJson.get("sendingType").getAsInt());
        Map<String, Integer> firstApps = payload(firstJson);
        assertEquals(Integer.valueOf(1), firstApps.get("com.example.a"));
        assertEquals(Integer.valueOf(1), firstApps.get("com.example.b"));
        assertFalse(firstApps.containsKey("com.example.system"));
        for (int status : firstApps.values()) {
            assertEquals(1, status);
        }
        assertTrue(first.isChanged());

        // After sendApps, a fresh report over the same packages is unchanged, so later reports
        // diff against what this call recorded.
        first.sendApps(app);
        assertFalse(new InstalledAppsReport(app).isChanged());

        // Three changes against the baseline: b is removed, c is new and a is reinstalled with
        // versionCode 2.
        shadowOf(app.getPackageManager()).removePackage("com.example.b");
        install("com.example.c", 1, 0);
        install("com.example.a", 2, 0);
        InstalledAppsReport next = new InstalledAppsReport(app);
        JsonObject nextJson = json(next);
        // A report against an existing baseline has sendingType 2.
        assertEquals(2, nextJson.get("sendingType").getAsInt());
        Map<String, Integer> expected = new HashMap<>();
        // The upgraded a gets status 3, the removed b gets status 2 and the new c gets status 1;
        // unchanged apps would not appear.
        expected.put("com.example.a", 3);
        expected.put("com.example.b", 2);
        expected.put("com.example.c", 1);
        assertEquals(expected, payload(nextJson));
        assertTrue(next.isChanged());
    }
}
