/*
 * Names a real-time region by a string code with Korean and English labels. Jackson reads it from
 * the "id", "name" and "engName" keys, and it can also be built directly from three strings.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class RealTimeRegion implements JSONSerializable {

    /**
     * The Korean label comes from the plain "name" key and the English label from "engName".
     */
    @JsonProperty("name")
    private String mKorean;

    @JsonProperty("engName")
    private String mEnglish;

    @JsonProperty("id")
    private String mCode;

    @JsonIgnore
    public String getCode() {
        return mCode;
    }

    @JsonIgnore
    public String getEnglish() {
        return mEnglish;
    }

    @JsonIgnore
    public String getKorean() {
        return mKorean;
    }

    /**
     * Sets every field to null, the same as the Java defaults, and Jackson uses this constructor
     * when it reads a region.
     */
    public RealTimeRegion() {
        mKorean = null;
        mEnglish = null;
        mCode = null;
    }

    /**
     * The argument order is code, Korean, English, which differs from the field order.
     */
    public RealTimeRegion(String code, String korean, String english) {
        mCode = code;
        mKorean = korean;
        mEnglish = english;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
