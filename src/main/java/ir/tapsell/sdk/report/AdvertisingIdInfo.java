package ir.tapsell.sdk.report;

import ir.tapsell.json.annotations.JsonKey;

import java.io.Serializable;

/**
 * Holds the advertising ID and limit-ad-tracking flag under the JSON keys shown. Either value may
 * be null.
 */
public class AdvertisingIdInfo implements Serializable {
    @JsonKey(value = "limitAdTrackingEnabled")
    private Boolean limitAdTrackingEnabled;
    @JsonKey(value = "advertisingId")
    private String advertisingId;

    /**
     * Package-private, so only this package builds instances.
     */
    AdvertisingIdInfo(String adId, Boolean limitAdTracking) {
        setAdvertisingId(adId);
        setLimitAdTrackingEnabled(limitAdTracking);
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setLimitAdTrackingEnabled(Boolean limitAdTrackingEnabled) {
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public Boolean getLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
