package com.zalrotix.seoulbus.storage.model;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

/** The stored configuration of one home-screen widget: its id and what it shows. */
public class AppWidgetConfigHolder implements JSONSerializable {

    @JsonProperty("appWidgetId")
    private int mAppWidgetId;

    @JsonProperty("item")
    private AppWidgetConfigData mItem = new AppWidgetConfigData();

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    @JsonIgnore
    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    @JsonIgnore
    public AppWidgetConfigData getItem() {
        return mItem;
    }
}
