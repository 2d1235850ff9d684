/*
 * Holds what a favorite points at: an optional bus stop and a list of bus lines, each line tagged
 * with an order. This mix decides the type, which is a stop alone, a stop with buses, or buses
 * alone. It also decides the hash, which keys only on the stop id, or else on the first bus id.
 * addBusLine and both deleteBusLine methods test entries the same way, by bus id and then by
 * order, where an order below 1 matches anything. The object is written to JSON through JsonUtil
 * in COMMON mode.
 */
package com.zalrotix.seoulbus.storage.model;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.fasterxml.jackson.annotation.JsonIgnore;

import util.JsonUtil;
import arrival.ArrivalListUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoriteItemData implements JSONSerializable {
    private List<FavoriteBusItem> busLines;
    private FavoriteBusStopItem busStop;

    /**
     * These prefixes keep a stop hash and a bus hash apart even when the ids are equal.
     */
    private static final String BUS_INDICATOR = "|";
    private static final String BUSSTOP_INDICATOR = "^";

    public FavoriteItemData() {
        this.busLines = new ArrayList();
    }

    public FavoriteItemData(BusStop busStop) {
        this.busLines = new ArrayList();
        this.busStop = busStop.toFavoriteBusStopItem();
    }

    public FavoriteItemData(FavoriteBusStopItem favoriteBusStopItem) {
        this.busLines = new ArrayList();
        this.busStop = favoriteBusStopItem;
    }

    public FavoriteItemData(BusStop busStop, Bus bus, int order) {
        this.busLines = new ArrayList();
        this.busStop = busStop.toFavoriteBusStopItem();
        this.busLines.add(bus.toFavoriteBusItem(order));
    }

    /**
     * A null list is replaced by an empty one, so every constructor leaves busLines non-null.
     */
    public FavoriteItemData(FavoriteBusStopItem favoriteBusStopItem, List<FavoriteBusItem> busLines) {
        this.busStop = favoriteBusStopItem;
        this.busLines = busLines;
        if (busLines == null) {
            this.busLines = new ArrayList();
        }
    }

    /**
     * A bus on its own gets order -1, which the add and delete rules treat as having no order.
     */
    public FavoriteItemData(Bus bus) {
        this.busLines = new ArrayList();
        this.busLines.add(bus.toFavoriteBusItem(-1));
    }

    public FavoriteItemData(FavoriteBusItem favoriteBusItem) {
        this.busLines = new ArrayList();
        this.busLines.add(favoriteBusItem);
    }

    /**
     * An order below 1 means any order. A bus is rejected when one with the same id exists and
     * either side has no order or isSameOrder accepts the pair. For example, an existing order-0
     * entry blocks the same id at order 2. Returns false on null or on a duplicate.
     */
    public boolean addBusLine(Bus bus, int order) {
        if (bus == null) {
            return false;
        }
        if (order < 1) {
            order = 0;
        }
        for (int index = 0; index < this.busLines.size(); index++) {
            if (this.busLines.get(index).getId().compareTo(bus.getId()) == 0 && (this.busLines.get(index).getOrder() < 1 || order == 0 || ArrivalListUtils.isSameOrder(order, this.busLines.get(index).getOrder()))) {
                return false;
            }
        }
        this.busLines.add(bus.toFavoriteBusItem(order));
        return true;
    }

    /**
     * Removes only the first entry with the same id where either order is below 1 or isSameOrder
     * accepts the stored and given orders. Returns false when no entry matches.
     */
    public boolean deleteBusLine(Bus bus, int order) {
        for (int index = 0; index < this.busLines.size(); index++) {
            FavoriteBusItem favoriteBusItem = this.busLines.get(index);
            if (order < 1) {
                order = 0;
            }
            if (favoriteBusItem.getId().compareTo(bus.getId()) == 0 && (favoriteBusItem.getOrder() < 1 || order == 0 || ArrivalListUtils.isSameOrder(favoriteBusItem.getOrder(), order))) {
                this.busLines.remove(index);
                return true;
            }
        }
        return false;
    }

    public String generateHash() {
        return generateHash(this.busStop, this.busLines);
    }

    public List<FavoriteBusItem> getBusLines() {
        return this.busLines;
    }

    public FavoriteBusStopItem getBusStop() {
        return this.busStop;
    }

    @JsonIgnore
    public FavoriteItemType getType() {
        return getType(this.busStop, this.busLines);
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setBusLines(List<FavoriteBusItem> busLines) {
        this.busLines = busLines;
    }

    public void setBusStop(FavoriteBusStopItem favoriteBusStopItem) {
        this.busStop = favoriteBusStopItem;
    }

    /**
     * With a stop, the hash is "^" plus the stop id, whatever buses the favorite holds. Without a
     * stop it is "|" plus the first bus id, so the list must then hold at least one entry. For
     * example, stop 100 gives "^100" and a lone bus 7 gives "|7".
     */
    public static String generateHash(FavoriteBusStopItem favoriteBusStopItem, List<FavoriteBusItem> busLines) {
        StringBuilder builder = new StringBuilder();
        if (favoriteBusStopItem != null) {
            builder.append(BUSSTOP_INDICATOR);
            builder.append(favoriteBusStopItem.getId());
        } else {
            builder.append(BUS_INDICATOR);
            builder.append(busLines.get(0).getId());
        }
        return builder.toString();
    }

    /**
     * A stop with one or more buses is BUSSTOP_ARRIVAL. Otherwise a stop gives BUSSTOP and no stop
     * gives BUS, even when the list is empty or null.
     */
    private static FavoriteItemType getType(FavoriteBusStopItem favoriteBusStopItem, List<FavoriteBusItem> busLines) {
        return (busLines == null || busLines.size() <= 0 || favoriteBusStopItem == null) ? favoriteBusStopItem != null ? FavoriteItemType.BUSSTOP : FavoriteItemType.BUS : FavoriteItemType.BUSSTOP_ARRIVAL;
    }

    /**
     * Uses the same matching as the Bus overload but compares against the id of a given
     * FavoriteBusItem.
     */
    public boolean deleteBusLine(FavoriteBusItem favoriteBusItem, int order) {
        for (int index = 0; index < this.busLines.size(); index++) {
            FavoriteBusItem busLine = this.busLines.get(index);
            if (order < 1) {
                order = 0;
            }
            if (busLine.getId().compareTo(favoriteBusItem.getId()) == 0 && (busLine.getOrder() < 1 || order == 0 || ArrivalListUtils.isSameOrder(busLine.getOrder(), order))) {
                this.busLines.remove(index);
                return true;
            }
        }
        return false;
    }
}
