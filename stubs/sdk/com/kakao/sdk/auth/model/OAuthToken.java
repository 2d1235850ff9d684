package com.kakao.sdk.auth.model;

/** Stand-in for the login SDK's token. */
public final class OAuthToken {
    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
