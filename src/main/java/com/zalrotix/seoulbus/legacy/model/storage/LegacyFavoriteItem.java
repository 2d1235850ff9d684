/*
 * Represents one saved favourite as a database row plus its sync state, wrapping a
 * LegacyFavoriteItemData. A new favourite is built from data and a label. It gets a hash from the
 * data, the current time as weight and date, a fresh client token and the dirty flag. A stored
 * favourite is read column by column from a Cursor. The sync fields clientToken, serverId, dirty
 * and deleted share one JSON column through the nested Extra class: serializeExtra writes that
 * column and the Cursor constructor reads it back.
 */
package com.zalrotix.seoulbus.legacy.model.storage;

import android.database.Cursor;

import com.zalrotix.seoulbus.common.JSONSerializable;
import util.Logger;
import util.JsonUtil;

import java.util.Calendar;

public class LegacyFavoriteItem {
    private long rowId;
    private String label;
    private LegacyFavoriteItemData data;
    private String hash;
    private long date;
    private double weight;
    private String memo;

    private String clientToken;
    private String serverId;
    private boolean dirty;
    private boolean deleted;

    /**
     * JSON shape of the sync-state column; its four public fields become the keys of that JSON.
     */
    private static class Extra implements JSONSerializable {
        public String clientToken;
        public String serverId;
        public boolean dirty;
        public boolean deleted;

        private Extra() {
        }

        private Extra(LegacyFavoriteItem favoriteItem) {
            clientToken = favoriteItem.clientToken;
            serverId = favoriteItem.serverId;
            dirty = favoriteItem.dirty;
            deleted = favoriteItem.deleted;
        }

        @Override
        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }
    }

    /**
     * data must be non-null, since its hash is taken here; serverId stays null and deleted stays
     * false for an item not yet on the server.
     */
    public LegacyFavoriteItem(LegacyFavoriteItemData data, String label) {
        this.label = label;
        this.data = data;
        this.hash = data.generateHash();
        this.weight = currentTimeMillisAsDouble();
        this.date = Calendar.getInstance().getTimeInMillis();
        this.dirty  = true;
        this.clientToken = createClientToken();
    }

    /**
     * Expects the cursor on a row whose columns are, in order: row id, label, data JSON, hash,
     * weight, date, memo and the Extra JSON.
     */
    public LegacyFavoriteItem(Cursor cursor) {
        rowId = cursor.getLong(0);
        label = cursor.getString(1);
        try {
            // A row whose data JSON fails to parse still loads, with data null, so callers of
            // getData must handle null.
            data = JsonUtil.parse(JsonUtil.JsonMode.COMMON, cursor.getString(2), LegacyFavoriteItemData.class);
        } catch (Exception e) {
            Logger.logException(e);
            data = null;
        }
        hash = cursor.getString(3);
        weight = cursor.getDouble(4);
        date = cursor.getLong(5);
        memo = cursor.getString(6);
        try {
            // Any exception while reading the Extra column leaves the sync fields at their
            // defaults, null tokens and false flags, and the null serverId then marks the item
            // dirty below.
            Extra extra = JsonUtil.parse(JsonUtil.JsonMode.COMMON, cursor.getString(7), Extra.class);
            clientToken = extra.clientToken;
            serverId = extra.serverId;
            dirty = extra.dirty;
            deleted = extra.deleted;
        } catch (Exception e) {
            Logger.logException(e);
        }
        // items never synced to the server are always marked dirty
        if (serverId == null) {
            dirty = true;
        }

    }

    /**
     * Concatenates the current millis with the hex of a random int below Integer.MAX_VALUE, with
     * no separator; e.g. millis 1000 and random 0.5 give 1073741823, hex 3fffffff, token
     * "10003fffffff".
     */
    public static String createClientToken() {
        return Long.toString(Calendar.getInstance().getTimeInMillis()) +
                Integer.toHexString((int) (Integer.MAX_VALUE * Math.random()));
    }

    public static double currentTimeMillisAsDouble() {
        return (double) System.currentTimeMillis();
    }

    public String getClientToken() {
        return clientToken;
    }

    public LegacyFavoriteItemData getData() {
        return data;
    }

    public long getDate() {
        return date;
    }

    /**
     * Produces the JSON for the column that the Cursor constructor reads back through Extra.
     */
    public String serializeExtra() {
        return (new Extra(this)).serialize();
    }

    public String getHash() {
        return hash;
    }

    public String getLabel() {
        return label;
    }

    public String getServerId() {
        return serverId;
    }

    public double getWeight() {
        return weight;
    }

    public long getRowId() {
        return rowId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isDirty() {
        return dirty;
    }


    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * memo and clientToken are left out of this text.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FavoriteItem [label=");
        builder.append(label);
        builder.append(", data=");
        builder.append(data);
        builder.append(", hash=");
        builder.append(hash);
        builder.append(", weight=");
        builder.append(weight);
        builder.append(", date=");
        builder.append(date);
        builder.append(", _id=");
        builder.append(rowId);
        builder.append(", serverId=");
        builder.append(serverId);
        builder.append(", dirty=");
        builder.append(dirty);
        builder.append(", deleted=");
        builder.append(deleted);
        builder.append("]");
        return builder.toString();
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
}
