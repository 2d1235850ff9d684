/*
 * Abstract base for a value that animates from a start value to an end value over a fixed
 * duration. Subclasses supply calcRange and evaluate, and evaluate reads getFraction to get the
 * eased progress. The clock starts on the first getFraction call, and that same method marks the
 * holder expired once the elapsed time passes the duration. getScaledFraction remaps a fraction
 * onto the window set by setScalePosition, and the setters return the holder so calls can be
 * chained.
 */
package net.daum.mf.asr.impl;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

public abstract class ValueHolder<T> {

    /**
     * Called from the constructor before subclass field initialisers have run, so an
     * implementation may rely only on from and to.
     */
    protected abstract T calcRange();

    /**
     * Returns 0 until getFraction has started the clock; until then startTime is still -1.
     */
    protected final long getElapsed() {
        if(startTime < 0) {
            return 0;
        }

        return AnimationUtils.currentAnimationTimeMillis() - startTime;
    }

    /**
     * Example: with duration 200 and 50 ms elapsed, the interpolator receives 0.25; past 200 ms
     * its input is clamped at 1 and expired becomes true.
     */
    protected final float getFraction() {
        if(startTime < 0) {
            startTime = AnimationUtils.currentAnimationTimeMillis();
        }

        long elapsed = getElapsed();

        if(elapsed > duration) expired = true;

        // A zero duration jumps straight to the end value and avoids dividing by zero.
        if(duration == 0) {
            return 1.f;
        }

        return interpolator.getInterpolation(Math.min(1.f, (float) elapsed / duration));
    }

    /**
     * Maps a fraction in the window [position0, position1] onto 0..1. For example, window 0.2..0.6
     * with fraction 0.4 gives 0.5. Values outside the window are not clamped.
     */
    protected float getScaledFraction(float fraction) {

        // A zero-width window acts as a step: 0 before the point, 1 at or after it.
        if(position[0] == position[1]) {
            return (fraction < position[0]) ? 0.f : 1.f;
        }

        return (fraction - position[0]) / (position[1] - position[0]);
    }

    public ValueHolder(long duration, T from, T to) {
        this.duration = duration;
        this.from = from;
        this.to = to;
        // Must come after from and to are assigned, because calcRange reads them.
        this.range = calcRange();
    }

    public abstract T evaluate();

    public ValueHolder setScalePosition(float position0, float position1) {
        position[0] = position0;
        position[1] = position1;
        return this;
    }

    public boolean hasExpired() {
        return expired;
    }

    public T getFrom() {
        return from;
    }

    public T getTo() {
        return to;
    }

    public T getRange() {
        return range;
    }

    public boolean canReverse() {
        return reversible;
    }

    public ValueHolder setReversible() {
        reversible = true;
        return this;
    }

    public ValueHolder setInterpolator(@NonNull Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public boolean isFinishing() {
        return isFinishing;
    }

    public ValueHolder setFinishing() {
        isFinishing = true;
        return this;
    }

    long duration;

    T from;
    T to;
    T range;

    boolean expired = false;
    /**
     * -1 means not started; getFraction replaces it with the current animation time.
     */
    long startTime = -1;
    /**
     * The default window 0..1 makes getScaledFraction return the fraction unchanged.
     */
    float[] position = new float[]{ 0.f, 1.f };
    boolean isFinishing = false;
    boolean reversible = false;
    Interpolator interpolator = new LinearInterpolator();
}
