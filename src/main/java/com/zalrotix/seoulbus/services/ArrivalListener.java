package com.zalrotix.seoulbus.services;

import com.zalrotix.seoulbus.models.BusArrival;

/**
 * Told by BusArriveAlarmService about the tracked bus: each new arrival (null once the bus has
 * arrived or passed), and the end of a refresh that brought no answer.
 */
public interface ArrivalListener {

    void onArrivalUpdated(BusArrival arrival);

    void onRefreshDone();
}
