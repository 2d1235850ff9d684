/*
 * Keeps only the ARGB value of the source ColorDrawable, read once in the constructor, so later
 * changes to that drawable are not seen. setAlpha rewrites the top byte of this copy, draw skips
 * fully transparent colours, and getOpacity reports from the same byte.
 */
package com.zalrotix.seoulbus.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** Draws the colour of a ColorDrawable over its bounds, with its own alpha (divider wrapper for IcsLinearLayout). */
public class IcsColorDrawable extends Drawable {
    private final Paint paint = new Paint();
    private int color;

    public IcsColorDrawable(ColorDrawable drawable) {
        color = drawable.getColor();
    }

    @Override
    public void draw(Canvas canvas) {
        // color >>> 24 is the alpha byte, 0..255; the unsigned shift keeps it positive, so
        // 0x80FF0000 gives 128, not a negative number.
        if ((color >>> 24) != 0) {
            paint.setColor(color);
            canvas.drawRect(getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != (color >>> 24)) {
            // Keeps the RGB and replaces the alpha: alpha 64 on 0xFF336699 gives 0x40336699. It
            // expects alpha in 0..255, as Drawable defines it.
            color = (color & 0x00FFFFFF) | (alpha << 24);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        int alpha = color >>> 24;
        return alpha == 255 ? PixelFormat.OPAQUE : alpha == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
    }
}
