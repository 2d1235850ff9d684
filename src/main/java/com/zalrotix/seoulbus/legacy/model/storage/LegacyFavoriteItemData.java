/*
 * Describes what a favourite points at, a stop, a line or both, plus an order, and saves it as
 * JSON through JsonUtil in COMMON mode. Which of stop and line are non-null decides the
 * FavoriteItemType. That type picks the format of the default name and of the description. The
 * hash stored with a favourite is built from the ids of whichever objects are present. The static
 * helpers take stop and line as arguments, and the instance methods forward their own fields to
 * them.
 */
package com.zalrotix.seoulbus.legacy.model.storage;

import com.zalrotix.seoulbus.common.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class LegacyFavoriteItemData implements JSONSerializable {
    /**
     * Codes 0, 1 and 2 are the integer forms; fromValue scans values() and returns null for any
     * other code, e.g. 3.
     */
    public static enum FavoriteItemType {
        ROUTE(0), STATION(1), STATIONROUTE(2);
        public final int code;
        private FavoriteItemType(int code) {
            this.code = code;
        }
        public static FavoriteItemType fromValue(int code) {
            for (FavoriteItemType t : FavoriteItemType.values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    private LegacyBusStop busStop;
    private LegacyBusLine busLine;
    private int order;

    /**
     * Leaves stop and line null and order zero, which getType reads as ROUTE.
     */
    public LegacyFavoriteItemData() {

    }

    public LegacyFavoriteItemData(LegacyBusLine busLine) {
        this.busLine = busLine;
        this.order = 0;
    }

    public LegacyFavoriteItemData(LegacyBusStop busStop) {
        this.busStop = busStop;
        this.order = 0;
    }

    public LegacyFavoriteItemData(LegacyBusStop busStop, LegacyBusLine busLine, int order) {
        this.busStop = busStop;
        this.busLine = busLine;
        this.order = order;
    }

    /**
     * Appends "|" and the stop id, then "|" and the line id, skipping absent ones; e.g. stop "S1"
     * with line "L9" gives "|S1|L9", and the stop alone gives "|S1".
     */
    public static String generateHash(LegacyBusStop busStop, LegacyBusLine busLine, int order) {
        String hash = "";
        if (busStop != null) {
            hash += "|" + busStop.getId();
        }
        if (busLine != null) {
            hash += "|" + busLine.getId();
        }
        return hash;
    }

    /**
     * ROUTE uses the line name, STATION the stop name and STATIONROUTE "line || stop", e.g. "L"
     * and "S" give "L || S"; format turns a null name into "null".
     */
    public static String getDefaultFavoriteName(LegacyBusStop busStop, LegacyBusLine busLine) {
        String favoriteName = null;
        FavoriteItemType type = getType(busStop, busLine);
        switch (type) {
            case ROUTE:
                favoriteName = String.format("%s", busLine.getName());
                break;
            case STATION:
                favoriteName = String.format("%s", busStop.getName());
                break;
            case STATIONROUTE:
                favoriteName = String.format("%s || %s",
                        busLine.getName(),
                        busStop.getName());
        }
        return favoriteName;
    }

    /**
     * ROUTE gives "<region name> <type name>" plus " - <second-level region>" when that is
     * non-empty. STATION gives only the stop's ITS id with region name. STATIONROUTE builds the
     * ROUTE text and then appends " || <ITS id>" when that is non-empty. For example, region "R",
     * type name "T", second level "Q" and ITS "I" give "R T - Q || I".
     */
    public static String getDescription(LegacyBusStop busStop, LegacyBusLine busLine) {
        String description = null;
        StringBuilder builder = new StringBuilder();
        FavoriteItemType type = getType(busStop, busLine);
        switch (type) {
            case ROUTE: {
                String regionName = busLine.getSecondLevelRegionName();
                description = builder
                        .append(busLine.getFirstLevelRegionName())
                        .append(" ").append(busLine.getTypeName())
                        .toString();
                if (regionName != null && regionName.compareTo("") != 0) {
                    description += " - " + regionName;
                }
                break;
            }
            case STATION:
                description = builder
                        .append(busStop.getItsIdWithRegionName())
                        .toString();
                break;
            case STATIONROUTE: {
                String regionName = busLine.getSecondLevelRegionName();
                description = builder
                        .append(busLine.getFirstLevelRegionName())
                        .append(" ").append(busLine.getTypeName()).toString();
                if (regionName != null && regionName.compareTo("") != 0) {
                    description +=  " - " + regionName;
                }
                String itsId = busStop.getItsIdWithRegionName();
                if (itsId != null && itsId.compareTo("") != 0) {
                    description += " || " + itsId;
                }
            }
        }
        return description;
    }

    /**
     * Both present gives STATIONROUTE and a stop alone gives STATION; anything else, a line alone
     * or neither, gives ROUTE.
     */
    private static FavoriteItemType getType(LegacyBusStop ss, LegacyBusLine rs) {
        if (ss != null && rs != null) {
            return FavoriteItemType.STATIONROUTE;
        }
        if (ss != null) {
            return FavoriteItemType.STATION;
        }
        return FavoriteItemType.ROUTE;
    }

    public String generateHash() {
        return generateHash(busStop, busLine, order);
    }

    /**
     * JsonIgnore keeps this derived text out of the serialized JSON.
     */
    @JsonIgnore
    public String getDescription() {
        return getDescription(busStop, busLine);
    }

    public int getOrder() {
        return order;
    }

    public LegacyBusLine getRoute() {
        return busLine;
    }

    public LegacyBusStop getStation() {
        return busStop;
    }

    public FavoriteItemType getType() {
        return getType(busStop, busLine);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRoute(LegacyBusLine busLine) {
        this.busLine = busLine;
    }

    public void setStation(LegacyBusStop busStop) {
        this.busStop = busStop;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
