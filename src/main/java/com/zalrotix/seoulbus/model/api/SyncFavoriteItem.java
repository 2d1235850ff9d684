/*
 * Converts between the favorite record used for server sync and the locally stored FavoriteItem.
 * toFavoriteItem builds a local item from synced fields. The FavoriteItem constructor does the
 * reverse and packs a local item into this wire shape. Home and coordinates sit on the stop object
 * in JSON but on the FavoriteItem locally, so both directions move them across.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemData;

import util.JsonUtil;

import java.util.List;

public class SyncFavoriteItem implements JSONSerializable {

    /**
     * The public fields carry no annotations and are named exactly as the JSON keys, so renaming
     * one changes the wire format.
     */
    public String _id;
    public String client_token;
    public String title;
    public String memo;
    public double weight;
    public boolean deleted;
    public   FavoriteBusStopItem stop;
    public List<FavoriteBusItem> lines;

    public SyncFavoriteItem() {
    }

    /**
     * Builds the item from the stop, lines and title, then copies the server id, client token,
     * weight, title and memo. setData then replaces the data given to the constructor with a new
     * FavoriteItemData of the same stop and lines.
     */
    public FavoriteItem toFavoriteItem() {
        FavoriteItem favoriteItem = new FavoriteItem(new FavoriteItemData(stop, lines), title);
        favoriteItem.setServerId(_id);
        favoriteItem.setClientToken(client_token);
        favoriteItem.setWeight(weight);
        favoriteItem.setTitle(title);
        favoriteItem.setSubtitle(memo);

        // Home and coordinates are copied only when a stop is present, otherwise they keep
        // whatever FavoriteItem starts with.
        if (stop != null) {
            favoriteItem.setHome(stop.home);
            favoriteItem.setX(stop.x);
            favoriteItem.setY(stop.y);
        }

        favoriteItem.setData(new FavoriteItemData(stop, lines));
        return favoriteItem;
    }

    /**
     * Requires a non-null item whose getData() is non-null, or it throws NullPointerException.
     * Home, x and y are written onto the stop taken from the item's data so they travel inside
     * "stop" in JSON.
     */
    public SyncFavoriteItem(FavoriteItem item) {
        FavoriteItemData data = item.getData();
        this._id = item.getServerId();
        this.client_token = item.getClientToken();
        this.title = item.getTitle();
        this.memo = item.getSubtitle();
        this.weight = item.getWeight();
        this.deleted = item.isDeleted();
        this.stop = data.getBusStop();
        if (stop != null) {
            stop.setHome(item.getHome());
            stop.setX(item.getX());
            stop.setY(item.getY());
        }
        this.lines = data.getBusLines();
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
