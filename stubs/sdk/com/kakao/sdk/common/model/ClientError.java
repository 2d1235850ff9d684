package com.kakao.sdk.common.model;

/** Stand-in for the login SDK's client-side error, with its cause. */
public class ClientError extends RuntimeException {
    private final ClientErrorCause reason;

    public ClientError(ClientErrorCause reason, String message) {
        super(message);
        this.reason = reason;
    }

    public ClientErrorCause getReason() {
        return reason;
    }
}
