/*
 * Gives data screens a shared refresh cycle. Subclasses implement refresh, and a Handler-based
 * timer calls it after requestUpdate or onResume, then repeats it at the interval from preferences
 * while that interval is positive. onInitCreated must run first because it creates the handler
 * that requestUpdate posts to, and onPause and onDestroy cancel pending refreshes. The notify
 * methods report start, completion and errors to an optional StatusListener on the activity's UI
 * thread.
 */
package com.zalrotix.seoulbus.common.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zalrotix.seoulbus.common.StatusListener;

import prefs.AppPreferences;

public abstract class BaseDataController {
    protected Activity mActivity = null;
    protected StatusListener mCallback = null;
    /**
     * Stays true until a completed refresh reaches a listener, so onFirstFetched is sent once,
     * before the first onRefreshCompleted.
     */
    private boolean mIsFirstlyFetched = true;


    // autoRefresh 설정시.
    private AutoRefreshHandler mAutoRefreshHandler = null;

    /**
     * Uses the Looper of the thread that calls onInitCreated, because the no-argument Handler
     * constructor binds to the current thread.
     */
    private static class AutoRefreshHandler extends Handler {
        private BaseDataController mController;

        public AutoRefreshHandler(BaseDataController controller) {
            mController = controller;
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any queued trigger first, so overlapping requestUpdate calls collapse into one
            // chain. The interval is re-read each cycle, so setting it to 0 stops the chain after
            // the next refresh.
            removeCallbacksAndMessages(null);
            mController.refresh();

            if (mController.useAutoRefresh()) {
                sendEmptyMessageDelayed(0, mController.getAutoRefreshInterval());
            }
        }
    }

    public BaseDataController(Activity activity) {
        this(activity, null);
    }

    public BaseDataController(Activity activity, StatusListener statusListener) {
        mActivity = activity;
        mCallback = statusListener;
    }

    public int getAutoRefreshInterval() {
        return AppPreferences.getAutoRefreshInterval();
    }

    public void onDestroy() {
        if (mAutoRefreshHandler != null) {
            mAutoRefreshHandler.removeCallbacksAndMessages(null);
        }
    }

    public void notifyError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onError(errorMessage);
                }
            }
        });
    }

    public abstract void refresh();

    public void notifyRefreshCompleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    if (mIsFirstlyFetched) {
                        mCallback.onFirstFetched();
                        mIsFirstlyFetched = false;
                    }

                    mCallback.onRefreshCompleted();
                }
            }
        });
    }

    public void notifyRefreshStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onRefreshStarted();
                }
            }
        });
    }

    public void onInitCreated() {
        mAutoRefreshHandler = new AutoRefreshHandler(this);
    }

    public void onPause() {
        if (mAutoRefreshHandler != null) {
            mAutoRefreshHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onResume() {
        requestUpdate(0);
    }

    public void requestUpdate() {
        requestUpdate(0);
    }

    public void requestUpdate(long refreshDelay) {
        mAutoRefreshHandler.sendEmptyMessageDelayed(0, refreshDelay); // just refresh
    }

    /**
     * Drops the runnable when there is no activity or the activity is finishing.
     */
    public void runOnUiThread(Runnable runnable) {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(runnable);
        }
    }

    public void setStatusListener(StatusListener callback) {
        mCallback = callback;
    }

    public boolean useAutoRefresh() {
        return getAutoRefreshInterval() > 0;
    }
}
