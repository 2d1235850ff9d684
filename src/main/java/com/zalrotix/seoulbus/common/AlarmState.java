package com.zalrotix.seoulbus.common;

import com.zalrotix.seoulbus.event.GetOnAlarmStatusResponseEvent;

/** The running get-on alarm as its service reported it: the bus, its stop order and the vehicle. */
public class AlarmState {
    private final String busId;
    private final Integer order;
    private final String vehicleNumber;

    public AlarmState(GetOnAlarmStatusResponseEvent event) {
        busId = event.getBusId();
        order = event.getOrder();
        vehicleNumber = event.getVehiclePlateNumber();
    }

    public String getBusId() {
        return busId;
    }

    public Integer getOrder() {
        return order;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }
}
