package com.kakao.network.response;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the old login SDK's JSON body (asked by the bundled events-log response): a field missing or of another type is an unchecked error. */
public class ResponseBody {
    private final JSONObject json;

    public ResponseBody(String jsonData) {
        try {
            this.json = new JSONObject(jsonData);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + jsonData, e);
        }
    }

    public int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new IllegalStateException("no int field " + key, e);
        }
    }
}
