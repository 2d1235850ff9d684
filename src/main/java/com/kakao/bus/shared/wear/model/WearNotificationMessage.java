/*
 * Holds one wear notification as Jackson binds it: an id under "i", a vibration type under "v" and
 * a content map under "d". The accessors carry @JsonIgnore, so only these annotated fields map to
 * JSON keys.
 */
package com.kakao.bus.shared.wear.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class WearNotificationMessage {
    @JsonProperty("i")
    private Integer mCustomNotificationId;

    @JsonProperty("v")
    private VibrationType mVibration = VibrationType.None;

    @JsonProperty("d")
    private Map<String, Object> mContent = new HashMap<>();

    @JsonIgnore
    public Map<String, Object> getContent() {
        return mContent;
    }

    @JsonIgnore
    public VibrationType getVibrateType() {
        return mVibration;
    }

    public void setVibrateType(VibrationType type) {
        mVibration = type;
    }

    @JsonIgnore
    public int getCustomNotificationId() {
        // The field is a boxed Integer that stays null when "i" is absent, and it is reported as
        // 0.
        return mCustomNotificationId == null? 0 : mCustomNotificationId;
    }

    public void setCustomNotificationId(int customNotificationId) {
        mCustomNotificationId = customNotificationId;
    }
}
