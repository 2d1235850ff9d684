package com.zalrotix.seoulbus.ui.headertab;

/** Told the new scroll offsets of a page whenever it scrolls. */
public interface OnScrollChangedListener {
    void onScrollChanged(int l, int t);
}
