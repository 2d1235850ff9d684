package com.kakao.vectormap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the map SDK's map view: a plain view that draws nothing. Once laid out after start() it hands the
 * callbacks a road view and a map; a tap is a terrain click; performLabelClick lets tests click a label.
 */
public class MapView extends View {
    private MapLifeCycleCallback lifeCycleCallback;
    private KakaoMap map;
    private boolean paused;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(MapLifeCycleCallback lifeCycle, RoadViewReadyCallback roadViewReady, KakaoMapReadyCallback mapReady) {
        lifeCycleCallback = lifeCycle;
        post(() -> {
            if (!KakaoMapSdk.initialized) {
                lifeCycle.onMapError(new IllegalStateException("map SDK is not initialised"));
                return;
            }
            roadViewReady.onRoadViewReady(new RoadView());
            map = new KakaoMap(mapReady.getMapViewInfo(), getWidth(), getHeight());
            mapReady.onMapReady(map);
        });
    }

    /** While paused the map takes no taps or clicks. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** For tests: clicks the label with this id as a tap on it would; false if there is no such label or listener. */
    public boolean performLabelClick(String labelId) {
        return map != null && !paused && map.clickLabel(labelId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null && map.visible) {
            map.setViewport(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null || paused) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.clickTerrain(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (map != null) {
            map = null;
            lifeCycleCallback.onMapDestroy();
        }
    }
}
