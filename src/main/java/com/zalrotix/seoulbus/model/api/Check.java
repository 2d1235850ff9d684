/*
 * Holds the combined response of the app version check: app info, service version, widget
 * emoticons, a promotion list, the theme and help data. Each part is a separate model object
 * parsed from its own key.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

/**
 * 앱 버전 체크 결과 정보
 */
public class Check implements JSONSerializable {
    @JsonProperty("app")
    private AppInfo mAppInfo;
    @JsonProperty("service")
    private ServiceVersionInfo mServiceVersionInfo;
    @JsonProperty("widget")
    private AppWidgetEmoticon mAppWidgetEmoticon;
    /**
     * The promotions come from the "events" key; the list is null when the key is absent.
     */
    @JsonProperty("events")
    private List<Promotion> mPromotions;
    @JsonProperty("theme")
    private Theme mTheme;
    @JsonProperty("help")
    private Help mHelp;

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public AppWidgetEmoticon getAppWidgetEmoticon() {
        return mAppWidgetEmoticon;
    }

    public Help getHelp() {
        return mHelp;
    }

    public List<Promotion> getPromotions() {
        return mPromotions;
    }

    public ServiceVersionInfo getServiceVersionInfo() {
        return mServiceVersionInfo;
    }

    public Theme getTheme() {
        return mTheme;
    }

    /**
     * Writes the nested objects back out through JsonUtil's COMMON mode as well.
     */
    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
