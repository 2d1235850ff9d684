package event;

import com.zalrotix.seoulbus.event.AccountStatusChangedEvent;
import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent;

import eventbus.EventBus;

/**
 * Posts the favourites sync's outcomes on the event bus.
 */
public final class AppEvents {

    private AppEvents() {}

    /** The server closed the login session; screens showing the account update. */
    public static void notifySessionClosed() {
        EventBus.post(new AccountStatusChangedEvent());
    }

    public static void notifySyncFinished(boolean success) {
        EventBus.post(new FavoriteSyncCompletedEvent(success));
    }
}
