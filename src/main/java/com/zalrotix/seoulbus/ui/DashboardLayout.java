package com.zalrotix.seoulbus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The dashboard's items, one below the other in the order of the children. */
public class DashboardLayout extends LinearLayout {

    public DashboardLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public DashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }
}
