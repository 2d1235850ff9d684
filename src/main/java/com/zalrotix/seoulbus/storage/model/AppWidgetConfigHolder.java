package com.zalrotix.seoulbus.storage.model;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

/**
 * The stored configuration of one home-screen widget: its id and kind, what it shows (a stop and
 * its buses, a memo), its transparency in percent (the configuration's slider) and its emoticon.
 */
public class AppWidgetConfigHolder implements JSONSerializable {

    /** The widget's kind: 1x1 and 2x1 arrivals of one bus, or the 3x2 list of a stop. */
    public enum WidgetType { ARRIVAL_SMALL, ARRIVAL_MEDIUM, BUS_STOP }

    @JsonProperty("appWidgetId")
    private int mAppWidgetId;

    @JsonProperty("type")
    private WidgetType mType;

    @JsonProperty("item")
    private AppWidgetConfigData mItem = new AppWidgetConfigData();

    @JsonProperty("transparency")
    private int mTransparency;

    @JsonProperty("emoticonUrl")
    private String mEmoticonUrl;

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    @JsonIgnore
    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        mAppWidgetId = appWidgetId;
    }

    public void setType(WidgetType type) {
        mType = type;
    }

    @JsonIgnore
    public AppWidgetConfigData getItem() {
        return mItem;
    }

    public AppWidgetConfigData getData() {
        return mItem;
    }

    public AppWidgetConfigData getFavorite() {
        return mItem;
    }

    public AppWidgetConfigData getConfigData() {
        return mItem;
    }

    @JsonIgnore
    public AppWidgetConfigData getBusInfo() {
        return mItem;
    }

    public void setData(AppWidgetConfigData data) {
        mItem = data;
    }

    public int getTransparency() {
        return mTransparency;
    }

    /** The slider's value; the same percentage as the transparency that the widgets draw with. */
    public int getOpacity() {
        return mTransparency;
    }

    public void setOpacity(int transparency) {
        mTransparency = transparency;
    }

    public String getEmoticonUrl() {
        return mEmoticonUrl;
    }

    public void setEmoticonUrl(String emoticonUrl) {
        mEmoticonUrl = emoticonUrl;
    }
}
