package com.zalrotix.seoulbus.common;

/** Called after a list has laid out its rows. */
public interface LayoutChangeListener {
    void onLayoutCompleted();
}
