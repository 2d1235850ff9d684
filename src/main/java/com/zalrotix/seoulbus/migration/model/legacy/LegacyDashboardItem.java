package com.zalrotix.seoulbus.migration.model.legacy;

import com.zalrotix.util.BusStopApi;
import com.zalrotix.util.ApiTarget;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyDashboardItem implements JSONSerializable {
	@JsonProperty("data")
	public LegacyFavoriteItemData data;
	@JsonProperty("bgColor")
	public int mBGColor;
	@JsonProperty("titleColor")	
	public int mTitleColor;
	
	public LegacyDashboardItem() {
	}
	
	@Override
	public String serialize() {
		return BusStopApi.toJson(ApiTarget.COMMON , this);
	}

}
