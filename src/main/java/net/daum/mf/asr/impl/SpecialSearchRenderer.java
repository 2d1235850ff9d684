/*
 * Renders a voice-input indicator on a canvas surface. drawFrame paints the background, a bounce
 * ring, the extras for the UI type, and a progress circle on top. DEFAULT and BUBBLE add flying
 * images, while SPARK adds a second, wider ring and uses sparkDraw, which locks the surface
 * itself. The UI type fixed in the constructor picks which layers are built. Each public method
 * then routes calls by comparing that type string.
 */
package net.daum.mf.asr.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import java.util.List;

import net.daum.mf.asr.CanvasSurfaceView;

public class SpecialSearchRenderer implements CanvasSurfaceView.Renderer {

	private static final int FINISH_MODE_NONE = 0;
	private static final int FINISH_MODE_SUCCESS = 1;
	private static final int FINISH_MODE_FAIL = 2;

	private final BounceLayer mBounceLayer1;
	private final BounceLayer mBounceLayer2;
	private final SparkLayer mSparkLayer;
	
	private final CircleProgressLayer mCircleProgressLayer;

	private FlyingImageLayer mFlyingImageLayer;
	private float xCorRatio,yCorRatio;

	private int mBackgroundColor = Color.WHITE;

	private int mFinishMode = FINISH_MODE_NONE;

	private State mState = State.NONE;
	private State mNextState = mState;

	/**
	 * 기본 반지름(단말기마다 다양함)
	 */
	private final int mRadius;
	private final int mCircleWidth;

	private final int mMaxBounceWidth;
	
	/**
	 * Set by the constructor; each renderer keeps its own type.
	 */
	private String UI_type;

	public SpecialSearchRenderer(Context context,String UI_type) {
		this.UI_type = UI_type;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		mBounceLayer1 = new BounceLayer(context);
		mBounceLayer2 = new BounceLayer(context);
		mSparkLayer   = new SparkLayer();
		
		mCircleProgressLayer = new CircleProgressLayer();

		mRadius = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 41f, metrics);
		// setUIType writes BounceLayer's static field, so the type also applies to mBounceLayer2
		// and to the bounce layers of every other renderer.
		mBounceLayer1.setUIType(UI_type);
		mBounceLayer1.setRadius(mRadius);
		mCircleProgressLayer.setRadius(mRadius);

		mCircleWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2f, metrics);
		mCircleProgressLayer.setCircleWidth(mCircleWidth);

		// 40dp is the ring width for level 1.0 in setBounce.
		mMaxBounceWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
		
		// Switching on a String throws on null, so UI_type must not be null. Unknown types get a
		// flying layer here, but later methods match only the three named types, so they never use
		// it.
		switch(UI_type)
		{
		case "BUBBLE":
			mFlyingImageLayer = new FlyingImageLayer(context);
			break;
			
		case "DEFAULT":
		default:
			mFlyingImageLayer = new FlyingImageLayer(context);
			break;
		
		// SPARK leaves mFlyingImageLayer null; the type checks in the other methods keep them from
		// touching it. The second ring is 1.5 times the base radius and drawn at opacity 150.
		case "SPARK":
			mBounceLayer1.setOpacity(255);
			mBounceLayer2.setUIType(UI_type);
			mBounceLayer2.setRadius(1.5f*mRadius);
			mBounceLayer2.setOpacity(150);
			break;
		}
		
	}
	private boolean isFinishMode() {
		return mFinishMode != FINISH_MODE_NONE;
	}
	
	private boolean isFinishMode(int expectedMode) {
		return mFinishMode == expectedMode;
	}


	public void addIncrementalRandomFlyingImage(boolean useRotation) {
		if(UI_type.equals("DEFAULT"))
			mFlyingImageLayer.addIncrementalRandomFlyingImage(useRotation);
		else if(UI_type.equals("BUBBLE"))
			mFlyingImageLayer.addIncrementalRandomFlyingImage(useRotation);
	}

	public void clearRandomBitmaps() {
		if(UI_type.equals("DEFAULT"))
			mFlyingImageLayer.clearBitmaps();
		else if(UI_type.equals("BUBBLE"))
			mFlyingImageLayer.clearBitmaps();
		else if(UI_type.equals("SPARK"))
			mSparkLayer.reset();
	}

	public void clearRendering() {
		mBounceLayer1.clearBounceWidth();
		mCircleProgressLayer.setProgress(0);
		if(UI_type.equals("DEFAULT"))
			mFlyingImageLayer.clearFlyingImage();
		else if(UI_type.equals("BUBBLE"))
			mFlyingImageLayer.clearFlyingImage();
		else if(UI_type.equals("SPARK"))
			mBounceLayer2.clearBounceWidth();
	}

	@Override
	public void drawFrame(Canvas canvas) {
		
		// The background is painted first on every frame, and the progress layer is drawn last so
		// it sits on top.
		canvas.drawColor(mBackgroundColor);

		mBounceLayer1.draw(canvas);
		if(UI_type.equals("DEFAULT"))
			mFlyingImageLayer.draw(canvas);
		else if(UI_type.equals("BUBBLE"))
			mFlyingImageLayer.draw(canvas);
		else if(UI_type.equals("SPARK"))
			mBounceLayer2.draw(canvas);
		mCircleProgressLayer.draw(canvas);

	}

	
	/**
	 * level is not clamped. For example, level 0.5 with an 80px maximum (40dp at density 2) asks
	 * for 40px, and the layer ignores it unless the ring is narrower.
	 */
	public void setBounce(float level){
		
		if(UI_type.equals("DEFAULT"))
			mBounceLayer1.setBounceWidth((int) (mMaxBounceWidth * level));
		else if(UI_type.equals("BUBBLE"))
			mBounceLayer1.setBounceWidth((int) (mMaxBounceWidth * level));
		else if(UI_type.equals("SPARK"))
		{
			mBounceLayer1.setBounceWidth((int) (mMaxBounceWidth * level));
			mBounceLayer2.setBounceWidth((int) (mMaxBounceWidth * level));
		}
		
	}

	public void setRandomBitmaps(List<Bitmap> bitmaps) {
		if(UI_type.equals("DEFAULT"))
			mFlyingImageLayer.setRandomBitmaps(bitmaps);
		else if(UI_type.equals("BUBBLE"))
			mFlyingImageLayer.setRandomBitmaps(bitmaps);
	}

	@Override
	public void sizeChanged(int width, int height) {

	}
	
	/**
	 * The ratios are also stored for sparkDraw, which works out its own centre.
	 */
	public void setStartPositionRatio(float x, float y) {
		xCorRatio = x;
		yCorRatio = y;
		mBounceLayer1.setCenterPositionRatio(x, y);
		mCircleProgressLayer.setCenterPositionRatio(x, y);
		if(UI_type.equals("DEFAULT"))
			mFlyingImageLayer.setCenterPositionRatio(x, y);
		else if(UI_type.equals("BUBBLE"))
				mFlyingImageLayer.setCenterPositionRatio(x, y);
		else if(UI_type.equals("SPARK"))
			mBounceLayer2.setCenterPositionRatio(x, y);
	}

	public void sparkDraw(SurfaceHolder holder) {
		Canvas canvas = holder.lockCanvas();
		int status = canvas.save();
		 
		 int centerX = (int) (canvas.getWidth() * xCorRatio);
		 int centerY = (int) (canvas.getHeight() * yCorRatio);
		 // For example, height 1000 and ratio 0.5 give a position of 1.75.
		 float position = canvas.getHeight() * yCorRatio * 0.0035f;
		 // Only after startSpark has created the holders; otherwise the surface is posted without
		 // sparks.
		 if(mSparkLayer.isRunning()){
		 mSparkLayer.draw(canvas,centerX,centerY,position);
		 }
		 // The canvas is restored before it is posted back to the surface.
		 canvas.restoreToCount(status);
		 holder.unlockCanvasAndPost(canvas);
		 }


	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public void setProgress(int progress) {
		mCircleProgressLayer.setProgress(progress);
	}
	public void startSpark(){
		mSparkLayer.start();
	}
	
	private enum State {
		NONE, NORMAL, FINISH
	}
}
