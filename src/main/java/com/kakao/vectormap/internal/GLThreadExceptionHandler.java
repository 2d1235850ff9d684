/*
 * Logs any uncaught throwable from a thread it is installed on, naming the thread, then reports
 * engine failure to the listener.
 */
package com.kakao.vectormap.internal;

import android.util.Log;

class GLThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    private AppEngineListener appEngineListener;

    GLThreadExceptionHandler(AppEngineListener appEngineListener) {
        this.appEngineListener = appEngineListener;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("VectorMap", StackTrace.getLog(t.getName() + ", " + e));
        // With a null listener the failure is only logged.
        if (appEngineListener != null) {
            appEngineListener.onEngineFailed();
        }
    }
}
