/*
 * Receives the reply to NearbyStopsFetcher's request and adds every parsed stop to the activity's
 * overlay while holding nearbyLock. A failure adds nothing.
 */
package com.zalrotix.seoulbus.activities;

import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.parser.BusStopParser;

import java.util.ArrayList;

class NearbyStopsCallback implements MiddleWareCallback {

    final NearbyStopsFetcher owner;

    NearbyStopsCallback(NearbyStopsFetcher owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String jsonString) {
        ArrayList<BusStop> nearbyStops = BusStopParser.parseBusStops("getNearbyBusStop", jsonString, null);

        // Stops are added one by one under the lock, so a whole batch lands before another holder
        // of the lock can add its own.
        synchronized (owner.activity.nearbyLock) {
            for (int i = 0; i < nearbyStops.size(); ++i) {
                BusStop nearByBusStop = nearbyStops.get(i);
                owner.activity.busStopOverlay.addStop(nearByBusStop);
            }
        }
    }

    @Override
    public void onFailure(String errorMessage) {

    }
}
