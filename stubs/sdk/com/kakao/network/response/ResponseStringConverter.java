package com.kakao.network.response;

/** Stand-in for the old login SDK's response converter (asked by the bundled events-log response): body text to a response object. */
public interface ResponseStringConverter<T> {
    T convert(String jsonData);
}
