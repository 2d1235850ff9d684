/*
 * Base activity for dialog-style screens that fixes the order of setup in onCreate: subclass
 * pre-setup, layout from the subclass's resource, a black status bar, view registration, then data
 * initialization. While resumed, or when a new intent arrives, it registers itself as the
 * application's current activity, and it clears that on pause. On resume it reports the subclass's
 * screen name to analytics unless that name is empty. A Handler created in onCreate backs post and
 * postDelayed.
 */
package com.zalrotix.seoulbus.common.base;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;

import util.Logger;
import util.ResourceUtils;

public abstract class BaseDialogActivity extends AppCompatActivity {

    /**
     * Created in onCreate with the no-argument constructor, so runnables go to the main thread's
     * looper; null until then.
     */
    protected Handler mHandler = null;
    protected Context mContext = null;

    /**
     * 지정한 클래스 이름의 서비스가 실행 중인지 확인한다.
     *
     * @param className 서비스 클래스 이름
     * @return 실행 중 여부
     */
    public boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report, and a match
        // needs the exact full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug("---> onInitCreated: " + this);

        mContext = this;
        mHandler = new Handler();

        // preSetContentView runs before the layout is set and registerView after it, so subclass
        // views exist only from registerView on; onInitCreated runs last, once views are
        // registered.
        preSetContentView();
        setContentView(getContentViewResource());
        setStatusBarColor(ResourceUtils.getColor(R.color.black_01));
        registerView();
        onInitCreated(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("--> onDestroy: " + this);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Marks this activity current before the subclass handles the delivered intent.
        GlobalApplication.getInstance().setCurrentActivity(this);
        onNewIntentDelivered(intent);

        Logger.debug("---> onNewIntent: " + this);
    }

    @Override
    protected void onPause() {
        Logger.debug("--> onPause: " + this);

        // Cleared before super.onPause so a paused activity is no longer reported as current;
        // onResume sets it again.
        GlobalApplication.getInstance().setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        GlobalApplication.getInstance().setCurrentActivity(this);
        String screenName = getScreenName();
        // A null or empty screen name skips analytics tracking for that resume.
        if (!TextUtils.isEmpty(screenName)) {
            AnalyticsLogger.trackScreen(screenName);
        }
        Logger.debug("--> onResume: " + this);
    }

    @Override
    protected void onStart() {
        Logger.debug("--> onStart: " + this);

        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("--> onStop: " + this);

        super.onStop();
    }

    /**
     * post 를 처리한다.
     */
    public void post(Runnable r) {
        // Before onCreate has run, the runnable is silently dropped rather than queued.
        if (mHandler == null)
            return;

        mHandler.post(r);
    }

    /**
     * postDelayed 를 처리한다.
     */
    public void postDelayed(Runnable r, int delayMillis) {
        if (mHandler == null)
            return;

        mHandler.postDelayed(r, delayMillis);
    }

    /**
     * Status Bar의 색상을 설정한다
     */
    protected void setStatusBarColor(int color) {
        // This flag makes the window draw the system bar background, which the color set on the
        // next line needs in order to show.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    /**
     * Gets content view resource.
     *
     * @return the content view resource
     */
    protected abstract int getContentViewResource();

    /**
     * Register view.
     */
    protected abstract void registerView();

    /**
     * Handles a newly delivered intent.
     *
     * @param intent the intent
     */
    protected abstract void onNewIntentDelivered(Intent intent);

    /**
     * Pre set content view.
     */
    protected abstract void preSetContentView();

    /**
     * Initialize any data used in the activity
     */
    protected abstract void onInitCreated(Bundle savedInstanceState);

    /**
     * onResume 시 화면 클래스 및 이름을 선언 한다.
     *
     * @return 스크린 이름
     */
    public abstract String getScreenName();

    /**
     * @return 화면 분할 여부
     */
    @SuppressLint("NewApi")
    public boolean isInSplitWindow() {
        // Multi-window mode exists only from API 24 (N), so older devices always get false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        }

        return false;
    }
}
