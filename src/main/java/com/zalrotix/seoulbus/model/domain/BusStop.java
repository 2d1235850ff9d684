/*
 * Models a bus stop parsed from JSON and also serves as a DisplayItem, so a list can show it with
 * its name as title, no subtitle and a fixed black color from resources. Besides the ids, name and
 * Point, it carries flags (virtual, turning point, real time, passing night), a distance, first
 * and last times, a Region, road view info and nearby subways. createEmptyInstance builds a
 * placeholder with blank strings, and toFavoriteBusStopItem copies the fields a saved favorite
 * needs.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;
import util.ResourceUtils;

import java.util.List;

import ui.DisplayItem;

public class BusStop implements JSONSerializable, DisplayItem {

    @JsonProperty("id")
    private String mId;

    @JsonProperty("itsId")
    private String mItsId;

    @JsonProperty("masterId")
    private String mMasterId;

    @JsonProperty("name")
    private String mName;

    @JsonProperty("point")
    private Point mPoint;

    /**
     * Primitive booleans such as this one default to false when their key is missing, unlike the
     * boxed mDistance, which stays null.
     */
    @JsonProperty("virtual")
    private boolean mVirtual;

    @JsonProperty("direction")
    private String mDirection;

    @JsonProperty("turningPoint")
    private boolean mTurningPoint;

    @JsonProperty("readableItsId")
    private String mReadableItsId;

    @JsonProperty("busLineDependentDisplayId")
    private String mBusLineDependentDisplayId;

    @JsonProperty("busLineDependentDisplayName")
    private String mBusLineDependentDisplayName;

    /**
     * Boxed Integer, but setDistance takes an int, so the setter never stores null; only parsing
     * can leave it null.
     */
    @JsonProperty("distance")
    private Integer mDistance;

    @JsonProperty("realTime")
    private boolean mRealTime;

    @JsonProperty("passingNight")
    private boolean passingNight;

    @JsonProperty("expectedFirstLastTimes")
    private ExpectedFirstAndLastTime mExpectedFirstLastTime;

    @JsonProperty("region")
    private Region mRegion;

    @JsonProperty("roadView")
    private RoadViewInfo mRoadView;

    @JsonProperty("busStopSubways")
    private List<BusStopSubway> mBusStopSubways;

    public void setRegion(Region region) {
        mRegion = region;
    }

    /**
     * Sets the id, name, its id, readable its id and both line-dependent display fields to empty
     * strings, so callers reading them get "" instead of null. Every other field keeps its
     * default: the Point, Region and distance are null and the booleans are false. The two display
     * fields are assigned directly because the class has no setters for them.
     */
    @JsonIgnore
    public static BusStop createEmptyInstance() {
        BusStop busStop = new BusStop();
        busStop.setId("");
        busStop.setName("");
        busStop.setItsId("");
        busStop.setReadableItsId("");
        busStop.mBusLineDependentDisplayName = "";
        busStop.mBusLineDependentDisplayId = "";
        return busStop;
    }

    /**
     * Copies id, name and direction, and copies x and y only when a Point is set. A stop from
     * createEmptyInstance has no Point, so its favorite gets an empty id and name and leaves x and
     * y unset.
     */
    @JsonIgnore
    public FavoriteBusStopItem toFavoriteBusStopItem() {
        FavoriteBusStopItem favoriteBusStopItem = new FavoriteBusStopItem();
        favoriteBusStopItem.setId(this.getId());
        favoriteBusStopItem.setName(this.getName());
        favoriteBusStopItem.setDirection(this.getDirection());
        if (this.getPoint() != null) {
            favoriteBusStopItem.setX(this.getPoint().getX());
            favoriteBusStopItem.setY(this.getPoint().getY());
        }
        return favoriteBusStopItem;
    }

    /**
     * Always replaces mRegion with a new Region instead of updating the existing one, so a Region
     * obtained earlier from getRegion is not changed by this call.
     */
    public void setRegion(String code, String name1, String name2) {
        mRegion = new Region();
        mRegion.setCode(code);
        mRegion.setName1(name1);
        mRegion.setName2(name2);
    }

    public String getBusLineDependentDisplayId() {
        return mBusLineDependentDisplayId;
    }

    public String getBusLineDependentDisplayName() {
        return mBusLineDependentDisplayName;
    }

    public List<BusStopSubway> getBusStopSubways() {
        return mBusStopSubways;
    }

    public String getDirection() {
        return mDirection;
    }

    public Integer getDistance() {
        return mDistance;
    }

    public ExpectedFirstAndLastTime getExpectedFirstLastTime() {
        return mExpectedFirstLastTime;
    }

    @Override
    public int getFontColor() {
        return ResourceUtils.getColor(R.color.black_02);
    }

    public String getId() {
        return mId;
    }

    public String getItsId() {
        return mItsId;
    }

    public String getMasterId() {
        return mMasterId;
    }

    public String getName() {
        return mName;
    }

    public Point getPoint() {
        return mPoint;
    }

    public String getReadableItsId() {
        return mReadableItsId;
    }

    public Region getRegion() {
        return mRegion;
    }

    public RoadViewInfo getRoadView() {
        return mRoadView;
    }

    /**
     * Always null, so a DisplayItem view showing this stop gets no subtitle text.
     */
    @JsonIgnore
    public String getSubTitle() {
        return null;
    }

    @Override
    @JsonIgnore
    public String getTitle() {
        return mName;
    }

    public boolean isPassingNight() {
        return passingNight;
    }

    public boolean isRealTime() {
        return mRealTime;
    }

    public boolean isTurningPoint() {
        return mTurningPoint;
    }

    public boolean isVirtual() {
        return mVirtual;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setBusStopSubways(List<BusStopSubway> busStopSubways) {
        mBusStopSubways = busStopSubways;
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    public void setDistance(int distance) {
        this.mDistance = distance;
    }

    public void setExpectedFirstLastTime(ExpectedFirstAndLastTime expectedFirstLastTime) {
        mExpectedFirstLastTime = expectedFirstLastTime;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setItsId(String itsId) {
        mItsId = itsId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPassingNight(boolean passingNight) {
        this.passingNight = passingNight;
    }

    public void setPoint(Point point) {
        mPoint = point;
    }

    public void setReadableItsId(String readableItsId) {
        mReadableItsId = readableItsId;
    }

    public void setRealTime(boolean realTime) {
        mRealTime = realTime;
    }

    public void setTurningPoint(boolean turningPoint) {
        mTurningPoint = turningPoint;
    }

    public void setVirtual(boolean virtual) {
        mVirtual = virtual;
    }
}
