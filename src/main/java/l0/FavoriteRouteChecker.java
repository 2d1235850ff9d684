package l0;

import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent;

/**
 * The bus line screen as seen by s.BusStopPresenter and the event bus.
 */
public interface FavoriteRouteChecker {
    void onBusStopsLoaded();

    void onBusStopsEmpty();

    void onBusStopsFailed();

    void onEvent(FavoriteSyncCompletedEvent event);
}
