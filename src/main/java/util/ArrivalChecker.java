package util;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.Region;

/** Decides what a stop's arrival panel shows when there is no bus to count down. */
public final class ArrivalChecker {

    /** Real-time state of a line with no bus within the hour (or out of service). */
    private static final String REALTIME_STATE_END = "END";
    /** Real-time state while the region's arrival system is down for maintenance. */
    private static final String REALTIME_STATE_MAINTENANCE = "MAINTENANCE";

    private ArrivalChecker() {
    }

    /** Whether the line has no bus coming, so the panel shows the empty state. */
    public static boolean shouldShowEmptyCheck(BusArrival arrival) {
        return arrival != null && (REALTIME_STATE_END.equals(arrival.getRealTimeState())
                || arrival.getVehicleArrivals() == null || arrival.getVehicleArrivals().isEmpty());
    }

    public static boolean isUnderMaintenance(String realtimeState) {
        return REALTIME_STATE_MAINTENANCE.equals(realtimeState);
    }

    public static boolean isUnderMaintenance(BusArrival arrival) {
        return arrival != null && isUnderMaintenance(arrival.getRealTimeState());
    }

    /** Why there is no arrival: no bus coming, or no data for the stop's region. */
    public static String getNoInfoMessage(String realtimeState, Region itsRegion) {
        if (REALTIME_STATE_END.equals(realtimeState)) {
            return ResourceUtils.getString(R.string.state_msg_no_bus_coming);
        }
        if (itsRegion != null && itsRegion.getName1() != null) {
            return ResourceUtils.getFormattedString(R.string.state_msg_no_information_in_region, itsRegion.getName1());
        }
        return ResourceUtils.getString(R.string.state_msg_no_information);
    }
}
