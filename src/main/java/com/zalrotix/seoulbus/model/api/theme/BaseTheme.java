/*
 * Holds a theme setting read from or written to JSON: an on/off flag under "master_switch" and a
 * nested Reservation window under "reservation". serialize() turns it back into JSON through
 * JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api.theme;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class BaseTheme implements JSONSerializable {

    @JsonProperty("master_switch")
    private Boolean mMasterSwitch;

    @JsonProperty("reservation")
    private Reservation mReservation;

    @JsonIgnore
    public Boolean getMasterSwitch() {
        return mMasterSwitch;
    }

    @JsonIgnore
    public Reservation getReservation() {
        return mReservation;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setMasterSwitch(boolean masterSwitch) {
        mMasterSwitch = masterSwitch;
    }

    public void setReservation(Reservation reservation) {
        mReservation = reservation;
    }
}
