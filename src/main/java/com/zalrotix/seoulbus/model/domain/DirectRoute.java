/*
 * Describes one route between a start and an end BusStop, with distances, times, walking figures,
 * a ranking and the vehicles that serve it. JSON supplies the vehicle list and two lists of ids
 * for last and last-night vehicles. The matching RouteVehicle lists and a last-vehicle text are
 * ignored by JSON and are filled only through their setters, so they stay null until a caller sets
 * them. Two nested types describe each vehicle and its expected first and last times.
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class DirectRoute implements JSONSerializable {

    @JsonProperty("startNode")
    private BusStop mStartNode;

    @JsonProperty("endNode")
    private BusStop mEndNode;

    @JsonProperty("distance")
    private Integer mDistance;

    @JsonProperty("walkingDistance")
    private Integer mWalkingDistance;

    @JsonProperty("walkingDistanceToStartNode")
    private Integer mWalkingDistanceToStartNode;

    @JsonProperty("time")
    private Integer mTime;

    @JsonProperty("walkingTime")
    private Integer mWalkingTime;

    @JsonProperty("walkingTimeToStartNode")
    private Integer mWalkingTimeToStartNode;

    /**
     * Read from and written to the key "raking" as spelled here; that is the key both parsing and
     * serialize() use.
     */
    @JsonProperty("raking")
    private Integer mRanking;

    @JsonProperty("routeVehicles")
    private List<RouteVehicle> mRouteVehicles;

    /**
     * Only ids arrive here. getLastNightVehicles returns null unless setLastNightVehicles was
     * called, since no code in this class links the two lists.
     */
    @JsonProperty("lastNightVehicleIds")
    private List<String> mLastNightVehicleIds;

    @JsonIgnore
    private List<RouteVehicle> mLastNightVehicles;

    @JsonProperty("lastVehicleIds")
    private List<String> mLastVehicleIds;

    @JsonIgnore
    private List<RouteVehicle> mLastVehicles;

    /**
     * Excluded from JSON, so serialize() never writes it and parsing never sets it; only
     * setLastVehicleInfo does.
     */
    @JsonIgnore
    private String mLastVehicleInfo;

    public Integer getDistance() {
        return mDistance;
    }

    public BusStop getEndNode() {
        return mEndNode;
    }

    public List<String> getLastNightVehicleIds() {
        return mLastNightVehicleIds;
    }

    public List<RouteVehicle> getLastNightVehicles() {
        return mLastNightVehicles;
    }

    public List<String> getLastVehicleIds() {
        return mLastVehicleIds;
    }

    public String getLastVehicleInfo() {
        return mLastVehicleInfo;
    }

    public List<RouteVehicle> getLastVehicles() {
        return mLastVehicles;
    }

    public Integer getRanking() {
        return mRanking;
    }

    public List<RouteVehicle> getRouteVehicles() {
        return mRouteVehicles;
    }

    public BusStop getStartNode() {
        return mStartNode;
    }

    public Integer getTime() {
        return mTime;
    }

    public Integer getWalkingDistance() {
        return mWalkingDistance;
    }

    public Integer getWalkingDistanceToStartNode() {
        return mWalkingDistanceToStartNode;
    }

    public Integer getWalkingTime() {
        return mWalkingTime;
    }

    public Integer getWalkingTimeToStartNode() {
        return mWalkingTimeToStartNode;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setLastNightVehicles(List<RouteVehicle> lastNightVehicles) {
        mLastNightVehicles = lastNightVehicles;
    }

    public void setLastVehicleInfo(String lastVehicleInfo) {
        mLastVehicleInfo = lastVehicleInfo;
    }

    public void setLastVehicles(List<RouteVehicle> lastVehicles) {
        mLastVehicles = lastVehicles;
    }

    /**
     * Expected first and last times for a vehicle on this route, kept as strings with no format
     * check.
     */
    public static class RouteExpectedTime implements JSONSerializable {

        @JsonProperty("firstTime")
        private String mFirstTime;

        @JsonProperty("lastTime")
        private String mLastTime;

        @JsonProperty("id")
        private boolean mPassable;

        public String getFirstTime() {
            return mFirstTime;
        }

        public String getLastTime() {
            return mLastTime;
        }

        public boolean isPassable() {
            return mPassable;
        }

        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }
    }

    /**
     * One vehicle on the route: id, type, names, Region, expected times, a start order, and night
     * and real-time flags.
     */
    public static class RouteVehicle implements JSONSerializable {

        @JsonProperty("id")
        private String mId;

        @JsonProperty("type")
        private String mType;

        @JsonProperty("name")
        private String mName;

        @JsonProperty("region")
        private Region mRegion;

        @JsonProperty("routeExpectedTime")
        private RouteExpectedTime mRouteExpectedTime;

        /**
         * Primitive int, so a missing "startOrder" reads as 0, the same as an explicit 0.
         */
        @JsonProperty("startOrder")
        private int mStartOrder;

        @JsonProperty("simpleName")
        private String mSimpleName;

        /**
         * This flag and mIsRealTime default to false when their keys are missing.
         */
        @JsonProperty("night")
        private boolean mIsNightBus;

        @JsonProperty("realTime")
        private boolean mIsRealTime;

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public Region getRegion() {
            return mRegion;
        }

        public RouteExpectedTime getRouteExpectedTime() {
            return mRouteExpectedTime;
        }

        public String getSimpleName() {
            return mSimpleName;
        }

        public int getStartOrder() {
            return mStartOrder;
        }

        public String getType() {
            return mType;
        }

        public boolean isNightBus() {
            return mIsNightBus;
        }

        public boolean isRealTime() {
            return mIsRealTime;
        }

        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }
    }
}
