package com.zalrotix.seoulbus.favorites;

/** What an old favourite held: a stop with a line, a stop, or a line. */
public enum FavoriteType {
    STATIONROUTE, STATION, ROUTE
}
