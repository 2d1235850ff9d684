/*
 * Wraps the JSON reply to an events-log request and keeps the "count" value from its body.
 * CONVERTER lets response-handling code build one directly from raw JSON text.
 */
package com.kakao.s2;

import com.kakao.network.response.JSONObjectResponse;
import com.kakao.network.response.ResponseData;
import com.kakao.network.response.ResponseStringConverter;

/**
 * encapsulates response data for an events log request
 * 
 */
public class EventsLogResponse extends JSONObjectResponse {

    public static final ResponseStringConverter<EventsLogResponse> CONVERTER = new ResponseStringConverter<EventsLogResponse>() {
        @Override
        public EventsLogResponse convert(String jsonData) {
            return new EventsLogResponse(jsonData);
        }
    };
    private int successCount = 0;

    EventsLogResponse(String jsonData) {
        super(jsonData);
        // The count is read once during construction, and getSuccessCount returns this stored
        // copy.
        this.successCount = getBody().getInt("count");
    }

    @Deprecated
    EventsLogResponse(ResponseData response) {
        // Takes the raw string out of the response data and reuses the string constructor.
        this(response.getStringData());
    }

    public int getSuccessCount() {
        return successCount;
    }

}
