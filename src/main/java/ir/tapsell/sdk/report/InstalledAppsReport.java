package ir.tapsell.sdk.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ir.tapsell.json.annotations.JsonKey;
import ir.tapsell.sdk.TokenStorage;
import ir.tapsell.sdk.util.Encryptor;
import ir.tapsell.sdk.util.JsonConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Device info plus an encrypted list of the apps that changed since the stored snapshot.
 * sendingType is 1 when no snapshot existed and 2 for a delta.
 */
public class InstalledAppsReport implements Serializable {

    @JsonKey(value = "userExtraInfo")
    private DeviceInfo extraInfo;
    @JsonKey(value = "eal")
    private String appListPayload;
    /**
     * Full current app list, kept so it can be stored as the next baseline.
     */
    private transient List<AppPackageInfo> installedApps;
    private transient boolean changed = false;
    @JsonKey(value = "sendingType")
    private int sendingType = 1;




    public InstalledAppsReport(Context appContext) {
        collectDeviceInfo(appContext);
        collectInstalledApps(appContext);
    }

    private void collectDeviceInfo(Context appContext) {
        extraInfo = DeviceInfo.collect(appContext);
    }



    /**
     * If listing apps throws, this returns early: the list and payload stay null and changed stays
     * false.
     */
    private void collectInstalledApps(Context appContext) {
        PackageManager pm = appContext.getPackageManager();

        List<ApplicationInfo> packages = null;
        try {
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (Exception ignore) {
            return;
        }
        List<AppPackageInfo> appPackageInfos = new ArrayList<>();

        for (ApplicationInfo appInfo : packages) {

            // System apps and updated system apps are left out of both the list and the diff.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                continue;

            String packageName = appInfo.packageName;
            PackageInfo packageInfo = null;
            int versionCode = 0;
            long firstInstallTime = 0;
            long lastUpdateTime = 0;
            // If details cannot be read, the app is still listed with version and times set to 0.
            try {
                packageInfo = pm.getPackageInfo(packageName, 0);
                versionCode = packageInfo.versionCode;
                firstInstallTime = packageInfo.firstInstallTime;
                lastUpdateTime = packageInfo.lastUpdateTime;
            }catch (Exception ignore){

            }



            appPackageInfos.add(new AppPackageInfo(packageName, versionCode, 0, firstInstallTime, lastUpdateTime));
        }
        List<AppPackageInfo> savedApps = TokenStorage.getInstance().getInstalledApps(appContext);

        // With no snapshot this is a first report, and every app comes out as status 1.
        if (savedApps == null || savedApps.size() == 0) {
            sendingType = 1;
            savedApps = new ArrayList<>();
        } else {
            sendingType = 2;
        }

        // Status values: 1 = newly installed, 2 = removed, 3 = version changed
        List<AppPackageInfo> changedApps = new ArrayList<>();
        // Example: saved {a v1, b v1} and installed {a v2, c v1} give a status 3, c status 1 and b
        // status 2. Unchanged apps are left out, and only versionCode is compared.
        for (AppPackageInfo installedApp : appPackageInfos) {
            boolean packageWasSaved = false;
            for (AppPackageInfo savedApp : savedApps) {

                if (installedApp.getPackageName().equals(savedApp.getPackageName())) {

                    if (installedApp.getVersionCode() != savedApp.getVersionCode()) {
                        installedApp.setStatus(3);
                        changedApps.add(installedApp);
                    }

                    // Removing during iteration works only because the loop breaks right after.
                    // Whatever remains in savedApps has been removed from the device.
                    savedApps.remove(savedApp);
                    packageWasSaved = true;
                    break;
                }
            }
            if (!packageWasSaved) {
                installedApp.setStatus(1);
                changedApps.add(installedApp);
            }
        }

        if (savedApps.size() > 0) {
            for (AppPackageInfo app : savedApps) {
                app.setStatus(2);
                changedApps.add(app);
            }
        }
        if (changedApps.size() > 0)
            changed = true;
        else
            changed = false;
        installedApps = appPackageInfos;
        // The payload holds only the changes, while installedApps keeps the full list.
        appListPayload = Encryptor.encrypt(JsonConverter.getInstance().toJson(changedApps));
    }

    /**
     * Only stores the current list as the next baseline. Nothing is stored if listing failed.
     */
    public void sendApps(Context appContext) {
        if (installedApps != null)
            TokenStorage.getInstance().saveInstalledApps(appContext, installedApps);
    }


    public boolean isChanged() {
        return changed;
    }
}
