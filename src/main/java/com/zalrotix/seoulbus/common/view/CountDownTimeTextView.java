/*
 * Shows a live countdown, driven by one static Handler shared by all instances. Each tick message
 * updates every attached instance with the same timestamp, then reschedules itself one second
 * later while the static registration count is above zero. Instances join the shared list when
 * attached, unless accessibility is enabled, and leave when detached. startCountdown records the
 * start time and seconds, updates at once and makes sure a tick is pending. The remaining time is
 * recomputed from elapsed wall time on every tick, so late ticks don't add up to drift.
 */
package com.zalrotix.seoulbus.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.AccessibilityUtils;

public class CountDownTimeTextView extends AppCompatTextView {

    public interface TickListener {

        void onTick(int remainingSeconds, String text);

    }

    /**
     * Static, so every attached instance receives each tick; it is changed on attach and detach
     * and iterated on the tick handler.
     */
    private static final List<CountDownTimeTextView> instances = new ArrayList<>();

    /**
     * Changed only by register and unregister, separately from attachment; ticking keeps
     * rescheduling only while it is positive.
     */
    private static int visibleCount = 0;

    // Updates every attached instance and keeps ticking while any is registered.
    public static class TickHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            final long now = System.currentTimeMillis();
            for (CountDownTimeTextView inst : instances) {
                inst.updateText(now);
            }

            if (visibleCount > 0) {
                scheduleTick(1000);
            }
        }
    }

    private static final Handler tickHandler = new TickHandler();

    private TimeFormatter formatter = CountDownColor.DEFAULT;

    private long startTime;

    /**
     * Integer.MIN_VALUE means no countdown is running, and updateText then leaves the text
     * untouched.
     */
    private int remainingSeconds = Integer.MIN_VALUE;

    private TickListener tickListener;

    private String fixedText;

    public CountDownTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static void scheduleTick(int delay) {
        // All ticks use message code 0, so repeated calls from attach, register and startCountdown
        // never queue more than one pending tick.
        if (!tickHandler.hasMessages(0)) {
            tickHandler.sendEmptyMessageDelayed(0, delay);
        }
    }

    /**
     * Increments the registration count and starts ticking on the first registration.
     */
    public static void register() {
        if (++visibleCount == 1) {
            scheduleTick(500);
        }
    }

    private void updateText(long now) {
        if (remainingSeconds == Integer.MIN_VALUE) {
            return;
        }

        // Example: 90 seconds started 12.4 s ago gives (startTime - now) / 1000 = -12400 / 1000 =
        // -12 by integer division, so time is 78. After expiry the value goes negative and is
        // passed on as is.
        final int time = Math.round((
                remainingSeconds + (startTime - now) / 1000));
        // The fixed text replaces the formatted time only while time is positive; at zero or below
        // the formatter's output is used.
        final String text = time > 0 && !TextUtils.isEmpty(fixedText)
                ? fixedText : formatter.format(getContext(), time).toString();

        if (tickListener != null) {
            tickListener.onTick(time, text);
        } else {
            setText(text);
        }
    }

    public void startCountdown(final int secs) {
        // The default formatter is set at construction, so this throws only after
        // setFormatter(null).
        Objects.requireNonNull(formatter, "TimeFormatter not set!");

        startTime = System.currentTimeMillis();
        remainingSeconds = secs;

        updateNow();

        scheduleTick(500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // With accessibility enabled the view never joins the tick list, so it changes only
        // through startCountdown's immediate update.
        if (AccessibilityUtils.isAccessibilityEnabled(getContext())) {
            return;
        }

        instances.add(this);
        scheduleTick(500);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        instances.remove(this);
    }

    /**
     * Decrements the registration count; ticking stops when it reaches zero.
     */
    public static void unregister() {
        // Has no lower bound, so an unmatched call leaves the count below zero, and the next
        // register then doesn't reach 1.
        visibleCount--;
    }

    private void updateNow() {
        updateText(System.currentTimeMillis());
    }

    /**
     * Stops updating the countdown text.
     */
    public void reset() {
        this.remainingSeconds = Integer.MIN_VALUE;
    }

    public void setTickListener(TickListener tickListener) {
        this.tickListener = tickListener;
    }

    public void setFixedText(String fixedText) {
        this.fixedText = fixedText;
    }

    public void setFormatter(TimeFormatter formatter) {
        this.formatter = formatter;
    }

    public interface TimeFormatter {

        CharSequence format(Context context, int remainingSeconds);

    }
}
