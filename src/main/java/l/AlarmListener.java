package l;

import com.zalrotix.seoulbus.model.domain.BusStop;

import location.LocationError;

/** Progress of a get-off trip as the tracker sees it. Indices are positions in the trip's stop list. */
public interface AlarmListener {
    void onError(LocationError error);

    /** The first fix lies on the route between stops; the bus has left {@code stop}. */
    void onDeparted(BusStop stop, int currentStopIndex);

    /** The bus has reached the destination, the last stop of the trip. */
    void onArrived(BusStop stop, int currentStopIndex);

    void onEntered(BusStop stop, int currentStopIndex);

    void onLeft(BusStop fromStop, int departedIndex, BusStop nextStop, int nextIndex);

    /** Location updates are running; the first usable fix is awaited. */
    void onReady();
}
