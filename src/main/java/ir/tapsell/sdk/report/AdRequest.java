package ir.tapsell.sdk.report;

import android.content.Context;

import ir.tapsell.json.annotations.JsonKey;

import java.io.Serializable;

public class AdRequest implements Serializable {
    @JsonKey(value = "userExtraInfo")
    private DeviceInfo extraInfo;
    @JsonKey(value = "zoneId")
    private String zoneId;
    @JsonKey(value = "clientRequestedCacheType")
    private Integer cacheType;

    /**
     * Collects device info during construction, so every DeviceInfo read runs on the calling
     * thread.
     */
    public AdRequest(Context appContext, String zoneId, int cacheType) {
        this.zoneId = zoneId;
        this.cacheType = cacheType;
        loadExtraInfo(appContext);
    }

    private void loadExtraInfo(Context appContext) {
        extraInfo = DeviceInfo.collect(appContext);
    }

}
