/*
 * Holds the Korean and English image URLs of a notice banner, bound by Jackson and written back
 * through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import util.JsonUtil;

/**
 * This name is Jackson's type id that selects this subclass among the Banner types.
 */
@JsonTypeName("notice")
public class NoticeBanner extends Banner {

    @JsonProperty("imageurlko")
    private String mKoreanImageUrl;

    @JsonProperty("imageurlen")
    private String mEnglishImageUrl;

    public String getEnglishImageUrl() {
        return mEnglishImageUrl;
    }

    public String getKoreanImageUrl() {
        return mKoreanImageUrl;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
