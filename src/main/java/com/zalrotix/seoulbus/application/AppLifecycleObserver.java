/*
 * Observes the process lifecycle: GlobalApplication registers it in onCreate. Each time the app
 * comes to the foreground (ON_START), if UserSession reports a signed-in user, it asks UserSession
 * to request the optional terms.
 */
package com.zalrotix.seoulbus.application;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotix.seoulbus.common.UserSession;

/**
 * 앱 Fore/Background 전환 시 동작에 관한 코드
 */
public final class AppLifecycleObserver implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void onStart() {
        Log.d("[GT]", "[GT] Lifecycle onForeground");
        // 로그인 된 경우 약관 업데이트 체크
        if (isSignedIn() == true) {
            checkOptionalTerms();
        }
    }

    private final boolean isSignedIn() {
        return UserSession.instance.isSignedIn();
    }

    private final void checkOptionalTerms() {
        Log.d("[GT]", "[GT] Lifecycle Call checkOptionalTerms");
        UserSession.instance.requestOptionalTerms();
    }
}
