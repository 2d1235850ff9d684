package com.zalrotix.seoulbus.migration.model.legacy;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;

/**
 * 즐겨찾기 데이터 
 *
 */
public class LegacyFavoriteItemData implements JSONSerializable {
	private LegacyRoute route;
	private LegacyStation station; 
	private Integer ord;
	
	public LegacyFavoriteItemData() {
	}

	public LegacyFavoriteItemData(LegacyStation station) {
		this.station = station;
	}

	public LegacyFavoriteItemData(LegacyRoute route) {
		this.route = route;
	}

	public LegacyFavoriteItemData(LegacyStation station, LegacyRoute route, Integer ord) {
		this.station = station;
		this.route = route;
		this.ord = ord;
	}

	public String serialize() {
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON , this);
	}

	public LegacyFavoriteType getType() {
		return getType(station, route, ord);
	}
	
	private static LegacyFavoriteType getType(LegacyStation station, LegacyRoute route, Integer ord) {
		return
			(station != null && route != null) ? LegacyFavoriteType.STATIONROUTE :
			(station != null) ? LegacyFavoriteType.STATION : LegacyFavoriteType.ROUTE;
	}
	
	public int getRegion() {
		switch (getType()) {
		case ROUTE:
			return route.mRegion;
		case STATION:
		case STATIONROUTE:
			return station.mRegion;
		default:
			return 0;
		}
	}
	
	public String generateHash() {
		return generateHash(station, route, ord);
	}
	
	public String generateHash(LegacyStation station, LegacyRoute route, Integer ord) {
		int region = getRegion();
		String hash = region + "|"; 
		if (station != null) {
			hash += station.mStationId + "|";
		}
		if ( route != null ) {
			hash += route.mRouteId + "|";
		}
		if ( station != null && route != null ) {						
			hash += ord == null ? "0" : ord;
		}
		return hash;
	}

	/**
	 * Getter for the field <code>station</code>.
	 * @return the station
	 */
	public LegacyStation getStation() {
		return station;
	}

	/**
	 * Setter for the field <code>station</code>.
	 * @param station the station to set
	 */
	public void setStation(LegacyStation station) {
		this.station = station;
	}

	/**
	 * Getter for the field <code>route</code>.
	 * @return the route
	 */
	public LegacyRoute getRoute() {
		return route;
	}

	/**
	 * Setter for the field <code>route</code>.
	 * @param route the route to set
	 */
	public void setRoute(LegacyRoute route) {
		this.route = route;
	}

	/**
	 * Getter for the field <code>ord</code>.
	 * @return the ord
	 */
	public Integer getOrd() {
		return ord;
	}

	/**
	 * Setter for the field <code>ord</code>.
	 * @param ord the ord to set
	 */
	public void setOrd(Integer ord) {
		this.ord = ord;
	}
	
}
