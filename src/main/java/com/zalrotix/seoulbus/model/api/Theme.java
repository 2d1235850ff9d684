/*
 * Groups three seasonal theme packs, each a BaseTheme, under the API keys "new_year_pack",
 * "chirsmas_pack" and "snowfall". Jackson reads them from those keys, and the setters let code
 * build a Theme directly before it is serialized through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.model.api.theme.BaseTheme;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class Theme implements JSONSerializable {

    @JsonProperty("new_year_pack")
    private BaseTheme mNewYearPack;

    /**
     * The key is spelled as the server sends it, and changing the spelling would stop this field
     * from binding.
     */
    @JsonProperty("chirsmas_pack")
    private BaseTheme mXMasPack;

    @JsonProperty("snowfall")
    private BaseTheme mSnowFall;

    /**
     * The getters are ignored by Jackson so they add no extra keys, while the unannotated setters
     * are used only from code.
     */
    @JsonIgnore
    public BaseTheme getNewYearPack() {
        return mNewYearPack;
    }

    @JsonIgnore
    public BaseTheme getXMasPack() {
        return mXMasPack;
    }

    @JsonIgnore
    public BaseTheme getSnowFall() {
        return mSnowFall;
    }

    /**
     * Any pack may be null when its key is absent, and these setters accept null as well.
     */
    public void setNewYearPack(BaseTheme newYearPack) {
        mNewYearPack = newYearPack;
    }

    public void setSnowFall(BaseTheme snowFall) {
        mSnowFall = snowFall;
    }

    public void setXMasPack(BaseTheme xMasPack) {
        mXMasPack = xMasPack;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
