package com.zalrotix.seoulbus.migration.model.legacy;

import android.database.Cursor;

import util.JsonUtil;
import util.Logger;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;

import java.util.Calendar;

public class LegacyFavoriteItem {
	private String label;
	private LegacyFavoriteItemData data;
	private String hash;
	private double weight;
	private long date;
	String clientToken;
	String serverId;
	boolean dirty;
	boolean deleted;
	private long id;

	/**
	 * 디비에서 읽어들일때 사용
	 */
	
	public LegacyFavoriteItem(Cursor cursor) {
		// label
		label = cursor.getString(0);
		// data
		try {
			data = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON ,cursor.getString(1), LegacyFavoriteItemData.class);
		} catch (Exception e) {
			Logger.logException(e);
			data = null;
		}
		hash = cursor.getString(2);
		weight = cursor.getDouble(3);
		date = cursor.getLong(4);
		try {
			LegacyExtra extra = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, cursor.getString(5), LegacyExtra.class);
			clientToken = extra.clientToken;
			serverId = extra.serverId;
			dirty = extra.dirty;
			deleted = extra.deleted;
		} catch (Exception e) {
			Logger.logException(e);
		}

		if (serverId == null) {
			dirty = true;
		}

		// id
		id = cursor.getLong(6);
	}

	/**
	 * 새로 디비에 넣고자 할때 사용
	 * 
	 * @param data
	 * @param label
	 */
	public LegacyFavoriteItem(LegacyFavoriteItemData data, String label) {
		this.label = label;
		this.data = data;
		this.hash = data.generateHash();
		this.weight = currentWeight();
		this.date = Calendar.getInstance().getTimeInMillis();
		this.dirty = true;
		this.clientToken = generateClientToken();
	}

	public static double currentWeight() {
		return System.currentTimeMillis();
	}

	public static String generateClientToken() {
		long gmtTime = Calendar.getInstance().getTimeInMillis();
		double randVal = Math.random() * Integer.MAX_VALUE;
		return gmtTime + Integer.toHexString((int) randVal);
	}

	public String serializeExtra() {
		return new LegacyExtra(this).serialize();
	}

	@Override
	public String toString() {
		return "FavoriteItem [label=" + label + ", data=" + data + ", hash="
				+ hash + ", weight=" + weight + ", date=" + date + ", _id="
				+ id + ", serverId=" + serverId + ", dirty=" + dirty
				+ ", deleted=" + deleted + "]";
	}

	/**
	 * Getter for the field <code>label</code>.
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Setter for the field <code>label</code>.
	 * 
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Getter for the field <code>data</code>.
	 * 
	 * @return the data
	 */
	public LegacyFavoriteItemData getData() {
		return data;
	}

	/**
	 * Getter for the field <code>hash</code>.
	 * 
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * Getter for the field <code>weight</code>.
	 * 
	 * @return the weight
	 */
	public double getWeight() {
		return weight;
	}

	/**
	 * Setter for the field <code>weight</code>.
	 * 
	 * @param weight
	 *            the weight to set
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}

	/**
	 * Getter for the field <code>date</code>.
	 * 
	 * @return the date
	 */
	public long getDate() {
		return date;
	}

	/**
	 * Getter for the field <code>id</code>.
	 * 
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Setter for the field <code>id</code>.
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Properties for json serialization. And they are stored in extra field.
	 */
	static class LegacyExtra implements JSONSerializable {
		public String clientToken;
		public String serverId;
		public boolean dirty;
		public boolean deleted;

		@SuppressWarnings("unused")
		private LegacyExtra() {
		}

		LegacyExtra(LegacyFavoriteItem source) {
			this.clientToken = source.clientToken;
			this.serverId = source.serverId;
			this.dirty = source.dirty;
			this.deleted = source.deleted;
		}

		@Override
		public String serialize() {
			return JsonUtil.toJson(JsonUtil.JsonMode.COMMON , this);
		}
	}

	/**
	 * Getter for the field <code>clientToken</code>.
	 * 
	 * @return the clientToken
	 */
	public String getClientToken() {
		return clientToken;
	}

	/**
	 * Setter for the field <code>clientToken</code>.
	 * 
	 * @param clientToken
	 *            the clientToken to set
	 */
	public void setClientToken(String clientToken) {
		this.clientToken = clientToken;
	}

	/**
	 * Getter for the field <code>serverId</code>.
	 * 
	 * @return the serverId
	 */
	public String getServerId() {
		return serverId;
	}

	/**
	 * Setter for the field <code>serverId</code>.
	 * 
	 * @param serverId
	 *            the serverId to set
	 */
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	/**
	 * Getter for the field <code>dirty</code>.
	 * 
	 * @return the dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Setter for the field <code>dirty</code>.
	 * 
	 * @param dirty
	 *            the dirty to set
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Getter for the field <code>deleted</code>.
	 * 
	 * @return the deleted
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Setter for the field <code>deleted</code>.
	 * 
	 * @param deleted
	 *            the deleted to set
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
}
