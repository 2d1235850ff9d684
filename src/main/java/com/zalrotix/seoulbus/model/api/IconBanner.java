/*
 * Describes an icon-style banner with an icon URL and a title and subtitle in Korean and English.
 * Jackson reads it from banner JSON, and serialize writes it back through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import util.JsonUtil;

/**
 * Jackson uses this name as the type id that picks this subclass when a Banner is read
 * polymorphically.
 */
@JsonTypeName("icon")
public class IconBanner extends Banner {

    /**
     * The icon URL comes from "imageurlko", the same key the other banners use for the Korean
     * image, and this banner has no English image URL.
     */
    @JsonProperty("imageurlko")
    private String mIconUrl;

    @JsonProperty("title_ko")
    private String mTitleKo;

    @JsonProperty("title_en")
    private String mTitleEn;

    /**
     * Subtitles are read from the "body_ko" and "body_en" keys.
     */
    @JsonProperty("body_ko")
    private String mSubtitleKo;

    @JsonProperty("body_en")
    private String mSubtitleEn;

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getSubtitleEn() {
        return mSubtitleEn;
    }

    public String getSubtitleKo() {
        return mSubtitleKo;
    }

    public String getTitleEn() {
        return mTitleEn;
    }

    public String getTitleKo() {
        return mTitleKo;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
