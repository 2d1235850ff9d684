/*
 * Infers soft keyboard visibility from measure passes, since the keyboard shrinks or restores the
 * height the parent offers this layout. In portrait, a proposed height that differs from the
 * current one by more than a fixed pixel threshold is reported to the listener: taller means
 * hidden, shorter means shown. Configuration changes record the orientation, and entering
 * landscape reports hidden and turns detection off until portrait returns.
 */
package com.zalrotix.seoulbus.common.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import keyboard.KeyboardListener;

/**
 * This class provides a mechanism to detect the soft keyboard changes.
 */
public class SoftKeyboardWatchingLayout extends RelativeLayout {

    private KeyboardListener keyboardListener = null;

    private boolean landscape = false;

    public SoftKeyboardWatchingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Starts false and changes only here, so a layout created in landscape runs detection
        // until the first configuration change.
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (landscape && keyboardListener != null) {
            keyboardListener.onKeyboardHidden();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int height = getHeight();

        // Minimum height change in pixels treated as the keyboard showing or hiding.
        final int threshold = 300;

        if (!landscape && keyboardListener != null) {
            // Example: current height 1800 and proposed 1100 differ by 700, which is over 300 and
            // smaller, so shown is reported; a 200 px change from a toolbar is ignored.
            if (proposedHeight != height && Math.abs(proposedHeight - height) > threshold) {
                if (proposedHeight > height) {
                    keyboardListener.onKeyboardHidden();
                } else {
                    keyboardListener.onKeyboardShown();
                }
            }
            // Both branches must call super.onMeasure, because a measure pass has to set the
            // measured dimensions.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }
}
