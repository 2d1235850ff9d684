package com.kakao.sdk.common.model;

/** Stand-in for the login SDK's client-side error causes. */
public enum ClientErrorCause {
    Cancelled
}
