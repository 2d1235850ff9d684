/*
 * Jackson binds each value through the @JsonProperty name on its field, and serialize() writes the
 * object back as JSON with JsonUtil's COMMON mode. Only id, name, simple name, type and region
 * have setters. The remaining fields are filled only from JSON. toFavoriteBusItem copies a subset
 * of the values into a stored favourite.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.model.api.BusNotice;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

/**
 * A bus line as sent by the server: number, type code, region, end points, service times and
 * intervals. Screens hand it on as the "EB" extra through serialize().
 */
public class Bus implements JSONSerializable {

    /**
     * Becomes the favourite's id in toFavoriteBusItem.
     */
    @JsonProperty("id")
    private String mId;

    @JsonProperty("name")
    private String mName;

    @JsonProperty("simpleName")
    private String mSimpleName;

    @JsonProperty("mainName")
    private String mMainName;

    /** Bus-type code, e.g. "0101". */
    @JsonProperty("type")
    private String mType;

    /**
     * Can be null when the JSON has no region. toFavoriteBusItem then leaves the area name and
     * region code unset.
     */
    @JsonProperty("region")
    private Region mRegion;

    @JsonProperty("startPoint")
    private String mStartPoint;

    @JsonProperty("endPoint")
    private String mEndPoint;

    @JsonProperty("first")
    private String mFirst;

    @JsonProperty("last")
    private String mLast;

    @JsonProperty("interval")
    private String mInterval;

    /**
     * Kept alongside the single interval string, and both are exposed as the server sent them.
     */
    @JsonProperty("intervals")
    private List<Interval> mIntervals;

    @JsonProperty("firstLastTimes")
    private List<FirstLastTime> mFirstLastTimes;

    @JsonProperty("mainStopPoints")
    private List<String> mMainStopPoints;

    @JsonProperty("notices")
    private List<BusNotice> mNotices;

    @Override
    public String serialize() {
        // Uses the same COMMON mode that the other models in these files use with JsonUtil.
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    /** The line as a favourite at the stop where it stops in the given order. */
    @JsonIgnore
    public FavoriteBusItem toFavoriteBusItem(int order) {
        // Each call builds a fresh item. Only id, type, name, area, region code and order are set,
        // so every other field keeps FavoriteBusItem's defaults.
        FavoriteBusItem item = new FavoriteBusItem();
        item.setId(mId);
        item.setTypeId(mType);
        item.setName(mName);
        // A line without a region still gives an item, just without area name and region code.
        if (mRegion != null) {
            item.setAreaName(mRegion.getName1());
            item.setRegionCode(mRegion.getCode());
        }
        // The order is stored as given. For example, toFavoriteBusItem(3) yields an item with
        // order 3.
        item.setOrder(order);
        return item;
    }

    /**
     * The list getters return the held lists themselves, not copies, so a caller that changes them
     * changes this Bus.
     */
    @JsonIgnore public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    @JsonIgnore public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    @JsonIgnore public String getSimpleName() { return mSimpleName; }
    public void setSimpleName(String simpleName) { mSimpleName = simpleName; }
    @JsonIgnore public String getMainName() { return mMainName; }
    @JsonIgnore public String getType() { return mType; }
    public void setType(String type) { mType = type; }
    @JsonIgnore public Region getRegion() { return mRegion; }
    public void setRegion(Region region) { mRegion = region; }
    @JsonIgnore public String getStartPoint() { return mStartPoint; }
    @JsonIgnore public String getEndPoint() { return mEndPoint; }
    @JsonIgnore public String getFirst() { return mFirst; }
    @JsonIgnore public String getLast() { return mLast; }
    @JsonIgnore public String getInterval() { return mInterval; }
    @JsonIgnore public List<Interval> getIntervals() { return mIntervals; }
    @JsonIgnore public List<FirstLastTime> getFirstLastTimes() { return mFirstLastTimes; }
    @JsonIgnore public List<String> getMainStopPoints() { return mMainStopPoints; }
    @JsonIgnore public List<BusNotice> getNotices() { return mNotices; }
}
