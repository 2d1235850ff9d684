/*
 * Pairs a push device id with a type string for the "push_devices" list of a User, and serializes
 * through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class PushDevice implements JSONSerializable {

    @JsonProperty("did")
    private String mDeviceId;

    @JsonProperty("type")
    private String mType;

    @JsonIgnore
    public String getDeviceId() {
        return mDeviceId;
    }

    @JsonIgnore
    public String getType() {
        return mType;
    }

    /**
     * Jackson needs the no-argument constructor to create the object before it fills the annotated
     * fields.
     */
    public PushDevice() {
    }

    /**
     * The arguments come type first and device id second, the reverse of the field order, so
     * callers must not swap them.
     */
    public PushDevice(String type, String deviceId) {
        mType = type;
        mDeviceId = deviceId;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
