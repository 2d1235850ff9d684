/*
 * Carries one request to the middleware: a method name, an argument map and a session id, written
 * out as JSON by serialize. The first two constructors mint a new session id and the third takes
 * one from the caller.
 */
package com.zalrotix.seoulbus.middle;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MiddleWareArg implements JSONSerializable {
	private final static AtomicInteger SESSID_SERIAL = new AtomicInteger();
	
	private final String method;
	private final String sessId;
	private final Map<String, Object> args;
	
	public MiddleWareArg(String method, Map<String, Object> args) {
		// The id is the current millis, an underscore and the shared atomic counter, so ids made
		// in the same millisecond still differ; at millis 5000 with the counter at 3 this gives
		// "5000_3" and leaves the counter at 4.
		this.sessId = System.currentTimeMillis() + "_" + SESSID_SERIAL.getAndIncrement();
		this.method = method;
		this.args = args;
	}
	
	public MiddleWareArg(int region, String method, Map<String, Object> args) {
		this.method = method;
		this.sessId = System.currentTimeMillis() + "_" + SESSID_SERIAL.getAndIncrement();
		this.args = args;
	}
	
	public MiddleWareArg(int region, String method, String sessId, Map<String, Object> args) {
		this.method = method;
		this.sessId = sessId;
		this.args = args;
	}
	
	public String getMethod() {
		return method;
	}
	
	public String getSessId() {
		return sessId;
	}
	
	public Map<String, Object> getArgs() {
		return args;
	}
	
	@Override
	public String serialize() {
		return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
	}
	
}
