/*
 * Draws a progress ring onto a given canvas. The setters store the radius, stroke width, centre
 * ratio and progress, and draw() reads them on each call.
 */
package net.daum.mf.asr.impl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Progress arc (0 to 100) on the rim of the circle around the centre point, starting at the top
 * and running clockwise.
 */
public class CircleProgressLayer {

	private static final int MAX_PROGRESS = 100;

	private AtomicInteger mProgress = new AtomicInteger(0);

	private float mStartXRatio = 0.5f;
	private float mStartYRatio = 0.5f;

	private int mRadius;
	private int mCircleWidth;

	private final RectF mOval = new RectF();

	public void draw(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		int progress = mProgress.get();
		// Nothing is drawn until both a positive radius and a positive progress are set.
		if (mRadius <= 0 || progress <= 0) {
			return;
		}

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mCircleWidth);
		paint.setAntiAlias(true);
		paint.setColor(0xFF87CEFA);

		// The centre is a fraction of the canvas size; the defaults of 0.5 and 0.5 put it in the
		// middle.
		int x = (int) (canvas.getWidth() * mStartXRatio);
		int y = (int) (canvas.getHeight() * mStartYRatio);
		mOval.set(x - mRadius, y - mRadius, x + mRadius, y + mRadius);

		// The arc starts at -90° (the top) and progress above 100 is capped; a progress of 25
		// sweeps 90°, ending at the right.
		canvas.drawArc(mOval, -90f, 360f * Math.min(progress, MAX_PROGRESS) / MAX_PROGRESS, false, paint);
	}

	public void setCenterPositionRatio(float x, float y) {
		mStartXRatio = x;
		mStartYRatio = y;
	}

	public void setCircleWidth(int circleWidth) {
		mCircleWidth = circleWidth;
	}

	public void setProgress(int progress) {
		mProgress.set(progress);
	}

	public void setRadius(int radius) {
		mRadius = radius;
	}
}
