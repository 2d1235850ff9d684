/*
 * Draws a spark burst around a centre point. A single segment lying along +x is copied with
 * step-by-step rotations so the copies fan out evenly. start builds a length holder and a position
 * holder, and evaluate reads the length from the first. isRunning and hasEnded look only at
 * whether the position holder exists and has expired. reset drops both holders and restores the
 * full length.
 */
package net.daum.mf.asr.impl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class SparkLayer {

	private long mDuration = 1000L;
	private float mInset = 10f;
	private float mStartRadius = 1f;
	private float mEndRadius = 250f;
	private float mMaxLength = 15f;
	private float mMinLength = 2f;
	private float mCurrentLength = mMaxLength;

	private float mPosition;
	private int mSparkCount = 45;
	private FloatValueHolder mPositionHolder;
	private FloatValueHolder mLengthHolder;
	private Paint mPaint = new Paint();

	private float mStrokeWidth = 6f;
	private int mStrokeColor = 0xff0000ff;

	private final Matrix mFinalPathMatrix = new Matrix();

	private Path mPath = new Path();
	private Path mRenderPath = new Path();
	private static final Interpolator SPARK_INTERPOLATOR = new DecelerateInterpolator();

	SparkLayer(){
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(mStrokeColor);
		mPaint.setAlpha(255);
	}
	public void draw(Canvas canvas,int x, int y, float pos){
		mPosition = pos;
		// The segment starts at x + 1 and slides out with pos. At pos 1 with length 15 it covers x
		// + 235 to x + 250, so its tip reaches mEndRadius.
		float startX = x + mStartRadius + (mPosition * (mEndRadius - mStartRadius - mCurrentLength));
		float endX = x + mStartRadius + (mPosition * (mEndRadius - mStartRadius - mCurrentLength)) + mCurrentLength;
		mPath.reset();
		mPath.moveTo(startX,y);
		mPath.lineTo(endX,y);
		mPath.close();
		mRenderPath.reset();
		mFinalPathMatrix.reset();
		Log.d("jack","mPosition:"+mPosition);
	   // 360 / 45 = 8 degrees per copy. The loop runs 46 times and the rotation adds up, so the
	   // last copy, at 368 degrees, lies on the first.
	   float finalSweepAngle = 360f / mSparkCount;
        for (int i = 0; i <= mSparkCount; i++) {
            mFinalPathMatrix.postRotate(finalSweepAngle, x, y);
            mRenderPath.addPath(mPath, mFinalPathMatrix);
        }
        mPaint.setColor(mStrokeColor);
        canvas.drawPath(mRenderPath, mPaint);
        Log.d("jack","inside of sparklayer2");
	}
	
	public void evaluate() {
		if(mLengthHolder != null){
			// The holder runs from 13 down to 0, so the length shrinks from 15 to 2.
			mCurrentLength = mMinLength + mLengthHolder.evaluate();
			Log.d("jack","mCurrent="+mCurrentLength+" mMinLength="+mMinLength+" mLengthHolder="+mLengthHolder.evaluate());
		}
		if(mPositionHolder != null){
			// draw replaces mPosition with its own pos argument, so the value set here does not
			// reach the drawing.
			mPosition = 1.0f;
			Log.d("jack","position = "+mPosition);
		}
	}

	public boolean hasEnded() {
		return mPositionHolder != null && mPositionHolder.hasExpired();
	}

	public boolean isRunning() {
		return mPositionHolder != null;
	}

	public void reset() {
		mCurrentLength = mMaxLength;
		mPosition = 0;
		mLengthHolder = null;
		mPositionHolder = null;
	}

	public void start() {
		// The length holder uses scale positions 0.7 to 1.0 and the position holder 0 to 0.7, both
		// over the same one-second duration.
		mLengthHolder = (FloatValueHolder) new FloatValueHolder(mDuration,mMaxLength-mMinLength,0f)
		.setScalePosition(0.7f, 1.0f)
		.setInterpolator(SPARK_INTERPOLATOR);
		mPositionHolder = (FloatValueHolder) new FloatValueHolder(mDuration, 0f, 1f)
		.setScalePosition(0, 0.7f).setInterpolator(SPARK_INTERPOLATOR);
	}

}
