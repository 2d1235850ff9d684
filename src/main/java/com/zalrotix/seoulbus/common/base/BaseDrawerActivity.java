/*
 * Provides a base for screens that sit inside a navigation drawer and may show a bottom get-off
 * alarm banner. onCreate sets a shared layout, calls the subclass hooks in a fixed order to add
 * its content and views, and wires the drawer fragment. onResume registers with the event bus,
 * asks for the current alarm status and starts a handler loop that swaps the banner's main and sub
 * messages every two seconds; onPause undoes this. Alarm status and travel time events are applied
 * to the banner through runOnUiThread. It also sends runtime permission results to one callback
 * and keeps at most one alert and one progress dialog.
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
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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
import com.zalrotix.seoulbus.event.AccountStatusChangedEvent;
import com.zalrotix.seoulbus.event.AutoDetectedRegionChangedEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSectionInfoResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmSpeedLinkResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.event.GetOffAlarmTravelTimeResponseEvent;
import com.zalrotix.seoulbus.main.DrawerFragment;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.model.domain.EstimatedTravelTime;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import util.Logger;
import util.ResourceUtils;

import eventbus.EventBus;
import listener.AccountEventListener;
import listener.BannerEventListener;
import listener.GetOffAlarmEventListener;

public abstract class BaseDrawerActivity extends FragmentActivity implements GetOffAlarmEventListener, AccountEventListener, BannerEventListener, PermissionCallbackOwner {

    /**
     * Each run swaps the main and sub message rows, then posts a fresh instance to the same
     * handler, so the loop continues until onPause clears that handler. It is static and holds
     * only the handler and the two views, not the activity.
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
                TextView mainBannerMessageView = (TextView) mMainWrap.findViewById(R.id.banner_main_message);
                // An empty main message leaves the sub row showing and posts nothing, so the loop
                // stops until onResume posts a new runnable.
                if (TextUtils.isEmpty(mainBannerMessageView.getText())) {
                    mMainWrap.setVisibility(View.GONE);
                    mSubWrap.setVisibility(View.VISIBLE);
                    return;
                }

                // With a non-empty main message the rows alternate: a visible main row is hidden
                // and the sub row shown, otherwise the reverse.
                boolean hasMainWrap = mMainWrap.getVisibility() == View.VISIBLE;
                if (hasMainWrap) {
                    mMainWrap.setVisibility(View.GONE);
                    mSubWrap.setVisibility(View.VISIBLE);
                }
                else {
                    mMainWrap.setVisibility(View.VISIBLE);
                    mSubWrap.setVisibility(View.GONE);
                }
                mHandler.postDelayed(new BannerToggleRunnable(mHandler, mMainWrap, mSubWrap), BANNER_SWITCHING_INTERVAL);
            } catch (Exception e) {
                // On any exception the main row is shown and no repost happens, which ends the
                // loop.
                if (mMainWrap != null && mSubWrap != null) {
                    mMainWrap.setVisibility(View.VISIBLE);
                    mSubWrap.setVisibility(View.GONE);
                }
            }
        }
    };

    protected Context mContext = null;
    /**
     * Container that receives the subclass layout; showBanner and hideBanner replace its layout
     * params to set the bottom margin.
     */
    protected ViewGroup mContent = null;
    protected ViewGroup mBanner = null;
    protected ViewGroup mDefaultToolbar = null;
    /**
     * Main-thread handler used by the banner toggle; onPause and onResume remove every callback
     * and message on it, so anything else posted here is dropped as well.
     */
    protected Handler mHandler = null;
    private DrawerFragment mDrawerFragment = null;

    private PermissionCallback mPermissionCallback = null;

    /**
     * Latest alarm status, written on the UI thread; the travel time handler reads its bus stop
     * index to choose the postfix wording.
     */
    private GetOffAlarmStatusResponseEvent mCurrentAlarmEvent = null;

    public static final int BANNER_SWITCHING_INTERVAL = 2000;
    /**
     * When set, the next onResume clears it and returns right after registering with the event bus
     * and the countdown view. That skips the status request, banner toggle, drawer profile update,
     * impression flush, token check and screen impression.
     */
    private boolean mSuppressGetOffAlarmEvent = false;

    private MaterialDialog mAlertDialog = null;
    private MaterialDialog mProgressDialog = null;

    /**
     * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
     */
    public static final long TOKEN_REFRESH_INTERVAL =  3 * 60 * 60 * 1000;

    // Check the last close time and will refresh token if necessary.
    private long mLastPausedTimestamp = 0;

    /**
     * Set at the end of onCreate and before each startActivityForResult call; the next onResume
     * calls onScreenImpression once and clears the flag.
     */
    private boolean mReserveScreenImpressionOnResume = false;

    /*Abstract*/
    protected abstract void preSetContentView();
    /**
     * Layout resource inflated into mContent after the base layout is set.
     */
    protected abstract int getContentViewResource();

    /**
     * Called last in onCreate, after the subclass views and the drawer are set up.
     */
    protected abstract void onInitCreated(Bundle savedInstanceState);
    /**
     * Read on every pause, resume and status event; when false, no toggle loop runs and alarm
     * status events are ignored.
     */
    protected abstract boolean useBottomBanner();
    protected abstract void registerView();
    /**
     * Called from onNewIntent after this activity is registered as the current one.
     */
    protected abstract void onNewIntentDelivered(Intent intent);
    /**
     * A null or empty name skips the analytics screen view log in onResume.
     */
    protected abstract String getScreenName();

    protected void onScreenImpression() {
        // Default empty
    }

    /*LifeCycle*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("---> onCreate: " + this);

        // Initialize variables
        mContext = this;
        mHandler = new Handler();

        // Set content view
        preSetContentView();
        // preSetContentView runs before this call, so views from the base layout cannot be found
        // from that hook yet.
        setContentView(R.layout.drawer_activity_base);

        // Register view handler
        registerBaseViewHandler();
        registerBaseViewListener();

        // Add content
        inflateContentView();

        // Toolbar
        setDefaultToolbar();

        // Register derived activity
        registerView();

        // Setup drawer
        setupDrawer();

        // Status bar color
        setStatusBarColor(ResourceUtils.getColor(R.color.black_01));

        // Initialized created
        onInitCreated(savedInstanceState);

        mReserveScreenImpressionOnResume = true;
    }

    @Override
    protected void onDestroy() {
        Logger.debug("---> onDestroy: " + this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long press on back returns to the main screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing main screen, finishing the
            // activities above it, instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("---> onNewIntent: " + this);

        // Register activity
        GlobalApplication.getInstance().setCurrentActivity(this);

        onNewIntentDelivered(intent);
    }

    @Override
    protected void onPause() {
        // Event
        EventBus.unregister(this);

        // Stop countdown timer on view
        CountDownTimeTextView.unregister();

        // Banner toggle
        if (useBottomBanner()) {
            // Passing null removes every pending callback and message, including the banner toggle
            // runnable.
            mHandler.removeCallbacksAndMessages(null);
        }
        // Unregister activity
        GlobalApplication.getInstance().setCurrentActivity(null);

        Logger.debug("---> onPause: " + this);

        if(mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }

        // Stored for the token refresh check in onResume.
        mLastPausedTimestamp = System.currentTimeMillis();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // With no callback set, every result goes to super.
        if (mPermissionCallback == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only request code 18 is interpreted here; any other code goes to super.
        switch (requestCode) {
            case 18: {
                // If the application handles the result itself, the callback is not told anything.
                if (GlobalApplication.getInstance().handlePermissionResult(this,
                        permissions, grantResults)) {
                    return;
                }

                // if user check on never show box, do the call back to the related functions depends on the rationale type
                for (int i = 0; i < permissions.length; i++) {
                    // Permanent denial takes priority: one denied permission with no rationale to
                    // show reports onDenied for the whole array, even if other permissions were
                    // denied with a rationale.
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        mPermissionCallback.onDenied(permissions);
                        return;
                    }
                }

                // Otherwise a denial that can still be explained reports onShowRationale. Empty
                // arrays pass both loops and reach onGranted.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED &&
                            ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        mPermissionCallback.onShowRationale(permissions);
                        return;
                    }
                }

                // every permission was granted
                mPermissionCallback.onGranted(permissions);

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("---> onResume: " + this);
        // Register activity
        GlobalApplication.getInstance().setCurrentActivity(this);

    // Add log analytics
        String screenName = getScreenName();
        if(!TextUtils.isEmpty(screenName)) {
            AnalyticsLogger.logScreenView(screenName);
        }

        // The banner starts hidden on each resume and reappears only when a status event shows it.
        hideBanner();

        // Event
        EventBus.register(this);

        // Start countdown timer on view
        CountDownTimeTextView.register();

        if (mSuppressGetOffAlarmEvent) {
            mSuppressGetOffAlarmEvent = false;
            return;
        }
        // The reply arrives through onEvent(GetOffAlarmStatusResponseEvent), which shows or hides
        // the banner.
        EventBus.requestGetOffAlarmStatus();

        // Banner toggle
        if (useBottomBanner()) {
            final ViewGroup mainBannerWrap = (ViewGroup) mBanner.findViewById(R.id.main_banner_wrap);
            final ViewGroup subBannerWrap = (ViewGroup) mBanner.findViewById(R.id.sub_banner_wrap);

            // Clearing first ensures that only one toggle loop runs, even if resume happens
            // without a matching pause.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new BannerToggleRunnable(mHandler, mainBannerWrap, subBannerWrap), BANNER_SWITCHING_INTERVAL);
        }

        //drawer profile update
        mDrawerFragment.updateProfile();

        //flush the screen impression queue
        ScreenImpressionTracker.getInstance().flush();

        // A zero timestamp means no pause has happened, so the first resume after create never
        // refreshes. Example: a pause of 3 h 5 min is 11,100,000 ms ≥ 10,800,000, so the token is
        // refreshed.
        if (mLastPausedTimestamp  > 0  && (System.currentTimeMillis() - mLastPausedTimestamp)  >=  TOKEN_REFRESH_INTERVAL) {
            // Refresh the token after a pause longer than the refresh interval.
            AccountManager.Companion.refreshToken();
        }

        if (mReserveScreenImpressionOnResume) {
            mReserveScreenImpressionOnResume = false;
            onScreenImpression();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.debug("---> onStart: " + this);
    }

    @Override
    protected void onStop() {
        Logger.debug("---> onStop: " + this);

        super.onStop();
    }

    @Override
    public void startActivity(Intent intent) {
        // Runs the beforeStartActivity hook before each call to this overload; subclasses override
        // the hook to act before leaving.
        beforeStartActivity();
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // Makes the next resume report a screen impression again once the started activity
        // returns.
        mReserveScreenImpressionOnResume = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode, @Nullable Bundle options) {
        // A fragment that starts an activity sets its own impression flag, and the activity's flag
        // is left unchanged.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).reserveScreenImpressionOnNextResume();
        }
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    protected void beforeStartActivity() {
    }

    /*Private*/
    private void inflateContentView() {
        // Inflating with mContent as the parent gives the root proper layout params; attachToRoot
        // is false, so addView attaches it as a single child.
        View contentView = LayoutInflater.from(mContext).inflate(
                getContentViewResource(), mContent, false);
        mContent.addView(contentView);
    }

    private void registerBaseViewHandler() {
        mContent = (ViewGroup) findViewById(R.id.activity_content);
        mBanner = (ViewGroup) findViewById(R.id.banner);

        // Setup drawer handler
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer);
    }

    private void registerBaseViewListener() {
        // Register banner listener
        mBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the banner logs an analytics event and opens the alarm detail
                // screen; the transition override must follow startActivity to apply to it.
                AnalyticsLogger.logEvent("KBE-ArrivalAlarm-Layer", "Layer-Type", "true");
                Intent intent = new Intent(mContext, GetOffAlarmActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slid_to_top, R.anim.stay);
            }
        });
    }

    private void setupDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerFragment.setDrawerLayout(drawerLayout);
    }

    /*toolbar*/
    private void setDefaultToolbar() {
        // The default toolbar is optional in the layout, but when present its back button must
        // exist, since it is used without a null check.
        mDefaultToolbar = (ViewGroup) findViewById(R.id.default_toolbar);
        if(mDefaultToolbar != null) {
            View toolbarBackButton = mDefaultToolbar.findViewById(R.id.back_button);

            toolbarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    protected void setStatusBarColor(int color) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    /*Public*/
    public DrawerFragment getDrawerFragment() {
        return mDrawerFragment;
    }

    @Override
    public synchronized void onEvent(AccountStatusChangedEvent event) {
        // Account and region changes both just refresh the drawer profile; the check returns
        // quietly if no drawer fragment was found in the layout.
        if (mDrawerFragment == null) {
            return;
        }

        mDrawerFragment.updateProfile();
    }

    @Override
    public synchronized void onEvent(AutoDetectedRegionChangedEvent event) {
        if (mDrawerFragment == null) {
            return;
        }

        mDrawerFragment.updateProfile();
    }

    @Override
    public void setPermissionCallback(PermissionCallback callback) {
        this.mPermissionCallback = callback;
    }

    /*GetOffAlarmEventListener*/
    @Override
    public synchronized void onEvent(final GetOffAlarmStatusResponseEvent event) {
        if (!useBottomBanner()) {
            return;
        }

        if (event == null) {
            return;
        }

        // View changes go through runOnUiThread, which runs them at once when already on the UI
        // thread and posts them otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mCurrentAlarmEvent = event;

                // 해지 / 목적지 도착 역 통과
                if (event.getServiceEnded() || event.getTravelBusStops() == null) {
                    hideBanner();
                    return;
                }

                // Stops still to travel. For example, 10 stops with current index 8 gives 2, and 2
                // - 1 = 1 ≤ 1 selects the alert mascot animation; index 7 gives 3 and the normal
                // animation.
                int remainingBusStops = event.getTravelBusStops().size()
                        - event.getCurrentBusStopItemIndex();

                showBanner();
                setBannerColor(ResourceUtils.getBusTypeColor(
                        event.getBus().getType()));
                setMainBannerMessage(event.getMainBannerMessage());
                setSubBannerMessage(event.getSubBannerMessage());
                setBannerFriends(event.getFriendsType(), remainingBusStops - 1 <= 1);

                // Cleared only when the banner is shown; the hide path returns before this line.
                EventBus.setGetOffAlarmStatusPending(false);
            }
        });
    }

    @Override
    public synchronized void onEvent(final GetOffAlarmSpeedLinkResponseEvent event) {
    }

    @Override
    public void onEvent(final GetOffAlarmTravelTimeResponseEvent event) {
        if (event == null) {
            return;
        }

        // Views are looked up on the calling thread and captured for the UI runnable; this needs
        // mBanner, which onCreate sets.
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
                // A missing or invalid travel time hides the row and resets the countdown view.
                if (travelTime != null && travelTime.isValid()) {
                    travelTimeWrap.setVisibility(View.VISIBLE);

                    int travelTimeLeftInSeconds;
                    // Without an entry timestamp, the raw estimate is shown as static whole
                    // minutes. With one, the seconds elapsed since entering the last stop are
                    // subtracted and a live countdown starts.
                    if (event.getLastBusStopEnteredTimeStamp() <= 0) {
                        // Bus is arriving or has not entered the station yet
                        travelTimeLeftInSeconds = travelTime.getTravelTime();

                        // Round to the nearest minute, at least one.
                        int minutes = (travelTimeLeftInSeconds + 30) / 60;
                        // Rounding examples: 89 s gives (89 + 30) / 60 = 1, 90 s gives 2, and 20 s
                        // gives 0, which is raised to 1.
                        minutes = minutes < 1 ? 1 : minutes;

                        // Set Timer
                        travelTimeView.reset();
                        travelTimeView.setText(String.valueOf(minutes));
                    } else {
                        long currentTime = System.currentTimeMillis();
                        // Example: an estimate of 300 s with the stop entered 120,500 ms ago gives
                        // 120 s elapsed and a 180 s countdown; once the estimate has passed, the
                        // result is negative.
                        long secondsFromLastBusStopEntered = (currentTime
                                - event.getLastBusStopEnteredTimeStamp()) / 1000;

                        travelTimeLeftInSeconds = travelTime.getTravelTime()
                                - (int) secondsFromLastBusStopEntered;

                        // Use Timer
                        travelTimeView.setFormatter(CountDownColor.DEFAULT);
                        travelTimeView.startCountdown(travelTimeLeftInSeconds);
                    }

                    // Set output format
                    String postfixFormat = ResourceUtils.getString(R.string.get_off_alarm_content_travel_time_postfix_type_2);
                    // Type 2 wording is the default; type 1 is used when the stored status has a
                    // bus stop index of 0 or more.
                    if (mCurrentAlarmEvent != null) {
                        if (mCurrentAlarmEvent.getCurrentBusStopItemIndex() > -1) {
                            postfixFormat = ResourceUtils.getString(R.string.get_off_alarm_content_travel_time_postfix_type_1);
                        }
                    }
                    // Set hint with minute
                    int travelTimeInMinutes = (travelTimeLeftInSeconds / 60);

                    // Integer division truncates, so 119 s reads as 1 minute. Any value of one
                    // minute or less, including negative time, uses the quantity 1 plural form.
                    if (travelTimeInMinutes <= 1) {
                        travelTimePostfix.setText(String.format(postfixFormat,
                                ResourceUtils.getQuantityString(R.plurals.minutes_string, 1)));
                    } else {
                        travelTimePostfix.setText(String.format(postfixFormat,
                                ResourceUtils.getQuantityString(R.plurals.minutes_string, travelTimeInMinutes)));
                    }
                } else {
                    travelTimeWrap.setVisibility(View.GONE);

                    // Set Timer
                    travelTimeView.reset();
                }
            }
        });
    }

    @Override
    public void onEvent(final GetOffAlarmSectionInfoResponseEvent event) {
    }

    /*Setter*/
    protected void setSuppressGetOffAlarmEvent(boolean suppressGetOffAlarmEvent) {
        mSuppressGetOffAlarmEvent = suppressGetOffAlarmEvent;
    }

    /*Setter*/
    public void setBannerFriends(GetOffAlarmService.Mascot mascot, boolean isRedBanner) {
        // Sets the alert or normal mascot animation as the icon background. The animation is
        // started in a runnable posted to the view, and the cast needs the background to be an
        // AnimationDrawable.
        final View friends = mBanner.findViewById(R.id.banner_ico);

        if (isRedBanner) {
            friends.setBackgroundResource(ResourceUtils.getMascotAlertAnimation(mascot));
        }
        else {
            friends.findViewById(R.id.banner_ico).setBackgroundResource(ResourceUtils.getMascotAnimation(mascot));
        }

        friends.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) friends.getBackground();
                frameAnimation.start();
            }
        });
    }

    public void setBannerColor(int color) {
        mBanner.setBackgroundColor(color);
    }

    public void setMainBannerMessage(String message) {
        TextView mainBannerMessageView = (TextView) mBanner.findViewById(R.id.banner_main_message);
        mainBannerMessageView.setText(message);

        // An empty message also switches straight to the sub row, as the toggle loop does for
        // empty text.
        if (TextUtils.isEmpty(message)) {
            mBanner.findViewById(R.id.main_banner_wrap).setVisibility(View.GONE);
            mBanner.findViewById(R.id.sub_banner_wrap).setVisibility(View.VISIBLE);
        }
    }

    public void setSubBannerMessage(String message) {
        TextView subBannerMessageView = (TextView) mBanner.findViewById(R.id.banner_sub_message);
        subBannerMessageView.setText(message);
    }

    public void showBanner() {
        // Reserves the banner height as a bottom margin on the content so the banner does not
        // cover it; new MATCH_PARENT params replace any earlier ones, and hideBanner sets the
        // margin back to zero.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int bottomBannerHeight = getResources().getDimensionPixelSize(R.dimen.common_bottom_banner_height);
        params.setMargins(0, 0, 0, bottomBannerHeight);
        mContent.setLayoutParams(params);

        mBanner.setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        mContent.setLayoutParams(params);

        mBanner.setVisibility(View.GONE);
    }

    public boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Checks each running service the system reports for an exact class name match, and
        // returns false if none matches.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void notifyPermissionGranted(String[] permissions) {
        // Lets other code report a grant directly without going through
        // onRequestPermissionsResult; nothing happens when no callback is set.
        if (mPermissionCallback != null) {
            mPermissionCallback.onGranted(permissions);
        }
    }

    private void showAlert(String msg) {
        showAlert(msg, false);
    }

    // 다이얼로그 생성 알림 완료 후 finish
    protected void showAlert(String msg, final boolean finishWhenConfirm) {

        // Keeps one alert at a time: a showing alert is dismissed and replaced by the new one.
        if(mAlertDialog != null && mAlertDialog.isShowing() ) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if (isFinishing()) {
            return;
        }

        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

            builder.content(msg);
            builder.positiveText(
                    R.string.confirm);
            builder.onPositive(
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The finishing check stops finish from running again when the
                            // activity is already closing.
                            if (finishWhenConfirm && !isFinishing()) {
                                finish();
                            }
                        }
                    });

            builder.cancelable(true);
            builder.positiveColorRes(
                    R.color.red_02);
            builder.negativeColorRes(
                    R.color.red_02);
            builder.contentColorRes(
                    R.color.gray_07);

            mAlertDialog = builder.build();
            mAlertDialog.show();
        } catch (Exception e) {
        }
    }

    protected void showProgressDialog(String msg) {
        if (isFinishing()) {
            return;
        }

        // A progress dialog that is already showing is kept, and its message is not updated.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.progress(true, 0);
            builder.widgetColorRes(R.color.red_01);
            // A null or empty message falls back to the generic processing string.
            if (TextUtils.isEmpty(msg)) {
                builder.content(R.string.processing);
            } else {
                builder.content(msg);
            }
            builder.contentColorRes(R.color.gray_07);
            // Not cancelable, so it stays until dismissProgressDialog or onPause dismisses it.
            builder.cancelable(false);

            mProgressDialog = builder.build();
            mProgressDialog.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void setDefaultToolbarTitle(String title) {
        if (mDefaultToolbar != null) {
            TextView titleView = (TextView) mDefaultToolbar.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
                // The selected state lets a marquee title scroll when the layout sets marquee
                // ellipsizing.
                titleView.setSelected(true);
            }
        }
    }

    /**
     * Works like the one-argument overload and also sets the title color.
     */
    protected void setDefaultToolbarTitle(String title, int color) {
        if (mDefaultToolbar != null) {
            TextView titleView = (TextView) mDefaultToolbar.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
                titleView.setTextColor(color);
                titleView.setSelected(true);
            }
        }
    }
}
