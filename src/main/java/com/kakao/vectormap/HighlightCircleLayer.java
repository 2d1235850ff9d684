package com.kakao.vectormap;

import android.util.Log;

import com.kakao.vectormap.internal.ICircleController;

/**
 * Public front for highlight circles on one view. Every call forwards the view name it was built
 * with.
 */
public final class HighlightCircleLayer {
    private ICircleController delegate;
    private String viewName;

    HighlightCircleLayer(ICircleController circleManager, String viewName){
        this.delegate = circleManager;
        this.viewName = viewName;
    }

    /**
     * Circle 을 추가한다.
     * @param options CircleOptions
     * @return 생성된 Circle 을 반환한다.
     */
    public Circle addCircle(CircleOptions options){
        // Controller failures, including use before the map is initialized, are logged and give
        // null. Callers must check the result.
        try {
            return delegate.addCircle(viewName, options, true);
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
            return null;
        }
    }

    /**
     * 하이라이트 레이어를 켜거나 끈다.
     * @param show
     */
    public void setEnable(boolean show){
        try {
            // Failures are logged and swallowed, so the call then has no effect.
            delegate.setDimmedEnable(viewName, show);
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
        }
    }

    /**
     * 하이라이트 레이어의 색을 설정한다.
     * @param color
     */
    public void setColor(int color){
        try {
            delegate.setDimmedColor(viewName, color);
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
        }
    }

    /**
     * 하이라이트 레이어를 poi 위에 깔지 설정한다.
     * @param enable
     */
    public void setCoverPoi(boolean enable){
        try {
            // The controller maps true to the "sprite" effect name and false to "poi".
            delegate.setCoverPoi(viewName, enable);
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
        }
    }

    /**
     * 모든 Circle 객체들을 지운다.
     */
    public void removeAllCircle(){
        try {
            // The true argument reaches the native call as its blocking flag.
            delegate.removeAllCircle(viewName, true);
        } catch (RuntimeException e){
            Log.e("VectorMap", e.getMessage());
        }
    }
}
