package com.kakao.sdk.auth;

import com.kakao.sdk.auth.model.OAuthToken;

/** Stand-in for the login SDK's token store: holds, in memory, the last token a login made on the device. */
public final class TokenManagerProvider {
    public static final TokenManagerProvider instance = new TokenManagerProvider();

    private final TokenManager manager = new TokenManager();

    private TokenManagerProvider() {
    }

    public TokenManager getManager() {
        return manager;
    }

    public static final class TokenManager {
        private volatile OAuthToken token;

        private TokenManager() {
        }

        /** The current token, or null before any login. */
        public OAuthToken getToken() {
            return token;
        }

        public void setToken(OAuthToken token) {
            this.token = token;
        }
    }
}
