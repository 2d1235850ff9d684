/*
 * Holds a bus id, a bus stop id, an order number and a vehicle plate number. All four are set once
 * in the constructor and exposed through getters only.
 */
package com.zalrotix.seoulbus.event;

/**
 * Response event for {@link GetOnAlarmStatusRequestEvent}.
 */
public class GetOnAlarmStatusResponseEvent {

    private String mBusStopId;
    private String mBusId;
    private int mOrder;
    private String mVehiclePlateNumber;

    /**
     * The bus id comes first, then the bus stop id, the reverse of the field order. Both are
     * Strings, so a swap would not be caught at compile time.
     */
    public GetOnAlarmStatusResponseEvent(String busId, String busStopId, int order,
            String vehiclePlateNumber) {
        mBusId = busId;
        mBusStopId = busStopId;
        mOrder = order;
        mVehiclePlateNumber = vehiclePlateNumber;
    }

    public String getBusId() {
        return mBusId;
    }

    public String getBusStopId() {
        return mBusStopId;
    }

    public int getOrder() {
        return mOrder;
    }

    public String getVehiclePlateNumber() {
        return mVehiclePlateNumber;
    }

}
