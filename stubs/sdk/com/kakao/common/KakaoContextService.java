package com.kakao.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.kakao.sdk.partner.model.KakaoPhase;

/**
 * Stand-in for the old login SDK's context service (asked by the bundled speech library): keeps the
 * application context and tells the phase it runs in, the sandbox for a debuggable build.
 */
public final class KakaoContextService {
    private static final KakaoContextService INSTANCE = new KakaoContextService();

    private Context context;

    private KakaoContextService() {
    }

    public static KakaoContextService getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public PhaseInfo phaseInfo() {
        boolean debuggable = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return new PhaseInfo(debuggable ? KakaoPhase.SANDBOX : KakaoPhase.PRODUCTION);
    }

    /** The phase of the running app. */
    public static final class PhaseInfo {
        private final KakaoPhase phase;

        PhaseInfo(KakaoPhase phase) {
            this.phase = phase;
        }

        public KakaoPhase phase() {
            return phase;
        }
    }
}
