/*
 * Describes what a favorite points at: a bus stop, a bus line, or both, plus an order. Which of
 * the two references are non-null decides its FavoriteType, and that type drives both the text
 * description and the default name. generateHash builds an identity string from the ids. The
 * object serializes itself through JsonUtil in COMMON mode, and getDescription is @JsonIgnore so
 * it is not written out.
 */
package com.zalrotix.seoulbus.favorites;

import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class FavoriteItemData implements JSONSerializable {
	private BusStop busStop;
	private BusLine busLine;
	private int order;

	/**
	 * Every field is null or zero until it is set or filled from JSON.
	 */
	public FavoriteItemData() {}

	public FavoriteItemData(BusStop busStop) {
		this.busStop = busStop;
		this.order = 0;
	}

	public FavoriteItemData(BusLine busLine) {
		this.busLine = busLine;
		this.order = 0;
	}

	public FavoriteItemData(BusStop busStop, BusLine busLine, int order) {
		this.busStop = busStop;
		this.busLine = busLine;
		this.order = order;
	}

	@Override
	public String serialize() {
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
	}

	public FavoriteType getType() {
		return getType(busStop, busLine);
	}
	
	/**
	 * Both set gives STATIONROUTE and only a stop gives STATION. Any other case, including both
	 * null, gives ROUTE.
	 */
	private static FavoriteType getType(BusStop busStop, BusLine busLine) {
        if (busStop != null && busLine != null) { // Station-Route
            return FavoriteType.STATIONROUTE;
        } else if (busStop != null) { // Station
        	return FavoriteType.STATION;
        } else { // Route
        	return FavoriteType.ROUTE;
        }
	}

	public String generateHash() {
		return generateHash(busStop, busLine, order);
	}
	
	// The order is not part of the hash
	public static String generateHash(BusStop busStop, BusLine busLine, int order) {
		String itemHash = "";

		if (busStop != null) {
			itemHash += "|" + busStop.getId();
		}
		if (busLine != null) {
			itemHash += "|" + busLine.getId();
		}
		
		return itemHash;
	}

	@JsonIgnore
	public String getDescription() {
		return getDescription(busStop, busLine);
	}
	
	/**
	 * Builds a region and type label. For STATIONROUTE, first-level region "Seoul", type "Trunk",
	 * second-level "Jongno" and stop text "X" give "Seoul Trunk - Jongno || X". A null or empty
	 * second-level region drops its " - " part, and a null or empty stop text drops its " || "
	 * part.
	 */
	public static String getDescription(BusStop busStop, BusLine busLine) {
		String result = null;

		StringBuilder sb = new StringBuilder();

		switch (getType(busStop, busLine)) {
		case STATIONROUTE:
			String district2 = busLine.getSecondLevelRegionName();
			sb.append(busLine.getFirstLevelRegionName()).append(" ").append(busLine.getTypeName());
			
			if (district2 != null && district2.compareTo("") != 0) {
				sb.append(" - ").append(district2);
			}
			if (busStop.getItsIdWithRegionName() != null && busStop.getItsIdWithRegionName().compareTo("") != 0) {
				sb.append(" || ").append(busStop.getItsIdWithRegionName());
			}
			result = sb.toString();
			break;
		case STATION:
			sb.append(busStop.getItsIdWithRegionName());
			result = sb.toString();
			break;
		case ROUTE:
			district2 = busLine.getSecondLevelRegionName();
			sb.append(busLine.getFirstLevelRegionName()).append(" ").append(busLine.getTypeName());
			
			if (district2 != null && district2.compareTo("") != 0) {
				sb.append(" - ").append(district2);
			}
			result = sb.toString();
			break;
		}

		return result;
	}

	public static String getDefaultFavoriteName(BusStop busStop, BusLine busLine) {
		String result = null;

		switch (getType(busStop, busLine)) {
		case STATIONROUTE:
			// Puts the line name before the stop name, the reverse of the order
			// DashboardItem.getDisplayTitle uses.
			result = String.format("%s || %s", busLine.getName(), busStop.getName());
			break;
		case STATION:
			result = String.format("%s", busStop.getName());
			break;
		case ROUTE:
			result = String.format("%s", busLine.getName());
			break;
		}

		return result;
	}

	public BusStop getStation() {
		return busStop;
	}

	/**
	 * Changing the stop or line changes the type and hash this object reports. A FavoriteItem
	 * keeps the hash it computed in its constructor.
	 */
	public void setStation(BusStop busStop) {
		this.busStop = busStop;
	}

	public BusLine getRoute() {
		return busLine;
	}

	public void setRoute(BusLine busLine) {
		this.busLine = busLine;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
