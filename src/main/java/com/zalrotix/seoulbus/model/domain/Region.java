/*
 * Holds a region code and three name parts. It can join the second and third parts into one
 * string.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class Region implements JSONSerializable {
    @JsonProperty("code")
    private String mCode;
    @JsonProperty("name1")
    private String mName1;
    @JsonProperty("name2")
    private String mName2;
    @JsonProperty("name3")
    private String mName3;


    /**
     * Joins name2 and name3 with one space and trims the ends. For example, name2 "A" with an
     * empty name3 gives "A" rather than "A ". A null part appears as the text null, because string
     * concatenation renders null that way.
     */
    public String getName2And3() {
        return (mName2 + " " + mName3).trim();
    }

    public String getCode() {
        return mCode;
    }

    public String getName1() {
        return mName1;
    }

    public String getName2() {
        return mName2;
    }

    public String getName3() {
        return mName3;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public void setName1(String name1) {
        this.mName1 = name1;
    }

    public void setName2(String name2) {
        this.mName2 = name2;
    }

    public void setName3(String name3) {
        this.mName3 = name3;
    }

}
