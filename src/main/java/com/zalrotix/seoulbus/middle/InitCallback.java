package com.zalrotix.seoulbus.middle;

import org.json.JSONObject;

/** Told by MiddleWareBridge when the middleware has started, with what it reported. */
public interface InitCallback {

    void onInitialized(JSONObject info);
}
