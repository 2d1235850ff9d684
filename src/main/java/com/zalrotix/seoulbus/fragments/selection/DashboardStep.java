package com.zalrotix.seoulbus.fragments.selection;

/** What the picker of {@link RouteStationFragment} ends with: a stop, or a stop and one of its lines. */
public enum DashboardStep {
    STATION,
    STATIONROUTE
}
