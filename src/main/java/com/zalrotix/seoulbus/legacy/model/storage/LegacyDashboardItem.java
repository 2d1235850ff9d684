/*
 * Pairs a stop and a line with a position and two colour values as one dashboard entry, and saves
 * or restores it as JSON through JsonUtil in COMMON mode. The stop and line are nested under their
 * own keys, so each is written with the keys of its own class.
 */
package com.zalrotix.seoulbus.legacy.model.storage;

import com.zalrotix.seoulbus.common.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyDashboardItem implements JSONSerializable {
    @JsonProperty("_busStop")
    private LegacyBusStop busStopData;
    @JsonProperty("_busLine")
    private LegacyBusLine busLineData;
    @JsonProperty("_order")
    private int orderData;

    @JsonProperty("bgColor")
    private int bgColor;
    @JsonProperty("titleColor")
    private int titleColor;

    /**
     * Leaves stop and line null and both colours zero; only the order is set explicitly.
     */
    protected LegacyDashboardItem() {
        orderData = 0;
    }

    /**
     * Parameters come as stop, line, order; the colours stay zero until their setters run.
     */
    public LegacyDashboardItem(LegacyBusStop station, LegacyBusLine route, int order) {
        this.busLineData = route;
        this.busStopData = station;
        this.orderData = order;
    }

    /**
     * Fills the fields from JSON, building the nested stop and line from the "_busStop" and
     * "_busLine" values.
     */
    public LegacyDashboardItem(String in) {
        JsonUtil.populate(JsonUtil.JsonMode.COMMON, in, this);
    }

    @JsonIgnore
    public int getBgColor() {
        return bgColor;
    }

    @JsonIgnore
    public LegacyBusLine getBusLine() {
        return busLineData;
    }

    @JsonIgnore
    public LegacyBusStop getBusStop() {
        return busStopData;
    }

    @JsonIgnore
    public int getOrder() {
        return orderData;
    }

    @JsonIgnore
    public int getTitleColor() {
        return titleColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setOrder(int order) {
        this.orderData = order;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }


    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

}
