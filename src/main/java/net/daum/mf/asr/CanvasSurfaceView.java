/*
 * Runs a dedicated drawing thread that locks the view's surface canvas and hands it to a Renderer,
 * at most once per frame interval. Surface, focus, pause and resume callbacks on the view are
 * forwarded to the thread, which sleeps while paused, unfocused or without a surface. setRenderer
 * must run before any of those callbacks or a detach, since they all use the thread it creates.
 * The thread's flags are guarded by the thread object's monitor.
 */
package net.daum.mf.asr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CanvasSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public interface Renderer {
		void sizeChanged(int width, int height);
		void drawFrame(Canvas canvas);
	}

	private class CanvasThread extends Thread {

		private final SurfaceHolder mSurfaceHolder;
		private final Renderer mRenderer;
		private boolean mDone = false;
		private boolean mPaused;
		private boolean mHasFocus;
		private boolean mHasSurface;
		private boolean mContextLost;
		private int mWidth = 0;
		private int mHeight = 0;

		CanvasThread(SurfaceHolder holder, Renderer r) {
			mRenderer = r;
			mSurfaceHolder = holder;
			setName("CanvasThread");
			setPriority(Thread.MAX_PRIORITY);
		}

		/**
		 * An exit request overrides every blocker, so requestExitAndWait can wake the thread even
		 * while it is paused or has no surface.
		 */
		private boolean needToWait() {
			return (mPaused || (!mHasFocus) || (!mHasSurface) || mContextLost) && (!mDone);
		}

		public void onPause() {
			synchronized (this) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (this) {
				mPaused = false;
				notify();
			}
		}

		public void onWindowFocusChanged(boolean hasFocus) {
			synchronized (this) {
				mHasFocus = hasFocus;
				if (mHasFocus == true) {
					notify();
				}
			}
		}

		public void onWindowResize(int w, int h) {
			synchronized (this) {
				mWidth = w;
				mHeight = h;
				// The resize flag lives in the view but is read and cleared by the thread under
				// this same lock, so sizeChanged runs once per resize, on the drawing thread.
				mSizeChanged = true;
			}
		}

		/**
		 * Joins outside the lock so the woken thread can take the monitor and leave its loop; an
		 * interrupt during join restores the caller's interrupt status.
		 */
		public void requestExitAndWait() {
			synchronized (this) {
				mDone = true;
				notify();
			}
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run() {

			long lastRenderTime = 0;

			while (!mDone) {

				boolean doRenderNotification = false;
				int w = 0;
				int h = 0;

				// The loop rechecks needToWait after each wake-up, because notify also fires for
				// changes that leave other blockers in place.
				synchronized (this) {

					if (needToWait()) {
						while (needToWait()) {
							try {
								wait();
							} catch (InterruptedException ex) {
							}
						}
					}

					if (mDone) {
						break;
					}

					// Size and resize flag are copied under the lock so the renderer calls below
					// run without holding it.
					doRenderNotification = mSizeChanged;
					w = mWidth;
					h = mHeight;
					mSizeChanged = false;

				}

				if (doRenderNotification) {
					mRenderer.sizeChanged(w, h);
				}
				
				long renderTime = System.currentTimeMillis();

				// Skip the frame until the frame interval has elapsed
				long elapsedTime = renderTime - lastRenderTime;
				// With the default interval of 1000 / 60 = 16 ms, a pass 10 ms after the last
				// frame loops again without drawing and keeps lastRenderTime.
				if (elapsedTime <= mFrameInterval) {
					continue;
				}

				// Nothing is drawn until surfaceChanged has reported a positive width and height.
				if ((w > 0) && (h > 0)) {

					Canvas canvas = mSurfaceHolder.lockCanvas();

					// lockCanvas can return null when the surface is not ready; that frame is then
					// skipped.
					if (canvas != null) {
						mRenderer.drawFrame(canvas);
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}

				// Updated even when the size was zero and nothing was drawn.
				lastRenderTime = renderTime;
			}
		}

		public void surfaceCreated() {
			synchronized (this) {
				mHasSurface = true;
				mContextLost = false;
				notify();
			}
		}

		public void surfaceDestroyed() {
			synchronized (this) {
				mHasSurface = false;
				notify();
			}
		}
	}

	private SurfaceHolder mHolder;
	private CanvasThread mCanvasThread;
	private boolean mSizeChanged = true;
	/**
	 * Frame interval in milliseconds, compared against the time since the last frame.
	 */
	private long mFrameInterval = 1000 / 60;

	public CanvasSurfaceView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCanvasThread.requestExitAndWait();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mCanvasThread.onWindowFocusChanged(hasFocus);
	}

	public void setRenderer(Renderer renderer) {
		mCanvasThread = new CanvasThread(mHolder, renderer);
		mCanvasThread.start();
	}

	public CanvasSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CanvasSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

	public void onPause() {
		mCanvasThread.onPause();
	}

	public void onResume() {
		mCanvasThread.onResume();
	}

	public void setFormat(int format) {
		mHolder.setFormat(format);
	}
	
	public void setMaxFramePerSec(int max) {
		// Integer division: a max of 30 gives 33 ms, zero throws ArithmeticException, and anything
		// above 1000 gives 0, so only passes in the same millisecond are skipped.
		mFrameInterval = 1000 / max;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mCanvasThread.onWindowResize(w, h);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCanvasThread.surfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
