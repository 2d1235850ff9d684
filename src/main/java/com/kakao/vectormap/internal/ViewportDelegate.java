/*
 * Holds the state of one rendered viewport, identified by viewId, and connects it to the native
 * map engine: each listener setter stores the listener and tells the native side, through
 * NativeConnector, whether that tap or focus event should be reported for this view. Engine
 * callbacks such as onViewClicked, and size changes, reach the stored listeners by being posted to
 * a main-looper Handler, so listeners run on the UI thread. Visibility, gestures, refresh and
 * resizing call the engine through the mediator's app engine handle, and they throw unless the
 * mediator reports it is initialized. The mediator and mapEngineController fields must be assigned
 * before those calls, since the constructor leaves them null.
 */
package com.kakao.vectormap.internal;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kakao.vectormap.GestureType;
import com.kakao.vectormap.MapPoint;
import com.kakao.vectormap.Viewport.OnViewClickListener;
import com.kakao.vectormap.Viewport.OnViewDoubleClickListener;
import com.kakao.vectormap.Viewport.OnViewFocusChangeListener;
import com.kakao.vectormap.Viewport.OnViewLongClickListener;
import com.kakao.vectormap.Viewport.OnViewResizeListener;

abstract class ViewportDelegate implements IViewEventDelegate, IViewportDelegate, MapDestroyable {

    IMediator mediator;
    final String viewId;

    String viewName;
    /**
     * Left, top, right and bottom edges of the view, created empty by the constructor and
     * overwritten in place by onScreenResize and resizeViewRect.
     */
    Rect viewportRect;
    MapEngineController mapEngineController;
    int mapType;
    OnViewResizeListener onViewResizeListener;
    OnViewClickListener onViewClickListener;
    OnViewDoubleClickListener onViewDoubleClickListener;
    OnViewLongClickListener onViewLongClickListener;
    OnViewFocusChangeListener onViewFocusChangeListener;

    Handler eventHandler;

    ViewportDelegate(String viewId) {
        this.viewId = viewId;
        viewportRect = new Rect();
        // Bound to the main looper whichever thread builds the delegate, so every posted callback
        // runs on the UI thread.
        eventHandler = new Handler(Looper.getMainLooper());
    }

    void onScreenResize(float x, float y, int screenWidth, int screenHeight) {
        viewportRect.set((int) x, (int) y, screenWidth, screenHeight);
        // isInitialized is tested first so that short-circuiting keeps isVisible, which throws
        // when not initialized, from being reached.
        if (mediator.isInitialized() && isVisible() && onViewResizeListener != null) {
            // Copied so that a later set on viewportRect, made before the posted task runs, does
            // not change the rect the listener receives.
            final Rect newRect = new Rect(viewportRect);
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread because the listener may be cleared between
                    // posting and running.
                    if (onViewResizeListener != null) {
                        onViewResizeListener.onResized(newRect);
                    }
                }
            });
        }
    }

    @Override
    public void setOnViewResizeListener(OnViewResizeListener listener) {
        onViewResizeListener = listener;
    }

    @Override
    public void setOnViewClickListener(final OnViewClickListener listener) {
        onViewClickListener = listener;
        // The native side only learns whether a listener exists, so passing null turns single-tap
        // reporting off for this viewId.
        NativeConnector.setRenderViewSingleTapListener(mediator.getAppEngineHandle(), viewId, listener != null);
    }

    @Override
    public void setOnViewDoubleClickListener(final OnViewDoubleClickListener listener) {
        onViewDoubleClickListener = listener;
        NativeConnector.setRenderViewDoubleTapListener(mediator.getAppEngineHandle(), viewId, listener != null);
    }

    @Override
    public void setOnViewLongClickListener(final OnViewLongClickListener listener) {
        onViewLongClickListener = listener;
        NativeConnector.setRenderViewLongTapListener(mediator.getAppEngineHandle(), viewId, listener != null);
    }

    @Override
    public void setOnViewFocusChangeListener(OnViewFocusChangeListener listener) {
        onViewFocusChangeListener = listener;
        NativeConnector.setFocusChangeListener(mediator.getAppEngineHandle(), viewId, listener != null);
    }


    @Override
    public boolean isVisible() {
        if (!mediator.isInitialized())
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        return mapEngineController.getVisible(mediator.getAppEngineHandle(), viewId);
    }

    @Override
    public void setVisible(boolean visible) {
        if (!mediator.isInitialized())
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        mapEngineController.setVisible(mediator.getAppEngineHandle(), viewId, visible);
    }


    @Override
    public void setGestureEnable(int mapType, GestureType gestureType, boolean enable) {
        if (!mediator.isInitialized())
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        // 1 selects the map view; any other type goes to the panorama view
        if (mapType == 1) {
            // Uses the mapType parameter, not the field of the same name, and passes
            // gestureType.getValue() as the code the engine receives.
            MapEngineController.setMapGestureEnable(mediator.getAppEngineHandle(), viewId, gestureType.getValue(), enable);
        } else {
            MapEngineController.setPanoramaGestureEnable(mediator.getAppEngineHandle(), viewId, gestureType.getValue(), enable);
        }
    }

    @Override
    public void refresh() {
        if (!mediator.isInitialized())
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));

        MapEngineController.refresh(mediator.getAppEngineHandle(), viewId);
    }

    @Override
    public void resizeViewRect(Rect rect) {
        if (!mediator.isInitialized())
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        if (viewportRect == null || VectorUtils.isEmpty(viewId)) {
            throw new RuntimeException(StackTrace.getLog("ViewName is invalid."));
        }

        // The requested rect must lie within the surface view's size. For a 1080x1920 surface,
        // (0,0,540,960) passes, while (600,0,1200,960) fails because its right edge exceeds 1080;
        // a failing rect is only logged, and nothing changes.
        if (!mediator.getSurfaceViewSize().contains(rect)) {
            Log.e("VectorMap", StackTrace.getLog("resizeViewRect Failed. Resize Rect is invalid."));
            return;
        }

        // The engine takes origin plus width and height, so (100,200,500,600) is sent as 100, 200,
        // 400, 400, while viewportRect below keeps the right and bottom edges.
        mapEngineController.resizeSubView(mediator.getAppEngineHandle(), viewId, rect.left, rect.top, rect.width(), rect.height());
        // Updated only after the engine call returns, so an exception from resizeSubView leaves
        // viewportRect unchanged.
        viewportRect.set(rect.left, rect.top, rect.right, rect.bottom);

        final Rect rectCopy = new Rect(viewportRect);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onViewResizeListener != null)
                    onViewResizeListener.onResized(rectCopy);
            }
        });
    }

    @Override
    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    @Override
    public String getViewName() {
        return viewName;
    }

    @Override
    public String getViewId() {
        return viewId;
    }

    @Override
    public Rect getViewRect() {
        if (!mediator.isInitialized())
            throw new RuntimeException(StackTrace.getLog("Initialization Failed, Reload Map Required."));
        // Returns a new Rect so a caller that changes it cannot alter viewportRect.
        return new Rect(viewportRect.left, viewportRect.top, viewportRect.right, viewportRect.bottom);
    }


    @Override
    public void onViewClicked(final String clickedViewId, final Point point) {
        // Nothing is posted when no listener is set. The posted task checks again because the
        // mediator may stop being initialized, or the listener may be cleared, before the task
        // runs.
        if (onViewClickListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediator == null || !mediator.isInitialized()) {
                        Log.e("VectorMap", StackTrace.getLog("Initialization Failed, Reload Map Required."));
                        return;
                    }
                    // Read once into a local so that the null check and the call see the same
                    // listener.
                    final OnViewClickListener listener = onViewClickListener;
                    if (listener == null) {
                        return;
                    }
                    listener.onViewClicked(clickedViewId, point);
                }
            });
        }
    }

    @Override
    public void onViewDoubleClicked(final String clickedViewId, final Point point) {
        if (onViewDoubleClickListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediator == null || !mediator.isInitialized()) {
                        Log.e("VectorMap", StackTrace.getLog("Initialization Failed, Reload Map Required."));
                        return;
                    }
                    if (onViewDoubleClickListener != null)
                        onViewDoubleClickListener.onViewDoubleClicked(clickedViewId, point);
                }
            });
        }
    }

    @Override
    public void onViewLongClicked(final String clickedViewId, final Point point) {
        if (onViewLongClickListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediator == null || !mediator.isInitialized()) {
                        Log.e("VectorMap", StackTrace.getLog("Initialization Failed, Reload Map Required."));
                        return;
                    }
                    if (onViewLongClickListener != null)
                        onViewLongClickListener.onViewLongClicked(clickedViewId, point);
                }
            });
        }
    }

    @Override
    public void onFocusChanged(final boolean focusChanged, final MapPoint focusing) {
        if (onViewFocusChangeListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediator == null || !mediator.isInitialized()) {
                        Log.e("VectorMap", StackTrace.getLog("Initialization Failed, Reload Map Required."));
                        return;
                    }
                    // Reports this delegate's own viewId, while the click callbacks pass on the id
                    // they received.
                    if (onViewFocusChangeListener != null)
                        onViewFocusChangeListener.onViewFocusChanged(viewId, focusChanged, focusing);
                }
            });
        }
    }
}
