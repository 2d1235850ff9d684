package com.zalrotix.util;

import android.widget.ImageView;

/** Tint and alpha of an image view, as the older widget configuration previews its background. */
public final class ViewEffects {

    private ViewEffects() {
    }

    /** Draws the image in the colour (its shape keeps, its colour is replaced). */
    public static void tint(ImageView view, int color) {
        view.setColorFilter(color);
    }

    /** Alpha of the image, 0..255. */
    public static void setAlpha(ImageView view, int alpha) {
        view.setImageAlpha(alpha);
    }
}
