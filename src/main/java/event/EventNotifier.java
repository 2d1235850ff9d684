package event;

import com.zalrotix.seoulbus.event.CheckCompletedEvent;
import com.zalrotix.seoulbus.event.RegionInfoFetchedEvent;

import eventbus.EventBus;

/** Announces app-wide data updates on the event bus. */
public final class EventNotifier {

    private EventNotifier() {}

    /** The app check answer (notices, banners, versions) has been stored. */
    public static void postCheckUpdated() {
        EventBus.postOrHold(new CheckCompletedEvent());
    }

    /** New region data has been stored. */
    public static void postRegionUpdated() {
        EventBus.postOrHold(new RegionInfoFetchedEvent());
    }
}
