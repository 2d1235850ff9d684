package com.kakao.vectormap;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for the map SDK's road view: keeps visibility and size as plain state; it holds no imagery, so every request fails. */
public final class RoadView {
    public interface OnRoadViewRequestListener {
        void onRoadViewRequestFailed(String message);

        void onRoadViewResultReceived(String panoId, LatLng lookAt, java.util.List<RoadViewByDate> dates);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRoadViewRequestListener listener;
    private boolean visible = true;
    private int width;
    private int height;

    RoadView() {
    }

    public void setOnRoadViewRequestListener(OnRoadViewRequestListener listener) {
        this.listener = listener;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setViewport(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Unlike the map SDK, which answers a found panorama through onRoadViewResultReceived, this
     * stub only ever posts onRoadViewRequestFailed, whatever the request holds.
     */
    public void requestRoadView(RoadViewRequest request) {
        final String message = "no road view imagery at " + request.position.getLatitude() + "," + request.position.getLongitude();
        handler.post(() -> {
            if (listener != null) {
                listener.onRoadViewRequestFailed(message);
            }
        });
    }
}
