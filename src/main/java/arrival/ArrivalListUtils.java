package arrival;

import com.kakao.vectormap.LatLng;
import com.kakao.vectormap.CoordConverter;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.Point;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Helpers for arrival lists, stop lists and line geometry. */
public final class ArrivalListUtils {

    /** "busId:order" of every line the user keeps in a stop-arrival favourite. */
    private static final Set<String> FAVORITE_BUS_LINES = Collections.synchronizedSet(new HashSet<String>());

    private ArrivalListUtils() {
    }

    /** Distance in metres between two WTM points. */
    public static double getDistance(Point a, Point b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /** Whether an order (null: unknown) is the same stop order on the line as the other. */
    public static boolean isSameOrder(Integer order, int other) {
        return order != null && order == other;
    }

    /** The arrival of the line at the given stop order (any order when null or below 1), or null. */
    public static BusArrival findArrival(List<BusVehicleArrival> arrivals, Integer order) {
        if (arrivals == null) {
            return null;
        }
        for (BusVehicleArrival arrival : arrivals) {
            if (arrival.getBusArrivals() == null) {
                continue;
            }
            for (BusArrival busArrival : arrival.getBusArrivals()) {
                if (order == null || order < 1 || isSameOrder(busArrival.getOrder(), order)) {
                    return busArrival;
                }
            }
        }
        return null;
    }

    /** Puts each line's buses in the order they arrive, the next one first; buses without a time last. */
    public static void normalize(List<BusVehicleArrival> arrivals) {
        for (BusVehicleArrival arrival : arrivals) {
            if (arrival.getBusArrivals() == null) {
                continue;
            }
            for (BusArrival busArrival : arrival.getBusArrivals()) {
                if (busArrival.getVehicleArrivals() != null) {
                    Collections.sort(busArrival.getVehicleArrivals(), (a, b) -> Integer.compare(
                            a.getArrivalTime() == null ? Integer.MAX_VALUE : a.getArrivalTime(),
                            b.getArrivalTime() == null ? Integer.MAX_VALUE : b.getArrivalTime()));
                }
            }
        }
    }

    /** Orders the lines for a list: by bus type, then by name. */
    public static void sortArrivals(List<BusVehicleArrival> arrivals) {
        Collections.sort(arrivals, (a, b) -> listKey(a).compareTo(listKey(b)));
    }

    private static String listKey(BusVehicleArrival arrival) {
        return arrival.getBus() == null ? "" : arrival.getBus().getType() + " " + arrival.getBus().getName();
    }

    /** Empties the list and the lists it holds, once the caller has taken what it needs. */
    public static void recycle(List<BusVehicleArrival> arrivals) {
        if (arrivals == null) {
            return;
        }
        for (BusVehicleArrival arrival : arrivals) {
            if (arrival.getBusArrivals() != null) {
                arrival.getBusArrivals().clear();
            }
        }
        arrivals.clear();
    }

    /**
     * Position (1-based) of the stop in the line's stop list, preferring the given position when
     * the stop is there (a line may pass a stop twice); -1 when it is not on the line.
     */
    public static int findStopIndex(List<BusStop> stops, BusStop stop, int position) {
        if (stops == null || stop == null) {
            return -1;
        }
        if (position >= 1 && position <= stops.size() && stop.getId().equals(stops.get(position - 1).getId())) {
            return position;
        }
        for (int i = 0; i < stops.size(); i++) {
            if (stop.getId().equals(stops.get(i).getId())) {
                return i + 1;
            }
        }
        return -1;
    }

    /** Map positions of a WTM polyline ([x, y] pairs). */
    public static ArrayList<LatLng> toLatLngList(List<List<Double>> coordinates) {
        ArrayList<LatLng> positions = new ArrayList<>(coordinates.size());
        for (List<Double> xy : coordinates) {
            positions.add(CoordConverter.toLatLngFromWTM(xy.get(0), xy.get(1)));
        }
        return positions;
    }

    /** Registers the lines of a stop-arrival favourite. */
    public static void addBusLines(List<FavoriteBusItem> busLines) {
        if (busLines == null) {
            return;
        }
        for (FavoriteBusItem busLine : busLines) {
            FAVORITE_BUS_LINES.add(busLine.getId() + ":" + busLine.getOrder());
        }
    }
}
