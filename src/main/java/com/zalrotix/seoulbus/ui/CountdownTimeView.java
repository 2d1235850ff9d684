/*
 * Shows a countdown in seconds that one shared static Handler redraws about once per second. Each
 * view stores a start time and a second count in setTime. Attached views sit in a static list, and
 * each tick walks that list and works out the seconds left from the tick's timestamp. acquire and
 * release count users, and the tick only reschedules itself while that count is positive. No tick
 * is queued when the auto_countdown preference is off, and after 150 seconds a view shows a
 * refresh suggestion instead of a number.
 */
package com.zalrotix.seoulbus.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.view.CountDownTimeTextView.TimeFormatter;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A countdown time view. Automatically refreshes itself once it's attached to the window.
 * Call {@link #acquire} and {@link #release} to properly start/stop the countdown.
 */
public class CountdownTimeView extends TextView {

    /**
     * Number of acquire calls not yet matched by release. release does not cancel a queued tick;
     * it only stops the next one from being scheduled.
     */
    static int activeCount = 0;
    /**
     * Filled and emptied by onAttachedToWindow and onDetachedFromWindow, so a tick only updates
     * views that are on screen.
     */
    static final List<CountdownTimeView> instances = new ArrayList<CountdownTimeView>();

    private static final Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long currentTime = System.currentTimeMillis();
            for (CountdownTimeView view : instances) {
                view.updateText(currentTime);
            }

            // Keep ticking every second while the countdown is in use
            if (activeCount > 0)
                scheduleTick(1000);
        }
    };

    private TimeFormatter formatter;
    /**
     * -1 means no time is set, and updateText then leaves whatever text is already shown.
     */
    private int seconds = -1;   // Countdown initial seconds
    private long baseTime;     // Base system time for countdown
    private boolean dashboardMode = false;

    public CountdownTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CountdownTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownTimeView(Context context) {
        super(context);
    }

    public static void acquire() {
        activeCount++;
        // Only the first user starts ticking; later users rely on the chain that is already
        // running.
        if (activeCount == 1)
            scheduleTick(500);
    }

    public static void release() {
        activeCount--;
    }

    public void setTimeFormatter(TimeFormatter formatter) {
        this.formatter = formatter;
    }

    public void clearTime() {
        seconds = -1;
    }

    public void setTime(int seconds) {
        // setTime needs a formatter first, otherwise it throws a NullPointerException.
        if (formatter == null) {
            throw new NullPointerException("TimeFormatter not set!");
        }

        baseTime = System.currentTimeMillis();
        this.seconds = seconds;

        // Initial refresh and set up tick
        refreshText();
        // Queues a tick even when nobody has called acquire. That tick still refreshes the views,
        // then stops because activeCount is zero.
        scheduleTick(500);
    }

    private void refreshText() {
        long currentTime = System.currentTimeMillis();
        updateText(currentTime);
    }

    private void updateText(long currentTime) {
        if (seconds == -1)
            return;

        // Whole seconds elapsed since setTime. Above 150 the number is replaced by the short or
        // long refresh text.
        long age = (currentTime - baseTime) / 1000;
        if (age > 150) {
            if (dashboardMode) {
                SpannableStringBuilder s = new SpannableStringBuilder(
                        getRootView().getResources().getString(R.string.refresh_suggest_short));
                s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(s);
            } else {
                setText(R.string.refresh_suggest_long);
            }
        } else {
            // Integer division truncates toward zero. With seconds 60 and baseTime 10,500 ms ago,
            // (baseTime - currentTime) / 1000 is -10, so 50 is shown.
            int timeLeft = Math.round(seconds + (baseTime - currentTime) / 1000);
            setText(formatter.format(getContext(), timeLeft));
        }
    }

    public static void restartTimer(int delay) {
        // Only moves a tick that is already queued; if none is pending, nothing gets scheduled.
        if (refreshHandler.hasMessages(0)) {
            refreshHandler.removeMessages(0);
            scheduleTick(delay);
        }
    }

    static void scheduleTick(int delay) {
        // Only handle it if automatic countdown is enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                GlobalApplication.getInstance());
        if (!prefs.getBoolean("auto_countdown", true)) {
            return;
        }

        // At most one tick message stays queued, so repeated calls from attach, setTime and
        // acquire don't stack up.
        if (!refreshHandler.hasMessages(0))
            refreshHandler.sendEmptyMessageDelayed(0, delay);
    }

    public void setDashboardMode(boolean enabled) {
        this.dashboardMode = enabled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.log("Attach");
        instances.add(this);

        scheduleTick(500);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.log("Detach");
        instances.remove(this);
    }
}
