/*
 * A legacy widget entry pointing at a route, a station or both, with an order and a widget id,
 * writable as JSON and reducible to a hash string.
 */
package com.zalrotix.seoulbus.migration.model.legacy;

import util.JsonUtil;
import com.zalrotix.seoulbus.migration.model.ItemType;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyWidget implements JSONSerializable
{
	@JsonProperty("route")
	public LegacyRoute mRoute;
	@JsonProperty("station")
	public LegacyStation mStation;
	@JsonProperty("order")
	public int mOrder;
	@JsonProperty("widgetId")
	public int mWidgetId;

    public LegacyWidget()
    {
        mRoute = null;
        mStation = null;
        mOrder = 0;
        mWidgetId = -1;
    }

	@Override
	public String serialize()
	{
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
	}
	
	@JsonIgnore 
	public ItemType getType() {
		return mRoute != null && mStation != null ?
			ItemType.STATIONROUTE :
			(mRoute != null ? ItemType.ROUTE : ItemType.STATION);
	}


	@JsonIgnore
	public String generateHash()
	{
		StringBuilder ret = new StringBuilder();
		// Station-route hashes take the region from the station: region 1, station "S", route "R"
		// and order 2 give "1|S|R|2". The last branch reads mStation, so at least one of route or
		// station must be set.
		if (getType() == ItemType.STATIONROUTE)
		{
			ret.append(mStation.mRegion).append("|");
			ret.append(mStation.mStationId).append("|").append(mRoute.mRouteId).append("|").append(mOrder);
		}
		else if (getType() == ItemType.ROUTE)
		{
			ret.append(mRoute.mRegion).append("|");
			ret.append(mRoute.mRouteId);
		}
		else
		{
			ret.append(mStation.mRegion).append("|");
			ret.append(mStation.mStationId);
		}
		return ret.toString();
	}
}
