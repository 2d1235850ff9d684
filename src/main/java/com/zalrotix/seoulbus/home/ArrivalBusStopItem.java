package com.zalrotix.seoulbus.home;

import com.zalrotix.seoulbus.storage.model.FavoriteItem;

/** A favourite stop with chosen lines (type BUSSTOP_ARRIVAL), showing their arrivals. */
public class ArrivalBusStopItem extends BusStopItem {

    public static final int VIEW_TYPE = 4532;

    public ArrivalBusStopItem(FavoriteItem favorite) {
        super(favorite);
    }

    @Override
    public int viewType() {
        return VIEW_TYPE;
    }
}
