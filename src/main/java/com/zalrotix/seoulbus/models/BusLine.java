/*
 * Describes a bus route by its name, type code, id and two-level region, and converts it to and
 * from JSON through JsonUtil in COMMON mode. The protected fields carry underscore-prefixed
 * @JsonProperty names while the getters are @JsonIgnore, so only the stored fields are written to
 * JSON, not the derived values. Display values such as the type name, color, icon and region name
 * are looked up through ResourceUtils on every call, from mType or mFirstLevelRegionCode.
 */
package com.zalrotix.seoulbus.models;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import util.ResourceUtils;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BusLine implements JSONSerializable {

  /**
   * 버스이름
   */
  @JsonProperty("_busLineName")
  protected String mName; 

  /**
   * 버스분류코드
   */
  @JsonProperty("_busType")
  protected String mType; 


  /**
   * 버스고유번호
   */
  @JsonProperty("_busId")
  protected String mId; 

  /**
   * 첫번째 지역구분 코드
   */
  @JsonProperty("_regionCode")
  protected String mFirstLevelRegionCode; 

  /**
   * 두번째 지역구분 이름
   */
  @JsonProperty("_regionName2")
  protected String mSecondLevelRegionName;

  public BusLine() {
    this.mName                      = "";
    this.mType                      = "";
    this.mId                        = "";
    this.mFirstLevelRegionCode      = "";
    this.mSecondLevelRegionName     = "";
  }

  /**
   * Parameters arrive in the order id, region code, region name, name, type, which differs from
   * the field order, so callers must match this order by position.
   */
  public BusLine(
      String id,
      String firstLevelRegionCode,
      String secondLevelRegionName,
      String name,
      String type
      ) {
    this.mName                      = name;
    this.mType                      = type;
    this.mId                        = id;
    this.mFirstLevelRegionCode      = firstLevelRegionCode;
    this.mSecondLevelRegionName     = secondLevelRegionName;
  }

  public BusLine(String json) {
    // Sets no empty-string defaults first, so any field JsonUtil leaves unset stays null.
    JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, this);
  }

  public @JsonIgnore String getName() {
    return mName;
  }

  public void setName(String mName) {
    this.mName = mName;
  }

  public @JsonIgnore String getType() {
    return mType;
  }

  public void setType(String mType) {
    this.mType = mType;
  }

  public @JsonIgnore String getId() {
    return mId;
  }

  public void setId(String mId) {
    this.mId = mId;
  }

  public @JsonIgnore String getFirstLevelRegionCode() {
    return mFirstLevelRegionCode;
  }

  public void setFirstLevelRegionCode(String mFirstLevelRegionCode) {
    this.mFirstLevelRegionCode = mFirstLevelRegionCode;
  }

  public @JsonIgnore String getSecondLevelRegionName() {
    return mSecondLevelRegionName;
  }

  public void setSecondLevelRegionName(String mSecondLevelRegionName) {
    this.mSecondLevelRegionName = mSecondLevelRegionName;
  }

  public String serialize() {
    return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
  }

  public @JsonIgnore String getTypeName() {
    // Joins the resource-derived type name and the localized "bus" string with a single space.
    return ResourceUtils.getBusTypeName(mType) + " " + GlobalApplication.getInstance().getString(R.string.bus);
  }

  public @JsonIgnore String getFirstLevelRegionName() {
    return ResourceUtils.getRegionName(getFirstLevelRegionCode());
  }

  public @JsonIgnore int getTypeColorResId() {
    return ResourceUtils.getBusTypeColorRes(mType);
  }
  
  public @JsonIgnore int getTypeWidgetBGColorResId() {
    // Returns the same resource as getTypeColorResId.
    return ResourceUtils.getBusTypeColorRes(mType);
  }

  public @JsonIgnore int getFirstLevelRegionIntegerCode() {
    // Resolves in two steps, first from region code to region name and then from that name to the
    // integer code, so the result depends on both lookups.
    return ResourceUtils.getRegionIntCode(getFirstLevelRegionName());
  }

  public @JsonIgnore int getBusTypeIcon() {
    return ResourceUtils.getBusIconRes(mType);
  }
  
  public @JsonIgnore int getBusTypeFavIcon() {
    // Returns the same icon as getBusTypeIcon.
    return ResourceUtils.getBusIconRes(mType);
  }
}
