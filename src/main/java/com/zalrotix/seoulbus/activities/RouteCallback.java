/*
 * Draws the bus route once the "getRouteMap" reply arrives: the parsed points are joined into a
 * single polyline on the map, and nearby stops are then reloaded. A null point list or a failure
 * leaves the map unchanged.
 */
package com.zalrotix.seoulbus.activities;

import android.graphics.Color;

import java.util.ArrayList;

import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.models.parser.BusStopParser;

import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapPolyline;
import net.daum.mf.map.api.MapView;

class RouteCallback implements MiddleWareCallback {

    final BusStopMapActivity activity;
    final MapView mapView;

    RouteCallback(BusStopMapActivity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
    }

    @Override
    public void onSuccess(String jsonString) {
        ArrayList<MapPoint> routePoints = BusStopParser.parseRoutePoints("getRouteMap", jsonString);
        if (routePoints == null) {
            return;
        }

        MapPolyline mapLine = new MapPolyline();
        mapLine.setLineColor(Color.parseColor("#FFFF4B4B"));

        // Points are added in parser order, which sets the order in which the line is drawn.
        for (int pi = 0; pi < routePoints.size(); ++pi) {
            mapLine.addPoint(routePoints.get(pi));
        }

        mapView.addPolyline(mapLine);
        // The reload uses the activity's map field, the same instance that showRoute passed in as
        // mapView.
        activity.loadNearbyStops(activity.mapView);
    }

    @Override
    public void onFailure(String errorMessage) {

    }
}
