/*
 * Represents one saved favorite as a table row: title, subtitle, a FavoriteItemData payload, hash,
 * weight, date, a home flag with coordinates, and sync bookkeeping. The Cursor constructor
 * rebuilds it from eleven columns in a fixed order, two of which hold JSON. The data-and-title
 * constructor creates a new favorite and derives the hash, timestamps and client token. The four
 * sync fields travel together as the nested Extra JSON, which serializeExtra writes and the Cursor
 * constructor reads back.
 */
package com.zalrotix.seoulbus.storage.model;

import android.database.Cursor;

import com.zalrotix.seoulbus.common.JSONSerializable;

import util.JsonUtil;

import java.util.Calendar;

public class FavoriteItem {
    private String clientToken;
    private FavoriteItemData data;
    private boolean deleted;
    private boolean dirty;
    private long date;
    private String hash;
    /**
     * Boxed so a favorite built from data with no bus stop can leave home, x and y null; the
     * Cursor constructor always fills all three.
     */
    private Boolean home;
    private String serverId;
    private String subtitle;
    private String title;
    private double weight;
    private Double x;
    private Double y;
    private long rowId;

    /**
     * Packs the four sync fields into one JSON object so they fit a single column.
     */
    public static class Extra implements JSONSerializable {
        public String clientToken;
        public String serverId;
        public boolean dirty;
        public boolean deleted;

        private Extra() {
        }

        private Extra(FavoriteItem favoriteItem) {
            this.clientToken = favoriteItem.clientToken;
            this.serverId = favoriteItem.serverId;
            this.dirty = favoriteItem.dirty;
            this.deleted = favoriteItem.deleted;
        }

        @Override
        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }
    }

    public FavoriteItem() {
    }

    /**
     * Expects the columns in this order: row id, title, subtitle, home as an int where anything
     * above 0 is true, x, y, data JSON, hash, weight, date, extra JSON.
     */
    public FavoriteItem(Cursor cursor) {
        FavoriteItemData favoriteItemData;
        setRowId(cursor.getLong(0));
        setTitle(cursor.getString(1));
        setSubtitle(cursor.getString(2));
        setHome(cursor.getInt(3) > 0);
        setX(Double.valueOf(cursor.getDouble(4)));
        setY(Double.valueOf(cursor.getDouble(5)));
        // A data column that fails to parse leaves data null instead of failing the whole row, so
        // callers must check getData for null.
        try {
            favoriteItemData = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, cursor.getString(6), FavoriteItemData.class);
        } catch (Exception unused) {
            favoriteItemData = null;
        }
        setData(favoriteItemData);
        setHash(cursor.getString(7));
        setWeight(cursor.getDouble(8));
        setDate(cursor.getLong(9));
        // If the extra JSON fails to parse, no setter runs, so client token and server id stay
        // null and both flags stay false.
        try {
            Extra extra = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, cursor.getString(10), Extra.class);
            setClientToken(extra.clientToken);
            setServerId(extra.serverId);
            setDirty(extra.dirty);
            setDeleted(extra.deleted);
        } catch (Exception unused) {
        }
    }

    /**
     * Joins the current time in milliseconds with the hex form of a random int below
     * Integer.MAX_VALUE, with no separator; for example, time 1234 and random 255 give "1234ff".
     */
    public static String createClientToken() {
        return Calendar.getInstance().getTimeInMillis() + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
    }

    public static double currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public String getClientToken() {
        return this.clientToken;
    }

    public FavoriteItemData getData() {
        return this.data;
    }

    public long getDate() {
        return this.date;
    }

    /**
     * Copies clientToken, serverId, dirty and deleted into an Extra and returns its JSON, the form
     * the Cursor constructor reads from column index 10.
     */
    public String serializeExtra() {
        return new Extra(this).serialize();
    }

    public String getHash() {
        return this.hash;
    }

    public Boolean getHome() {
        return this.home;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getServerId() {
        return this.serverId;
    }

    public String getTitle() {
        return this.title;
    }

    public double getWeight() {
        return this.weight;
    }

    public Double getX() {
        return this.x;
    }

    public Double getY() {
        return this.y;
    }

    public long getRowId() {
        return this.rowId;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    public void setData(FavoriteItemData favoriteItemData) {
        this.data = favoriteItemData;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setHome(Boolean bool) {
        this.home = bool;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public void setY(Double y) {
        this.y = y;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public String toString() {
        return "FavoriteItem [title=" + this.title + ", data=" + this.data + ", hash=" + this.hash + ", weight=" + this.weight + ", date=" + this.date + ", _id=" + this.rowId + ", serverId=" + this.serverId + ", dirty=" + this.dirty + ", deleted=" + this.deleted + "]";
    }

    /**
     * Builds a favorite that is not yet stored. The hash comes from the data, weight and date come
     * from the current clock, and the item is marked dirty with a fresh client token.
     * favoriteItemData must be non-null.
     */
    public FavoriteItem(FavoriteItemData favoriteItemData, String title) {
        this.title = title;
        this.data = favoriteItemData;
        this.hash = favoriteItemData.generateHash();
        this.weight = currentTimeMillis();
        this.date = Calendar.getInstance().getTimeInMillis();
        this.dirty = true;
        this.clientToken = createClientToken();
        // Home and coordinates are copied only when the data has a stop; a bus-only favorite
        // leaves them null.
        FavoriteBusStopItem busStop = favoriteItemData.getBusStop();
        if (busStop != null) {
            this.home = Boolean.valueOf(busStop.isHome());
            this.x = Double.valueOf(busStop.getX());
            this.y = Double.valueOf(busStop.getY());
        }
    }
}
