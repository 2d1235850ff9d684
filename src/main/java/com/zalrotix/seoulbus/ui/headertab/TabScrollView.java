package com.zalrotix.seoulbus.ui.headertab;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/** The horizontal strip of tabs; with scrolling off it moves only when the pager moves it. */
public class TabScrollView extends HorizontalScrollView {
    private boolean scrollEnabled = true;

    public TabScrollView(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }
}
