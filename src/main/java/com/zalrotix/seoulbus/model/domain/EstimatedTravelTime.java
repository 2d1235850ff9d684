/*
 * Holds a travel estimate read from JSON: a status string, a stop count and a time. The two
 * numbers default to 0 when absent.
 */
package com.zalrotix.seoulbus.model.domain;

import android.text.TextUtils;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EstimatedTravelTime implements JSONSerializable {

    @JsonProperty("status")
    private String mStatus = null;

    @JsonProperty("busStopCount")
    private int mTravelStopsCount = 0;

    @JsonProperty("time")
    private int mTravelTime = 0;

    public String getStatus() {
        return mStatus;
    }

    public int getTravelStopsCount() {
        return mTravelStopsCount;
    }

    public int getTravelTime() {
        return mTravelTime;
    }

    /**
     * TextUtils.equals handles a null status, so a missing status gives false rather than an
     * exception; only the exact, case-sensitive "OK" counts.
     */
    public boolean isValid() {
        return TextUtils.equals(mStatus, "OK");
    }

    @Override
    public String serialize() {
        return null;
    }
}
