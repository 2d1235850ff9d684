package util;

import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;

/**
 * Reads the state of one arriving bus. vehicleState2: 0 on its way, 1 arriving soon, 2 waiting at
 * the first stop; none when the server knows nothing about the bus.
 */
public final class ArrivalUtils {

    private static final int STATE_ARRIVING_SOON = 1;
    private static final int STATE_WAITING = 2;

    private ArrivalUtils() {
    }

    /** Whether the bus has an arrival time to show; a bus waiting at the first stop counts when includeWaiting. */
    public static boolean hasArrivalInfo(VehicleArrival arrival, boolean includeWaiting) {
        if (arrival == null || arrival.getArrivalTime() == null || arrival.getArrivalTime() < 0
                || arrival.getVehicleState() == null) {
            return false;
        }
        return arrival.getVehicleState() != STATE_WAITING || includeWaiting;
    }

    public static boolean isArrivingSoon(VehicleArrival arrival) {
        return arrival != null && arrival.getVehicleState() != null && arrival.getVehicleState() == STATE_ARRIVING_SOON;
    }

    public static boolean isNoInformation(VehicleArrival arrival) {
        return arrival == null || arrival.getVehicleState() == null;
    }

    /** Whether the bus is waiting at the line's turning point (its first stop). */
    public static boolean isAtTurningPoint(VehicleArrival arrival) {
        return !isNoInformation(arrival) && arrival.getVehicleState() == STATE_WAITING;
    }

    /** The bus's state in words, for when no arrival time is shown. */
    public static String getStateMessage(VehicleArrival arrival) {
        if (isArrivingSoon(arrival)) {
            return ResourceUtils.getString(R.string.state_msg_arriving_soon);
        }
        if (!isNoInformation(arrival) && arrival.getVehicleState() == STATE_WAITING) {
            return ResourceUtils.getString(R.string.state_msg_waiting);
        }
        return ResourceUtils.getString(R.string.state_msg_no_information);
    }

    /** How far the bus is, e.g. "3정류장 전"; empty when unknown. */
    public static CharSequence getStopsCountText(VehicleArrival arrival) {
        Integer count = arrival == null ? null : arrival.getBusStopCount();
        return count == null ? "" : ResourceUtils.getQuantityString(R.plurals.busstop_count, count, count);
    }

    /** Drawable of the bus's state. */
    public static int getStateIcon(VehicleArrival arrival) {
        if (isArrivingSoon(arrival)) {
            return R.drawable.state_arriving_soon;
        }
        if (!isNoInformation(arrival) && arrival.getVehicleState() == STATE_WAITING) {
            return R.drawable.state_waiting;
        }
        return R.drawable.state_no_information;
    }

    /** Older model (models.BusArrival, vehicleState as vehicleState2): whether the bus can be followed. */
    public static boolean isTrackable(com.zalrotix.seoulbus.models.BusArrival arrival, boolean includeWaiting) {
        return arrival != null && !android.text.TextUtils.isEmpty(arrival.vehicleNumber) && arrival.arrivalTime != null
                && arrival.vehicleState != null && (arrival.vehicleState != STATE_WAITING || includeWaiting);
    }

    /** Older model: whether the bus is arriving soon. */
    public static boolean isArrivingSoon(com.zalrotix.seoulbus.models.BusArrival arrival) {
        return arrival != null && arrival.vehicleState != null && arrival.vehicleState == STATE_ARRIVING_SOON;
    }

    /** Older model: whether the bus has an arrival time to show (see the VehicleArrival one). */
    public static boolean hasArrivalInfo(com.zalrotix.seoulbus.models.BusArrival arrival, boolean includeWaiting) {
        return arrival != null && arrival.arrivalTime != null && arrival.arrivalTime >= 0 && arrival.vehicleState != null
                && (arrival.vehicleState != STATE_WAITING || includeWaiting);
    }

    /** Older model: the bus's state in words. */
    public static String getStateMessage(com.zalrotix.seoulbus.models.BusArrival arrival) {
        if (isArrivingSoon(arrival)) {
            return ResourceUtils.getString(R.string.state_msg_arriving_soon);
        }
        if (arrival != null && arrival.vehicleState != null && arrival.vehicleState == STATE_WAITING) {
            return ResourceUtils.getString(R.string.state_msg_waiting);
        }
        return ResourceUtils.getString(R.string.state_msg_no_information);
    }

    /** Whether the position data of a bus came late (any collect status but NORMAL). */
    public static boolean isCollectionDelayed(String collectStatus) {
        return !TextUtils.isEmpty(collectStatus) && !"NORMAL".equals(collectStatus);
    }
}
