package com.kakao.vectormap;

import android.graphics.Rect;
import android.util.Log;

import com.kakao.vectormap.internal.IViewportDelegate;
import com.kakao.vectormap.internal.MapDestroyable;

/**
 * Public handle for one map view. All state lives in the delegate, and this class only forwards
 * calls.
 */
public abstract class Viewport implements MapDestroyable {
    IViewportDelegate viewportDelegate;

    Viewport(IViewportDelegate viewportDelegate){
        this.viewportDelegate = viewportDelegate;
    }

    /**
     * Resize 이벤트가 일어났을 때 호출되는 콜백 함수를 설정한다.
     * @param listener Viewport$OnViewResizeListener
     */
    public void setOnViewResizeListener(Viewport$OnViewResizeListener listener){
        // The listener setters are not wrapped, so a delegate exception reaches the caller.
        viewportDelegate.setOnViewResizeListener(listener);
    }

    /**
     * Focus Change 이벤트가 일어났을 때 호출되는 콜백 함수를 설정한다.
     * @param listener Viewport$OnViewFocusChangeListener
     */
    public void setOnViewFocusChangeListener(Viewport$OnViewFocusChangeListener listener){
        viewportDelegate.setOnViewFocusChangeListener(listener);
    }

    /**
     * Click 이벤트가 일어났을 때 호출되는 콜백 함수를 설정한다.
     * @param listener Viewport$OnViewClickListener
     */
    public void setOnViewClickListener(Viewport$OnViewClickListener listener){
        viewportDelegate.setOnViewClickListener(listener);
    }

    /**
     * Double Click 이벤트가 일어났을 때 호출되는 콜백 함수를 설정한다.
     * @param listener Viewport$OnViewDoubleClickListener
     */
    public void setOnViewDoubleClickListener(Viewport$OnViewDoubleClickListener listener){
        viewportDelegate.setOnViewDoubleClickListener(listener);
    }

    /**
     * Long Click 이벤트가 일어났을 때 호출되는 콜백 함수를 설정한다.
     * @param listener Viewport$OnViewLongClickListener
     */
    public void setOnViewLongClickListener(Viewport$OnViewLongClickListener listener){
        viewportDelegate.setOnViewLongClickListener(listener);
    }

    /**
     * Sets view name.
     * @param viewName
     */
    public void setViewName(String viewName){
        // Not wrapped either, so an exception from the delegate propagates.
        viewportDelegate.setViewName(viewName);
    }

    /**
     * @return view name
     */
    public String getViewName(){
        return viewportDelegate.getViewName();
    }

    /**
     * @return view id
     */
    public String getViewId(){
        return viewportDelegate.getViewId();
    }

    /**
     * @return view rect, or null on failure
     */
    public Rect getViewRect(){
        // Returns null instead of throwing when the delegate fails.
        try {
            return viewportDelegate.getViewRect();
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
            return null;
        }
    }

    /**
     * @return view visibility
     */
    public synchronized boolean isVisible(){
        // isVisible, setVisible and resizeViewRect lock this viewport, so they never interleave
        // with each other. The other methods take no lock.
        try {
            return viewportDelegate.isVisible();
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
            // A failed query reads as hidden.
            return false;
        }
    }

    /**
     * set visibility
     * @param visible
     */
    public synchronized void setVisible(boolean visible){
        try {
            viewportDelegate.setVisible(visible);
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
        }
    }

    /**
     * Refresh viewport
     */
    public void refresh(){
        try {
            // Failures are logged and the refresh is skipped.
            viewportDelegate.refresh();
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
        }
    }

    /**
     * Resize Viewport Size
     * @param rect
     */
    public synchronized void resizeViewRect(Rect rect){
        try {
            // The rect goes to the delegate unchanged. A failure is logged and the old size stays.
            viewportDelegate.resizeViewRect(rect);
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
        }
    }

    /**
     * Called when the map is destroyed.
     */
    @Override
    public void onMapDestroy() {
    }
}
