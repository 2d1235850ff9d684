/*
 * Base type for server banners. Jackson reads the "type" property to pick the concrete subclass,
 * such as "bottom" for BottomBanner. The shared fields cover colour, display window, landing URL,
 * targeting, id and alternative text, and subclasses add their own image fields.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import util.JsonUtil;

/**
 * Because defaultImpl is Void.class, a banner whose "type" matches no listed name deserializes to
 * null instead of failing. Adding a banner kind needs both a subclass and an entry here.
 */
@JsonTypeInfo(defaultImpl = Void.class, use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = com.zalrotix.seoulbus.model.api.BottomBanner.class, name = "bottom"),
        @JsonSubTypes.Type(value = com.zalrotix.seoulbus.model.api.LargeBottomBanner.class, name = "largebottom"),
        @JsonSubTypes.Type(value = com.zalrotix.seoulbus.model.api.NoticeBanner.class, name = "notice"),
        @JsonSubTypes.Type(value = com.zalrotix.seoulbus.model.api.IconBanner.class, name = "icon"),
        @JsonSubTypes.Type(value = com.zalrotix.seoulbus.model.api.SideMenuBanner.class, name = "sidemenu")
})
public abstract class Banner implements JSONSerializable {
    @JsonProperty("bg_color")
    private String mBGColor;
    // The display window arrives as two raw longs, "showdttm" and "expiredttm", and each reads 0
    // when missing.
    @JsonProperty("expiredttm")
    private long mDisplayEndTimeStamp;
    @JsonProperty("showdttm")
    private long mDisplayStartTimeStamp;
    @JsonProperty("landingurl")
    private String mLandingUrl;
    // The targeting value is kept as the raw string from "targeting".
    @JsonProperty("targeting")
    private String mUserTarget;
    @JsonProperty("id")
    private int mId;
    @JsonProperty("type")
    private String mType;
    @JsonProperty("alternativetext")
    private String mAlternativeText;

    @JsonIgnore
    public String getAlternativeText() {
        return mAlternativeText;
    }

    @JsonIgnore
    public String getBGColor() {
        return mBGColor;
    }

    @JsonIgnore
    public long getDisplayEndTimeStamp() {
        return mDisplayEndTimeStamp;
    }

    @JsonIgnore
    public long getDisplayStartTimeStamp() {
        return mDisplayStartTimeStamp;
    }

    @JsonIgnore
    public int getId() {
        return mId;
    }

    @JsonIgnore
    public String getLandingUrl() {
        return mLandingUrl;
    }

    @JsonIgnore
    public String getType() {
        return mType;
    }

    @JsonIgnore
    public String getUserTarget() {
        return mUserTarget;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
