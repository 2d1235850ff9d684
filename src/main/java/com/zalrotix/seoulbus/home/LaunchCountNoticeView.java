/*
 * Shows a tip bubble after a delay and hides it on a tap or on request. Both paths cancel the
 * pending show, so only the latest call decides whether it appears.
 */
package com.zalrotix.seoulbus.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatTextView;

/** Tip bubble on the home screen, shown on a few chosen launches; a tap hides it. */
public class LaunchCountNoticeView extends AppCompatTextView {

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        }
    };

    public LaunchCountNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> hide());
    }

    public void showDelayed(long delayMs) {
        // Cancels the earlier pending show, so only the newest delay counts.
        removeCallbacks(showRunnable);
        postDelayed(showRunnable, delayMs);
    }

    public void hide() {
        // Also cancels a show that is still waiting, so a hide made before the delay keeps the
        // bubble gone.
        removeCallbacks(showRunnable);
        setVisibility(GONE);
    }
}
