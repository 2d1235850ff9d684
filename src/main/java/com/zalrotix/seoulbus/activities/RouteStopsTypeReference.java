package com.zalrotix.seoulbus.activities;

import com.zalrotix.seoulbus.models.BusStop;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

// 버스 노선 경유 정류소
class RouteStopsTypeReference extends TypeReference<ArrayList<BusStop>> {

    /**
     * Type token that lets JsonUtil.fetch deserialize the "rr" extra into ArrayList<BusStop>.
     */
    final BusStopMapActivity activity;

    RouteStopsTypeReference(BusStopMapActivity activity) {
        this.activity = activity;
    }

}
