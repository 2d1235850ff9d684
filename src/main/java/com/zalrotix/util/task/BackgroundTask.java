package com.zalrotix.util.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrotix.seoulbus.R;

/**
 * A job of a screen that runs on a background thread (see executor.BackgroundExecutor): run() does
 * the work and ends with succeed(...) or fail(...); onResult(code, result) then runs on the main
 * thread, code 0 for success. A failure shows its message (or a general one) by default. Nothing is
 * delivered once the screen is finishing.
 */
public abstract class BackgroundTask implements Runnable {
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final Activity activity;

    protected BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    protected void succeed() {
        succeed(null);
    }

    protected void succeed(Object result) {
        deliver(SUCCESS, result);
    }

    protected void fail() {
        fail(null);
    }

    protected void fail(String message) {
        deliver(FAILURE, message);
    }

    private void deliver(final int code, final Object result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                onResult(code, result);
            }
        });
    }

    /** Called on the main thread with the outcome; a failure is shown as a toast. */
    protected void onResult(int code, Object result) {
        if (code != SUCCESS) {
            String message = result instanceof String && !TextUtils.isEmpty((String) result)
                    ? (String) result : activity.getString(R.string.task_failed);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
