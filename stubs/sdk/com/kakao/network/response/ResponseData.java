package com.kakao.network.response;

import java.nio.charset.StandardCharsets;

/** Stand-in for the old login SDK's raw response (asked by the bundled events-log response): status and body bytes. */
public class ResponseData {
    private final int httpStatusCode;
    private final byte[] data;

    public ResponseData(int httpStatusCode, byte[] data) {
        this.httpStatusCode = httpStatusCode;
        this.data = data;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getStringData() {
        return new String(data, StandardCharsets.UTF_8);
    }
}
