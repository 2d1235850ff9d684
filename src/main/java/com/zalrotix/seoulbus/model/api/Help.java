/*
 * Holds the help payload as the latest notice plus the active banners, filled by Jackson from the
 * keys on the fields and written back as JSON by serialize through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class Help implements JSONSerializable {

    /**
     * The key names an id, but it binds a whole Notice, so the JSON value must be an object with
     * an "id" key.
     */
    @JsonProperty("latest_notice_id")
    private Notice mLatestNotice;

    @JsonProperty("active_banners")
    private List<Banner> mActiveBanners;

    @JsonIgnore
    public Notice getLatestNotice() {
        return mLatestNotice;
    }

    @JsonIgnore
    public List<Banner> getActiveBanners() {
        return mActiveBanners;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
