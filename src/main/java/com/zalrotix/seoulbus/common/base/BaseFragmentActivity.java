/*
 * Provides a base activity that wraps each screen's layout in a shared frame with an optional
 * bottom banner for the get-off alarm. onCreate sets the base layout, inflates the subclass layout
 * into it and then calls the subclass hooks in a fixed order. Alarm status and travel-time events
 * from EventBus fill the banner, and a self-rescheduling runnable on mHandler alternates its main
 * and sub messages. The activity registers with EventBus and the countdown view only between
 * onResume and onPause, and records itself as the application's current activity while resumed. It
 * also routes runtime permission results to a PermissionCallback set by the caller.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmActivity;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.PermissionCallback;
import com.zalrotix.seoulbus.common.PermissionCallbackOwner;
import com.zalrotix.seoulbus.common.ScreenImpressionTracker;
import com.zalrotix.seoulbus.common.view.CountDownColor;
import com.zalrotix.seoulbus.common.view.CountDownTimeTextView;
import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeResponseEvent;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.model.domain.EstimatedTravelTime;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import util.Logger;
import util.ResourceUtils;

import eventbus.EventBus;

import listener.GetOffAlarmEventListener;

public abstract class BaseFragmentActivity extends FragmentActivity implements GetOffAlarmEventListener, PermissionCallbackOwner {

    /**
     * Alternates the banner between its main and sub message wraps. Each run flips the visibility
     * and posts a new instance BANNER_SWITCHING_INTERVAL ms later, so the chain continues until
     * the handler's queue is cleared.
     */
    private static class BannerToggleRunnable implements Runnable {
        private Handler mHandler;
        private ViewGroup mMainWrap, mSubWrap;

        public BannerToggleRunnable(Handler h, ViewGroup main, ViewGroup sub) {
            mHandler = h;
            mMainWrap = main;
            mSubWrap = sub;
        }

        @Override
        public void run() {
            try {
                TextView mainMsg = mMainWrap.findViewById(R.id.banner_main_message);
                // An empty main message shows the sub wrap and returns without reposting, which
                // ends the chain until onResume starts a new one.
                if (TextUtils.isEmpty(mainMsg.getText())) {
                    mMainWrap.setVisibility(View.GONE);
                    mSubWrap.setVisibility(View.VISIBLE);
                    return;
                }
                boolean isVisibleOnLayer = mMainWrap.getVisibility() == View.VISIBLE;
                if (isVisibleOnLayer) {
                    mMainWrap.setVisibility(View.GONE);
                    mSubWrap.setVisibility(View.VISIBLE);
                } else {
                    mMainWrap.setVisibility(View.VISIBLE);
                    mSubWrap.setVisibility(View.GONE);
                }
                mHandler.postDelayed(new BannerToggleRunnable(mHandler, mMainWrap, mSubWrap), BANNER_SWITCHING_INTERVAL);
            } catch (Exception e) {
                if (mMainWrap != null && mSubWrap != null) {
                    mMainWrap.setVisibility(View.VISIBLE);
                    mSubWrap.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Delay in milliseconds passed to postDelayed for both the first toggle and every later one.
     */
    public static final int BANNER_SWITCHING_INTERVAL = 2000;

    protected Context mContext = null;

    protected ViewGroup mContent = null; // includes childview + toolbar, without banner

    protected ViewGroup mBanner = null;

    protected ViewGroup mDefaultToolbar = null;

    protected Handler mHandler = null;

    private PermissionCallback mPermissionCallback = null;

    /**
     * Latest alarm status, written on the UI thread in the status handler and read by the
     * travel-time handler to choose the postfix wording.
     */
    private GetOffAlarmStatusResponseEvent mCurrentAlarmEvent = null;

    private MaterialDialog mAlertDialog = null;

    private MaterialDialog mProgressDialog = null;

    /**
     * Layout inflated into mContent; it must have a ViewGroup as its root because the inflated
     * view is cast to ViewGroup.
     */
    protected abstract int getContentViewResource();

    /**
     * A null or empty name skips the screen log in onResume.
     */
    public abstract String getScreenName(); // screen name for analysis

    private void inflateContentView() {
        // attachToRoot is false, so the parent only supplies layout params and the view is added
        // explicitly on the next line.
        ViewGroup childView = (ViewGroup) LayoutInflater.from(mContext).inflate(getContentViewResource(), mContent, false);
        mContent.addView(childView);
    }

    private void registerBaseViewHandler() {
        // These lookups must come before inflateContentView and registerBaseViewListener, which
        // dereference mContent and mBanner.
        mContent = findViewById(R.id.activity_content);
        mBanner = findViewById(R.id.banner);
    }

    private void setDefaultToolbar() {
        // It should be called after inflateContentView
        mDefaultToolbar = findViewById(R.id.default_toolbar);
        if (mDefaultToolbar != null) {
            View backBtn = mDefaultToolbar.findViewById(R.id.back_button);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void showAlert(final String contents) {
        showAlert(contents, false);
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void hideBanner() {
        // hide banner
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        mContent.setLayoutParams(params);
        mBanner.setVisibility(View.GONE);
    }

    public boolean isServiceRunning(String serviceClassName) {
        boolean isRunning = false;
        // Matches on the fully qualified class name and stops at the first running service whose
        // name equals the argument; returns false if none match.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClassName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override
    public void notifyPermissionGranted(String[] permissions) {
        // Does nothing when no callback has been set.
        if (mPermissionCallback != null) {
            mPermissionCallback.onGranted(permissions);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("---> onCreate: " + this);

        mContext = this;
        mHandler = new Handler();

        // Runs before the base layout is set, so views cannot be looked up at this point.
        preSetContentView(); // override
        setContentView(R.layout.activity_base);

        // Order matters: the base views are looked up, the banner gets its click listener, the
        // subclass layout is added, and only then is the toolbar searched for, since findViewById
        // sees only views already in the window.
        registerBaseViewHandler();
        registerBaseViewListener();
        inflateContentView();
        setDefaultToolbar();

        // Subclass view lookups run after the toolbar setup, so the toolbar and child layout
        // already exist here.
        registerViewHandler(); // override

        // set status bar color
        setStatusBarColor(ResourceUtils.getColor(R.color.black_01));

        // Called last, after every view and the status bar color are set.
        onInitCreated(savedInstanceState); // override
    }

    protected abstract void preSetContentView();

    protected abstract void registerViewHandler();

    protected abstract void onInitCreated(final Bundle savedInstanceState);


    protected abstract void onNewIntentDelivered(final Intent intent);

    @Override
    protected void onDestroy() {
        Logger.d("---> onDestroy: " + this);

        super.onDestroy();
    }

    @Override
    public synchronized void onEvent(final GetOffAlarmStatusResponseEvent event) {
        // Screens that keep the default useBottomBanner value of false ignore status events
        // entirely.
        if (!useBottomBanner()) {
            return;
        }
        if (event == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCurrentAlarmEvent = event;

                if (!event.getServiceEnded() && event.getTravelBusStops() != null) { // get-off alarm is started
                    // Counts the stops left after the current one. Example: 10 stops at index 8
                    // gives 2, and 2 - 1 <= 1 selects the alert mascot animation; at index 7 the
                    // count is 3 and the normal animation is used.
                    int remainedBusStopCount = event.getTravelBusStops().size() - event.getCurrentBusStopItemIndex();
                    showBanner(); // show banner
                    setBannerColor(ResourceUtils.getBusColor(event.getBus().getType())); // set bus color
                    setMainBannerMessage(event.getMainBannerMessage());
                    setSubBannerMessage(event.getSubBannerMessage());
                    setBannerFriends(event.getFriendsType(), (remainedBusStopCount - 1) <= 1);
                    EventBus.setBannerState(false);
                } else { // get-off alarm is ended
                    // An ended service, or a status with no stop list, hides the banner.
                    hideBanner();
                }
            }
        });
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back returns to MainActivity; CLEAR_TOP removes the activities above an
        // existing MainActivity instance, and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("---> onNewIntent: " + this);

        // Keeps the current-activity reference pointing here when the activity is reused through a
        // new intent.
        GlobalApplication.getInstance().setCurrentActivity(this);

        onNewIntentDelivered(intent);
    }

    @Override
    protected void onPause() {
        Logger.d("--> onPause: " + this);
        // Unregistering here pairs with the register in onResume, so events stop arriving while
        // the screen is in the background.
        EventBus.unregister(this);
        CountDownTimeTextView.unregister();

        if (useBottomBanner()) {
            // removeCallbacksAndMessages(null) clears everything queued on mHandler, which stops
            // the banner toggle chain and also any runnables a subclass posted to the same
            // handler.
            mHandler.removeCallbacksAndMessages(null);
        }
        GlobalApplication.getInstance().setCurrentActivity(null);

        // Both dialogs are dismissed here, so a non-cancelable progress dialog never outlives the
        // pause.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // With no callback set, every result goes to the default handling.
        if (mPermissionCallback == null) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); return; }
        // Only request code 18 takes the callback path; any other code goes to the default
        // handling.
        if (requestCode == 18) {
            // the application may handle the result itself
            if (GlobalApplication.getInstance().handlePermissionResult(this, permissions, grantResults)) {
                return;
            }

            // Check if permission denied permanantly
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    mPermissionCallback.onDenied(permissions);
                    return;
                }
            }

            // Display reason to request permission
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    mPermissionCallback.onShowRationale(permissions);
                    return;
                }
            }

            // PERMISSION GRANTED
            mPermissionCallback.onGranted(permissions);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplication.getInstance().setCurrentActivity(this);

        // send Screen Analytics;
        final String screenKey = getScreenName();
        if (!TextUtils.isEmpty(screenKey)) {
            AnalyticsLogger.logScreen(screenKey);
        }

        Logger.d("--> onResume: " + this);
        // The banner starts hidden on each resume and reappears only when a status event that
        // reports an active alarm arrives.
        hideBanner();

        EventBus.register(this);
        EventBus.clearStickyEvents();
        CountDownTimeTextView.register();

        if (useBottomBanner()) {
            final ViewGroup mainWrap = mBanner.findViewById(R.id.main_banner_wrap);
            final ViewGroup subWrap = mBanner.findViewById(R.id.sub_banner_wrap);
            // Any earlier chain is cleared before a new one is posted, so only one toggle chain
            // runs at a time.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new BannerToggleRunnable(mHandler, mainWrap, subWrap), BANNER_SWITCHING_INTERVAL);
        }

        ScreenImpressionTracker.getInstance().flush();
    }

    @Override
    protected void onStart() {
        Logger.d("---> onStart: " + this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.d("---> onStop: " + this);
        super.onStop();
    }

    public void setBannerFriends(final GetOffAlarmService.Mascot friendsType, final boolean isLastSection) {
        // isLastSection selects the alert animation; otherwise the regular mascot animation is
        // used.
        final View friends = mBanner.findViewById(R.id.banner_ico);
        if (isLastSection)
            friends.setBackgroundResource(ResourceUtils.getMascotAlertAnimation(friendsType));
        else
            friends.findViewById(R.id.banner_ico).setBackgroundResource(ResourceUtils.getMascotAnimation(friendsType));

        // The animation is started in a posted runnable instead of directly. The background is
        // cast to AnimationDrawable, so both mascot resources must be animation drawables.
        friends.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) friends.getBackground()).start();
            }
        });
    }

    protected void setDefaultToolbarTitle(String title) {
        if (mDefaultToolbar != null) {
            TextView titleView = mDefaultToolbar.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
                titleView.setSelected(true);
            }
        }
    }

    public void setMainBannerMessage(String message) {
        TextView msgView = mBanner.findViewById(R.id.banner_main_message);
        msgView.setText(message);
        // With an empty main message the sub wrap is shown at once; the toggle runnable will then
        // stop its chain on its next run.
        if (TextUtils.isEmpty(message)) {
            mBanner.findViewById(R.id.main_banner_wrap).setVisibility(View.GONE);
            mBanner.findViewById(R.id.sub_banner_wrap).setVisibility(View.VISIBLE);
        }
    }

    protected void setStatusBarColor(int color) {
        // The flag lets the window draw the status bar background so the color set next takes
        // effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    public void showBanner() {
        // show bottom banner;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin equals the banner height so the banner does not cover the content.
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.common_bottom_banner_height));
        mContent.setLayoutParams(params);
        mBanner.setVisibility(View.VISIBLE);
    }

    protected void showProgressDialog(final String message) {
        // Does nothing while the activity is finishing or while a progress dialog is already
        // showing, so repeated calls never stack dialogs.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            // progress(true, 0) makes the dialog indeterminate; the 0 maximum has no effect in
            // that mode.
            builder.progress(true, 0);
            builder.widgetColorRes(R.color.red_01);
            if (TextUtils.isEmpty(message)) {
                builder.content(R.string.processing);
            } else {
                builder.content(message);
            }
            builder.contentColorRes(R.color.gray_07);
            // The user cannot dismiss it; only dismissProgressDialog or onPause closes it.
            builder.cancelable(false);
            mProgressDialog = builder.build();
            mProgressDialog.show();
        } catch (final Exception e) {
            Logger.e(e);
        }
    }

    protected void showAlert(final String message, final boolean finishWhenConfirm) {
        // Any alert already showing is replaced, and it is dismissed even when the activity is
        // finishing and no new alert is shown.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if (isFinishing()) {
            return;
        }

        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(message);
            builder.positiveText(R.string.confirm);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // finishWhenConfirm closes the activity on confirm; the isFinishing check
                    // avoids a second finish call.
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
        } catch (final Exception e) {

        }
    }

    protected void setDefaultToolbarTitle(String title, int titleColor) {
        if (mDefaultToolbar != null) {
            TextView titleView = mDefaultToolbar.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
                titleView.setTextColor(titleColor);
                titleView.setSelected(true);
            }
        }
    }

    /**
     * Subclasses return true to get the banner, status event handling and the message toggle.
     */
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    public synchronized void onEvent(final GetOffAlarmSpeedLinkResponseEvent event) {
        // Do not implement or override
    }

    @Override
    public void onEvent(final GetOffAlarmTravelTimeResponseEvent event) {
        if (event == null) {
            return;
        }
        // The banner views and the travel time are read before the isFinishing check, on the
        // thread that delivered the event; only the view updates run on the UI thread.
        final ViewGroup travelTimeWrap = mBanner.findViewById(R.id.travel_time_wrap);
        final CountDownTimeTextView travelTimeView = mBanner.findViewById(R.id.travel_time);
        final TextView travelTimePostfix = mBanner.findViewById(R.id.travel_time_postfix);
        final EstimatedTravelTime travelTime = event.getTravelTime();
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (travelTime != null && travelTime.isValid()) {
                    travelTimeWrap.setVisibility(View.VISIBLE);
                    int sec = 0;
                    // With no entry timestamp a static minute count is shown, rounded to the
                    // nearest minute. Example: 100 s gives (100 + 30) / 60 = 2; 20 s gives 0, so
                    // sec becomes 60 and 1 is shown.
                    if (event.getLastBusStopEnteredTimeStamp() <= 0L) {
                        sec = travelTime.getTravelTime();
                        if ((sec + 30) / 60 < 1) { // never 0
                            sec = 60;
                        }
                        travelTimeView.reset();
                        travelTimeView.setText(String.valueOf((sec + 30) / 60));
                    } else {
                        // Otherwise the countdown starts from the time left since entering the
                        // last stop. Example: a travel time of 300 s with 45 s elapsed counts down
                        // from 255.
                        final int delta = (int) ((System.currentTimeMillis() - event.getLastBusStopEnteredTimeStamp()) / 1000); // seconds of delta;
                        sec = travelTime.getTravelTime() - delta;
                        travelTimeView.setFormatter(CountDownColor.DEFAULT);
                        travelTimeView.startCountdown(sec);
                    }

                    String postfixLabel = ResourceUtils.getString(R.string.get_off_alarm_content_travel_time_postfix_type_2);

                    // Type 1 wording is used once an alarm status with a stop index of 0 or more
                    // has arrived; otherwise type 2 is used.
                    if (mCurrentAlarmEvent != null && mCurrentAlarmEvent.getCurrentBusStopItemIndex() > -1) {
                        postfixLabel = ResourceUtils.getString(R.string.get_off_alarm_content_travel_time_postfix_type_1);
                    }

                    // Integer division truncates, so 255 s gives 4 minutes, and any value of 1 or
                    // below, including negatives, is shown with the plural for 1.
                    int remainedMins = sec / 60;

                    if (remainedMins <= 1) {
                        travelTimePostfix.setText(String.format(postfixLabel,
                                ResourceUtils.getPluralsString(R.plurals.minutes_string, 1)));
                    } else {
                        travelTimePostfix.setText(String.format(postfixLabel,
                                ResourceUtils.getPluralsString(R.plurals.minutes_string, remainedMins)));
                    }
                } else {
                    // An invalid or missing travel time hides the wrap and resets the countdown
                    // view.
                    travelTimeWrap.setVisibility(View.GONE);
                    travelTimeView.reset();
                }
            }
        });
    }

    @Override
    public void onEvent(GetOffAlarmSectionInfoResponseEvent event) {
        // Do not implement or override
    }

    public void setBannerColor(int color) {
        mBanner.setBackgroundColor(color);
    }

    @Override
    public void setPermissionCallback(PermissionCallback callback) {
        // Replaces any earlier callback; null sends permission results back to the default
        // handling.
        mPermissionCallback = callback;
    }

    public void setSubBannerMessage(String message) {
        TextView subMsgView = mBanner.findViewById(R.id.banner_sub_message);
        subMsgView.setText(message);
    }

    /**
     * When the banner is clicked, it shows the get-off alarm screen
     */
    private void registerBaseViewListener() {
        mBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner click logs an analytics event and then opens the get-off alarm screen
                // with a slide-up transition.
                AnalyticsLogger.logEvent("KBE-ArrivalAlarm-Layer", "Layer-Type", "true");
                Intent intent = new Intent(mContext, GetOffAlarmActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slid_to_top, R.anim.stay);
            }
        });
    }
}
