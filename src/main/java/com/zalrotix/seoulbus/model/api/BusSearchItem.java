/*
 * Holds one bus route search result as string fields read from JSON. It can be rebuilt from a JSON
 * string by the String constructor and written back by serialize(). getTypeName is the only
 * derived value; it maps the type id to a name through ResourceUtils.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;
import util.ResourceUtils;

/**
 * 버스 검색 결과를 나타내는 정보
 */
public class BusSearchItem implements JSONSerializable {
    /**
     * An empty constructor for Jackson and for callers that fill the object field by field.
     */
    public BusSearchItem() {
    }

    /**
     * Populates this instance in place from JSON with the same COMMON mode that serialize() uses,
     * so a serialized item can be stored and rebuilt.
     */
    public BusSearchItem(String json) {
        JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, this);
    }

    @JsonProperty("areaName")
    private String mAreaName;
    @JsonProperty("companyName")
    private String mCompanyName;
    @JsonProperty("endPoint")
    private String mEndPoint;
    /**
     * The service times are kept as the server's strings, so no parsing or time zone handling is
     * done here.
     */
    @JsonProperty("firstServiceTimeAtEndPoint")
    private String mFirstServiceTimeAtEndPoint;
    @JsonProperty("firstServiceTimeAtStartPoint")
    private String mFirstServiceTimeAtStartPoint;
    /**
     * The id is a string, not a number, so ids keep any leading characters the server sends.
     */
    @JsonProperty("id")
    private String mId;
    @JsonProperty("lastServiceTimeAtEndPoint")
    private String mLastServiceTimeAtEndPoint;
    @JsonProperty("lastServiceTimeAtStartPoint")
    private String mLastServiceTimeAtStartPoint;
    @JsonProperty("name")
    private String mName;
    @JsonProperty("officeName")
    private String mOfficeName;
    @JsonProperty("officeTelephone")
    private String mOfficeTelephone;
    @JsonProperty("regionCode")
    private String mRegionCode;
    @JsonProperty("regionName")
    private String mRegionName;
    @JsonProperty("startPoint")
    private String mStartPoint;
    /**
     * The type id is also the input to getTypeName, so it must keep the server's format.
     */
    @JsonProperty("typeId")
    private String mTypeId;

    @JsonIgnore
    public String getAreaName() {
        return mAreaName;
    }

    @JsonIgnore
    public String getCompanyName() {
        return mCompanyName;
    }

    @JsonIgnore
    public String getEndPoint() {
        return mEndPoint;
    }

    @JsonIgnore
    public String getFirstServiceTimeAtEndPoint() {
        return mFirstServiceTimeAtEndPoint;
    }

    @JsonIgnore
    public String getFirstServiceTimeAtStartPoint() {
        return mFirstServiceTimeAtStartPoint;
    }

    @JsonIgnore
    public String getId() {
        return mId;
    }

    @JsonIgnore
    public String getLastServiceTimeAtEndPoint() {
        return mLastServiceTimeAtEndPoint;
    }

    @JsonIgnore
    public String getLastServiceTimeAtStartPoint() {
        return mLastServiceTimeAtStartPoint;
    }

    @JsonIgnore
    public String getName() {
        return mName;
    }

    @JsonIgnore
    public String getOfficeName() {
        return mOfficeName;
    }

    @JsonIgnore
    public String getOfficeTelephone() {
        return mOfficeTelephone;
    }

    @JsonIgnore
    public String getRegionCode() {
        return mRegionCode;
    }

    @JsonIgnore
    public String getRegionName() {
        return mRegionName;
    }

    @JsonIgnore
    public String getStartPoint() {
        return mStartPoint;
    }

    @JsonIgnore
    public String getTypeId() {
        return mTypeId;
    }

    /**
     * The name is computed on each call from mTypeId, and it is ignored by Jackson so it is never
     * written into the JSON.
     */
    @JsonIgnore
    public String getTypeName() {
        return ResourceUtils.getBusTypeName(mTypeId);
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
