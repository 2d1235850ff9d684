/*
 * Animates bitmaps that fly outward from a centre point. addIncrementalRandomFlyingImage queues an
 * item, and each draw call moves every item by mMoveSize along its angle. Items near a canvas edge
 * are dropped; the rest are drawn either growing and fading or fading as they near the edge. The
 * concurrent queue lets items be added while draw is iterating.
 */
package net.daum.mf.asr.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FlyingImageLayer {

	private ConcurrentLinkedQueue<FlyingImageItem> mFlyingImageItems;

	private float mStartXRatio = 0.5f;
	private float mStartYRatio = 0.5f;

	private List<Bitmap> mRandomBitmaps;

	private final int mMoveSize;
	private final int mFadeRange;
	private final Matrix mMatrix;
	private final Paint mPaint;

	public FlyingImageLayer(Context context) {
		super();
		mFlyingImageItems = new ConcurrentLinkedQueue<>();

		mMoveSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3f, context.getResources()
						.getDisplayMetrics());
		// Fading starts ten steps from an edge; at density 2 a step is 6px, so the fade range is
		// 60px.
		mFadeRange = mMoveSize * 10;
		mMatrix = new Matrix();
		mPaint = new Paint();
	}

	private void drawFlyingImage(Canvas canvas, FlyingImageItem imageItem) {
		// A createdTime of 0 marks an item that has not been drawn yet; its first frame places it
		// at the centre without moving it.
		if (imageItem.createdTime == 0L) {
			// 최초 그리기
			// 시작 좌표 설정
			imageItem.x = (int) (canvas.getWidth() * mStartXRatio);
			imageItem.y = (int) (canvas.getHeight() * mStartYRatio);
			imageItem.createdTime = System.currentTimeMillis(); // 현재 시간 설정
		} else {
			// move
			imageItem.x = (float) (imageItem.x + (Math.cos(imageItem.angle) * mMoveSize));
			imageItem.y = (float) (imageItem.y + (Math.sin(imageItem.angle) * mMoveSize));
		}

		// 화면끝도달 체크
		float dx = Math.abs(imageItem.x - canvas.getWidth());
		float dy = Math.abs(imageItem.y - canvas.getHeight());
		float x = Math.min(imageItem.x, dx);
		float y = Math.min(imageItem.y, dy);
		float dis = Math.min(x, y);

		// Removing an item during draw's loop is allowed because the queue's iterator is weakly
		// consistent.
		if (mMoveSize > dis) {
			mFlyingImageItems.remove(imageItem);
			return;
		}

		// 매트릭스 적용
		mMatrix.reset();
		// Scaling is applied first and translation second, so the scaled bitmap is centred on (x,
		// y).
		mMatrix.preTranslate(imageItem.x - (imageItem.bitmap.getWidth()
				* imageItem.size / 2), imageItem.y
				- (imageItem.bitmap.getHeight() * imageItem.size / 2));

		mMatrix.preScale(imageItem.size, imageItem.size);
		if (imageItem.rotation > 0) {
			mMatrix.postRotate(imageItem.rotation, imageItem.x, imageItem.y);
		}

		mPaint.reset();
		if (imageItem.incremental) {
			// 증가 값 설정
			imageItem.size += 0.01f;
			if (imageItem.size > 1) {
				imageItem.size = 1;
			}
			// Alpha is (1 - size) * 200 with a floor of 50: size 0.2 gives 160, and from size 0.75
			// on it stays at 50.
			int alpha = (int) ((1 - imageItem.size) * 200);
			if (alpha < 50) {
				alpha = 50;
			}
			mPaint.setAlpha(alpha);
		} else {
			// fade
			int alpha = dis > mFadeRange ? 255 : (int) (255f * dis / mFadeRange);
			mPaint.setAlpha(alpha);
		}

		canvas.drawBitmap(imageItem.bitmap, mMatrix, mPaint);
	}

	public void addIncrementalRandomFlyingImage(boolean useRotation) {
		// The list must also hold at least one bitmap, because Random.nextInt(0) throws.
		if (mRandomBitmaps == null) {
			return;
		}

		FlyingImageItem item = new FlyingImageItem();
		item.size = 0.2f;
		item.incremental = true;
		item.angle = new Random().nextInt(360);
		if (useRotation) {
			item.rotation = new Random().nextInt(360);
		}
		item.bitmap = mRandomBitmaps.get(new Random()
				.nextInt(mRandomBitmaps.size()));
		mFlyingImageItems.add(item);
	}

	public void clearBitmaps() {
		if (mRandomBitmaps != null) {
			mRandomBitmaps.clear();
			mRandomBitmaps = null;
		}
	}

	public void draw(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		for (FlyingImageItem item : mFlyingImageItems) {
			drawFlyingImage(canvas, item);
		}
	}

	public void setCenterPositionRatio(float x, float y) {
		mStartXRatio = x;
		mStartYRatio = y;
	}

	public void clearFlyingImage() {
		mFlyingImageItems.clear();
	}

	public void setRandomBitmaps(List<Bitmap> bitmaps) {
		mRandomBitmaps = bitmaps;
	}

	/**
	 * Mutable per-item state, changed only by drawFlyingImage.
	 */
	private class FlyingImageItem {

		private float size;

		private int rotation;

		private int angle;

		private boolean incremental;

		private Bitmap bitmap;

		private float x;

		private float y;

		private long createdTime;

	}

}
