/*
 * Holds one bus line's name, type, id and two region fields, and converts it to and from JSON
 * through JsonUtil in COMMON mode under fixed underscore-prefixed keys. A line can be built empty,
 * from five strings, or by parsing a JSON string into the fields. serialize writes the same keys
 * back, so these keys must stay in step with stored data. Display text for the region and the type
 * is looked up through ResourceUtils on each call rather than stored.
 */
package com.zalrotix.seoulbus.legacy.model.storage;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.JSONSerializable;
import util.ResourceUtils;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyBusLine implements JSONSerializable {
    @JsonProperty("_busLineName")
    protected String mName;
    @JsonProperty("_busType")
    protected String mType;
    @JsonProperty("_busId")
    protected String mId;
    @JsonProperty("_regionCode")
    protected String mFirstLevelRegionCode;
    @JsonProperty("_regionName2")
    protected String mSecondLevelRegionName;

    /**
     * Every field starts as an empty string, so the getters return non-null values until a setter
     * or a parse changes them.
     */
    public LegacyBusLine() {
        mName = "";
        mType = "";
        mId = "";
        mFirstLevelRegionCode = "";
        mSecondLevelRegionName = "";
    }

    /**
     * The argument order differs from the field order: id, region code, region name, line name,
     * then type.
     */
    public LegacyBusLine(String busRouteId, String regionCode,
                         String regionName, String busRouteName, String type) {
        this.mName = busRouteName;
        this.mType = type;
        this.mId = busRouteId;
        this.mFirstLevelRegionCode = regionCode;
        this.mSecondLevelRegionName = regionName;
    }

    /**
     * Parses the JSON string straight into this instance; keys missing from the input leave those
     * fields null, since this constructor sets no defaults.
     */
    public LegacyBusLine(String in) {
        JsonUtil.populate(JsonUtil.JsonMode.COMMON, in, this);
    }

    @JsonIgnore
    public String getFirstLevelRegionCode() {
        return mFirstLevelRegionCode;
    }

    @JsonIgnore
    public String getFirstLevelRegionName() {
        return ResourceUtils.getRegionName(mFirstLevelRegionCode);
    }

    @JsonIgnore
    public String getId() {
        return mId;
    }

    @JsonIgnore
    public String getName() {
        return mName;
    }

    @JsonIgnore
    public String getSecondLevelRegionName() {
        return mSecondLevelRegionName;
    }

    @JsonIgnore
    public String getType() {
        return mType;
    }

    /**
     * Joins the looked-up name for mType and the localized bus string with one space, e.g. type
     * name "T" and bus string "B" give "T B".
     */
    @JsonIgnore
    public String getTypeName() {
        return ResourceUtils.getBusTypeName(mType) + " " +
                ResourceUtils.getString(R.string.bus);
    }

    public void setFirstLevelRegionCode(String name) {
        mFirstLevelRegionCode = name;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSecondLevelRegionName(String name) {
        mSecondLevelRegionName = name;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
