package com.zalrotix.seoulbus.appwidget;

import com.zalrotix.seoulbus.R;

/**
 * Background shape of an older home-screen widget, picked on the style step of its configuration.
 * The drawable is tinted with the widget's background colour and drawn at the widget's alpha.
 */
public enum WidgetTheme {
    ROUND(R.drawable.wg_bg),
    SQUARE(R.drawable.wg_bg_square);

    /** The background drawable (the same one under the name the widget service reads). */
    public final int backgroundResId;
    public final int drawableResId;

    WidgetTheme(int backgroundResId) {
        this.backgroundResId = backgroundResId;
        this.drawableResId = backgroundResId;
    }
}
