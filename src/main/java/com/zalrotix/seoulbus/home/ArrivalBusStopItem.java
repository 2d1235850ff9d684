package com.zalrotix.seoulbus.home;

import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;

import java.util.List;

/** A favourite stop with chosen lines (type BUSSTOP_ARRIVAL), showing their arrivals. */
public class ArrivalBusStopItem extends ListItem {

    public static final int VIEW_TYPE = 4532;

    /** Real-time arrivals at the stop from the last update; null until one arrives. */
    List<BusVehicleArrival> arrivals;

    public ArrivalBusStopItem(FavoriteItem favorite) {
        super(favorite);
    }

    @Override
    public int viewType() {
        return VIEW_TYPE;
    }

    public BusStop busStop() {
        return BusStopItem.toBusStop(favorite.getData().getBusStop());
    }
}
