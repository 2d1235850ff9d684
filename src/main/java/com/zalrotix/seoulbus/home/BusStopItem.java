package com.zalrotix.seoulbus.home;

import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.Point;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;

import java.util.List;

/** A favourite stop (type BUSSTOP): name, direction and the arrivals of its lines; opens the stop screen. */
public class BusStopItem extends ListItem {

    public static final int VIEW_TYPE = 4531;

    /** Real-time arrivals at the stop from the last update; null until one arrives. */
    List<BusVehicleArrival> arrivals;

    public BusStopItem(FavoriteItem favorite) {
        super(favorite);
    }

    @Override
    public int viewType() {
        return VIEW_TYPE;
    }

    public BusStop busStop() {
        return toBusStop(favorite.getData().getBusStop());
    }

    static BusStop toBusStop(FavoriteBusStopItem item) {
        BusStop stop = BusStop.createEmptyInstance();
        stop.setId(item.getId());
        stop.setName(item.getName());
        stop.setDirection(item.getDirection());
        stop.setPoint(new Point(item.getX(), item.getY()));
        return stop;
    }
}
