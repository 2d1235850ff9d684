/*
 * Read-only holder for version data: a notice id, version strings for the database, mapper and
 * parser, and maps of string keys to integers for minimum app versions and the latest app version.
 * The class has no setters and no constructor arguments, so these fields can only be filled by
 * reflection. It serializes itself through JsonUtil in COMMON mode.
 */
package com.zalrotix.seoulbus.res.models;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;

import java.util.Map;

public class Current implements JSONSerializable {
    private Long noticeId;
    private String dbVersion;
    private String mapperVersion;
    private String parserVersion;
    private Map<String, Integer> minAppVersionForDb;
    private Map<String, Integer> minAppVersionForParser;
    private Map<String, Integer> latestAppVersion;

    public Long getNoticeId() {
        return noticeId;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public String getMapperVersion() {
        return mapperVersion;
    }

    /**
     * Unlike Check.getAp, the map getters here return null when the field was never set.
     */
    public Map<String, Integer> getMinAppVersionForDb() {
        return minAppVersionForDb;
    }

    public String getParserVersion() {
        return parserVersion;
    }

    public Map<String, Integer> getMinAppVersionForParser() {
        return minAppVersionForParser;
    }

    public Map<String, Integer> getLatestAppVersion() {
        return latestAppVersion;
    }

    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
