package com.zalrotix.seoulbus.models.request.params;

/** A place named in a middleware request: a name (may be empty) and map coordinates x, y. */
public class LocationParam {

    private final String name;
    private final int x;
    private final int y;

    public LocationParam(String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
