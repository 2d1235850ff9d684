/*
 * Sends a POST to the schedule-snooze endpoint, authenticated with the AuthToken header taken from
 * the current UserSession. The caller fills a SnoozeRequest through its setters (delay, request
 * timestamp, schedule map and push map) before passing it in. The constructor serializes the
 * request to JSON immediately as the body. shouldRetry returns false, so this request is marked as
 * not to be retried.
 */
package com.zalrotix.seoulbus.http.task;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.common.UserSession;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;
import api.ApiUrls;
import callback.ArrivalCallback;

import java.util.Map;

public class ScheSnoozeHttpTask extends HttpTask {

  public ScheSnoozeHttpTask(ArrivalCallback callback, SnoozeRequest request) {
    super(callback);
    // The token is read once, when the task is constructed, so a later session change does not
    // update this task.
    addHeader("AuthToken", UserSession.instance.getAuthToken());
    setMethod(Method.POST);
    // The body is fixed here, so setters called on the request after construction are not sent.
    setBody(request.serialize());
  }

  @Override
  protected String buildUrl() {
    return ApiUrls.SCHE_SNOOZE;
  }

  @Override
  protected boolean shouldRetry() {
    return false;
  }

  public static class SnoozeRequest implements JSONSerializable {

    @JsonProperty("delayMillis")
    private Long mDelayTimeMills;

    @JsonProperty("timestamp")
    private Long mRequestTimestamp;

    @JsonProperty("sche")
    private Map<String, Object> mRepeatData;

    @JsonProperty("push")
    private Map<String, String> mPush;

    public void setDelayTimeMills(Long delayTimeMills) {
      mDelayTimeMills = delayTimeMills;
    }

    public void setRequestTimeStamp(Long requestTimestamp) {
      mRequestTimestamp = requestTimestamp;
    }

    public void setRepeatData(Map<String, Object> repeatData) {
      mRepeatData = repeatData;
    }

    public void setPushData(Map<String, String> pushData) {
      mPush = pushData;
    }

    /** when need deserialize using below method */
    @JsonIgnore
    public Long getDelayTimeMills() {
      return mDelayTimeMills;
    }

    @JsonIgnore
    public Long getRequestTimeStamp() {
      return mRequestTimestamp;
    }

    @JsonIgnore
    public Map<String, Object> getRepeatData() {
      return mRepeatData;
    }

    @JsonIgnore
    public Map<String, String> getPushData() {
      return mPush;
    }

    public String serialize() {
      return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
  }
}
