/*
 * Draws a ring around a point given as a fraction of the canvas size. The ring's stroke width
 * jumps up to the largest width requested and shrinks by about 1.5dp on each draw call until it
 * reaches zero. In SPARK mode the ring becomes a translucent filled disc. The UI type is static,
 * so all BounceLayer instances share it.
 */
package net.daum.mf.asr.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import java.util.concurrent.atomic.AtomicInteger;

public class BounceLayer {

	private AtomicInteger mBounceWidth = new AtomicInteger(0);

	private float mStartXRatio = 0.5f;
	private float mStartYRatio = 0.5f;

	private final int mBounceDecrement;
	private float mRadius;
	private int mOpacity;
	/**
	 * Static, so the last setUIType call on any instance decides the colour and style of every
	 * BounceLayer.
	 */
	private static String mUI_type = "DEFAULT";

	public BounceLayer(Context context) {
		super();

		// 1.5dp converted to pixels and truncated; at density 2 the width drops by 3px per frame.
		mBounceDecrement = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1.5f, context.getResources()
						.getDisplayMetrics());
	}

	public void draw(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		if (mRadius <= 0) {
			return;
		}

		int bounceWidth = mBounceWidth.get();
		if (bounceWidth <= 0) {
			return;
		}

		// The width is lowered for the next frame; this frame still draws with the value read
		// above.
		mBounceWidth.set(bounceWidth - mBounceDecrement);

		Paint paint = new Paint();

		int x = (int) (canvas.getWidth() * mStartXRatio);
		int y = (int) (canvas.getHeight() * mStartYRatio);
		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeWidth(bounceWidth);
		paint.setAntiAlias(true);

		switch (mUI_type)
		{
		case "BUBBLE":
			// default bubble
			paint.setColor(0xFFF2F2F2);
			break;
			
		case "DEFAULT":
		default:
			// default bubble
			paint.setColor(0xFFF2F2F2);
			break;
			
		case "SPARK":
			// Spark
			paint.setColor(0xFF87CEFA);
			paint.setAlpha(mOpacity);
			paint.setStyle(Paint.Style.FILL);
			break;
		}

		// Adding half the stroke width puts the stroke's inner edge at mRadius. For example,
		// radius 82 with width 40 draws at radius 102, and the stroke covers 82 to 122.
		canvas.drawCircle(x, y, mRadius + (bounceWidth / 2), paint);
	}

	/**
	 * The width is only ever raised here, so a peak decays frame by frame instead of being cut
	 * short by a lower level.
	 */
	public void setBounceWidth(int bounceWidth) {
		if (mBounceWidth.get() < bounceWidth) {
			mBounceWidth.set(bounceWidth);
		}
	}

	public void setCenterPositionRatio(float x, float y) {
		mStartXRatio = x;
		mStartYRatio = y;
	}

	public void clearBounceWidth() {
		mBounceWidth.set(0);
	}

	public void setOpacity(int opacity)
	{
		mOpacity = opacity;
	}
	
	public void setRadius(float r) {
		mRadius = r;
	}
	
	public void setUIType(String UI_type) {
		mUI_type = UI_type;
	}

}
