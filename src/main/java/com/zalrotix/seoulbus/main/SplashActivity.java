/*
 * Entry screen that logs startup analytics, runs a one-time favorites migration in the background
 * and applies a seasonal theme. It then hands off either to a video intro or to the main screen. A
 * logged-out user who has not seen the video goes to the video screen, whose result code decides
 * between closing and continuing. Everyone else reaches the main screen after a 500 ms delay. Deep
 * links with the launch host are logged here but not passed on.
 */
package com.zalrotix.seoulbus.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.SeasonManager;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.login.VideoSplashActivity;

import location.GetOffTracker;

import x0.FavoriteRepository;

import util.Logger;
import util.PackageUtils;

import executor.BackgroundExecutor;

import java.util.HashMap;
import java.util.Map;

import prefs.AppPreferences;

public class SplashActivity extends BaseActivity {

    /**
     * Guards logStartup against logging twice. Both onInitCreated and onNewIntentDelivered reset
     * it just before calling, so each of those calls logs once.
     */
    private boolean startLogged = false;
    private ViewGroup defaultSplash = null;
    private ViewGroup xmasSplash = null;
    private ViewGroup newYearSplash = null;

    private void logStartup() {
        if (startLogged) {
            return;
        }

        startLogged = true;
        boolean isLoggedIn = UserSession.instance.isLoggedIn();

        Map<String, String> startParams = new HashMap<String, String>();
        startParams.put("SeoulBus-Migrated", "false");
        startParams.put("Login", isLoggedIn ? "true" : "false");
        AnalyticsLogger.logEventWithParams("KBE-Start", startParams);

        // Records whether two other apps are installed, checked by package name.
        boolean hasKakaoMap = PackageUtils.isInstalled("net.daum.android.map");
        boolean hasKakaoMetro = PackageUtils.isInstalled("net.orizinal.subway");
        Map<String, String> appParams = new HashMap<String, String>();
        appParams.put("kakaomap", hasKakaoMap ? "true" : "false");
        appParams.put("kakaometro", hasKakaoMetro ? "true" : "false");
        AnalyticsLogger.logEventWithParams("KBE-apptracking", appParams);
    }

    private void logUriScheme(String referrer) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(referrer)) {
            params.put("referrer", referrer);
        }
        params.put("action", "none");
        AnalyticsLogger.logEventWithParams("KBE-URI-Scheme", params);
    }

    /**
     * After 500 ms, opens the main screen only if no other activity is in front; a null current
     * activity also proceeds. SINGLE_TOP with CLEAR_TOP reuses an existing main screen and clears
     * anything above it. The from_splash extra makes that screen run its terms check.
     */
    private void goToMain() {
        if (isFinishing()) {
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // skip if another activity is already in front
                Activity topActivity = GlobalApplication.getInstance().getCurrentActivity();
                if (topActivity != null && !(topActivity instanceof SplashActivity)) {
                    return;
                }

                final Intent main = new Intent(GlobalApplication.getInstance(), MainActivity.class);
                main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main.putExtra("from_splash", true);

                startActivity(main);
                // The transition override must follow startActivity to apply to this switch.
                overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                if (!isFinishing()) {
                    finish();
                }

                Logger.log("migration - open MainActivity");
            }
        }, 500);
    }

    /**
     * The result returns to onActivityResult under request code 3734.
     */
    private void goToVideoSplash() {
        Intent video = new Intent(this, VideoSplashActivity.class);
        video.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(video, 3734);
    }

    private void applyTheme() {
        // 크리스마스
        if (SeasonManager.getInstance().isXMasSeason()) {
            xmasSplash.setVisibility(View.VISIBLE);
        } else if (SeasonManager.getInstance().isNewYearSeason()) {
            newYearSplash.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 4023 closes the splash. Result 4024 records the video as seen, so it is not shown
        // again, and continues to the main screen. Any other result leaves the splash open.
        if (requestCode == 3734) {
            if (resultCode == 4023) {
                finish();
            } else if (resultCode == 4024) {
                AppPreferences.setVideoSeen(true);
                goToMain();
            }
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_splash;
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected void registerView() {
        defaultSplash = (ViewGroup) findViewById(R.id.default_splash);
        xmasSplash = (ViewGroup) findViewById(R.id.x_mas_splash);
        newYearSplash = (ViewGroup) findViewById(R.id.new_year_splash);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops the pending delayed hand-off so it cannot fire after the activity is
            // destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        if (AppPreferences.needsMigration()) {
            // The flag is cleared before the background sync starts, so a sync that fails is not
            // retried on the next launch.
            AppPreferences.setNeedsMigration(false);
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    FavoriteRepository.syncAll();
                }
            });
        }
        //시즌 테마 확인 후, 테마 적용
        applyTheme();
        GlobalApplication.getInstance().fetchAppCheck();

        if (UserSession.instance.isLoggedIn()) {
            UserSession.instance.refreshSession();
        }

        // The link is only logged. The intent that goToMain builds carries no data, so the main
        // screen does not see the link.
        if ((getIntent() != null) && (getIntent().getData() != null)) {
            Uri uri = getIntent().getData();
            String scheme = uri.getScheme();
            String host = uri.getAuthority();
            String referrer = uri.getQueryParameter("referrer");

            if ((TextUtils.equals(scheme, getString(R.string.kakaobus_scheme))
                    && TextUtils.equals(host, getString(R.string.kakaobus_host_launch)))
                    || (TextUtils.equals(scheme, "seoulbus")
                    && TextUtils.equals(host, "favorites"))) {
                logUriScheme(referrer);
            }
        }

        // Reset so that the log fires even if an earlier call already set the flag.
        startLogged = false;
        logStartup();
        AppPreferences.increaseLaunchCount();

        GetOffTracker.setTracking(false);

        boolean isLoggedIn = UserSession.instance.isLoggedIn();
        // The video shows only to a logged-out user who has not seen it. A logged-in user skips it
        // even if it was never seen.
        boolean needShowVideo = !isLoggedIn && !AppPreferences.isVideoSeen();

        if (needShowVideo) {
            goToVideoSplash();
        } else {
            goToMain();
        }
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
        // A new intent logs the link and the startup again but does not start another hand-off.
        if ((intent != null) && (intent.getData() != null)) {
            Uri uri = intent.getData();
            String scheme = uri.getScheme();
            String host = uri.getAuthority();
            String referrer = uri.getQueryParameter("referrer");

            if ((TextUtils.equals(scheme, getString(R.string.kakaobus_scheme))
                    && TextUtils.equals(host, getString(R.string.kakaobus_host_launch)))
                    || (TextUtils.equals(scheme, "seoulbus")
                    && TextUtils.equals(host, "favorites"))) {
                logUriScheme(referrer);
            }
        }

        startLogged = false;
        logStartup();
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // consume long press of back key in splash
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
