package com.kakao.sdk.partner.model;

import com.kakao.sdk.common.model.ServerHosts;

/** Stand-in for the login SDK's hosts of a phase (named as callers import it): the hosts name the phase only. */
public final class ServerHostsKt {
    private ServerHostsKt() {
    }

    public static ServerHosts withPhase(ServerHosts.Companion companion, KakaoPhase phase) {
        return new ServerHosts(phase.name().toLowerCase(java.util.Locale.ROOT));
    }
}
