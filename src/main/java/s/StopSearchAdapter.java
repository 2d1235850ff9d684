/*
 * Extends the stop list of one bus line with two searches that put their hits into a
 * SearchNavigator. One finds stops whose name contains a text, and the other finds stops within a
 * radius of a map location, nearest first. Each search replaces the navigator's results and
 * returns whether anything was found. getHighlight then colours the navigator's current hit apart
 * from the other hits. Results hold 1-based positions in the line's stop list.
 */
package s;

import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.Point;
import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import arrival.ArrivalListUtils;

/**
 * The stop rows plus the in-line stop search: by name, or the stops nearest to a location. Found
 * stops are tinted and the one shown by the navigator more strongly.
 */
public class StopSearchAdapter extends StopAdapter {
    /**
     * Kept for the adapter's whole life; every search overwrites its results, with an empty list
     * when nothing matches.
     */
    private final SearchNavigator navigator = new SearchNavigator();

    public StopSearchAdapter(Bus bus) {
        super(bus);
    }

    public SearchNavigator getNavigator() {
        return navigator;
    }

    /** True once the line's stops are loaded. */
    public boolean isActive() {
        return getStops() != null && !getStops().isEmpty();
    }

    /** Stops whose name contains the query, in line order. */
    public boolean searchByName(String query) {
        List<SearchResult> found = new ArrayList<>();
        // A null or blank query becomes empty, which skips the loop and leaves the navigator with
        // no results.
        String q = query == null ? "" : query.trim();
        if (isActive() && !TextUtils.isEmpty(q)) {
            for (int i = 0; i < getStops().size(); i++) {
                // The match is a case-sensitive substring test, and stops without a name never
                // match. Position i + 1 is stored, so the third stop in the list is position 3.
                if (getStops().get(i).getName() != null && getStops().get(i).getName().contains(q)) {
                    found.add(new SearchResult(i + 1));
                }
            }
        }
        navigator.setResults(found);
        return !found.isEmpty();
    }

    /** At most maxCount stops within radius metres of the location, nearest first. */
    public boolean searchNearby(LatLng latLng, int radius, int maxCount) {
        List<SearchResult> found = new ArrayList<>();
        if (isActive()) {
            // The location is converted to WTM x and y so that it can be compared with the stops'
            // Point values by ArrivalListUtils.getDistance.
            Coordinate wtm = CoordConverter.toWTMFromLatLng(latLng.getLongitude(), latLng.getLatitude());
            final Point here = new Point(wtm.getX(), wtm.getY());
            List<BusStop> stops = getStops();
            List<Integer> orders = new ArrayList<>();
            for (int i = 0; i < stops.size(); i++) {
                BusStop stop = stops.get(i);
                // Virtual stops and stops without a point are left out, and a stop exactly at the
                // radius is kept.
                if (!stop.isVirtual() && stop.getPoint() != null && ArrivalListUtils.getDistance(here, stop.getPoint()) <= radius) {
                    orders.add(i + 1);
                }
            }
            // Sorts the 1-based positions by distance, so a - 1 turns each back into a list index.
            // Equal distances keep line order because Collections.sort is stable.
            Collections.sort(orders, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Double.compare(ArrivalListUtils.getDistance(here, stops.get(a - 1).getPoint()),
                            ArrivalListUtils.getDistance(here, stops.get(b - 1).getPoint()));
                }
            });
            // Keeps only the first maxCount positions: with 5 stops in range and maxCount 3, the
            // three nearest stay, and a maxCount of 0 or less keeps none.
            for (int i = 0; i < orders.size() && i < maxCount; i++) {
                found.add(new SearchResult(orders.get(i)));
            }
        }
        navigator.setResults(found);
        return !found.isEmpty();
    }

    @Override
    protected int getHighlight(int order) {
        SearchResult current = navigator.getCurrent();
        // The current hit takes its own colour ahead of the general match colour.
        if (current != null && current.getPosition() == order) {
            return R.color.bus_detail_search_current;
        }
        // 0 means the row gets no tint.
        return navigator.contains(order) ? R.color.bus_detail_search_match : 0;
    }
}
