/*
 * Describes a promotion event as it arrives from the API: its id, time window, platform, mission
 * name and minimum app version. It also keeps two client-side flags for whether the server has
 * marked it and whether it is completed. Those flags live only in memory and change only through
 * their setters.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class Promotion implements JSONSerializable {

    @JsonProperty("event_id")
    private int mId;

    /**
     * The start and end stamps are kept as raw longs from "start_dttm" and "end_dttm", with no
     * unit conversion here.
     */
    @JsonProperty("start_dttm")
    private long mStartTimeStamp;

    @JsonProperty("end_dttm")
    private long mEndTimeStamp;

    @JsonProperty("platform")
    private String mPlatform;

    @JsonProperty("mission_name")
    private String mMissionName;

    /**
     * The minimum version stays a string, so any version comparison is left to callers.
     */
    @JsonProperty("min_version_android")
    private String mMinAppVersion;

    /**
     * Ignored by Jackson, so neither flag is read from or written to JSON, and both start false on
     * every freshly parsed instance.
     */
    @JsonIgnore
    private boolean mServerMarked;

    @JsonIgnore
    private boolean mCompleted;

    public long getEndTimeStamp() {
        return mEndTimeStamp;
    }

    public int getId() {
        return mId;
    }

    public String getMinAppVersion() {
        return mMinAppVersion;
    }

    public String getMissionName() {
        return mMissionName;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public long getStartTimeStamp() {
        return mStartTimeStamp;
    }

    public void setServerMarked(boolean marked) {
        mServerMarked = marked;
    }

    @JsonIgnore
    public boolean isServerMarked() {
        return mServerMarked;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    @JsonIgnore
    public boolean isCompleted() {
        return mCompleted;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
