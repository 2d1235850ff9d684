package util;

import android.app.Activity;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zalrotix.seoulbus.application.GlobalApplication;

/**
 * Keeps the app check fresh for a screen that has no server banner to show: while an activity is
 * registered, each return of it to the front asks the server again once the last ask is older
 * than CHECK_INTERVAL_MS, so a banner published meanwhile appears.
 */
public final class LifecycleHelper implements DefaultLifecycleObserver {

    public static final LifecycleHelper instance = new LifecycleHelper();

    private static final long CHECK_INTERVAL_MS = 30 * 60 * 1000L;

    private LifecycleOwner owner;
    private boolean checkOnResume;
    private long lastCheck;

    private LifecycleHelper() {}

    public void register(Activity activity, boolean checkOnResume) {
        if (!(activity instanceof LifecycleOwner)) {
            return;
        }
        release();
        this.checkOnResume = checkOnResume;
        lastCheck = SystemClock.elapsedRealtime();
        owner = (LifecycleOwner) activity;
        owner.getLifecycle().addObserver(this);
    }

    public void release() {
        if (owner != null) {
            owner.getLifecycle().removeObserver(this);
            owner = null;
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner source) {
        long now = SystemClock.elapsedRealtime();
        if (checkOnResume && !GlobalApplication.getInstance().hasBottomBanner && now - lastCheck >= CHECK_INTERVAL_MS) {
            lastCheck = now;
            GlobalApplication.getInstance().fetchAppCheck();
        }
    }
}
