package com.zalrotix.seoulbus.models.parser;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalrotix.seoulbus.models.BusArrival;
import com.zalrotix.seoulbus.models.BusStop;

import net.daum.mf.map.api.MapPoint;

import java.util.ArrayList;

import util.JsonUtil;

/** Reads the old server's stop data. */
public final class BusStopParser {

    /** A coordinate that no stop has: the stop's position is not known yet. */
    public static final double DEFAULT_COORDINATE = -1;

    private BusStopParser() {}

    /**
     * The arrivals of a middleware answer (an array of BusArrival, see middle.JsCallbackSender) at
     * one order of the line; order 0 keeps them all. Null when the answer cannot be read.
     */
    public static ArrayList<BusArrival> parseArrivals(String method, String json, int order) {
        ArrayList<BusArrival> all = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, new TypeReference<ArrayList<BusArrival>>() {});
        if (all == null || order <= 0) {
            return all;
        }
        ArrayList<BusArrival> arrivals = new ArrayList<>();
        for (BusArrival arrival : all) {
            if (arrival.order == order) {
                arrivals.add(arrival);
            }
        }
        return arrivals;
    }

    /** The one stop of a middleware answer (a models.BusStop, coordinates in WCONG). */
    public static BusStop parseBusStop(String method, String json) {
        return new BusStop(json);
    }

    /**
     * The stops of a middleware answer (an array of models.BusStop). With a point given, each
     * stop's distance becomes its distance in metres from that point (WCONG units are 0.4 m).
     */
    public static ArrayList<BusStop> parseBusStops(String method, String json, MapPoint from) {
        ArrayList<BusStop> stops = JsonUtil.fetch(JsonUtil.JsonMode.COMMON, json, new TypeReference<ArrayList<BusStop>>() {});
        if (stops != null && from != null) {
            MapPoint.PlainCoordinate c = from.getMapPointWCONGCoord();
            for (BusStop stop : stops) {
                stop.setDistanceToCurrentLocation((int) Math.round(Math.hypot(stop.getX() - c.x, stop.getY() - c.y) / 2.5));
            }
        }
        return stops;
    }

    /** The points of a line of a middleware answer (an array of {x, y} in WCONG), in order. */
    public static ArrayList<MapPoint> parseRoutePoints(String method, String json) {
        ArrayList<java.util.Map<String, Double>> xys = JsonUtil.fetch(JsonUtil.JsonMode.COMMON, json,
                new TypeReference<ArrayList<java.util.Map<String, Double>>>() {});
        if (xys == null) {
            return null;
        }
        ArrayList<MapPoint> points = new ArrayList<>();
        for (java.util.Map<String, Double> xy : xys) {
            points.add(MapPoint.mapPointWithWCONGCoord(xy.get("x"), xy.get("y")));
        }
        return points;
    }
}
