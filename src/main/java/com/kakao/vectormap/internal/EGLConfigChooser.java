/*
 * Single-method contract that D3fConfigChooser implements, taking the EGL handle and display.
 */
package com.kakao.vectormap.internal;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * 디스플레이에 맞는 EGLConfig 를 고른다.
 */
interface EGLConfigChooser {

    EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
