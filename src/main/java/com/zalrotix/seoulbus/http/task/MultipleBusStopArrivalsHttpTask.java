/*
 * Requests arrival information for several bus stops in one call. Each MultipleParam holds one
 * stop id plus two parallel lists of bus ids and orders. The task turns the whole list into JSON
 * with JsonUtil and puts it, URL-encoded, into a single "multiple-params" query parameter on the
 * multiple-arrivals URL. buildUrl builds that URL once and returns the same string on every later
 * call, and shouldRetry reports that the task may be retried.
 */
package com.zalrotix.seoulbus.http.task;

import android.text.TextUtils;

import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;
import api.ApiUrls;
import callback.ArrivalCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** 여러 버스 한방에 도착정보 요청 */
public class MultipleBusStopArrivalsHttpTask extends HttpTask {
  private List<MultipleParam> params;
  /**
   * Holds the first URL that was built. Because params is not read again after that, changing the
   * list after the first buildUrl call has no effect on the request.
   */
  private String cachedUrl;

  public MultipleBusStopArrivalsHttpTask(ArrivalCallback callback, List<MultipleParam> params) {
    super(callback);
    this.params = params;
  }

  @Override
  protected String buildUrl() {
    if (TextUtils.isEmpty(cachedUrl)) {
      StringBuilder sb = new StringBuilder();
      sb.append(ApiUrls.MULTIPLE_ARRIVALS);
      sb.append("?")
          .append("multiple-params=");
      try {
        // The JSON array, such as [{"busStopId":...,"bus-ids":[...],"bus-orders":[...]}], is
        // percent-encoded so that its brackets, braces and quotes survive inside the query string.
        sb.append(URLEncoder.encode(JsonUtil.toJson(JsonUtil.JsonMode.COMMON, params), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // Runs if UTF-8 is reported as unsupported. Only brackets, braces and double quotes are
        // escaped by hand, and a null JSON result is appended as the text "null".
        String json = JsonUtil.toJson(JsonUtil.JsonMode.COMMON, params);
        if (json != null) {
          json = json
              .replace("[", "%5B").replace("]", "%5D")
              .replace("{", "%7B").replace("}", "%7D")
              .replace("\"", "%22");
        }
        sb.append(json);
      }
      cachedUrl = sb.toString();
    }
    return cachedUrl;
  }

  @Override
  protected boolean shouldRetry() {
    return true;
  }

  public static class MultipleParam implements JSONSerializable {
    @JsonProperty("busStopId")
    private String mBusStopId;

    @JsonProperty("bus-ids")
    private List<String> mBusIds;

    @JsonProperty("bus-orders")
    private List<String> mOrders;

    public MultipleParam(String busStopId) {
      mBusStopId = busStopId;
    }

    /**
     * Bus ids and orders are appended together, so index i of both lists always describes the same
     * bus. The lists are created on the first call, so a stop with no buses serializes them as
     * null.
     */
    public void addBus(String busId, Integer order) {
      if (mBusIds == null) {
        mBusIds = new ArrayList<>();
        mOrders = new ArrayList<>();
      }

      mBusIds.add(busId);
      // A null, zero or negative order is sent as "0". For example, addBus("B1", null) adds "B1"
      // and "0", while addBus("B2", 3) adds "B2" and "3".
      mOrders.add(order != null && order > 0 ? String.valueOf(order) : "0");
    }

    public String serialize() {
      return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }
  }
}
