/*
 * Holds a user's session creation and expiration stamps and registered push devices as returned by
 * the API, and serializes through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class User implements JSONSerializable {

    @JsonIgnore
    private static final long LASTEST_OPTIONAL_TERM_TIME_STAMP = 1493596800L;   // 2017-05-01 00:00 UTC


    /**
     * session_expires is API's term of naming. It means 'session_expiration'
     */
    @JsonProperty("session_expires")
    private long mSessionExpirationTimeStamp;

    /**
     * Both session stamps are raw longs from the API with no conversion, and they stay 0 when
     * absent.
     */
    @JsonProperty("session_created")
    private long mSessionCreatedTimeStamp;

    /**
     * Each element is bound as a PushDevice from its "did" and "type" keys, and the list is null
     * when "push_devices" is missing.
     */
    @JsonProperty("push_devices")
    private List<PushDevice> mPushDevices;

    @JsonIgnore
    public List<PushDevice> getPushDevices() {
        return mPushDevices;
    }

    @JsonIgnore
    public long getSessionCreatedTimeStamp(){
        return mSessionCreatedTimeStamp;
    }

    @JsonIgnore
    public long getSessionExpirationTimeStamp() {
        return mSessionExpirationTimeStamp;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
