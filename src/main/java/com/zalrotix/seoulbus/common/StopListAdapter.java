package com.zalrotix.seoulbus.common;

/**
 * A list adapter whose rows follow a line's stops.
 */
public interface StopListAdapter {
    /** Adapter position of the stop with the given 1-based order. */
    int findPosition(int stopIndex);
}
