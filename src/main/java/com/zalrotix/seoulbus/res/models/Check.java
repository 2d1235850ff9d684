/*
 * Data holder for a status response: unread notices, a Current record and a map of string keys to
 * integers. It is serialized to JSON through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.res.models;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Check implements JSONSerializable {
	private List<Notice> unreadNotices;
    private Current current;
    private Map<String,Integer> ap;

	public List<Notice> getUnreadNotices() {
		return unreadNotices;
	}

	public void setUnreadNotices(List<Notice> unreadNotices) {
		this.unreadNotices = unreadNotices;
	}
    
    public Current getCurrent() {
		return current;
	}

	public void setCurrent(Current current) {
		this.current = current;
	}
	
    public Map<String, Integer> getAp() {
        // A null or never-set map comes back as an empty immutable map, so callers need no null
        // check. The field itself stays null.
        return ap == null ? Collections.<String, Integer> emptyMap() : ap;
    }

    public void setAp(Map<String, Integer> ap) {
        this.ap = ap;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
