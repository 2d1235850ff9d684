package listener;

import com.zalrotix.seoulbus.event.RegionInfoFetchedEvent;

/**
 * Receives the notice that the region list has been fetched.
 */
public interface RegionInfoSubscriber {
    void onEvent(RegionInfoFetchedEvent event);
}
