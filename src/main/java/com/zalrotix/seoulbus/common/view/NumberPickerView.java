/*
 * Draws three rows (the value above, the value, the value below) and turns touches into value
 * changes. The setters clamp the value into the range, but drag and tap steps pass through wrap
 * first, so they roll over from one end to the other. downY, lastY and dragging carry a gesture's
 * state from its down event through its moves to its up event.
 */
package com.zalrotix.seoulbus.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;

/**
 * A wheel-like number picker that shows the value between its neighbours. Dragging up or down
 * steps through the range, wrapping around; tapping a neighbour selects it and tapping the selected
 * value reports a click, so the value can be typed in. android:entries labels the values from the
 * minimum on; without it a value shows as two digits.
 */
public class NumberPickerView extends View {

    /**
     * Called after a tap that was not a drag; selected is true when the middle row was tapped, and
     * value is the value after any tap step.
     */
    public interface OnValueClickListener {
        void onClick(boolean selected, int value, String text);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final CharSequence[] entries;
    private int minValue;
    private int maxValue;
    private int value;
    private OnValueClickListener listener;
    private float downY;
    private float lastY;
    private boolean dragging;

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
        entries = a.getTextArray(0);
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        invalidate();
    }

    public void setOnValueClickListener(OnValueClickListener listener) {
        this.listener = listener;
    }

    /**
     * Maps any v into minValue..maxValue cyclically, and the second modulo corrects Java's
     * negative remainder; with 0..59, v = -1 gives ((-1 % 60) + 60) % 60 = 59, and v = 60 gives 0.
     */
    private int wrap(int v) {
        int count = maxValue - minValue + 1;
        return minValue + ((v - minValue) % count + count) % count;
    }

    private String text(int v) {
        // Entries are indexed from minValue; a value past the last entry falls back to two digits,
        // so 7 shows as 07.
        int index = v - minValue;
        return entries != null && index < entries.length ? entries[index].toString()
                : String.format(Locale.getDefault(), "%02d", v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = getHeight() / 3f;
        // Centres the text within a row: ascent is negative, so subtracting half of ascent plus
        // descent moves the baseline below the row's middle.
        float baseline = rowHeight / 2 - (paint.descent() + paint.ascent()) / 2;
        for (int row = -1; row <= 1; row++) {
            paint.setColor(row == 0 ? Color.BLACK : Color.LTGRAY);
            paint.setFakeBoldText(row == 0);
            canvas.drawText(text(wrap(value + row)), getWidth() / 2f, rowHeight * (row + 1) + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float rowHeight = getHeight() / 3f;
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                lastY = y;
                dragging = false;
                // Keeps a scrolling parent from taking the vertical drag; returning true makes
                // this view get the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the finger has moved more than the touch slop from downY, dragging stays
                // true, so a drag that comes back near its start is not taken for a tap.
                dragging = dragging || Math.abs(y - downY) > touchSlop;
                // Only whole rows count: with rowHeight 40 and a 95 px move down, steps is 2, the
                // value drops by 2 and lastY moves 80, keeping the other 15 px for later events.
                int steps = dragging ? (int) ((y - lastY) / rowHeight) : 0;
                if (steps != 0) {
                    // Dragging down brings the smaller values into the middle.
                    setValue(wrap(value - steps));
                    lastY += steps * rowHeight;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // Picks the tapped row from the top (0, 1 or 2) and subtracts one to get -1, 0
                    // or 1; the min keeps a release at the bottom edge in the last row.
                    int row = Math.min(2, (int) (y / rowHeight)) - 1;
                    if (row != 0) {
                        setValue(wrap(value + row));
                    }
                    performClick();
                    if (listener != null) {
                        listener.onClick(row == 0, value, text(value));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
