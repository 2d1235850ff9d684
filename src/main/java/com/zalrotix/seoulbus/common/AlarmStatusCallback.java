package com.zalrotix.seoulbus.common;

/** Tells the alarm screen how loading its arrival list went. */
public interface AlarmStatusCallback {
    void onLoaded();

    void onRefreshed();

    void onCleared();

    void onError(String errorCode);
}
