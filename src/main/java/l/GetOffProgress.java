package l;

import android.location.Location;

import com.kakao.vectormap.CoordConverter;
import com.zalrotix.seoulbus.alarm.getoff.TravelHandler;
import com.zalrotix.seoulbus.alarm.getoff.TravelSection;
import com.zalrotix.seoulbus.model.domain.BusStop;

import java.util.List;

import location.LocationCallback;
import location.LocationError;

/**
 * Turns the location fixes of a get-off trip into its progress: each fix is converted to WTM
 * metres and map-matched on the trip's sections (section i joins stops i and i+1) by the
 * TravelHandler, and the matched position tells when the bus enters and leaves stops and when it
 * reaches the destination, the last stop.
 */
public class GetOffProgress implements LocationCallback {

    /** Within this distance (m) along the route from a stop the bus counts as at the stop. */
    private static final double STOP_RADIUS = 50;

    private final List<BusStop> stops;
    private final TravelHandler handler;
    private final AlarmListener listener;
    /** The stop the bus is at or passed last; -1 before the first matched fix. */
    private int stopIndex = -1;
    private boolean atStop;
    private boolean finished;

    public GetOffProgress(TrackerConfig config) {
        stops = config.stops;
        handler = config.travelHandler;
        listener = config.listener;
        // A handler restored after a restart goes on from the section it was in.
        int section = handler.getCurrentSectionIndex();
        if (section >= 0) {
            stopIndex = section;
            atStop = handler.getCurrentSectionTraveledDistance() <= STOP_RADIUS;
        }
    }

    @Override
    public void onLocationError(LocationError error) {
        listener.onError(error);
    }

    @Override
    public void onFirstLocationReceived(Location location) {
        if (stopIndex < 0) {
            listener.onReady();
        }
        onLocationUpdated(location);
    }

    @Override
    public void onLocationUpdated(Location location) {
        if (finished) {
            return;
        }
        handler.updateLocation(CoordConverter.toWTMFromLatLng(location.getLongitude(), location.getLatitude()),
                location.hasSpeed() ? Math.round(location.getSpeed()) : 0);
        TravelSection section = handler.getCurrentSection();
        if (section == null) {
            return;
        }
        int sectionIndex = handler.getCurrentSectionIndex();
        double traveled = handler.getCurrentSectionTraveledDistance();
        boolean nearStart = traveled <= STOP_RADIUS;
        boolean nearEnd = section.getSectionLength() - traveled <= STOP_RADIUS;
        // On a section shorter than two radii the far stop counts once the near one was entered.
        int reached = nearEnd && (!nearStart || stopIndex >= sectionIndex) ? sectionIndex + 1 : sectionIndex;
        boolean at = nearStart || nearEnd;

        if (stopIndex < 0) {
            if (at) {
                enter(reached);
            } else {
                stopIndex = reached;
                listener.onDeparted(stops.get(reached), reached);
            }
            return;
        }
        // Stops passed between two fixes are entered and left in turn.
        while (!finished && stopIndex < reached) {
            if (atStop) {
                leave();
            }
            enter(stopIndex + 1);
        }
        if (!finished && atStop && !at) {
            leave();
        }
    }

    private void enter(int index) {
        int last = stops.size() - 1;
        stopIndex = index;
        atStop = true;
        // Matching goes on from the start of the section that leaves this stop.
        if (index < last && handler.getCurrentSectionIndex() < index) {
            handler.moveToNextSection();
        }
        listener.onEntered(stops.get(index), index);
        if (index == last) {
            finished = true;
            listener.onArrived(stops.get(index), index);
        }
    }

    private void leave() {
        atStop = false;
        listener.onLeft(stops.get(stopIndex), stopIndex, stops.get(stopIndex + 1), stopIndex + 1);
    }
}
