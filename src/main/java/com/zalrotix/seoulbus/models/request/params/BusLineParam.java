package com.zalrotix.seoulbus.models.request.params;

/** A line named in a middleware request: its id. */
public class BusLineParam {

    private final String id;

    public BusLineParam(String lineId) {
        this.id = lineId;
    }

    public String getId() {
        return id;
    }
}
