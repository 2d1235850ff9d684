/*
 * Bottom banner variant that adds separate Korean and English image URLs to the shared Banner
 * fields.
 */
package com.zalrotix.seoulbus.model.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import util.JsonUtil;

@JsonTypeName("bottom")
public class BottomBanner extends Banner {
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
