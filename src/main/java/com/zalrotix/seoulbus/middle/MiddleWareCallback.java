package com.zalrotix.seoulbus.middle;

/**
 * Answer of one middleware request: onSuccess with the JSON that the parsers in
 * models.parser.BusStopParser read, or onFailure with a message. onError is the bridge's name for
 * a failure.
 */
public interface MiddleWareCallback {

    void onSuccess(String result);

    void onFailure(String errorMessage);

    default void onError(String errorMessage) {
        onFailure(errorMessage);
    }
}
