package searchtab;

import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent;

/**
 * The search screen as an event-bus subscriber: it passes favorite sync results on to its tabs.
 */
public interface SearchScreen {
    void onEvent(FavoriteSyncCompletedEvent event);
}
