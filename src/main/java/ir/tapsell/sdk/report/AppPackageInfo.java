package ir.tapsell.sdk.report;

import ir.tapsell.json.annotations.JsonKey;

import java.io.Serializable;

/**
 * One app entry for the installed-app diff. status starts at 0 and is then set to 1 for new, 2 for
 * removed or 3 for version changed. The short JSON keys are part of the payload format.
 */
public class AppPackageInfo implements Serializable {
    @JsonKey(value = "pName")
    private String packageName;
    @JsonKey(value = "pVersion")
    private int versionCode;
    @JsonKey(value = "status")
    private int status;
    @JsonKey(value = "fit")
    private long firstInstallTime;
    @JsonKey(value = "lut")
    private long lastUpdateTime;

    public AppPackageInfo(String packageName, int versionCode, int status, long firstInstallTime, long lastUpdateTime) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.status = status;
        this.firstInstallTime = firstInstallTime;
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
