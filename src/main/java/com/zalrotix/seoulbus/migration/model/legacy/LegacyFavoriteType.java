package com.zalrotix.seoulbus.migration.model.legacy;

/** What an old favourite held: a stop with a line, a line, or a stop. */
public enum LegacyFavoriteType {
    STATIONROUTE, ROUTE, STATION
}
