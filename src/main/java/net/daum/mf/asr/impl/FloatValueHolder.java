/*
 * Animates a float from `from` to `to`, changing only while the time fraction is inside the window
 * position[0]..position[1]. adjustDuration, which needs a linear interpolator, rescales the middle
 * of that window by range/fullRange. The lead-in and tail times stay the same, and the window
 * fractions are recomputed to fit the new duration.
 */
package net.daum.mf.asr.impl;

import android.util.Log;
import android.view.animation.LinearInterpolator;

public class FloatValueHolder extends ValueHolder<Float>{
	
	Float fullRange;
	
	public void adjustDuration() {
		if (!(interpolator instanceof LinearInterpolator)) {
			throw new UnsupportedOperationException();
		}
		if(range == 0 || fullRange == 0 || duration == 0 || position[0] >= position[1]) {
			Log.d("jack", "return");
			return;
		}
			
		// For example, duration 1000, window 0.2..0.6, range 5 and fullRange 10 give a left part
		// of 200, a middle of 400 scaled to 200, and a right part of 400. The new duration is 800
		// and the new window is 0.25..0.5.
		long durationExtension = (long) (duration*(position[1]-position[0]));
		long durationLeft = 0;
		long durationRight = 0;
		if(position[0] > 0) durationLeft= (long) (duration*position[0]);
		if(position[1] < 1) durationRight= (long) (duration*(1-position[1]));
		
		long extendedDuration = durationLeft + (long)(durationExtension*range/fullRange) + durationRight;
		if(extendedDuration == 0) return;
		duration = extendedDuration;
		position[0]=durationLeft/(float)extendedDuration;
		position[1]=(extendedDuration-durationRight)/(float)extendedDuration;
	}
	
	@Override
	protected final Float calcRange() {
		return (to - from);
	}
	@Override
	public Float evaluate() {
		float fraction = getFraction();
		// Before the window the value holds at `from`; at or after its end it holds at `to`.
		if (fraction < position[0])
			return from;

		if (fraction >= position[1])
			return to;
		Log.d("jack","Float evaluate : " + (from + range * getScaledFraction(fraction)));
		return from + range * getScaledFraction(fraction);
	}
	public FloatValueHolder(long duration, Float from, Float to) {
		super(duration, from, to);
	}
	
	public FloatValueHolder setFullRange(Float fullRange) {
		// fullRange takes the sign of range, so the ratio used in adjustDuration stays positive
		// even when the animation counts down.
		this.fullRange = Math.copySign(fullRange, range);
		return this;
	}

}
