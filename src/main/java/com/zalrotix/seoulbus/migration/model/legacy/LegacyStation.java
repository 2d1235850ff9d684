/*
 * A legacy station with a region, a station id and a short station id, writable as JSON.
 */
package com.zalrotix.seoulbus.migration.model.legacy;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyStation implements JSONSerializable {
	
	@JsonProperty("region")
	public int mRegion;		
	
	@JsonProperty("stationId")
	public String mStationId;
	
	@JsonProperty("short_station_id")
	public String mShortStationId;

	@JsonIgnore
	public String generateHash() {
		// Only the region and station id form the hash, so the short id does not affect it; region
		// 1 with id "200" gives "1|200".
		return mRegion + "|" + mStationId ; 
	}
	
	public String serialize() {
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON , this);		
	}
}
