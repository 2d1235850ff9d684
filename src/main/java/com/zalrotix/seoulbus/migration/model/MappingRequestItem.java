/*
 * Describes one item to map, by region and an optional route id, station id and order, and writes
 * it as JSON with null fields left out.
 */
package com.zalrotix.seoulbus.migration.model;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 매핑 대상 아이템
 */
@JsonInclude(Include.NON_NULL)
public class MappingRequestItem implements JSONSerializable {
	@JsonProperty("region")
	public int mRegion;		
	@JsonProperty("route_id")
	public String mRouteId;
	@JsonProperty("station_id")
	public String mStationId;
	@JsonProperty("order")
	public Integer mOrder;	
	
	public MappingRequestItem(int region, String routeId, String stationId, Integer order) {
		this.mRegion = region;
		this.mRouteId = routeId;
		this.mStationId = stationId;
		this.mOrder = order;
	}

	public MappingRequestItem() 
	{
		
	}
	
	/**
	 * Both ids set gives STATIONROUTE, only a route id gives ROUTE, and anything else, even both
	 * null, gives STATION; the annotation keeps this value out of the JSON.
	 */
	@JsonIgnore 
	public ItemType getType() {
		return mRouteId != null && mStationId != null ?
			ItemType.STATIONROUTE :
			(mRouteId != null ? ItemType.ROUTE : ItemType.STATION);
	}
	
	public String serialize() {
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON , this);
	}
}
