package com.zalrotix.seoulbus.common.view;

import android.content.Context;

/**
 * Count-down formats for CountDownTimeTextView. DEFAULT shows the minutes left, rounded to the
 * nearest minute and at least 1, as the travel-time banners do for a static estimate.
 */
public enum CountDownColor implements CountDownTimeTextView.TimeFormatter {
    DEFAULT;

    @Override
    public CharSequence format(Context context, int remainingSeconds) {
        return String.valueOf(Math.max(1, (remainingSeconds + 30) / 60));
    }
}
