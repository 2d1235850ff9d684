package q;

import android.content.Intent;

import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;

import java.util.List;

/** A widget's configuration screen as its preview and lists see it: what is chosen so far. */
public interface StationConfigCallbacks {

    /** Opens a screen (the bus picker) whose result comes back to the configuration. */
    void launchForResult(Intent intent);

    void setBusStop(FavoriteBusStopItem busStop);

    FavoriteBusStopItem getBusStop();

    void setBuses(List<FavoriteBusItem> buses);

    List<FavoriteBusItem> getBuses();

    String getMemo();

    int getOpacity();

    /** A screen whose widget has no title of its own keeps none. */
    default void setWidgetTitle(String title) {
    }

    default String getWidgetTitle() {
        return null;
    }
}
