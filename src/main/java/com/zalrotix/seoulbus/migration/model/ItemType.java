package com.zalrotix.seoulbus.migration.model;

/** What an old favourite or widget held: a stop with a line, a line, or a stop. */
public enum ItemType {
    STATIONROUTE, ROUTE, STATION
}
