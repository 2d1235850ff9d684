package com.kakao.sdk.common.model;

/** Stand-in for the login SDK's server hosts: only names the phase, since the stand-in contacts no server. */
public class ServerHosts {
    /** Receiver of the phase extension (partner.model.ServerHostsKt). */
    public static final Companion Companion = new Companion();

    private final String phase;

    public ServerHosts(String phase) {
        this.phase = phase;
    }

    public String getPhase() {
        return phase;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
