package ir.tapsell.sdk.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import ir.tapsell.sdk.TokenStorage;
import ir.tapsell.sdk.log.ErrorReporter;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Snapshot of screen, app, network and device attributes that ad and app-list requests attach. A
 * field left null means its value could not be read.
 */
public class DeviceInfo {

    private String uniqueId;
    private AdvertisingIdInfo advertisingInfo;

    private Integer screenWidth;
    private Integer screenHeight;
    private Integer screenDpi;
    private Integer orientation;

    private Integer appVersionCode;
    private String appVersionName;

    private String androidId;
    private Boolean mobileDataEnabled;
    private String networkOperatorName;
    private Integer networkType;
    private String wifiBssid;
    private String manufacturer;
    private String brand;
    private String model;
    private String language;
    private Boolean rooted;
    private ExtraData extraData;
    private Long startTime;
    private Integer mobileCountryCode;
    private Integer mobileNetworkCode;

    public void setAdvertisingInfo(AdvertisingIdInfo advertisingInfo) {
        this.advertisingInfo = advertisingInfo;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * Each risky read is guarded separately, so one failure leaves only that field null and the
     * rest still populate. The window, telephony and connectivity service lookups are not guarded
     * and must succeed.
     */
    public static DeviceInfo collect(Context context) {
        DeviceInfo info = new DeviceInfo();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        info.screenWidth = size.x;
        info.screenHeight = size.y;
        try {
            info.screenDpi = context.getResources().getDisplayMetrics().densityDpi;
            info.orientation = context.getResources().getConfiguration().orientation;
        } catch (Throwable t){
            ErrorReporter.report(t);
        }
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
        // pInfo stays null if the lookup threw, and both version fields then remain null.
        if (pInfo != null) {
            info.appVersionCode = pInfo.versionCode;
            info.appVersionName = pInfo.versionName;
        }
        info.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        AdvertisingIdInfo advertisingIdInfo;
        // Advertising info comes only from storage. When nothing is stored, the field is null
        // rather than an empty record.
        if (TokenStorage.getInstance().getAdvertisingId(context) != null)
            advertisingIdInfo = new AdvertisingIdInfo(TokenStorage.getInstance().getAdvertisingId(context),
                    TokenStorage.getInstance().isLimitAdTrackingEnabled(context));
        else
            advertisingIdInfo = null;

        info.setAdvertisingInfo(advertisingIdInfo);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        info.networkOperatorName = telephonyManager.getNetworkOperatorName();
        info.networkType = telephonyManager.getNetworkType();
        // A missing Wi-Fi service or connection info only leaves wifiBssid null. Failures here are
        // not reported.
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            info.wifiBssid = wifiInfo.getBSSID();
        } catch (Throwable ignored) {

        }

        // uniqueId is still null on a fresh instance, so this branch always takes the stored id.
        if (!isLongNumeric(info.uniqueId))
            info.uniqueId = TokenStorage.getInstance().getUniqueId(context.getApplicationContext());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Hidden API, read through reflection
            Method dataMtd = cm.getClass().getDeclaredMethod("getMobileDataEnabled");
            // Needed because the method is not public API. Any failure leaves mobileDataEnabled
            // null.
            dataMtd.setAccessible(true);
            info.mobileDataEnabled = (Boolean) dataMtd.invoke(cm);
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
        info.manufacturer = Build.MANUFACTURER;
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        try {
            info.language = Locale.getDefault().getDisplayLanguage();
        } catch (Throwable t){
            ErrorReporter.report(t);
        }
        try {
            // Operator codes are read only when a phone radio and a SIM are present.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE &&
                    telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null && networkOperator.length() > 0) {
                    // The operator string is MCC followed by MNC, so "31026" gives 310 and 26. A
                    // string under three characters or with non-digits throws, and both codes
                    // become -1, even one already parsed.
                    info.mobileCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
                    info.mobileNetworkCode = Integer.parseInt(networkOperator.substring(3));
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report(t);
            info.mobileCountryCode = -1;
            info.mobileNetworkCode = -1;
        }
        info.rooted = isRooted();

        info.extraData = new ExtraData();

        // Always 0 here. setStartTime is the only way to give it another value.
        info.setStartTime(0L);
        return info;
    }

    /**
     * True if the build tags contain test-keys or any listed su binary or superuser APK exists.
     * Every path is checked even after a hit.
     */
    public static boolean isRooted() {
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};
        boolean result = false;
        for (String path : paths) {
            if (fileExists(path)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Accepts whatever Long.parseLong accepts, including a leading sign. Every rejection goes to
     * ErrorReporter.
     */
    private static boolean isNumeric(final String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (Throwable t) {
            ErrorReporter.report(t);
            return false;
        }
    }

    /**
     * Needs more than ten characters. A 10-digit string gives false; an 11-digit one gives true if
     * it fits a long.
     */
    private static boolean isLongNumeric(String uniqueId) {
        return uniqueId != null && uniqueId.length() > 10 && isNumeric(uniqueId);
    }

    /**
     * Paths that cannot be checked count as absent.
     */
    private static boolean fileExists(String filename) {
        try {
            java.io.File file = new java.io.File(filename);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }
}
