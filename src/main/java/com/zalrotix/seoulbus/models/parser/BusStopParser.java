package com.zalrotix.seoulbus.models.parser;

/** Reads the old server's stop data. */
public final class BusStopParser {

    /** A coordinate that no stop has: the stop's position is not known yet. */
    public static final double DEFAULT_COORDINATE = -1;

    private BusStopParser() {}
}
