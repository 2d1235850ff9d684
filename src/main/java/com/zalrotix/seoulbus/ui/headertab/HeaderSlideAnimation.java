/*
 * Animates a view's top margin over 200 ms with deceleration by rewriting its MarginLayoutParams
 * on every frame. setTargetMargin() must be called before the animation starts. The starting
 * margin is captured when the framework initializes the animation, so each run begins from
 * whatever margin the view has at that moment.
 */
package com.zalrotix.seoulbus.ui.headertab;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/** Slides a view's top margin from where it is to the target margin. */
public class HeaderSlideAnimation extends Animation {
    private final View view;
    private int startMargin;
    private int targetMargin;

    public HeaderSlideAnimation(View view) {
        this.view = view;
        setDuration(200);
        setInterpolator(new DecelerateInterpolator());
    }

    public void setTargetMargin(int targetMargin) {
        this.targetMargin = targetMargin;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The view's layout params must be MarginLayoutParams, or this cast throws.
        startMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Moves linearly from start to target by the interpolated time: start 0, target -120 and
        // time 0.5 give -60.
        lp.topMargin = startMargin + (int) ((targetMargin - startMargin) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that the view's bounds change while this animation runs.
        return true;
    }
}
