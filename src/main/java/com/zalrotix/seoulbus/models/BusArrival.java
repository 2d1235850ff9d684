/*
 * Holds one bus service's arrival data at a stop, carrying up to two approaching vehicles in one
 * object: fields without a suffix describe the first vehicle and the route, and fields ending in
 * "2" describe the second vehicle. The no-argument constructor gives every field a non-null
 * default, while the JSON constructor and serialize convert the public fields through JsonUtil in
 * COMMON mode. splitIntoTwoSeparateArrivals turns the paired form into two single-vehicle objects,
 * each of which can then be read through the arrival-time and vehicle-type getters.
 */
package com.zalrotix.seoulbus.models;

import android.content.res.Resources;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import util.ResourceUtils;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

public class BusArrival implements JSONSerializable {

  /**
   * These codes are compared against vehicleType in getVehicleTypeName, where 0 yields an empty
   * label.
   */
  public static final int TYPE_NORMAL         = 0;
  public static final int TYPE_LOW_FLOOR      = 1;
  public static final int TYPE_ARTICULATED    = 2;

  public Integer remainSeat;  //Remaining seats (-1: unknown)
  public Integer remainSeat2;  //Remaining seats (-1: unknown)
  public String expectedFirstTime;  //Estimated first arrival time
  public String expectedLastTime;   //Estimated last arrival time
  public String id;                                  //Service ID
  public String type;                                //Service type
  public String name;                                //Service name
  public String busStopId;                           //Bus stop ID
  public String nextBusStopName;                     //Next bus stop name
  public String direction;                           //Flow direction
  public int order;
  public String currentBusStopName;
  public String currentBusStopName2;
  public Integer arrivalTime;                        //1st arrival in seconds
  public String vehicleNumber;                       //Car plate
  public Boolean lastVehicle;
  public Integer vehicleState;
  public Integer vehicleType;

  public Integer busStopCount;                       //Bus stop before to arrival
  public Integer arrivalTime2;                       //2nd arrival in seconds
  public String vehicleNumber2;                      //Car plate
  public Boolean lastVehicle2;
  public Integer busStopCount2;
  public Integer vehicleState2;

  public Integer vehicleType2;
  public String regionName2;
  public Boolean realTime;
  public String r_id1;
  public String r_name1;
  public String r_name2;
  public String regionCode;


  @JsonIgnore
  public ArrayList<BusArrival> splitIntoTwoSeparateArrivals() {

    ArrayList<BusArrival> arrivals = new ArrayList<>();

    BusArrival leg1Arrival = new BusArrival();
    BusArrival leg2Arrival = new BusArrival();

    leg1Arrival.vehicleState = this.vehicleState;
    leg1Arrival.vehicleNumber = this.vehicleNumber;
    leg1Arrival.arrivalTime = this.arrivalTime;
    leg1Arrival.busStopCount = this.busStopCount;
    leg1Arrival.lastVehicle = this.lastVehicle;
    leg1Arrival.vehicleType = this.vehicleType;
    leg1Arrival.currentBusStopName = this.currentBusStopName;

    leg2Arrival.vehicleState = this.vehicleState2;
    leg2Arrival.vehicleNumber = this.vehicleNumber2;
    leg2Arrival.arrivalTime = this.arrivalTime2;
    leg2Arrival.busStopCount = this.busStopCount2;
    leg2Arrival.lastVehicle = this.lastVehicle2;
    leg2Arrival.vehicleType = this.vehicleType2;
    leg2Arrival.currentBusStopName = this.currentBusStopName2;

    leg1Arrival.id = this.id;
    leg1Arrival.type = this.type;
    leg1Arrival.name = this.name;
    leg1Arrival.busStopId = this.busStopId;
    leg1Arrival.nextBusStopName = this.nextBusStopName;
    leg1Arrival.direction = this.direction;
    leg1Arrival.order = this.order;
    leg1Arrival.expectedFirstTime = this.expectedFirstTime;
    leg1Arrival.expectedLastTime = this.expectedLastTime;
    leg1Arrival.remainSeat = this.remainSeat;

    leg2Arrival.id = this.id;
    leg2Arrival.type = this.type;
    leg2Arrival.name = this.name;
    leg2Arrival.busStopId = this.busStopId;
    leg2Arrival.nextBusStopName = this.nextBusStopName;
    leg2Arrival.direction = this.direction;
    leg2Arrival.order = this.order;
    leg2Arrival.expectedFirstTime = this.expectedFirstTime;
    leg2Arrival.expectedLastTime = this.expectedLastTime;
    // Each leg takes its own seat count, so the second leg reads remainSeat2 rather than the
    // shared remainSeat.
    leg2Arrival.remainSeat = this.remainSeat2;

    arrivals.add(leg1Arrival);
    arrivals.add(leg2Arrival);

    return arrivals;
  }

  public BusArrival() {

    // -1 marks both seat counts as unknown, strings start empty and counters start at zero, so no
    // field is null after this constructor.
    remainSeat= -1;
    remainSeat2 = -1;
    expectedFirstTime = "";
    expectedLastTime = "";
    arrivalTime = 0;
    arrivalTime2 = 0;
    name = "";
    busStopCount = 0;
    busStopCount2 = 0;
    vehicleNumber = "";
    vehicleNumber2 = "";
    vehicleState = 0;
    vehicleState2 = 0;
    order = 0;
    nextBusStopName = "";
    busStopId = "";
    id = "";
    type = "";
    regionCode = "";
    regionName2 = "";
    lastVehicle = false;
    lastVehicle2 = false;
    currentBusStopName = "";
    currentBusStopName2 = "";
    vehicleType = 0;
    vehicleType2 = 0;
    direction = "";
    realTime = false;
    r_id1 = "";
    r_name1 = "";
    r_name2 = "";
  }

  public BusArrival(String json) {
    // Unlike the no-argument constructor, this sets no defaults first, so any field JsonUtil
    // leaves unset keeps the Java default of null for the Integer, Boolean and String fields.
    JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, this);
  }

  public String serialize() {
    return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
  }

  public int getSecondsToArrival() {
    // Auto-unboxes arrivalTime, so a null value throws NullPointerException here.
    return arrivalTime;
  }

  public int getMinuatesToArrival() {
    // Integer division truncates toward zero, so 150 seconds reports 2 minutes and 59 seconds
    // reports 0.
    return arrivalTime / 60;
  }

  public int getBusTypeColor() {
    return ResourceUtils.getBusTypeColorRes(type);
  }

  public String getVehicleTypeName() {
    GlobalApplication application = GlobalApplication.getInstance();
    Resources resources = application.getResources();
    String message = null;
    try {
      // Switching on the Integer unboxes it. A null vehicleType throws inside the try and yields
      // an empty string, while a value other than the three constants matches no case and leaves
      // message null.
      switch (vehicleType) {
        case TYPE_NORMAL:
          message = "";
          break;
        case TYPE_LOW_FLOOR:
          message = resources.getString(R.string.low_floor);
          break;
        case TYPE_ARTICULATED:
          message = resources.getString(R.string.articulated);
          break;
      }
    } catch (Exception e) {
      message = "";
    }
    return message;
  }
}
