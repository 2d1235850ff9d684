package com.zalrotix.seoulbus.models.request.params;

/**
 * A stop named in a middleware request: its id and the stop's order on the line (0: any order).
 * The order is what tells the two directions of a line apart at one stop, so it is also read as
 * the direction.
 */
public class BusStopParam {

    private final String id;
    private final int order;

    public BusStopParam(String stopId) {
        this(stopId, 0);
    }

    public BusStopParam(String stopId, int order) {
        this.id = stopId;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public int getDirection() {
        return order;
    }
}
