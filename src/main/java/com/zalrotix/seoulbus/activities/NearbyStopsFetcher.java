/*
 * Background task that asks for the stops around one map point. It converts the point to integer
 * WCONG coordinates, wraps them in a LocationParam under "location" and sends
 * "getNearbyBusStopForMap". NearbyStopsCallback then adds the results to the overlay.
 */
package com.zalrotix.seoulbus.activities;

import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.models.request.params.LocationParam;

import java.util.HashMap;
import java.util.Map;

import net.daum.mf.map.api.MapPoint;

class NearbyStopsFetcher implements Runnable {

    final BusStopMapActivity activity;
    final MapPoint point;

    NearbyStopsFetcher(BusStopMapActivity activity, MapPoint point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void run() {
        Map<String, Object> nearbyStopArgs = new HashMap<>();
        // The cast truncates toward zero; for example, an x of 497615.8 becomes 497615.
        LocationParam locationParam = new LocationParam("",
                (int) point.getMapPointWCONGCoord().x,
                (int) point.getMapPointWCONGCoord().y
        );
        nearbyStopArgs.put("location", locationParam);

        JsCallbackSender.instance.send(new MiddleWareArg("getNearbyBusStopForMap", nearbyStopArgs), new NearbyStopsCallback(this));
    }

}
