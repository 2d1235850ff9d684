/*
 * Represents one saved favorite together with its sync state, built either from a database cursor
 * row or fresh from a FavoriteItemData and a label. The cursor constructor reads fixed column
 * positions and parses two JSON columns: the favorite data and an Extra record holding
 * clientToken, serverId, dirty and deleted. Extra also carries that state the other way:
 * serializeExtra snapshots those four package-visible fields into JSON of the same shape. A new
 * item starts dirty with a fresh client token and no server id.
 */
package com.zalrotix.seoulbus.favorites;

import android.database.Cursor;

import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import util.JsonUtil;
import util.Logger;

import java.util.Calendar;

public class FavoriteItem {
	private String label;
	private FavoriteItemData data;
	private String hash;
	private double weight;
	private long date;
	private long id;
	private String extraData;

	String clientToken;
	String serverId;
	boolean dirty;
	boolean deleted;

	/**
	 * Expects columns in this order: label, data JSON, hash, weight, date, extra JSON, id,
	 * extraData. A query with a different column order would silently put values into the wrong
	 * fields.
	 */
	public FavoriteItem(Cursor cursor) {
		this.label = cursor.getString(0);
		// Malformed data JSON is logged and leaves data null, so the rest of the row is still
		// loaded.
		try {
			this.data = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, cursor.getString(1), FavoriteItemData.class);
		} catch (Exception e) {
			Logger.logException(e);
			this.data = null;
		}
		this.hash = cursor.getString(2);
		this.weight = cursor.getDouble(3);
		this.date = cursor.getLong(4);

		// If the extra column fails to parse, the four sync fields keep their defaults, so
		// serverId stays null and the check below marks the item dirty.
		try {
			Extra extra = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, cursor.getString(5), Extra.class);
			this.clientToken = extra.clientToken;
			this.serverId = extra.serverId;
			this.dirty = extra.dirty;
			this.deleted = extra.deleted;
		} catch (Exception e) {
			Logger.logException(e);
		}

		// Items never synced with the server must be uploaded
		if (this.serverId == null) {
			this.dirty = true;
		}

		this.id = cursor.getLong(6);
		// Kept as the raw column string, separate from the Extra JSON parsed from column 5.
		this.extraData = cursor.getString(7);
	}

	public FavoriteItem(FavoriteItemData data, String label) {
		this.label = label;
		this.data = data;
		// The hash comes only from the stop and line ids, so two items for the same stop and line
		// get equal hashes whatever their labels.
		this.hash = data.generateHash();
		this.weight = currentTimeWeight();
		this.date = Calendar.getInstance().getTimeInMillis();

		this.dirty = true;
		// serverId stays null and id stays zero in this constructor.
		this.clientToken = generateClientToken();
	}

	/**
	 * Uses epoch milliseconds as the weight, so an item created later gets a larger weight.
	 */
	public static double currentTimeWeight() {
		return (double)System.currentTimeMillis();
	}

	public static String generateClientToken() {
		// Joins the current millis with a hex random int below Integer.MAX_VALUE, for example 5000
		// millis and random 255 give "5000ff".
		return Calendar.getInstance().getTimeInMillis() + Integer.toHexString((int)(Math.random()*Integer.MAX_VALUE));
	}

	public String serializeExtra() {
		return new Extra(this).serialize();
	}

	@Override
	public String toString() {
		// clientToken and extraData are not included in this text.
		return "FavoriteItem [label=" + label + ", data=" + data + ", hash="
				+ hash + ", weight=" + weight + ", date=" + date + ", _id="
				+ id + ", serverId=" + serverId + ", dirty=" + dirty
				+ ", deleted=" + deleted + "]";
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public FavoriteItemData getData() {
		return data;
	}
	public void setData(FavoriteItemData data) {
		this.data = data;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public double getWeight() {
		return weight;
	}
	public void setWeight(double weight) {
		this.weight = weight;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getClientToken() {
		return clientToken;
	}

	public void setClientToken(String clientToken) {
		this.clientToken = clientToken;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getExtraData() {
		return extraData;
	}

	/**
	 * Carries only the four sync fields, and its public fields become the JSON keys.
	 */
	static class Extra implements JSONSerializable {
		public String clientToken;
		public String serverId;
		public boolean dirty;
		public boolean deleted;

		/**
		 * The no-argument form is the one available when Extra is parsed from JSON.
		 */
		private Extra() {
			;
		}

		/**
		 * Copies the parent's sync fields at call time, so later changes to the parent do not show
		 * up in this snapshot.
		 */
		Extra(FavoriteItem parent) {
			this.clientToken = parent.clientToken;
			this.serverId = parent.serverId;
			this.dirty = parent.dirty;
			this.deleted = parent.deleted;
		}

		@Override
		public String serialize() {
			return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
		}
	}
}
