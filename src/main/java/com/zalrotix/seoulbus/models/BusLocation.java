/*
 * Holds one vehicle's position on a route, given as a section order plus the distance travelled
 * within that section. It also stores the vehicle's type, number, seat count and arrival flags,
 * each mapped to a JSON key by @JsonProperty while the getters are @JsonIgnore. Field initializers
 * supply the defaults, with -1 marking an unknown section order or seat count. getDisplayDesc
 * turns these values into one localized label line.
 */
package com.zalrotix.seoulbus.models;

import android.content.res.Resources;
import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BusLocation implements JSONSerializable {

  public static final int TYPE_NORMAL         = 0;
  public static final int TYPE_LOW_FLOOR      = 1;
  public static final int TYPE_ARTICULATED    = 2;

  private @JsonProperty("vehicleType") int mVehicleType = 0;                           // 차량유형: 0:일반버스, 1:저상버스, 2:굴절버스
  private @JsonProperty("sectionOffsetDist") int mSectionOffsetDist = 0;                // 구간내 이동 거리
  private @JsonProperty("sectionDist") int mSectionDist = 0;                           // 구간 거리
  private @JsonProperty("sectionOrder") int mSectionOrder = -1;                        // 해당 버스의 구간 순서 (순번)
  private @JsonProperty("arrivalBusStop") boolean mHasArrived = false;                          // 정류장에 도착했는지
  private @JsonProperty("lastVehicle") boolean mIsLast = false;                               // 막차 여부
  private @JsonProperty("vehicleNumber") String mVehicleNumber = "";                   // 차량 번호
  private @JsonProperty("remainSeat") int mSeatsLeft = -1;                       // 남은 좌석 수
  private @JsonProperty("nextBusStopArrivalTime") int mExpectedArrivalTime = 0;

  public String serialize() {
    return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
  }

  public @JsonIgnore String getDisplayDesc() {

    StringBuilder builder = new StringBuilder();
    try {
      GlobalApplication application = GlobalApplication.getInstance();
      Resources resources = application.getResources();

      if (this.mIsLast) {
        builder.append(resources.getString(R.string.last));
        builder.append(" ");
      }

      // The type label is appended with no trailing space, so it runs directly into the vehicle
      // number digits; TYPE_NORMAL and unknown types add nothing.
      if (this.mVehicleType == TYPE_LOW_FLOOR) {
        builder.append(resources.getString(R.string.low_floor));
      } else if (this.mVehicleType == TYPE_ARTICULATED) {
        builder.append(resources.getString(R.string.articulated));
      }

      // last four characters of the vehicle number, or the whole number if it is shorter
      String shortVehicleNumber = null;
      try {
        // A number shorter than four characters makes substring throw, and a null number throws
        // too; both cases leave shortVehicleNumber null.
        shortVehicleNumber = this.mVehicleNumber.substring(this.mVehicleNumber.length() - 4);
      } catch (Exception ignored) {
      }
      if (shortVehicleNumber != null) {
        builder.append(shortVehicleNumber);
      } else {
        // Reached for short numbers, which are then shown whole, and for null or empty ones, which
        // add nothing.
        if (!TextUtils.isEmpty(this.mVehicleNumber)) {
          builder.append(this.mVehicleNumber);
        }
      }

      // Zero seats still prints, since only the -1 default hides the count; the count both selects
      // the plural form and fills its placeholder.
      if(this.mSeatsLeft > -1){
        builder.append(" (");
        builder.append(resources.getQuantityString(R.plurals.reminaing_seats_verbose, this.mSeatsLeft, this.mSeatsLeft));
        builder.append(")");
      }
    } catch (Exception ignored) {}

    return builder.toString();
  }

  public @JsonIgnore int getVehicleType() {
    return mVehicleType;
  }

  public void setVehicleType(int mVehicleType) {
    this.mVehicleType = mVehicleType;
  }

  public @JsonIgnore int getSectionOffsetDist() {
    return mSectionOffsetDist;
  }

  public void setSectionOffsetDist(int mSectionOffsetDist) {
    this.mSectionOffsetDist = mSectionOffsetDist;
  }

  public @JsonIgnore int getSectionDist() {
    return mSectionDist;
  }

  public void setSectionDist(int mSectionDist) {
    this.mSectionDist = mSectionDist;
  }

  public @JsonIgnore int getSectionOrder() {
    return mSectionOrder;
  }

  public void setSectionOrder(int mSectionOrder) {
    this.mSectionOrder = mSectionOrder;
  }

  public @JsonIgnore boolean hasArrivedBusStop() {
    return mHasArrived;
  }

  public void setHasArrived(boolean mHasArrived) {
    this.mHasArrived = mHasArrived;
  }

  public @JsonIgnore boolean isLast() {
    return mIsLast;
  }

  public void setIsLast(boolean mIsLast) {
    this.mIsLast = mIsLast;
  }

  public @JsonIgnore String getVehicleNumber() {
    return mVehicleNumber;
  }

  public void setVehicleNumber(String mVehicleNumber) {
    this.mVehicleNumber = mVehicleNumber;
  }

  public @JsonIgnore int getSeatsLeft() {
    return mSeatsLeft;
  }

  public void setSeatsLeft(int mSeatsLeft) {
    this.mSeatsLeft = mSeatsLeft;
  }

  public @JsonIgnore int getExpectedArrivalTime() {
    return mExpectedArrivalTime;
  }

  public void setExpectedArrivalTime(int mExpectedArrivalTime) {
    this.mExpectedArrivalTime = mExpectedArrivalTime;
  }
}
