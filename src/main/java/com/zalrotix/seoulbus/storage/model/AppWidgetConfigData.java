/*
 * Holds a widget's settings: an optional memo, one bus stop and a list of buses, written to JSON
 * through JsonUtil in COMMON mode under the keys memo, buses and busStop. Every constructor starts
 * the bus list as a new empty list, so getBuses is non-null until setBuses replaces it.
 */
package com.zalrotix.seoulbus.storage.model;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetConfigData implements JSONSerializable {
    @JsonProperty("memo")
    private String mMemo;
    @JsonProperty("buses")
    private List<FavoriteBusItem> mBuses;
    @JsonProperty("busStop")
    private FavoriteBusStopItem mBusStop;

    public AppWidgetConfigData() {
        this.mBuses = new ArrayList();
    }

    public AppWidgetConfigData(FavoriteBusStopItem favoriteBusStopItem) {
        this.mBuses = new ArrayList();
        this.mBusStop = favoriteBusStopItem;
    }

    /**
     * Starts the list with exactly one entry, the given bus, next to the given stop.
     */
    public AppWidgetConfigData(FavoriteBusStopItem favoriteBusStopItem, FavoriteBusItem favoriteBusItem) {
        this.mBuses = new ArrayList();
        this.mBuses.add(favoriteBusItem);
        this.mBusStop = favoriteBusStopItem;
    }

    public FavoriteBusStopItem getBusStop() {
        return this.mBusStop;
    }

    public List<FavoriteBusItem> getBuses() {
        return this.mBuses;
    }

    public String getMemo() {
        return this.mMemo;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setBusStop(FavoriteBusStopItem favoriteBusStopItem) {
        this.mBusStop = favoriteBusStopItem;
    }

    /**
     * Keeps the caller's list object itself, so later edits to that list show up here, and null is
     * accepted.
     */
    public void setBuses(List<FavoriteBusItem> list) {
        this.mBuses = list;
    }

    public void setMemo(String memo) {
        this.mMemo = memo;
    }
}
