/*
 * Holds one legacy dashboard entry, a favorite's data with background and title colors, and writes
 * it as JSON under the keys data, bgColor and titleColor.
 */
package com.zalrotix.seoulbus.migration.model.legacy;

import util.JsonUtil;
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
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON , this);
	}

}
