package com.kakao.sdk.common;

import android.content.Context;
import android.util.Log;

import com.kakao.sdk.common.model.ServerHosts;

/** Stand-in for the login SDK's set-up: no key is checked and no server contacted; logins make their token on the device. */
public final class KakaoSdk {
    private KakaoSdk() {
    }

    public static void init(Context context, String appKey, String customScheme, Boolean loggingEnabled, ServerHosts hosts) {
        Log.i("LoginSdk", "login stand-in ready (" + hosts.getPhase() + "): tokens are made on the device");
    }
}
