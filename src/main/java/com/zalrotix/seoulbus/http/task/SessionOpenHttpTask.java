/*
 * Opens a server session with a POST that carries the access token as a header and a JSON body
 * built from a one-entry map, {"suid": "<value>"}. OpenSessionResult maps an "auth_token" JSON
 * field to a readable token. The request is marked as not retried.
 */
package com.zalrotix.seoulbus.http.task;

import android.util.Log;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;
import api.ApiUrls;
import callback.ArrivalCallback;

import java.util.HashMap;
import java.util.Map;

public class SessionOpenHttpTask extends HttpTask {
  public SessionOpenHttpTask(ArrivalCallback callback, String accessToken, Long suid) {
    super(callback);
    addHeader("accessToken", accessToken);
    setMethod(Method.POST);

    Map<String, String> data = new HashMap<>();
    // String.valueOf turns a null suid into the text "null" rather than failing, and the id is
    // sent as a JSON string, not a number.
    data.put("suid", String.valueOf(suid));
    Log.d("[GT]", "[GT] -BusSessionOpen- suid: " + suid);
    setBody(JsonUtil.toJson(JsonUtil.JsonMode.COMMON, data));
  }

  @Override
  protected String buildUrl() {
    return ApiUrls.SESSION_OPEN;
  }

  @Override
  protected boolean shouldRetry() {
    return false;
  }

  public static class OpenSessionResult implements JSONSerializable {
    @JsonProperty("auth_token")
    private String mAuthToken = null;

    public String getAuthToken() {
      return mAuthToken;
    }

    public String serialize() {
      return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
  }
}
