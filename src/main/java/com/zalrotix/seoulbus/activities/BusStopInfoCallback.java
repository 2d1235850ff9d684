/*
 * Handles the "getBusStopInfo" reply requested by showBusStop. The parsed stop goes to the overlay
 * and gets a marker, which is added, centered at zoom level 1 and selected. Nearby stops are then
 * loaded around it. A failure changes nothing.
 */
package com.zalrotix.seoulbus.activities;

import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.parser.BusStopParser;

import net.daum.mf.map.api.CameraUpdateFactory;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;

class BusStopInfoCallback implements MiddleWareCallback {

    final BusStopMapActivity activity;

    BusStopInfoCallback(BusStopMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String jsonString) {
        // The parser is given the same key the request was sent with.
        BusStop busStop = BusStopParser.parseBusStop("getBusStopInfo", jsonString);
        activity.busStopOverlay.setBusStop(busStop);

        MapPOIItem marker = activity.createMarker(busStop);
        MapPoint busStopLoc = marker.getMapPoint();
        activity.mapView.addPOIItem(marker);
        // The camera move comes before loadNearbyStops, which reads the map center and zoom level.
        activity.mapView.moveCamera(CameraUpdateFactory.newMapPoint(busStopLoc, 1f));
        activity.mapView.selectPOIItem(marker, true);
        activity.loadNearbyStops(activity.mapView);
    }

    @Override
    public void onFailure(String errorMessage) {

    }
}
