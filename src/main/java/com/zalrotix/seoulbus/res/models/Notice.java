package com.zalrotix.seoulbus.res.models;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;

import java.util.Map;

/**
 * An unread notice from the old app check: its type ("b" is a banner), titles by language ("*",
 * "ko", "en"), and its start and end as epoch-millisecond strings.
 */
public class Notice implements JSONSerializable {
    private String type;
    private Map<String, String> title;
    private String startDatetime;
    private String endDatetime;
    private long noticeId;

    public String getType() {
        return type;
    }

    public Map<String, String> getTitle() {
        return title;
    }

    public String getStartDatetime() {
        return startDatetime;
    }

    public String getEndDatetime() {
        return endDatetime;
    }

    public long getNoticeId() {
        return noticeId;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
