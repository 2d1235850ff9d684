package com.zalrotix.seoulbus.activities;

import com.zalrotix.seoulbus.models.BusStop;

import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPointBounds;
import net.daum.mf.map.api.MapView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The stops around the map centre, shown as markers besides the ones the screen placed itself (the
 * route's stops or the requested stop). A stop is marked once; refresh drops the nearby markers
 * that have left the view.
 */
class BusStopOverlay {

    final BusStopMapActivity activity;
    final MapView mapView;
    /** Ids of the stops that the screen marks itself. */
    private final Set<String> placedIds = new HashSet<>();
    private final Map<String, MapPOIItem> nearbyMarkers = new LinkedHashMap<>();

    BusStopOverlay(BusStopMapActivity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
    }

    void setRoute(ArrayList<BusStop> routeStops) {
        for (BusStop stop : routeStops) {
            placedIds.add(stop.getId());
        }
    }

    void setBusStop(BusStop busStop) {
        placedIds.add(busStop.getId());
    }

    /** Marks a nearby stop unless it is marked already; the map changes on the main thread. */
    void addStop(BusStop busStop) {
        if (placedIds.contains(busStop.getId()) || nearbyMarkers.containsKey(busStop.getId())) {
            return;
        }
        final MapPOIItem marker = activity.createMarker(busStop);
        nearbyMarkers.put(busStop.getId(), marker);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.addPOIItem(marker);
            }
        });
    }

    void refresh() {
        synchronized (activity.nearbyLock) {
            MapPointBounds shown = mapView.getMapPointBounds();
            for (Map.Entry<String, MapPOIItem> entry : new ArrayList<>(nearbyMarkers.entrySet())) {
                if (!shown.contains(entry.getValue().getMapPoint())) {
                    nearbyMarkers.remove(entry.getKey());
                    mapView.removePOIItem(entry.getValue());
                }
            }
        }
    }
}
