package com.kakao.sdk.partner.model;

/** Stand-in for the login SDK's server phase. */
public enum KakaoPhase {
    SANDBOX, PRODUCTION
}
