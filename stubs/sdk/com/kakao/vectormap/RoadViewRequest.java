package com.kakao.vectormap;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the map SDK's road view request: the position, where to look and the markers, as plain state. */
public final class RoadViewRequest {
    final LatLng position;
    LatLng lookAt;
    final List<LatLng> markers = new ArrayList<>();

    public RoadViewRequest(LatLng position) {
        this.position = position;
        this.lookAt = position;
    }

    public RoadViewRequest setLookAtPosition(LatLng lookAt) {
        this.lookAt = lookAt;
        return this;
    }

    public RoadViewRequest addMarker(LatLng position) {
        markers.add(position);
        return this;
    }
}
