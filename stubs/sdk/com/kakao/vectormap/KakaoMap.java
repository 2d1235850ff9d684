/*
 * Keeps the map in fields: moveCamera lets the update compute the camera from the viewport less
 * padding, then posts start and end events to the main looper, checking listeners only when they
 * run; fromScreenPoint asks CameraPosition.pointAt with offsets from the padded centre, and
 * MapView taps reach listeners through clickTerrain and clickLabel.
 */
package com.kakao.vectormap;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.kakao.vectormap.camera.CameraAnimation;
import com.kakao.vectormap.camera.CameraPosition;
import com.kakao.vectormap.camera.CameraUpdate;
import com.kakao.vectormap.label.Label;
import com.kakao.vectormap.label.LabelLayer;
import com.kakao.vectormap.label.LabelManager;
import com.kakao.vectormap.route.RouteLineManager;

/**
 * Stand-in for the map SDK's map: keeps camera, viewport, padding, labels and lines as plain state, draws nothing,
 * and hands the listeners their events on the main thread (camera moves; taps and label clicks through MapView).
 */
public final class KakaoMap {
    public interface OnCameraMoveStartListener {
        void onCameraMoveStart(KakaoMap kakaoMap, GestureType gestureType);
    }

    public interface OnCameraMoveEndListener {
        void onCameraMoveEnd(KakaoMap kakaoMap, CameraPosition position, GestureType gestureType);
    }

    /** The stand-in shows no places of its own, so this is never called. */
    public interface OnPoiClickListener {
        void onPoiClicked(KakaoMap kakaoMap, LatLng position, String category, String poiId);
    }

    public interface OnLabelClickListener {
        void onLabelClicked(KakaoMap kakaoMap, LabelLayer layer, Label label);
    }

    public interface OnTerrainClickListener {
        void onTerrainClicked(KakaoMap kakaoMap, LatLng position, PointF screenPoint);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LabelManager labelManager = new LabelManager();
    private final RouteLineManager routeLineManager = new RouteLineManager();
    private final ScaleBar scaleBar = new ScaleBar();
    private final MapViewInfo viewInfo;
    private final Rect viewport = new Rect();
    private final Rect padding = new Rect();
    /** The first camera looks at the centre of Seoul. */
    private volatile CameraPosition camera = CameraPosition.from(new CameraPosition.Builder()
            .setPosition(LatLng.from(37.5666, 126.9784)).setZoomLevel(15));
    boolean visible = true;
    private OnCameraMoveStartListener moveStartListener;
    private OnCameraMoveEndListener moveEndListener;
    private OnPoiClickListener poiClickListener;
    private OnLabelClickListener labelClickListener;
    private OnTerrainClickListener terrainClickListener;

    KakaoMap(MapViewInfo viewInfo, int width, int height) {
        this.viewInfo = viewInfo;
        viewport.set(0, 0, width, height);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setViewport(int width, int height) {
        viewport.set(0, 0, width, height);
    }

    public Rect getViewport() {
        return new Rect(viewport);
    }

    /** The camera centre sits in the middle of the viewport less the padding. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    public LabelManager getLabelManager() {
        return labelManager;
    }

    public RouteLineManager getRouteLineManager() {
        return routeLineManager;
    }

    public ScaleBar getScaleBar() {
        return scaleBar;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public int getZoomLevel() {
        return camera.getZoomLevel();
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    /** The camera jumps at once; the move's start is reported now and its end after the animation's duration. */
    public void moveCamera(CameraUpdate update, CameraAnimation animation) {
        final CameraPosition position = update.apply(camera, viewport.width() - padding.left - padding.right,
                viewport.height() - padding.top - padding.bottom);
        camera = position;
        handler.post(() -> {
            if (moveStartListener != null) {
                moveStartListener.onCameraMoveStart(this, GestureType.Unknown);
            }
        });
        handler.postDelayed(() -> {
            if (moveEndListener != null) {
                moveEndListener.onCameraMoveEnd(this, position, GestureType.Unknown);
            }
        }, animation == null ? 0 : animation.getDuration());
    }

    /** The position under a point of the view, or null while the viewport is empty. */
    public LatLng fromScreenPoint(int x, int y) {
        if (viewport.isEmpty()) {
            return null;
        }
        // A 1080-wide viewport with left padding 100 and right padding 0 puts centreX at 100 + 980
        // / 2 = 590.
        float centreX = padding.left + (viewport.width() - padding.left - padding.right) / 2f;
        float centreY = padding.top + (viewport.height() - padding.top - padding.bottom) / 2f;
        return camera.pointAt(x - centreX, y - centreY);
    }

    public void setOnCameraMoveStartListener(OnCameraMoveStartListener listener) {
        moveStartListener = listener;
    }

    public void setOnCameraMoveEndListener(OnCameraMoveEndListener listener) {
        moveEndListener = listener;
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
        poiClickListener = listener;
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        labelClickListener = listener;
    }

    public void setOnTerrainClickListener(OnTerrainClickListener listener) {
        terrainClickListener = listener;
    }

    boolean clickLabel(String labelId) {
        LabelLayer layer = labelManager.getLayer();
        Label label = layer.getLabel(labelId);
        // A hidden map, an unknown label id or a missing listener gives false and calls nothing.
        if (!visible || label == null || labelClickListener == null) {
            return false;
        }
        labelClickListener.onLabelClicked(this, layer, label);
        return true;
    }

    void clickTerrain(float x, float y) {
        LatLng position = fromScreenPoint((int) x, (int) y);
        if (visible && position != null && terrainClickListener != null) {
            terrainClickListener.onTerrainClicked(this, position, new PointF(x, y));
        }
    }
}
