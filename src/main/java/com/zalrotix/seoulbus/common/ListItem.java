package com.zalrotix.seoulbus.common;

/**
 * One row of a list whose adapter picks the row layout by view type.
 */
public interface ListItem {
    int getViewType();
}
