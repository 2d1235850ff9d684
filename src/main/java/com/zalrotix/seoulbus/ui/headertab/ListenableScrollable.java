package com.zalrotix.seoulbus.ui.headertab;

/** A page of HeaderTabViewPager: reports its scrolling and leaves room at its top for the header. */
public interface ListenableScrollable {
    int getListenableScrollY();

    void setTopPadding(int topPadding);

    void setOnScrollChangedListener(OnScrollChangedListener listener);
}
