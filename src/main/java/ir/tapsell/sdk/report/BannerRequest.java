package ir.tapsell.sdk.report;

import ir.tapsell.json.annotations.JsonKey;

import java.io.Serializable;

public class BannerRequest implements Serializable {
    @JsonKey(value = "userExtraInfo")
    private DeviceInfo extraInfo;
    @JsonKey(value = "zoneId")
    private String zoneId;

    @JsonKey(value = "bannerType")
    private Integer bannerType;

    /**
     * Device info is not collected here and stays null until setExtraInfo is called.
     */
    public BannerRequest(String zoneId, int bannerType) {
        this.zoneId = zoneId;
        this.bannerType = bannerType;
    }

    public void setExtraInfo(DeviceInfo extraInfo) {
        this.extraInfo = extraInfo;
    }
}
