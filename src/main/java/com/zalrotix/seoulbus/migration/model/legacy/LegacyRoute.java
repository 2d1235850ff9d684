/*
 * A legacy route, made of a region and a route id, that can be written as JSON and reduced to a
 * hash string.
 */
package com.zalrotix.seoulbus.migration.model.legacy;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyRoute implements JSONSerializable {
	
	@JsonProperty("region")
	public int mRegion;
	
	@JsonProperty("routeId")		
	public String mRouteId;

	@JsonIgnore
	public String generateHash() {
		// Region 1 with route id "100" gives "1|100".
		return mRegion + "|" + mRouteId ; 
	}

	public String serialize()  {
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON , this);
	}
}
