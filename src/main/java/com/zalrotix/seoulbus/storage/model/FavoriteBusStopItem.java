/*
 * Describes one stop as stored in a favorite: id, name, direction, a home flag and x/y
 * coordinates, turned into JSON through JsonUtil in COMMON mode. Each field carries an explicit
 * JSON key while every getter is marked JsonIgnore, so the getters add no JSON properties of their
 * own.
 */
package com.zalrotix.seoulbus.storage.model;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class FavoriteBusStopItem implements JSONSerializable {
    @JsonProperty("direction")
    private String direction;
    @JsonProperty("home")
    public boolean home;
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    /**
     * x, y and home are public, and other code here reads x and y straight from the field, as when
     * building the route URL on the direct-home screen.
     */
    @JsonProperty("x")
    public double x;
    @JsonProperty("y")
    public double y;

    @JsonIgnore
    public String getDirection() {
        return this.direction;
    }

    @JsonIgnore
    public String getId() {
        return this.id;
    }

    @JsonIgnore
    public String getName() {
        return this.name;
    }

    @JsonIgnore
    public double getX() {
        return this.x;
    }

    @JsonIgnore
    public double getY() {
        return this.y;
    }

    @JsonIgnore
    public boolean isHome() {
        return this.home;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }
}
