/*
 * Holds the two emoticon sets sent for the app widget, a default set and a seasonal set, read from
 * the "default" and "seasonal" JSON keys.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class AppWidgetEmoticon implements JSONSerializable {
    /**
     * Either set is null when its key is missing from the response, so callers must check before
     * use.
     */
    @JsonProperty("default")
    private AppWidgetEmoticonSet mDefault;
    @JsonProperty("seasonal")
    private AppWidgetEmoticonSet mSeasonal;

    @JsonIgnore
    public AppWidgetEmoticonSet getDefaultSet() {
        return mDefault;
    }

    @JsonIgnore
    public AppWidgetEmoticonSet getSeasonalSet() {
        return mSeasonal;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
