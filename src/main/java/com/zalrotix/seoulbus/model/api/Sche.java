/*
 * Represents one saved bus-arrival schedule entry: user, line and stop ids and names, a display
 * order, a weekday bitmask, a time and an enabled flag. It is read from JSON either by Jackson or
 * by the string constructor and written with serialize. Both paths use JsonUtil in API mode,
 * unlike the COMMON mode of the other models. Getters and setters carry @JsonIgnore, so only the
 * annotated fields define the JSON keys.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class Sche implements JSONSerializable {

    @JsonProperty("_id")
    private String mId = null;

    @JsonProperty("user_id")
    private String mUserId = null;

    @JsonProperty("line_id")
    private String mBusId = null;

    @JsonProperty("stop_id")
    private String mBusStopId = null;

    @JsonProperty("line_name")
    private String mBusName = null;

    @JsonProperty("stop_name")
    private String mBusStopName = null;

    @JsonProperty("line_type")
    private String mBusType = null;

    /**
     * A boxed Integer, so a missing "order" key stays null rather than becoming 0.
     */
    @JsonProperty("order")
    private Integer mOrder = null;

    /**
     * A bitmask with one bit per weekday, bits 0 to 6, and it is 0 (no days) by default.
     */
    @JsonProperty("weekday")
    private byte mWeekday = 0;

    /**
     * Kept as a raw short from the "time" key, with no conversion here.
     */
    @JsonProperty("time")
    private short mTime = 0;

    @JsonProperty("enabled")
    private boolean mEnabled = false;

    @JsonIgnore
    public String getBusId() {
        return mBusId;
    }

    @JsonIgnore
    public String getBusName() {
        return mBusName;
    }

    @JsonIgnore
    public String getBusStopId() {
        return mBusStopId;
    }

    @JsonIgnore
    public String getBusStopName() {
        return mBusStopName;
    }

    @JsonIgnore
    public String getBusType() {
        return mBusType;
    }

    @JsonIgnore
    public String getId() {
        return mId;
    }

    @JsonIgnore
    public Integer getOrder() {
        return mOrder;
    }

    @JsonIgnore
    public short getTime() {
        return mTime;
    }

    @JsonIgnore
    public String getUserId() {
        return mUserId;
    }

    @JsonIgnore
    public byte getWeekday() {
        return mWeekday;
    }

    /**
     * Expands the weekday mask into seven booleans where index i is bit i, and bit 7 is ignored.
     * For example, mWeekday 5 is binary 101 and gives [true, false, true, false, false, false,
     * false].
     */
    @JsonIgnore
    public boolean[] getWeekdayBitArray() {
        boolean[] bitArray = new boolean[7];
        for (int i = 0; i < bitArray.length; i++) {
            bitArray[i] = ((mWeekday & (1 << i)) != 0);
        }
        return bitArray;
    }

    @JsonIgnore
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Jackson uses the no-argument constructor before it fills the fields.
     */
    public Sche() {
    }

    /**
     * Parses the JSON string into this new instance with API mode, so its keys must match the
     * field annotations, and unset fields keep their declared defaults.
     */
    public Sche(String scheItemJsonString) {
        JsonUtil.fromJson(JsonUtil.JsonMode.API, scheItemJsonString, this);
    }

    @JsonIgnore
    public void setBusId(String busId) {
        mBusId = busId;
    }

    @JsonIgnore
    public void setBusName(String busName) {
        mBusName = busName;
    }

    @JsonIgnore
    public void setBusStopId(String busStopId) {
        mBusStopId = busStopId;
    }

    @JsonIgnore
    public void setBusStopName(String busStopName) {
        mBusStopName = busStopName;
    }

    @JsonIgnore
    public void setBusType(String busType) {
        mBusType = busType;
    }

    @JsonIgnore
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @JsonIgnore
    public void setId(String id) {
        mId = id;
    }

    @JsonIgnore
    public void setOrder(Integer order) {
        mOrder = order;
    }

    @JsonIgnore
    public void setTime(short time) {
        mTime = time;
    }

    @JsonIgnore
    public void setUserId(String userId) {
        mUserId = userId;
    }

    @JsonIgnore
    public void setWeekday(byte weekday) {
        mWeekday = weekday;
    }

    /**
     * Uses API mode to match the string constructor, so an entry written here can be read back by
     * that constructor.
     */
    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.API, this);
    }
}
