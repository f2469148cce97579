/*
 * Gathers device, app and network facts into the header map sent with API calls. buildHeaders is
 * the entry point: it reads the telephony id with fallbacks, stored keys, tokens and user ids from
 * TokenStorage, the network type, the measured bandwidth and a cache-capacity percentage derived
 * from free storage. It adds the authorization and user-id headers only when those values exist.
 * The helpers are static and keep no state, so each call rebuilds the map from scratch.
 */
package ir.tapsell.sdk.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import ir.tapsell.sdk.TokenStorage;
import ir.tapsell.sdk.util.StorageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DeviceInfo {

    /**
     * Turns the StorageUtils result into a percentage from 10 to 100; the pair's first value
     * selects how its second value is read, and a null result reports 100.
     */
    private static long cacheCapacityPercent(Context context, long bandwidth) {
        Pair<Integer, Long> available = StorageUtils.getAvailableStorage(context);
        long capacity = 100; // 100%
        if (available != null) {
            long value;
            switch (available.first) {
                case 0:
                    value = 100; // 100%
                    break;
                case 1:
                    // Type 1 compares the second value with the bandwidth: with 300 available and
                    // bandwidth 1000, 300*100/1000 gives 30; with 5000 available it is capped to
                    // 1000 and gives 100.
                    long availableStorage = available.second > bandwidth ? bandwidth : available.second;
                    value = availableStorage * 100 / (bandwidth);// percent
                    break;
                case 2:
                    // Type 2 takes the second value as the percentage itself; any unknown type
                    // gives -1, which the clamp below turns into 10.
                    value = available.second;
                    break;
                default:
                    value = -1;
                    break;
            }
            // keep the reported capacity between 10 and 100
            if (value < 10) {
                capacity = 10;
            } else if (value <= 100) {
                capacity = value;
            }
        }

        // Values above 100 skip both branches and leave capacity at its initial 100, so 250
        // reports 100.
        return capacity;
    }

    /**
     * The prefix test is case-sensitive: manufacturer "acme" with model "acme Z1" gives "Acme Z1",
     * and with model "Z1" the two are joined into "Acme Z1".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is, so "acme" becomes "Acme";
     * null or empty input gives an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static Map<String, String> buildHeaders(Context context) {
        String imei = "";
        // Any failure here, such as a missing permission or a null manager, is swallowed and
        // leaves the id empty so the fallbacks below take over.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = manager.getDeviceId(); //Requires READ_PHONE_STATE
        } catch (Throwable t) {
            // ignore
        }

        String model = getDeviceModel();
        String finalIMEIValue = imei;
        // Fallback order: telephony id, then the identifier saved in TokenStorage, then the secure
        // Android id joined with the device model.
        if (imei == null || "".equalsIgnoreCase(imei)) {
            finalIMEIValue = TokenStorage.getInstance().getDeviceIdentifier(context);

            if (finalIMEIValue == null || "".equalsIgnoreCase(finalIMEIValue)) {
                finalIMEIValue = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID) + model;
            }
        }

        String developerKey = TokenStorage.getInstance().getDeveloperKey(context);
        String packageName = context.getPackageName();

        Map<String, String> headers = new HashMap<>();
        headers.put("sdk-version", "3.1.11");
        headers.put("developer-key", developerKey);
        headers.put("device-model", model);
        // The header joins the chosen id, the package name, the number from hashSeed and a fixed
        // suffix, so the same device gives a different value in another app package.
        headers.put("device-imei", finalIMEIValue + packageName + hashSeed(developerKey) + "direct");
        headers.put("device-os", "android");
        headers.put("device-os-version", String.valueOf(Build.VERSION.SDK_INT));
        headers.put("app-package-name", packageName);
        // Client time in epoch milliseconds, taken when the map is built.
        headers.put("device-client-date", String.valueOf(System.currentTimeMillis()));
        headers.put("secret-token", getSecretToken(context));

        String authToken = TokenStorage.getInstance().getAuthToken(context);

        headers.put("sdk-type", "video-sdk");
        headers.put("t-network-type", getNetworkType(context));
        // The bandwidth is read once and used both for its own header and for the cache-capacity
        // percentage, so the two headers describe the same reading.
        long bandwidth = ir.tapsell.sdk.util.BandwidthMeter.getInstance().getBandwidth();
        headers.put("t-network-bandwidth", String.valueOf(bandwidth));
        headers.put("t-network-cache-capacity", String.valueOf(cacheCapacityPercent(context, bandwidth)));
        headers.put("dev-platform", "Cordova");

        // Optional headers are added only when TokenStorage returns a value, so a request made
        // before a token is stored carries no authorization header.
        if (authToken != null) {
            headers.put("authorization", "bearer " + authToken);
        }

        String tUserID = TokenStorage.getInstance().getUserId(context);
        if (tUserID != null) {
            headers.put("t-user-id", tUserID);
        }

        String customerUserID = TokenStorage.getInstance().getCustomerUserId(context);
        if (customerUserID != null) {
            headers.put("customer-user-id", customerUserID);
        }

        return headers;
    }

    /**
     * Sums the character codes of the seed and returns the first int of a Random seeded with that
     * sum, so the same key always gives the same number; "ab" seeds with 97+98=195, "ba" gives the
     * same result, and null seeds with 0.
     */
    private static int hashSeed(String seed) {
        int seedNum = 0;

        if (seed != null) {
            for (int s = 0; s < seed.length(); s++) {
                seedNum += seed.charAt(s);
            }
        }

        return new Random(seedNum).nextInt();
    }

    /**
     * Returns null when no ConnectivityManager is available, "none" when not connected, and
     * otherwise "data" for the mobile types, "wifi" for Wi-Fi and "none" for every other connected
     * type such as Ethernet or Bluetooth.
     */
    private static String getNetworkType(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        NetworkInfo net = manager.getActiveNetworkInfo();
        if (net != null && net.isConnectedOrConnecting()) {
            String networkType = "none";
            switch (net.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    networkType = "data";
                    break;

                case ConnectivityManager.TYPE_BLUETOOTH:
                    break;

                case ConnectivityManager.TYPE_DUMMY:
                    break;

                case ConnectivityManager.TYPE_ETHERNET:
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    networkType = "wifi";
                    break;
            }

            return networkType;
        }

        return "none";
    }

    private static String getSecretToken(Context context) {
        return "YOUR_SECRET_TOKEN";
    }
}
