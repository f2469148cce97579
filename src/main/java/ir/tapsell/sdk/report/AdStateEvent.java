package ir.tapsell.sdk.report;

import ir.tapsell.json.annotations.JsonKey;

import java.io.Serializable;
import java.util.UUID;

public class AdStateEvent implements Serializable {
    /**
     * Transient, so Java serialization skips it. It also carries no JSON key.
     */
    private transient UUID sessionId;
    @JsonKey(value = "newState")
    private int newState;
    @JsonKey(value = "zoneType")
    private int zoneType;

    public AdStateEvent(UUID sessionId, int newState, int zoneType) {
        this.sessionId = sessionId;
        this.newState = newState;
        this.zoneType = zoneType;
    }

    public UUID getSessionId() {
        return sessionId;
    }
}
