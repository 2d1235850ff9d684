package com.zalrotix.seoulbus.activities;

import com.zalrotix.seoulbus.models.BusStop;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

// 주변버스 정류처
class NearestStopsTypeReference extends TypeReference<ArrayList<BusStop>> {

    /**
     * Type token that lets JsonUtil.fetch deserialize the "nbs" extra into ArrayList<BusStop>.
     */
    final BusStopMapActivity activity;

    NearestStopsTypeReference(BusStopMapActivity activity) {
        this.activity = activity;
    }

}
