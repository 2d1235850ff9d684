package com.zalrotix.seoulbus.services;

import android.os.Binder;

/** The binder of BusArriveAlarmService: a bound screen reaches the running service through it. */
public class ServiceBinder extends Binder {

    private final BusArriveAlarmService service;

    public ServiceBinder(BusArriveAlarmService service) {
        this.service = service;
    }

    public BusArriveAlarmService getService() {
        return service;
    }
}
