package com.zalrotix.seoulbus.http.task;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.UserSession;

import java.util.HashMap;
import java.util.Map;

import api.ApiUrls;
import callback.ArrivalCallback;
import util.JsonUtil;

/**
 * Registers this device (its Android id) for the signed-in user's pushes, with its push token when
 * there is one: POST {did, type, token}; the answer is model.api.User with its push devices.
 */
public class PushDeviceTask extends HttpTask {

    public PushDeviceTask(ArrivalCallback callback, String token) {
        super(callback);
        addHeader(ApiUrls.AUTH_HEADER, UserSession.instance.getAuthToken());
        setMethod(Method.POST);
        Map<String, String> device = new HashMap<>();
        device.put("did", GlobalApplication.getInstance().getAndroidId());
        device.put("type", "gcm");
        device.put("token", token);
        setBody(JsonUtil.toJson(JsonUtil.JsonMode.COMMON, device));
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.PUSH_DEVICES;
    }
}
