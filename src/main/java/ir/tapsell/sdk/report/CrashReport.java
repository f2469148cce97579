package ir.tapsell.sdk.report;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import ir.tapsell.json.annotations.JsonKey;
import ir.tapsell.sdk.SdkConfig;
import ir.tapsell.sdk.util.DeviceUtils;
import ir.tapsell.sdk.util.MemoryUtils;
import ir.tapsell.sdk.util.OrientationUtils;
import ir.tapsell.sdk.util.PermissionUtils;

import java.io.Serializable;

/**
 * Flat crash record in which every value is a string, so absent data goes out as an empty string.
 */
public class CrashReport implements Serializable {

    @JsonKey(value = "tapsellSDKVersion")
    private String sdkVersion;
    @JsonKey(value = "tapsellPluginVersion")
    private String pluginVersion;
    @JsonKey(value = "tapsellSDKDebugMode")
    private String debugMode;
    @JsonKey(value = "tapsellSDKBuildVariant")
    private String buildVariant;
    @JsonKey(value = "tapsellSDKBuildType")
    private String buildType;
    @JsonKey(value = "tapsellSDKFlavor")
    private String flavor;
    @JsonKey(value = "packageName")
    private String packageName;
    @JsonKey(value = "applicationId")
    private String applicationId;
    @JsonKey(value = "appVersionCode")
    private String appVersionCode;
    @JsonKey(value = "appVersionName")
    private String appVersionName;
    @JsonKey(value = "appTargetSdkVersion")
    private String targetSdkVersion;
    @JsonKey(value = "appMinSdkVersion")
    private String minSdkVersion;
    @JsonKey(value = "device")
    private String device;
    @JsonKey(value = "deviceModel")
    private String deviceModel;
    @JsonKey(value = "deviceBrand")
    private String deviceBrand;
    @JsonKey(value = "deviceManufacturer")
    private String deviceManufacturer;
    @JsonKey(value = "deviceProduct")
    private String deviceProduct;
    @JsonKey(value = "deviceBoard")
    private String deviceBoard;
    @JsonKey(value = "deviceBootloader")
    private String deviceBootloader;
    @JsonKey(value = "deviceCPU_ABI")
    private String deviceCpuAbi;
    @JsonKey(value = "deviceCPU_ABI2")
    private String deviceCpuAbi2;
    @JsonKey(value = "deviceDisplay")
    private String deviceDisplay;
    @JsonKey(value = "deviceHardware")
    private String deviceHardware;
    @JsonKey(value = "deviceSerial")
    private String deviceSerial;
    @JsonKey(value = "deviceSerial_")
    private String deviceSerialFallback;
    @JsonKey(value = "deviceRadio")
    private String deviceRadio;
    @JsonKey(value = "deviceRadio_")
    private String deviceRadioFallback;
    @JsonKey(value = "deviceHost")
    private String deviceHost;
    @JsonKey(value = "deviceType")
    private String deviceType;
    @JsonKey(value = "deviceTags")
    private String deviceTags;
    @JsonKey(value = "deviceID")
    private String deviceId;
    @JsonKey(value = "deviceUser")
    private String deviceUser;
    @JsonKey(value = "deviceFingerprint")
    private String deviceFingerprint;
    @JsonKey(value = "os")
    private String os;
    @JsonKey(value = "androidBaseOS")
    private String androidBaseOs;
    @JsonKey(value = "androidPreviewSDK")
    private String androidPreviewSdk;
    @JsonKey(value = "androidSecurityPatch")
    private String androidSecurityPatch;
    @JsonKey(value = "androidCodeName")
    private String androidCodeName;
    @JsonKey(value = "androidIncremental")
    private String androidIncremental;
    @JsonKey(value = "androidRelease")
    private String androidRelease;
    @JsonKey(value = "osVersion")
    private String osVersion;
    @JsonKey(value = "androidId")
    private String androidId;
    @JsonKey(value = "orientation")
    private String orientation;
    @JsonKey(value = "availableMemory")
    private String availableMemory;
    @JsonKey(value = "totalMemory")
    private String totalMemory;
    @JsonKey(value = "jvmFreeMemory")
    private String jvmFreeMemory;
    @JsonKey(value = "jvmUsedMemory")
    private String jvmUsedMemory;
    @JsonKey(value = "jvmHeapSize")
    private String jvmHeapSize;
    @JsonKey(value = "time")
    private String time;
    @JsonKey(value = "timeZone")
    private String timeZone;
    @JsonKey(value = "userIdentity")
    private String userIdentity;
    @JsonKey(value = "content")
    private String content;

    /**
     * All parameters share one type, so swapping two arguments still compiles. Keep this order in
     * step with the call in buildCrashReport.
     */
    public CrashReport(String sdkVersion, String pluginVersion, String debugMode, String buildVariant, String buildType, String flavor, String packageName, String applicationId, String appVersionCode, String appVersionName, String targetSdkVersion, String minSdkVersion, String device, String deviceModel, String deviceBrand, String deviceManufacturer, String deviceProduct, String deviceBoard, String deviceBootloader, String deviceCpuAbi, String deviceCpuAbi2, String deviceDisplay, String deviceHardware, String deviceSerial, String deviceSerialFallback, String deviceRadio, String deviceRadioFallback, String deviceHost, String deviceType, String deviceTags, String deviceId, String deviceUser, String deviceFingerprint, String os, String androidBaseOs, String androidPreviewSdk, String androidSecurityPatch, String androidCodeName, String androidIncremental, String androidRelease, String osVersion, String androidId, String orientation, String availableMemory, String totalMemory, String jvmFreeMemory, String jvmUsedMemory, String jvmHeapSize, String time, String timeZone, String userIdentity, String content) {
        this.sdkVersion = sdkVersion;
        this.pluginVersion = pluginVersion;
        this.debugMode = debugMode;
        this.buildVariant = buildVariant;
        this.buildType = buildType;
        this.flavor = flavor;
        this.packageName = packageName;
        this.applicationId = applicationId;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        this.targetSdkVersion = targetSdkVersion;
        this.minSdkVersion = minSdkVersion;
        this.device = device;
        this.deviceModel = deviceModel;
        this.deviceBrand = deviceBrand;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceProduct = deviceProduct;
        this.deviceBoard = deviceBoard;
        this.deviceBootloader = deviceBootloader;
        this.deviceCpuAbi = deviceCpuAbi;
        this.deviceCpuAbi2 = deviceCpuAbi2;
        this.deviceDisplay = deviceDisplay;
        this.deviceHardware = deviceHardware;
        this.deviceSerial = deviceSerial;
        this.deviceSerialFallback = deviceSerialFallback;
        this.deviceRadio = deviceRadio;
        this.deviceRadioFallback = deviceRadioFallback;
        this.deviceHost = deviceHost;
        this.deviceType = deviceType;
        this.deviceTags = deviceTags;
        this.deviceId = deviceId;
        this.deviceUser = deviceUser;
        this.deviceFingerprint = deviceFingerprint;
        this.os = os;
        this.androidBaseOs = androidBaseOs;
        this.androidPreviewSdk = androidPreviewSdk;
        this.androidSecurityPatch = androidSecurityPatch;
        this.androidCodeName = androidCodeName;
        this.androidIncremental = androidIncremental;
        this.androidRelease = androidRelease;
        this.osVersion = osVersion;
        this.androidId = androidId;
        this.orientation = orientation;
        this.availableMemory = availableMemory;
        this.totalMemory = totalMemory;
        this.jvmFreeMemory = jvmFreeMemory;
        this.jvmUsedMemory = jvmUsedMemory;
        this.jvmHeapSize = jvmHeapSize;
        this.time = time;
        this.timeZone = timeZone;
        this.userIdentity = userIdentity;
        this.content = content;
    }


    /**
     * MissingPermission is suppressed because Build.getSerial is reached only after
     * hasPhoneStatePermission returns true.
     */
    @SuppressLint("MissingPermission")
    public static CrashReport buildCrashReport(Application application, Throwable throwable) {

        // These stay empty if the package lookup fails. Only NameNotFoundException is caught here.
        String appVersionCode = "";
        String appVersionName = "";
        String appTargetSdkVersion = "";
        String appMinSdkVersion = "";

        try {
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            appVersionCode = String.valueOf(pInfo.versionCode);
            appVersionName = pInfo.versionName;
            appTargetSdkVersion = String.valueOf(pInfo.applicationInfo.targetSdkVersion);
            // ApplicationInfo.minSdkVersion exists from API 24, so older devices send an empty
            // string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                appMinSdkVersion = String.valueOf(pInfo.applicationInfo.minSdkVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Build.SERIAL is read on every level. The fallback uses Build.getSerial from API 26 when
        // phone-state permission is held, and otherwise stays empty. From API 29 the serial also
        // needs privileged access; when it is refused, the fallback stays empty too.
        String deviceSerial = Build.SERIAL;
        String deviceSerialFallback = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PermissionUtils.hasPhoneStatePermission(application)) {

                try {
                    deviceSerialFallback = Build.getSerial();
                } catch (SecurityException ignored) {
                }
            }
        }


        String androidSecurityPatch = "";
        String androidBaseOs = "";
        String androidPreviewSdk = "";
        // These Build.VERSION fields exist from API 23, so older devices send empty strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            androidBaseOs = Build.VERSION.BASE_OS;
            androidPreviewSdk = String.valueOf(Build.VERSION.PREVIEW_SDK_INT);
            androidSecurityPatch = Build.VERSION.SECURITY_PATCH;
        }
        // This is the package of the given Application's class.
        String sdkPackageName = application.getClass().getPackage().getName();

        // The SDK version and build labels are fixed literals. The throwable's full stack trace
        // goes last, as content.
        return new CrashReport(
                "3.1.11",
                SdkConfig.pluginVersion,
                String.valueOf(SdkConfig.isDebugMode(application)),
                "Cordova",
                "release",
                "cordova",
                sdkPackageName,
                application.getPackageName(),
                appVersionCode,
                appVersionName,
                appTargetSdkVersion,
                appMinSdkVersion,
                Build.DEVICE,
                Build.MODEL,
                Build.BRAND,
                Build.MANUFACTURER,
                Build.PRODUCT,
                Build.BOARD,
                Build.BOOTLOADER,
                Build.CPU_ABI,
                Build.CPU_ABI2,
                Build.DISPLAY,
                Build.HARDWARE,
                deviceSerial,
                deviceSerialFallback,
                Build.RADIO,
                Build.getRadioVersion(),
                Build.HOST,
                Build.TYPE,
                Build.TAGS,
                Build.ID,
                Build.USER,
                Build.FINGERPRINT,
                "android",
                androidBaseOs,
                androidPreviewSdk,
                androidSecurityPatch,
                Build.VERSION.CODENAME,
                Build.VERSION.INCREMENTAL,
                Build.VERSION.RELEASE,
                String.valueOf(Build.VERSION.SDK_INT),
                DeviceUtils.getAndroidId(application),
                OrientationUtils.getOrientation(application),
                String.valueOf(MemoryUtils.getAvailableMemory(application)),
                String.valueOf(MemoryUtils.getTotalMemory(application)),
                String.valueOf(MemoryUtils.getJvmFreeMemory()),
                String.valueOf(MemoryUtils.getJvmUsedMemory()),
                String.valueOf(MemoryUtils.getJvmHeapSize()),
                String.valueOf(Build.TIME),
                DeviceUtils.getTimeZone(),
                DeviceUtils.getUserIdentity(application),
                Log.getStackTraceString(throwable)
        );
    }

    /**
     * Plain substring match on the SDK's root package name. A null argument throws
     * NullPointerException.
     */
    public static boolean isSdkPackage(String stackTraceElement) {

        return stackTraceElement.contains("ir.tapsell.sdk");
    }


}
