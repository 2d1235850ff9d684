package com.zalrotix.seoulbus.middle;

/** Answer of a loader (middle.loader.*): the loaded model, or a failure with its message. */
public interface LoadCallback<T> {

    void onSuccess(T result);

    void onFailure(String message);
}
