/*
 * Serves as the shared base screen. onCreate sets a common layout that holds a content area and a
 * bottom banner, puts the subclass's own layout into that area, then calls the subclass hooks in a
 * fixed order. While resumed, it listens on EventBus for get-off alarm events and turns them into
 * the banner's color, messages, mascot animation and travel-time countdown, while a Handler swaps
 * the banner's two message rows every two seconds. The lifecycle methods also keep the
 * application's current activity, the analytics screen name, token refresh and one-shot screen
 * impressions in step. It owns one alert dialog and one progress dialog, and it routes permission
 * results to a single registered callback.
 */
package com.zalrotix.seoulbus.common.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmActivity;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.PermissionCallback;
import com.zalrotix.seoulbus.common.PermissionCallbackOwner;
import com.zalrotix.seoulbus.common.ScreenImpressionTracker;
import com.zalrotix.seoulbus.common.AccountManager;
import com.zalrotix.seoulbus.common.view.CountDownColor;
import com.zalrotix.seoulbus.common.view.CountDownTimeTextView;
import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeResponseEvent;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.model.domain.EstimatedTravelTime;

import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import util.AccessibilityUtils;
import util.Logger;
import util.ResourceUtils;

import com.zalrotix.seoulbus.main.DevActivity;

import eventbus.EventBus;

import prefs.AppPreferences;

import listener.GetOffAlarmEventListener;

/**
 * Subclasses supply the layout and the hooks, and they receive alarm events only between onResume
 * and onPause, while this instance is registered on EventBus.
 */
public abstract class BaseActivity extends AppCompatActivity implements GetOffAlarmEventListener, PermissionCallbackOwner {

    /**
     * Delay in milliseconds between banner row swaps, also used as the first delay after onResume.
     */
    public static final int BANNER_SWITCHING_INTERVAL = 2000;

    // 만 3시간.
    public static final long TOKEN_REFRESH_INTERVAL = 3 * 60 * 60 * 1000L;

    /**
     * mContent is the base layout's container and mContentRootView is the subclass layout added
     * into it; both are set during onCreate.
     */
    protected ViewGroup mContent = null;
    protected ViewGroup mContentRootView = null;
    protected ViewGroup mBanner = null;
    protected ViewGroup mDefaultToolbar = null;

    /**
     * Created in onCreate and null before it, which is why post and postDelayed check it. When the
     * bottom banner is used, onResume and onPause clear every pending message on it, including
     * runnables queued through post and postDelayed.
     */
    protected Handler mHandler = null;
    private PermissionCallback mPermissionCallback = null;

    /**
     * Latest alarm status, written on the UI thread by the status handler and read by the
     * travel-time handler to pick its postfix text.
     */
    private GetOffAlarmStatusResponseEvent mCurrentAlarmEvent = null;
    private MaterialDialog mAlertDialog = null;
    private MaterialDialog mProgressDialog = null;
    /**
     * Stays 0 until the first onPause, so the first onResume never triggers a token refresh.
     */
    private long mLastPausedTimestamp = 0L;
    /**
     * Set by onCreate and startActivityForResult; the next onResume clears it and calls
     * onScreenImpression once.
     */
    private boolean mReserveScreenImpressionOnResume = false;
    protected Context mContext = null;

    private void registerBaseView() {
        mContent = (ViewGroup) findViewById(R.id.activity_content);
        mBanner = (ViewGroup) findViewById(R.id.banner);
    }

    private void registerBaseViewListeners() {

        // mBanner is itself the view with id banner, and View.findViewById returns the view itself
        // when its id matches, so the listener covers the whole banner. A tap logs an analytics
        // event and opens the get-off alarm screen with a slide-up animation.
        mBanner.findViewById(R.id.banner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logEvent("KBE-ArrivalAlarm-Layer", "Layer-Type", "true");
                final Intent intent = new Intent(mContext, GetOffAlarmActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slid_to_top, R.anim.stay);
            }
        });
    }

    /**
     * Self-rescheduling toggle between the banner's main and sub message rows. Each run flips
     * which row is visible and posts a fresh instance after BANNER_SWITCHING_INTERVAL. An empty
     * main message shows only the sub row and ends the chain, and any exception leaves the main
     * row visible and also ends it.
     */
    private static class BannerToggleRunnable implements Runnable {

        private Handler mHandler;
        private ViewGroup mMainWrap;
        private ViewGroup mSubWrap;

        public BannerToggleRunnable(Handler handler, ViewGroup mainWrap, ViewGroup subWrap) {
            mHandler = handler;
            mMainWrap = mainWrap;
            mSubWrap = subWrap;
        }

        @Override
        public void run() {
            try {
                final TextView mainMessage = (TextView) mMainWrap.findViewById(R.id.banner_main_message);

                if (TextUtils.isEmpty(mainMessage.getText())) {
                    mMainWrap.setVisibility(View.GONE);
                    mSubWrap.setVisibility(View.VISIBLE);
                } else {
                    final boolean isMainVisible = mMainWrap.getVisibility() == View.VISIBLE;

                    if (isMainVisible) {
                        mMainWrap.setVisibility(View.GONE);
                        mSubWrap.setVisibility(View.VISIBLE);
                    } else {
                        mMainWrap.setVisibility(View.VISIBLE);
                        mSubWrap.setVisibility(View.GONE);
                    }

                    // A new runnable is posted each time, so the chain runs until onPause or the
                    // next onResume clears the handler.
                    mHandler.postDelayed(new BannerToggleRunnable(mHandler, mMainWrap, mSubWrap), BANNER_SWITCHING_INTERVAL);
                }
            } catch (Exception e) {
                if (mMainWrap != null && mSubWrap != null) {
                    mMainWrap.setVisibility(View.VISIBLE);
                    mSubWrap.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Last step of onCreate, run after every view exists; receives the saved-state bundle.
     */
    protected abstract void onInitCreated(Bundle bundle);

    /**
     * Runs before the base layout is set and before any view lookup.
     */
    protected abstract void preSetContentView();

    /**
     * Layout resource that onCreate inflates into mContent.
     */
    protected abstract int getContentViewResource();

    /**
     * Runs after the subclass layout and the default toolbar are in place, so lookups can reach
     * both.
     */
    protected abstract void registerView();

    /**
     * A null or empty name leaves the analytics screen name unchanged on resume.
     */
    public abstract String getScreenName();

    // 하단 배너 사용 여부
    protected abstract boolean useBottomBanner();

    /*
     * 이 화면으로 전환된 시점의 처리를 수행합니다.
     * activity를 새로 생성하기 않고 singleTop 형태로
     * 화면이 전환되는 경우 Activity#onNewIntent()와 같이 사용
     */
    protected abstract void onNewIntentDelivered(Intent intent);

    /**
     * Does nothing by default; onResume calls it once after creation and once after each
     * startActivityForResult.
     */
    protected void onScreenImpression() {
    }

    /**
     * Inflates with mContent as the parent so the root's layout params resolve against it, but
     * with attachToRoot false, then adds the root explicitly. mContent must already be found.
     */
    private void inflateContentView() {
        mContentRootView = (ViewGroup) LayoutInflater.from(mContext).inflate(getContentViewResource(), mContent, false);
        mContent.addView(mContentRootView);
    }

    /**
     * Shows a non-cancelable, indeterminate spinner. It does nothing while the activity is
     * finishing or while a spinner is already showing, so a second call keeps the first message. A
     * null or empty message falls back to the default processing text, and build or show errors
     * are logged rather than thrown.
     */
    public void showProgressDialog(String message) {
        if (isFinishing()) {
            return;
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.progress(true, 0);
            builder.widgetColorRes(R.color.red_01);
            if (TextUtils.isEmpty(message)) {
                builder.content(R.string.processing);
            } else {
                builder.content(message);
            }
            builder.contentColorRes(R.color.gray_07);
            builder.cancelable(false);
            mProgressDialog = builder.build();
            mProgressDialog.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Does nothing when no progress dialog is showing.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The system-bar-backgrounds flag is needed for setStatusBarColor to take effect.
     */
    protected void setStatusBarColor(int color) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    /**
     * Alert 메시지를 띄운다. onConfirm 실행 후 open activity가 닫히지 않는다.
     *
     * @param message 출력할 메시지
     */
    protected void showAlert(String message) {
        showAlert(message, false);
    }

    /**
     * @param message           상세 메시지
     * @param finishWhenConfirm 확인 클릭시 현재 액티비티 닫기 여부
     */
    protected void showAlert(String message, final boolean finishWhenConfirm) {
        // An alert that is still showing is replaced rather than stacked, and this happens even
        // when the activity is finishing.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if (isFinishing()) {
            return;
        }

        // Build and show failures are swallowed without logging.
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(message);
            builder.positiveText(R.string.confirm);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Confirm closes the activity only when asked to and only when it is not
                    // already finishing.
                    if (finishWhenConfirm && !isFinishing()) {
                        finish();
                    }
                }
            });
            builder.cancelable(true);
            builder.positiveColorRes(R.color.red_02);
            builder.negativeColorRes(R.color.red_02);
            builder.contentColorRes(R.color.gray_07);
            mAlertDialog = builder.build();
            mAlertDialog.show();
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // Long-press on back opens DevActivity when the dev_mode_on_long_press preference is
        // set, otherwise it jumps to MainActivity. Returning true consumes the event either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppPreferences.getBoolean("dev_mode_on_long_press", false)) {
                try {
                    final Intent intent = new Intent(this, DevActivity.class);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            } else {
                final Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.d("[GT]", "[GT] TermsAndCondition onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The base layout must be set before the content and banner containers
        // are looked up, those must exist before the listener and the subclass layout are
        // attached, and the toolbar is looked up only after the subclass layout is inside
        // mContent. The subclass hooks run in this order: preSetContentView, then registerView,
        // then onInitCreated.
        super.onCreate(savedInstanceState);
        Logger.debug("---> onInitCreated: " + BaseActivity.this);
        // Set first because the inflater and the banner listener use it.
        mContext = this;
        mHandler = new Handler();
        preSetContentView();

        setContentView(R.layout.activity_base);
        registerBaseView();
        registerBaseViewListeners();

        setStatusBarColor(ResourceUtils.getColor(R.color.black_01));

        // set custom view in content view
        inflateContentView();

        // set default toolbar
        setDefaultToolbar();

        registerView();

        onInitCreated(savedInstanceState);
        // Reserves an impression for the first onResume.
        mReserveScreenImpressionOnResume = true;
    }

    @Override
    protected void onStart() {
        Logger.debug("--> onStart: " + BaseActivity.this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("--> onStop: " + BaseActivity.this);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Marks this activity as the application's current activity before the subclass handles
        // the new intent.
        GlobalApplication.getInstance().setCurrentActivity(this);
        onNewIntentDelivered(intent);
        Logger.debug("---> onNewIntent: " + BaseActivity.this);
    }

    /**
     * Runs on this activity's main-thread handler; the runnable is silently dropped before
     * onCreate has run.
     */
    public void post(Runnable runnable) {
        if (mHandler == null) {
            return;
        }

        mHandler.post(runnable);
    }

    /**
     * delay is in milliseconds; the runnable is dropped before onCreate has run.
     */
    public void postDelayed(Runnable runnable, int delay) {
        if (mHandler == null) {
            return;
        }

        mHandler.postDelayed(runnable, delay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause resets this to null, so it names this activity only while it is resumed.
        GlobalApplication.getInstance().setCurrentActivity(this);

        final String screenName = getScreenName();
        if (!TextUtils.isEmpty(screenName)) {
            AnalyticsLogger.setScreenName(screenName);
        }
        Logger.debug("--> onResume: " + BaseActivity.this);
        // The banner starts hidden each time; the status handler below shows it again when the
        // status allows.
        hideBanner();
        // This registration is undone in onPause, so alarm events reach this activity only while
        // it is in the foreground.
        EventBus.register(this);
        EventBus.clearStickyEvents();
        EventBus.requestGetOffAlarmStatus();
        CountDownTimeTextView.register();

        if (useBottomBanner()) {
            final ViewGroup mainWrap = (ViewGroup) mBanner.findViewById(R.id.main_banner_wrap);
            final ViewGroup subWrap = (ViewGroup) mBanner.findViewById(R.id.sub_banner_wrap);

            // Clears any earlier toggle chain, along with every other pending message on mHandler,
            // so only one chain runs.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new BannerToggleRunnable(mHandler, mainWrap, subWrap), BANNER_SWITCHING_INTERVAL);
        }

        // Flush the impression events
        ScreenImpressionTracker.getInstance().flush();

        // For example, a gap of 10,800,000 ms (three hours) or more between pause and resume
        // triggers a refresh, while a gap one minute shorter does not.
        if (mLastPausedTimestamp > 0L && System.currentTimeMillis() - mLastPausedTimestamp >= TOKEN_REFRESH_INTERVAL) {
            AccountManager.Companion.refreshToken();
        }

        // The flag is cleared before the call, so each reservation fires only one impression.
        if (mReserveScreenImpressionOnResume) {
            mReserveScreenImpressionOnResume = false;
            onScreenImpression();
        }
    }

    @Override
    protected void onPause() {
        Logger.debug("--> onPause: " + BaseActivity.this);
        // Mirrors onResume by stopping events, countdown updates and the banner toggle chain.
        EventBus.unregister(this);
        CountDownTimeTextView.unregister();

        if (useBottomBanner()) {
            mHandler.removeCallbacksAndMessages(null);
        }

        GlobalApplication.getInstance().setCurrentActivity(null);

        // The dialogs are dismissed but kept in their fields; both show methods check isShowing,
        // so they build new dialogs next time.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // onResume reads this to decide on a token refresh.
        mLastPausedTimestamp = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("--> onDestroy: " + BaseActivity.this);
        super.onDestroy();
    }

    /**
     * The base layout may lack this id; mDefaultToolbar then stays null and the title setters do
     * nothing. The back button only finishes the activity.
     */
    protected void setDefaultToolbar() {
        mDefaultToolbar = (ViewGroup) findViewById(R.id.default_toolbar);

        if (mDefaultToolbar != null) {
            mDefaultToolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    protected void setDefaultToolbarTitle(String title) {
        if (mDefaultToolbar != null) {
            TextView v = (TextView) mDefaultToolbar.findViewById(R.id.title);
            if (v != null) {
                v.setText(title);
                // Selection is skipped while touch exploration is on; the overload that takes a
                // color always selects.
                if (!AccessibilityUtils.isTouchExplorationEnabled(this)) {
                    v.setSelected(true); // for marquee text.
                }
            }
        }
    }

    protected void setDefaultToolbarTitle(String title, int color) {
        if (mDefaultToolbar != null) {
            TextView v = (TextView) mDefaultToolbar.findViewById(R.id.title);
            if (v != null) {
                v.setText(title);
                v.setTextColor(color);
                v.setSelected(true); // for marquee text.
            }
        }
    }

    /**
     * Scans the running services for an exact match on the fully qualified class name, and returns
     * false when none match or the list is empty.
     */
    public boolean isServiceRunning(String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setPermissionCallback(PermissionCallback callback) {
        mPermissionCallback = callback;
    }

    @Override
    public void notifyPermissionGranted(String[] permissions) {
        if (mPermissionCallback != null) {
            mPermissionCallback.onGranted(permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results are handled here only when a callback is set and the request code is 18;
        // everything else goes to the superclass. The application gets the first chance and can
        // consume the result. Otherwise, any denied permission for which
        // shouldShowRequestPermissionRationale is false leads to onDenied; failing that, any
        // denied permission with a rationale leads to onShowRationale; failing that, onGranted is
        // called. Each callback receives the full permissions array.
        if (mPermissionCallback == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        if (requestCode != 18) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }


        // Base Activity 처리 결과
        if (GlobalApplication.getInstance().handlePermissionResult(this, permissions, grantResults)) {
            return;
        }

        // 권한 요청 결과
        int resultLength = permissions.length;

        // 허용하지 않음 권한별 처리 필요시 [0~resultLength-1]
        for (int i = 0; i < resultLength; i++) {
            final String permission = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                final boolean isNeverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

                if (isNeverAskAgain) {
                    mPermissionCallback.onDenied(permissions);
                    return;
                }
            }
        }

        // 허용하지 않음 중, 권한 요청시 필요한 권한 처리
        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                boolean showRationale;
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

                if (showRationale) {
                    mPermissionCallback.onShowRationale(permissions);
                    return;
                }
            }
        }

        // Reached only when no entry in grantResults is denied, which includes an empty
        // permissions array, because every denied entry returns in one of the loops above.
        mPermissionCallback.onGranted(permissions);
    }

    public void setBannerColor(int color) {
        mBanner.setBackgroundColor(color);
    }

    /**
     * On the last section the mascot icon is used, otherwise its banner variant. The animation
     * starts in a post, after the background is set, and both resources must be animation
     * drawables.
     */
    public void setBannerFriends(GetOffAlarmService.Mascot mascot, boolean isLastSection) {
        final View friends = mBanner.findViewById(R.id.banner_ico);

        if (isLastSection) {
            friends.setBackgroundResource(ResourceUtils.getMascotIcon(mascot));
        } else {
            friends.findViewById(R.id.banner_ico).setBackgroundResource(ResourceUtils.getMascotBannerIcon(mascot));
        }

        friends.post(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable ani = (AnimationDrawable) friends.getBackground();
                ani.start();
            }
        });
    }

    /**
     * An empty message shows only the sub row right away; the toggle runnable also stops on its
     * next run.
     */
    public void setMainBannerMessage(String message) {
        final TextView v = (TextView) mBanner.findViewById(R.id.banner_main_message);
        v.setText(message);

        if (TextUtils.isEmpty(message)) {
            mBanner.findViewById(R.id.main_banner_wrap).setVisibility(View.GONE);
            mBanner.findViewById(R.id.sub_banner_wrap).setVisibility(View.VISIBLE);
        }
    }

    public void setSubBannerMessage(String message) {
        final TextView v = (TextView) mBanner.findViewById(R.id.banner_sub_message);
        v.setText(message);
    }

    /**
     * A bottom margin equal to the banner height keeps the content out from under the banner, and
     * hideBanner restores a zero margin. New RelativeLayout params replace any earlier params on
     * mContent.
     */
    public void showBanner() {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.common_bottom_banner_height));
        mContent.setLayoutParams(params);
        mBanner.setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        mContent.setLayoutParams(params);
        mBanner.setVisibility(View.GONE);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // Reserves an impression so that onScreenImpression fires again when this screen resumes
        // after the launched one.
        mReserveScreenImpressionOnResume = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void onEvent(GetOffAlarmTravelTimeResponseEvent event) {
        if (event == null) {
            return;
        }

        // The views are looked up on the calling thread and updated later on the UI thread.
        final ViewGroup travelTimeWrap = (ViewGroup) mBanner.findViewById(R.id.travel_time_wrap);
        final CountDownTimeTextView travelTimeView = (CountDownTimeTextView) mBanner.findViewById(R.id.travel_time);
        final TextView travelTimePostfix = (TextView) mBanner.findViewById(R.id.travel_time_postfix);
        final EstimatedTravelTime travelTime = event.getTravelTime();

        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (travelTime != null && travelTime.isValid()) {
                    travelTimeWrap.setVisibility(View.VISIBLE);

                    int travelTimeSeconds;

                    // With no stop-entry time yet, a static minute count is shown, rounded and at
                    // least 1. For example, 89 s gives (89 + 30) / 60 = 1, 90 s gives 2, and 10 s
                    // gives 0, which is raised to 1.
                    if (event.getLastBusStopEnteredTimeStamp() <= 0) {
                        travelTimeSeconds = travelTime.getTravelTime();
                        int travelTimeMinutes = (travelTimeSeconds + 30) / 60;
                        if (travelTimeMinutes < 1) {
                            travelTimeMinutes = 1;
                        }

                        travelTimeView.reset();
                        travelTimeView.setText(String.valueOf(travelTimeMinutes));
                    } else {
                        // Otherwise the countdown starts from the travel time minus the seconds
                        // since the last stop was entered. For example, 300 s with 120 s passed
                        // starts at 180 s; the result is zero or negative once that time has run
                        // out.
                        final int passedTime = (int) ((System.currentTimeMillis() - event.getLastBusStopEnteredTimeStamp()) / 1000);
                        travelTimeSeconds = travelTime.getTravelTime() - passedTime;

                        travelTimeView.setFormatter(CountDownColor.DEFAULT);
                        travelTimeView.startCountdown(travelTimeSeconds);
                    }

                    // The type 1 postfix is used once the stored status has a stop index above -1;
                    // otherwise type 2 is used, including before any status event arrives.
                    String format = ResourceUtils.getString(R.string.get_off_alarm_content_travel_time_postfix_type_2);
                    if (mCurrentAlarmEvent != null && mCurrentAlarmEvent.getCurrentBusStopItemIndex() > -1) {
                        format = ResourceUtils.getString(R.string.get_off_alarm_content_travel_time_postfix_type_1);
                    }

                    // This division truncates, unlike the rounding above: 119 s gives 1, so the
                    // singular unit is used for anything under 120 s, including negative values.
                    final int minutes = travelTimeSeconds / 60;

                    if (minutes <= 1) {
                        travelTimePostfix.setText(String.format(format, ResourceUtils.getPlurals(R.plurals.minutes_string, 1)));
                    } else {
                        travelTimePostfix.setText(String.format(format, ResourceUtils.getPlurals(R.plurals.minutes_string, minutes)));
                    }
                } else {
                    travelTimeWrap.setVisibility(View.GONE);
                    travelTimeView.reset();
                }
            }
        });
    }

    @Override
    public synchronized void onEvent(GetOffAlarmStatusResponseEvent event) {
        if (!useBottomBanner()) {
            return; // not use bottom banner
        }

        if (event == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored even when the banner ends up hidden, so the travel-time postfix follows
                // the latest status.
                mCurrentAlarmEvent = event;

                // The banner shows only when there is at least one stop and a bus and the service
                // has not ended; in every other case it is hidden.
                if (event.getTravelBusStops() != null &&
                        event.getTravelBusStops().size() >= 1 &&
                        event.getBus() != null &&
                        !event.getServiceEnded()) {
                    // Counts the stops left after the current one. With 5 stops, index 3 gives 1,
                    // which counts as the last section; index 2 gives 2, which does not; index -1
                    // gives 5.
                    int remainingSectionCount = event.getTravelBusStops().size() - event.getCurrentBusStopItemIndex() - 1;

                    showBanner();
                    setBannerColor(ResourceUtils.getBusColor(event.getBus().getType()));
                    setMainBannerMessage(event.getMainBannerMessage());
                    setSubBannerMessage(event.getSubBannerMessage());
                    setBannerFriends(event.getFriendsType(), remainingSectionCount > 1 ? false : true);
                    // Called only on the path that shows the banner, after the banner is filled
                    // in.
                    EventBus.setSticky(false);
                    return;
                }

                hideBanner();
            }
        });
    }

    /**
     * Section-info and speed-link events are accepted but ignored here.
     */
    @Override
    public void onEvent(GetOffAlarmSectionInfoResponseEvent event) {

    }

    @Override
    public void onEvent(GetOffAlarmSpeedLinkResponseEvent event) {

    }
}
