/*
 * Builds an EGL attribute list from the requested channel, depth and stencil sizes plus an OpenGL
 * ES 2 renderable type, then asks EGL for matching configs. If none match, it lowers depth from 32
 * to 24 to 16 and retries, editing the list in place. The first returned config whose depth and
 * stencil meet the minimum and whose RGBA sizes match exactly is chosen. getDepthSize reports the
 * depth after any lowering.
 */
package com.kakao.vectormap.internal;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * {@link IGLSurfaceView}가 사용할 EGLConfig 를 요청한 색상/깊이/스텐실 크기에 맞춰 고른다.
 */
class D3fConfigChooser implements EGLConfigChooser {
    private static final String TAG = "D3fConfigChooser";

    /**
     * Key/value pairs ending in EGL_NONE; the depth value sits at index 9 and must stay there.
     */
    private int mConfigSpec[];

    private int mRedSize;
    private int mGreenSize;
    private int mBlueSize;
    private int mAlphaSize;
    private int mDepthSize;
    private int mStencilSize;
    /**
     * One-slot buffer reused by every attribute query.
     */
    private int[] mValue = new int[1];

    public D3fConfigChooser(int redSize, int greenSize, int blueSize,
                            int alphaSize, int depthSize, int stencilSize) {
        mConfigSpec = new int[]{
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_NONE
        };

        mRedSize = redSize;
        mGreenSize = greenSize;
        mBlueSize = blueSize;
        mAlphaSize = alphaSize;
        mDepthSize = depthSize;
        mStencilSize = stencilSize;

        // A 13-entry list becomes 15 entries: the first 12 are kept, then the renderable type pair
        // and EGL_NONE.
        mConfigSpec = filterConfigSpec(mConfigSpec);
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        int[] num_config = new int[1];
        int result_cnt = 0;
        while (result_cnt == 0) {
            // With a null array this call only counts matches into num_config[0].
            if (!egl.eglChooseConfig(display, mConfigSpec, null, 0,
                    num_config)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            } else {
                result_cnt = num_config[0];
                // Example: depth 32 with no match retries at 24, then 16; a further miss ends the
                // loop and the throw below fires. A request of 16 or any other depth gets no
                // retry.
                if (result_cnt <= 0 && !_decreaseDepthSize()) {
                    break;
                }
            }
        }
        if (result_cnt <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        // The second call fills an array sized to the count from the first.
        EGLConfig[] configs = new EGLConfig[result_cnt];
        if (!egl.eglChooseConfig(display, mConfigSpec, configs, result_cnt,
                num_config)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        // Filtering uses mDepthSize, which may have been lowered above.
        EGLConfig config = chooseConfig(egl, display, configs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    /**
     * Returns the value of a config attribute.
     *
     * @param config config
     * @param attribute attribute key
     * @param defaultValue default value
     * @return the attribute value, or the default value if the query fails
     */
    private int findConfigAttrib(EGL10 egl, EGLDisplay dpy,
                                 EGLConfig config, int attribute, int defaultValue) {
        // A failed query returns defaultValue, 0 in every call here, which fails any positive
        // minimum.
        return egl.eglGetConfigAttrib(dpy, config, attribute, mValue) ? mValue[0]
                : defaultValue;
    }

    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay dpy,
                                   EGLConfig[] configs)
    {
        for (EGLConfig config : configs) {
            int d = findConfigAttrib(egl, dpy, config,
                    EGL10.EGL_DEPTH_SIZE, 0);
            int s = findConfigAttrib(egl, dpy, config,
                    EGL10.EGL_STENCIL_SIZE, 0);
            // Depth and stencil are minimums, while the color channels below must match exactly,
            // so a request of 8,8,8,0 skips an 8,8,8,8 config.
            if ((d >= mDepthSize) && (s >= mStencilSize)) {
                int r = findConfigAttrib(egl, dpy, config,
                        EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, dpy, config,
                        EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, dpy, config,
                        EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, dpy, config,
                        EGL10.EGL_ALPHA_SIZE, 0);
                if ((r == mRedSize) && (g == mGreenSize)
                        && (b == mBlueSize) && (a == mAlphaSize)) {
                    return config;
                }
            }
        }

        // Null here makes the public chooseConfig throw.
        return null;
    }

    /**
     * 맞는 설정이 없을 때 depth 를 한단계 낮춤
     * @return depth 를 낮췄으면 true
     */
    private boolean _decreaseDepthSize() {
        boolean isDecreased = true;
        switch (mDepthSize) {
            case 32:
                // Index 9 is the depth value in mConfigSpec.
                this.mConfigSpec[9] = 24;
                mDepthSize = 24;
                break;
            case 24:
                this.mConfigSpec[9] = 16;
                mDepthSize = 16;
                break;
            default:
                isDecreased = false;
                break;
        }
        return isDecreased;
    }

    /**
     * Returns the requested depth, or the lowered value once chooseConfig has retried.
     */
    public int getDepthSize() {
        return mDepthSize;
    }

    /**
     * set GLES renderable type and end of array EGL10.EGL_NONE
     * @param originSpec
     * @return spec with the renderable type appended
     */
    private int[] filterConfigSpec(int[] originSpec) {
        int len = originSpec.length;
        int[] newSpec = new int[len + 2];
        // Copies everything except the trailing EGL_NONE, so the new pair overwrites its slot.
        System.arraycopy(originSpec, 0, newSpec, 0, len - 1);
        newSpec[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
        newSpec[len] = 4;  /* EGL_OPENGL_ES2_BIT */
        newSpec[len + 1] = EGL10.EGL_NONE;
        return newSpec;
    }

}
