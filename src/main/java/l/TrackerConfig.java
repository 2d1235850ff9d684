package l;

import com.zalrotix.seoulbus.alarm.getoff.TravelHandler;
import com.zalrotix.seoulbus.model.domain.BusStop;

import java.util.List;

/** What a get-off tracker follows: the trip's stops, the route matcher and who hears about progress. */
public class TrackerConfig {
    public final List<BusStop> stops;
    public final TravelHandler travelHandler;
    public final AlarmListener listener;

    public TrackerConfig(List<BusStop> stops, TravelHandler travelHandler, AlarmListener listener) {
        this.stops = stops;
        this.travelHandler = travelHandler;
        this.listener = listener;
    }
}
