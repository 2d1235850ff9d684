/*
 * Wire form of one favorite for the legacy sync, with snake_case public fields serialized in API
 * JSON mode. One constructor flattens a stored favorite into route and station fields according to
 * its type, and toFavoriteItem rebuilds a stored favorite from those fields using the numeric
 * type. Server id, client token, title and weight carry across in both directions, so later syncs
 * can match rows again.
 */
package com.zalrotix.seoulbus.legacy.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import util.JsonUtil;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyBusLine;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyBusStop;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyFavoriteItem;
import com.zalrotix.seoulbus.legacy.model.storage.LegacyFavoriteItemData;

public class LegacySyncFavoriteItem implements JSONSerializable {
    public double weight;
    public String title;
    public String route_id;
    public String route_rid1;
    public String route_name;
    public String route_rname2;
    public String route_typeid;
    public String station_id;
    public String station_rid1;
    public String station_name;
    public String station_rname2;
    public String station_stopid;
    public String short_station_id;
    public String station_typeids;
    /**
     * Numeric type code, which toFavoriteItem passes to FavoriteItemType.fromValue.
     */
    public int type;
    /**
     * Always 0 when built from a stored favorite.
     */
    public int region;
    public boolean deleted;
    public String _id;
    public String client_token;
    /**
     * Boxed and set only for STATIONROUTE items; toFavoriteItem reads it as an int for that type,
     * so such items need it set.
     */
    public Integer ord;


    public LegacySyncFavoriteItem() {

    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.API, this);
    }

    /**
     * Stations are built with an empty fifth argument and NO_COORDINATE for both coordinates
     * because the wire fields hold no location. A type that fromValue maps to none of the three
     * cases leaves the data null. short_station_id, station_typeids, region and deleted are not
     * read; the sync manager converts only items not marked deleted.
     */
    public LegacyFavoriteItem toFavoriteItem() {
        LegacyBusStop station;
        LegacyBusLine busLine;
        LegacyFavoriteItemData favoriteItemData = null;

        switch(LegacyFavoriteItemData.FavoriteItemType.fromValue(this.type)) {
            case ROUTE:
                busLine = new LegacyBusLine(route_id, route_rid1, route_rname2, route_name, route_typeid);
                favoriteItemData = new LegacyFavoriteItemData(busLine);
                break;
            case STATION:
                station = new LegacyBusStop(station_id, station_rid1, station_rname2, station_name, "", station_stopid, LegacyBusStop.NO_COORDINATE, LegacyBusStop.NO_COORDINATE, false);
                favoriteItemData = new LegacyFavoriteItemData(station);
                break;
            case STATIONROUTE:
                busLine = new LegacyBusLine(route_id, route_rid1, route_rname2, route_name, route_typeid);
                station = new LegacyBusStop(station_id, station_rid1, station_rname2, station_name, "", station_stopid, LegacyBusStop.NO_COORDINATE, LegacyBusStop.NO_COORDINATE, false);
                favoriteItemData = new LegacyFavoriteItemData(station, busLine, ord.intValue());
                break;
        }

        // Copying the server id and client token lets the next sync match this row by either.
        LegacyFavoriteItem item = new LegacyFavoriteItem(favoriteItemData, title);
        item.setServerId(_id);
        item.setClientToken(client_token);
        item.setWeight(weight);
        return item;
    }

    /**
     * Only the fields of the favorite's type are filled and the rest stay null, including ord for
     * anything but STATIONROUTE. The station stop id is taken together with its region name.
     */
    public LegacySyncFavoriteItem(LegacyFavoriteItem item) {
        LegacyFavoriteItemData data = item.getData();
        this._id = item.getServerId();
        this.client_token = item.getClientToken();
        // Stores the enum's code, the same number toFavoriteItem later passes to fromValue.
        this.type = data.getType().code;
        this.region = 0;

        switch (data.getType()) {
            case ROUTE:
                this.route_id = data.getRoute().getId();
                this.route_name = data.getRoute().getName();
                this.route_rid1 = data.getRoute().getFirstLevelRegionCode();
                this.route_rname2 = data.getRoute().getSecondLevelRegionName();
                this.route_typeid = data.getRoute().getType();
                break;
            case STATION:
                this.station_id = data.getStation().getId();
                this.station_name = data.getStation().getName();
                this.station_rid1 = data.getStation().getFirstLevelRegionCode();
                this.station_rname2 = data.getStation().getSecondLevelRegionName();
                this.station_stopid = data.getStation().getItsIdWithRegionName();
                this.short_station_id = null;
                this.station_typeids = null;
                break;
            case STATIONROUTE:
                this.route_id = data.getRoute().getId();
                this.route_name = data.getRoute().getName();
                this.route_rid1 = data.getRoute().getFirstLevelRegionCode();
                this.route_rname2 = data.getRoute().getSecondLevelRegionName();
                this.route_typeid = data.getRoute().getType();
                this.station_id = data.getStation().getId();
                this.station_name = data.getStation().getName();
                this.station_rid1 = data.getStation().getFirstLevelRegionCode();
                this.station_rname2 = data.getStation().getSecondLevelRegionName();
                this.station_stopid = data.getStation().getItsIdWithRegionName();
                this.short_station_id = null;
                this.station_typeids = null;
                this.ord = data.getOrder();
                break;
        }
        this.title = item.getLabel();
        this.weight = item.getWeight();
        // Copies the local deletion mark, so an uploaded deleted row tells the server about the
        // deletion.
        this.deleted = item.isDeleted();
    }

}
