package sync;

import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent;

/**
 * A screen told through the event bus when a favorite sync has finished.
 */
public interface FavoriteSyncListener {
    void onEvent(FavoriteSyncCompletedEvent event);
}
