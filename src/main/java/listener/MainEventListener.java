package listener;

import com.zalrotix.seoulbus.event.CheckCompletedEvent;
import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent;
import com.zalrotix.seoulbus.event.OptionalTermsOutdatedEvent;

/** Receives from the event bus what the home screen refreshes on. */
public interface MainEventListener {
    void onEvent(OptionalTermsOutdatedEvent event);

    void onEvent(CheckCompletedEvent event);

    void onEvent(FavoriteSyncCompletedEvent event);
}
