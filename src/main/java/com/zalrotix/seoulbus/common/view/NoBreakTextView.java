package com.zalrotix.seoulbus.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.text.Regex;

public final class NoBreakTextView extends AppCompatTextView {
    public NoBreakTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (TextUtils.isEmpty(text)) {
            super.setText(text, type);
            return;
        }

        // Insert a zero-width space after every character but the last so lines may break anywhere
        super.setText(text != null ? new Regex(".(?!$)").replace(text, "$0\u200B") : null, type);
    }
}
