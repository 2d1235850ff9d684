/*
 * Holds an x/y pair of doubles and serializes itself to JSON through JsonUtil in COMMON mode, with
 * the fields written under the keys "x" and "y".
 */
package com.zalrotix.seoulbus.model.domain;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

public class Point implements JSONSerializable {

	// region Public Methods

	public String serialize() {
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
	}

	// endregion

	// region Getter & Setter

	public double getX() {
		return this.mX;
	}

	public void setX(double x) {
		this.mX = x;
	}

	public double getY() {
		return this.mY;
	}

	public void setY(double y) {
		this.mY = y;
	}

	// endregion

	// region Constructor

	public Point() {}

	/**
	 * Sets both coordinates; the no-argument form leaves them at 0.0, which Jackson can use when
	 * reading JSON.
	 */
	public Point(double x, double y) {
		this.mX = x;
		this.mY = y;
	}

	// endregion

	// region Attributes

	@JsonProperty("x")
	private double mX;

	@JsonProperty("y")
	private double mY;

	// endregion
}
