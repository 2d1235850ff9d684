package com.zalrotix.seoulbus.fragments.selection;

import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;

/** Told by {@link RouteStationFragment} (through its activity) what the user picked. */
public interface SelectionListener {

    void onStopSelected(BusStop stop);

    void onLineSelected(BusLine line);

    /** A line at the stop; index is the stop's place on the line (what tells its two directions apart). */
    void onStopAndLineSelected(BusStop stop, BusLine line, int index);
}
