package com.zalrotix.seoulbus.storage.model;

/** What a favourite holds: a line, a stop, or lines at a stop. */
public enum FavoriteItemType {
    BUS, BUSSTOP, BUSSTOP_ARRIVAL
}
