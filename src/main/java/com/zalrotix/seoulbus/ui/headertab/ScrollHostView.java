/*
 * Wraps one content view in a ScrollView, so the header-tab pager can treat a non-scrolling page
 * like its scrolling ones. setContentView() replaces any earlier child, because a ScrollView holds
 * a single child. Each scroll is forwarded to the listener with the new offsets, and the top
 * padding reserves room above the content for the header.
 */
package com.zalrotix.seoulbus.ui.headertab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/** A vertical scroll view around a page that is not scrollable itself, reporting its scrolling. */
public class ScrollHostView extends ScrollView implements ListenableScrollable {
    private OnScrollChangedListener onScrollChangedListener;

    public ScrollHostView(Context context) {
        super(context);
    }

    public void setContentView(View contentView) {
        removeAllViews();
        // Full width and natural height, so the content can grow taller than this view and scroll.
        addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(l, t);
        }
    }

    @Override
    public int getListenableScrollY() {
        return getScrollY();
    }

    @Override
    public void setTopPadding(int topPadding) {
        // Only a different top padding is applied; the left, right and bottom padding stay as they
        // are.
        if (getPaddingTop() != topPadding) {
            setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        // A single listener is held; setting another replaces it, and null stops the forwarding.
        this.onScrollChangedListener = listener;
    }
}
