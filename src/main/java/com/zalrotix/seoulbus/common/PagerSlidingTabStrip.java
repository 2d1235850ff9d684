/*
 * setViewPager registers the strip as the pager's page listener and seeds the current page. Each
 * onPageScrolled stores the page and its fraction and redraws, and onDraw turns them into the
 * bar's left edge. All three page events also go on to the optional listener.
 */
package com.zalrotix.seoulbus.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zalrotix.seoulbus.R;

import util.ResourceUtils;

/**
 * The indicator bar under a row of equally wide tabs: it follows the pages of a ViewPager as they
 * slide and passes the pager's page events on to one listener.
 */
public class PagerSlidingTabStrip extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint();
    private ViewPager pager = null;
    private ViewPager.OnPageChangeListener listener = null;
    private int position = 0;
    private float offset = 0f;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ResourceUtils.getColor(R.color.red_01));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(this);
        // Seeds the bar under the current tab before any scroll event arrives.
        position = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without pages, which also keeps the width division from dividing by
        // zero.
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / pager.getAdapter().getCount();
        // Width 300 px and 3 pages give 100 px tabs; page 1 at offset 0.5 puts the bar at 150–250
        // px.
        float left = (position + offset) * tabWidth;
        canvas.drawRect(left, 0, left + tabWidth, getHeight(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        offset = positionOffset;
        invalidate();
        // The listener is optional; null skips the forwarding.
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
