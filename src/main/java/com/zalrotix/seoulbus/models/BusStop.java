/*
 * Describes a bus stop by its id, ITS ids, name, two-level region, coordinates and route-related
 * flags. It converts to and from JSON through JsonUtil in COMMON mode, using underscore-prefixed
 * @JsonProperty keys on the protected fields. Each constructor leaves supportRealTime as "1"
 * unless JSON supplies another non-null value. Region display values are derived on each call from
 * mFirstLevelRegionCode through ResourceUtils, and getFullRegionName adds the second-level name to
 * them.
 */
package com.zalrotix.seoulbus.models;

import android.text.TextUtils;

import com.zalrotix.seoulbus.models.parser.BusStopParser;
import util.ResourceUtils;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BusStop implements JSONSerializable {

  protected @JsonProperty("_busStopId") String mId; // bus stop ID

  protected @JsonProperty("_regionCode") String  mFirstLevelRegionCode; // bus stop's first level region code

  protected @JsonProperty("_regionName") String mSecondLevelRegionName;// bus stop's second level region name

  protected @JsonProperty("_busStopName") String mName;

  // ITS ID
  protected @JsonProperty("_mItsId") String mItsId;

  // ITSID with regionName prepended
  protected @JsonProperty("_mITSIdWithRegionName") String mITSIdWithRegionName;

  protected @JsonProperty("_incomplete") boolean mIsIncomplete;

  // 정류장 경도
  protected @JsonProperty("_x") double mX;

  // 정류장 위도
  protected @JsonProperty("_y") double mY;

  protected @JsonProperty("_distance") int mDistanceToCurrentLocation;

  protected @JsonProperty("_turningPoint") boolean mTurningPoint;

  protected @JsonProperty("_virtual") boolean mIsVirtual;
  
  protected @JsonProperty("_order") int mOrder;
  protected String estimatedLastServiceTime;
  protected String estimatedFristServiceTime;
  protected String supportRealTime;  

  public BusStop(String json) {
    // No defaults are set before parsing, so fields the JSON does not fill keep Java defaults of
    // null, 0 and false. Coordinates then read 0 rather than BusStopParser.DEFAULT_COORDINATE.
    JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, this);
    // Gives a stop read from JSON without a supportRealTime value the same "1" that the other
    // constructors set.
    if (this.supportRealTime == null) {
      this.supportRealTime = "1";
    }
    
  }

  public BusStop() {
    this.mId = "";
    this.mITSIdWithRegionName = "";
    this.mItsId = "";
    this.mName = "";
    this.mFirstLevelRegionCode = "";
    this.mSecondLevelRegionName = "";
    this.mIsIncomplete = false;
    this.supportRealTime = "1";
    // Both coordinates start at BusStopParser.DEFAULT_COORDINATE. mOrder,
    // mDistanceToCurrentLocation and mTurningPoint are not set here, so they stay 0, 0 and false.
    this.mX = BusStopParser.DEFAULT_COORDINATE;
    this.mY = BusStopParser.DEFAULT_COORDINATE;
    this.mIsVirtual = false;
  }

  /**
   * Builds a complete stop from known values: incomplete and virtual are false, and order and
   * distance stay 0 until their setters run.
   */
  public BusStop(
      String busStopId,
      String regionCode,
      String regionName,
      String busStopName,
      String itsId,
      String itsIdWithRegionName,
      double x,
      double y,
      boolean turningPoint) {
    this.mId = busStopId;
    this.mITSIdWithRegionName = itsIdWithRegionName;
    this.mItsId = itsId;
    this.mName = busStopName;
    this.mFirstLevelRegionCode = regionCode;
    this.mSecondLevelRegionName = regionName;
    this.supportRealTime = "1";
    this.mIsIncomplete = false;
    this.mX = x;
    this.mY = y;
    this.mIsVirtual = false;
    this.mTurningPoint = turningPoint;
  }

  public String serialize() {
    return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
  }

  @Override
  public String toString() {
    // Joins the name and ITS id with a space; a null field prints as "null".
    return this.mName + " " + this.mItsId;
  }

  public @JsonIgnore String getItsIdWithRegionName() {
    return mITSIdWithRegionName;
  }

  public @JsonIgnore String getId() {
    return mId;
  }

  public @JsonIgnore String getName() {
    return mName;
  }

  public @JsonIgnore String getFirstLevelRegionCode() {
    return mFirstLevelRegionCode;
  }

  public @JsonIgnore String getSecondLevelRegionName() {
    return mSecondLevelRegionName;
  }

  public @JsonIgnore String getFirstLevelRegionName() {
    return ResourceUtils.getRegionName(mFirstLevelRegionCode);
  }

  public @JsonIgnore String getFullRegionName() {
    // Starts with the first-level name looked up from the code, then appends a space and the
    // second-level name only when that name is non-empty. A code resolving to "A" with
    // second-level "B" gives "A B", and with "" it gives "A".
    StringBuilder regionName = new StringBuilder();
    regionName.append(getFirstLevelRegionName());
    if (!TextUtils.isEmpty(mSecondLevelRegionName)) {
      regionName.append(" ");
      regionName.append(mSecondLevelRegionName);
    }

    return regionName.toString();
  }

  public @JsonIgnore String getItsId() {
    return mItsId;
  }

  public void setId(String mId) {
    this.mId = mId;
  }

  public @JsonIgnore int getRegionInt() {
    // Goes from region code to region name and then from that name to the integer code, in the
    // same way as BusLine.getFirstLevelRegionIntegerCode.
    return ResourceUtils.getRegionIntCode(getFirstLevelRegionName());
  }

  public @JsonIgnore boolean isIncomplete() {
    return mIsIncomplete;
  }

  public @JsonIgnore double getX() {
    return mX;
  }

  public @JsonIgnore double getY() {
    return mY;
  }

  public @JsonIgnore int getDistanceToCurrentLocation() {
    return mDistanceToCurrentLocation;
  }

  public @JsonIgnore void setDistanceToCurrentLocation(int distanceToCurrentLocation) {
    // None of the constructors assigns the distance, so apart from JSON input it is 0 until this
    // setter runs.
    mDistanceToCurrentLocation = distanceToCurrentLocation;
  }

  public @JsonIgnore void setIsIncomplete(boolean mIsIncomplete) {
    this.mIsIncomplete = mIsIncomplete;
  }

  public @JsonIgnore void setIsVirtual(boolean isVirtual) {
    mIsVirtual = isVirtual;
  }

  public @JsonIgnore boolean isVirtual() {
    return mIsVirtual;
  }

  public @JsonIgnore boolean isTurningPoint() {
    return mTurningPoint;
  }

  public void setTurningPoint(boolean mTurningPoint) {
    this.mTurningPoint = mTurningPoint;
  }

  public @JsonIgnore int getOrder() {
    return this.mOrder;
  }

  public void setOrder(int mOrder) {
    this.mOrder = mOrder;
  }

  public @JsonIgnore String getEstimatedLastServiceTime() {
    return estimatedLastServiceTime;
  }

  public void setEstimatedLastServiceTime(String estimatedLastServiceTime) {
    this.estimatedLastServiceTime = estimatedLastServiceTime;
  }

  public @JsonIgnore String getEstimatedFristServiceTime() {
    return estimatedFristServiceTime;
  }

  public void setEstimatedFristServiceTime(String estimatedFristServiceTime) {
    this.estimatedFristServiceTime = estimatedFristServiceTime;
  }

  public String getSupportRealTime() {
    return supportRealTime;
  }

  public void setSupportRealTime(String supportRealTime) {
    this.supportRealTime = supportRealTime;
  }
}
