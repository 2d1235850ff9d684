package com.zalrotix.seoulbus.storage.model;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

/**
 * 즐겨찾기에 저장된 버스 노선 아이템에 대한 정보를 저장하고 있습니다.
 *
 */
public class FavoriteBusItem implements JSONSerializable {
	/**
	 * 버스 노선 아이템의 고유번호
	 */
	@JsonProperty("id")
	private String id;
	/**
	 * 버스 노선 타입
	 */
	@JsonProperty("typeid")
	private String typeid;
	/**
	 * 버스 노선 명
	 */
	@JsonProperty("name")
	private String name;
	/**
	 * 버스 노선의 지역명
	 */
	@JsonProperty("areaname")
	private String area_name;
	/**
	 * 저장 된 지역정보
	 */
	@JsonProperty("regioncode")
	private String region_code;
	/**
	 * 즐겨찾기 저장 순서
	 */
	@JsonProperty("order")
	private int order;

	// region Public Methods

	@Override public String serialize() {
		// The JSON keys come from the field annotations (typeid, areaname, regioncode), not the
		// getter names, which are marked @JsonIgnore. Changing an annotation changes the stored
		// format.
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
	}

	// endregion

	// region Getters and Setters

	@JsonIgnore public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@JsonIgnore public String getTypeId() {
		return this.typeid;
	}

	public void setTypeId(String typeid) {
		this.typeid = typeid;
	}

	@JsonIgnore public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonIgnore public String getAreaName() {
		return this.area_name;
	}

	public void setAreaName(String area_name) {
		this.area_name = area_name;
	}

	@JsonIgnore public String getRegionCode() {
		return this.region_code;
	}

	public void setRegionCode(String region_code) {
		this.region_code = region_code;
	}

	@JsonIgnore public int getOrder() {
		// When the JSON has no "order" key, this stays 0.
		return this.order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	// endregion
}
