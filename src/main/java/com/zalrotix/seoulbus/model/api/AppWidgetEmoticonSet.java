/*
 * Describes one widget emoticon set: a list of image URLs, an optional button with an image and
 * messages in two languages, and a start and end timestamp. The nested Button type is parsed and
 * serialized the same way as its enclosing set.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;

import java.util.List;

public class AppWidgetEmoticonSet implements JSONSerializable {
    /**
     * Button data read from the "button" object, with separate English and Korean message strings.
     */
    public static class Button implements JSONSerializable {
        @JsonProperty("image")
        private String mImageUrl;
        @JsonProperty("messageEng")
        private String mMessageEng;
        @JsonProperty("messageKor")
        private String mMessageKor;

        @JsonIgnore
        public String getImageUrl() {
            return mImageUrl;
        }

        @JsonIgnore
        public String getMessageEng() {
            return mMessageEng;
        }

        @JsonIgnore
        public String getMessageKor() {
            return mMessageKor;
        }

        @Override
        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }
    }

    @JsonProperty("button")
    private Button mButton;
    @JsonProperty("emoticons")
    private List<String> mEmoticonImageUrls;
    /**
     * The timestamps are stored exactly as the server sends them, with no unit conversion, and
     * read 0 when absent.
     */
    @JsonProperty("endTimestamp")
    private long mEndTimeStamp;
    @JsonProperty("startTimestamp")
    private long mStartTimeStamp;

    @JsonIgnore
    public Button getButton() {
        return mButton;
    }

    @JsonIgnore
    public List<String> getEmoticonImageUrls() {
        return mEmoticonImageUrls;
    }

    @JsonIgnore
    public long getEndTimeStamp() {
        return mEndTimeStamp;
    }

    @JsonIgnore
    public long getStartTimeStamp() {
        return mStartTimeStamp;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
}
