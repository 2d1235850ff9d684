package com.kakao.vectormap.internal;

/**
 * The GL surface an engine renders into; paused while another engine starts.
 */
public interface IGLSurfaceView {
    void onPause();
}
