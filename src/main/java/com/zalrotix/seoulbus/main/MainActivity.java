/*
 * Hosts the home fragment and sends each entry into the app to the screen it asks for.
 * onInitCreated and onNewIntentDelivered split on the intent. View-action intents go through
 * handleUri, which reads query parameters from two URI schemes and, once StopBusLoader resolves
 * the ids, opens a stop, route or alarm screen. Other intents have their extras turned by
 * buildLaunchAction into a deferred Runnable keyed by StartDestination. A launch marked
 * from_splash also checks terms and session validity. The static mainActive flag is set in
 * onInitCreated and cleared by finish or onDestroy, and the drawer menu and the back key are
 * handled here as well.
 */
package com.zalrotix.seoulbus.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.agreement.AgreementActivity;
import com.zalrotix.seoulbus.alarm.AlarmActivity;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmActivity;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.alarm.sche.ScheListActivity;
import com.zalrotix.seoulbus.alarm.sche.SchePopupActivity;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.bus.BusDetailActivity;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import com.zalrotix.seoulbus.common.NoticeWebViewActivity;
import com.zalrotix.seoulbus.common.ScreenTracker;
import com.zalrotix.seoulbus.common.StopBusLoader;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.base.BaseDrawerActivity;
import com.zalrotix.seoulbus.event.CheckCompletedEvent;
import com.zalrotix.seoulbus.home.HomeFragment;
import com.zalrotix.seoulbus.home_editor.HomeEditorActivity;
import com.zalrotix.seoulbus.http.task.FetchTermsTask;
import com.zalrotix.seoulbus.login.KakaoLoginPopupActivity;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.TermsResult;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.setting.RegionSettingActivity;
import com.zalrotix.seoulbus.setting.SettingActivity;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.kakao.tiara.data.Click;

import api.BusStopApi;

import banner.BottomBannerFragment;

import callback.ArrivalCallback;

import crash.CrashReporter;


import eventbus.EventBus;

import navigation.ResumeType;

import api.ApiUrls;

import prefs.AppPreferences;
import prefs.LatestVersionInfo;
import prefs.Preferences;

import repository.AppWidgetConfigRepository;

import util.JsonUtil;
import util.LifecycleHelper;
import util.ResourceUtils;
import util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import sidemenu.SideMenuListener;

public class MainActivity extends BaseDrawerActivity implements DrawerFragment.DrawerCallback, SideMenuListener {

    /**
     * Shared by all instances and read through isMainActive(). It is true from onInitCreated until
     * finish() or onDestroy() clears it.
     */
    private static boolean mainActive;
    public static boolean isMainActive() {
        return mainActive;
    }

    /**
     * Launch targets travel as an int under the ESUS extra. buildLaunchAction acts only on ALARM,
     * GET_OFF_BANNER and SCHE_POPUP, so MAIN and BUSSTOP_DETAIL open nothing on top of the home
     * screen.
     */
    public enum StartDestination {
        MAIN(0),
        ALARM(1),
        GET_OFF_BANNER(2),
        BUSSTOP_DETAIL(3),
        SCHE_POPUP(4); // 스케줄알람

        public final int code;

        StartDestination(int code) {
            this.code = code;
        }

        /**
         * Any code outside 0 to 4 falls back to MAIN. For example, a value of 7 opens nothing
         * extra.
         */
        public static StartDestination fromCode(int code) {
            switch (code) {
                case 0:
                    return MAIN;
                case 1:
                    return ALARM;
                case 2:
                    return GET_OFF_BANNER;
                case 3:
                    return BUSSTOP_DETAIL;
                case 4:
                    return SCHE_POPUP;
                default:
                    return MAIN;
            }
        }
    }

    /**
     * The referrer is added only when it is non-empty, while the action is always logged.
     */
    private void trackUriScheme(String referrer, String action) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(referrer)) {
            params.put("referrer", referrer);
        }
        params.put("action", action);
        AnalyticsLogger.logEventWithParams("KBE-URI-Scheme", params);
    }

    /**
     * fetchAppCheck runs before the null check, so a view intent without data still triggers it.
     * The share-link scheme always opens a stop detail. The app's own scheme dispatches on the
     * host to stop detail, alarm or route detail, and an unmatched host leads only to the widget
     * update below. Any other scheme is ignored.
     */
    private void handleUri(Uri uri) {
        GlobalApplication.getInstance().fetchAppCheck();

        if (uri == null) {
            return;
        }

        String scheme = uri.getScheme();
        String host = uri.getAuthority();
        String referrer = uri.getQueryParameter("referrer");

        if (TextUtils.equals(scheme, getString(R.string.kakao_link_scheme))) {
            trackUriScheme("kakaolink", "busstop");

            String stopId = uri.getQueryParameter("stopid");
            openBusStopFromLink(stopId);
        } else if (TextUtils.equals(scheme, getString(R.string.kakaobus_scheme))) {
            String stopId = uri.getQueryParameter("stopid");
            String lineId = uri.getQueryParameter("lineid");
            String boardingOrder = uri.getQueryParameter("order");
            String appWidgetId = uri.getQueryParameter("app_widget_id");
            String updateType = uri.getQueryParameter("update_type");

            // Integer.valueOf throws on a null or non-numeric value, and the catch leaves -1. For
            // example, order=3 gives 3, while a missing order or order=abc gives -1.
            int order = -1;
            try {
                order = Integer.valueOf(boardingOrder);
            } catch (Exception e) {
                // ignore
            }

            int appWidgetIdInt = -1;
            try {
                appWidgetIdInt = Integer.valueOf(appWidgetId);
            } catch (Exception e) {
                // ignore
            }

            if (TextUtils.equals(host, getString(R.string.kakaobus_host_busstop))) {
                trackUriScheme(referrer, "busstop");
                openBusStopDetail(stopId, lineId, order);
            } else if (TextUtils.equals(host, getString(R.string.kakaobus_host_alarm))) {
                trackUriScheme(referrer, "alarm");
                openAlarm(stopId, lineId, order);
            } else if (TextUtils.equals(host, getString(R.string.kakaobus_host_bus))) {
                trackUriScheme(referrer, "bus");
                openBusDetail(lineId, stopId, order);
            }

            // This runs independently of the host branch. A link carrying app_widget_id=5 and
            // update_type=busstop stores the stop on widget 5's config as well as opening any
            // screen.
            if (appWidgetIdInt != -1 && TextUtils.equals(updateType, "busstop")) {
                applyFavoriteStop(appWidgetIdInt, stopId);
            }
        }
    }

    /**
     * Both ids are required; if either is empty, the method returns before the progress dialog
     * appears. Both the stop and the route must resolve, or a toast says which one is missing. The
     * order is passed through unchanged, so it may be -1.
     */
    private void openAlarm(String stopId, String lineId, int order) {
        if (TextUtils.isEmpty(stopId) || TextUtils.isEmpty(lineId)) {
            return;
        }

        showProgressDialog(null);
        StopBusLoader.load(stopId, lineId, new StopBusLoader.BusLookupListener() {
            @Override
            public void onLoaded(final BusStop stop, final Bus bus) {
                dismissProgressDialog();
                if (stop == null) {
                    ToastUtils.show(R.string.favorite_no_bus_at_stop);
                    return;
                } else if (bus == null) {
                    ToastUtils.show(R.string.favorite_route_is_no_longer_in_service);
                    return;
                }

                Intent intent = new Intent(MainActivity.this, AlarmActivity.class);
                intent.putExtra("EB", bus.serialize());
                intent.putExtra("EBS", stop.serialize());
                intent.putExtra("EO", order);

                // The load is asynchronous, so the activity may already be finishing when it
                // returns; in that case the screen is not started.
                if (!isFinishing()) {
                    startActivity(intent);
                }
            }

            @Override
            public void onFailed() {
                // A failure only hides the dialog, and no message is shown.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Only the route id is required. The stop is optional, and when it resolves it is attached
     * together with the order.
     */
    private void openBusDetail(String lineId, String stopId, int order) {
        if (TextUtils.isEmpty(lineId)) {
            return;
        }

        showProgressDialog(null);
        StopBusLoader.load(stopId, lineId, new StopBusLoader.BusLookupListener() {
            @Override
            public void onLoaded(BusStop stop, Bus bus) {
                dismissProgressDialog();
                if (bus == null) {
                    ToastUtils.show(R.string.favorite_route_is_no_longer_in_service);
                    return;
                }

                Intent intent = new Intent(MainActivity.this, BusDetailActivity.class);
                intent.putExtra("EB", bus.serialize());

                if (stop != null) {
                    intent.putExtra("ESB", stop.serialize());
                    intent.putExtra("ESO", order);
                }

                if (!isFinishing()) {
                    startActivity(intent);
                }
            }

            @Override
            public void onFailed() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * This mirrors openBusDetail with the roles swapped: the stop is required, and the route and
     * order are attached only when the route also resolves.
     */
    private void openBusStopDetail(String stopId, String lineId, int order) {
        if (TextUtils.isEmpty(stopId)) {
            return;
        }

        showProgressDialog(null);
        StopBusLoader.load(stopId, lineId, new StopBusLoader.BusLookupListener() {
            @Override
            public void onLoaded(BusStop stop, Bus bus) {
                dismissProgressDialog();
                if (stop == null) {
                    ToastUtils.show(R.string.favorite_no_bus_at_stop);
                    return;
                }

                Intent intent = new Intent(MainActivity.this, BusStopDetailActivity.class);
                intent.putExtra("EBS", stop.serialize());

                if (bus != null) {
                    intent.putExtra("ESBUS", bus.serialize());
                    intent.putExtra("ESO", order);
                }

                if (!isFinishing()) {
                    startActivity(intent);
                }
            }

            @Override
            public void onFailed() {
                dismissProgressDialog();
            }
        });
    }

    private void openKakaoLogin() {
        startActivity(new Intent(this, KakaoLoginPopupActivity.class));
    }

    /**
     * Returns null when no launch action applies. That covers MAIN and BUSSTOP_DETAIL,
     * GET_OFF_BANNER while the get-off service is not running, and any exception, including a null
     * bundle failing at containsKey. The whole bundle is forwarded as extras to the target screen,
     * and the caller runs the Runnable on the UI thread.
     */
    private Runnable buildLaunchAction(Bundle bundle) {
        Runnable r = null;
        try {
            StartDestination start = StartDestination.MAIN;
            if (bundle.containsKey("ESUS")) {
                start = StartDestination.fromCode(bundle.getInt("ESUS"));
            }
            if (start == StartDestination.ALARM) {
                final Intent intent = new Intent(this, AlarmActivity.class);
                intent.putExtras(bundle);
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            startActivity(intent);
                        }
                    }
                };
            } else if (start == StartDestination.GET_OFF_BANNER) {
                if (isServiceRunning(GetOffAlarmService.class.getName())) {
                    final Intent intent = new Intent(this, GetOffAlarmActivity.class);
                    intent.putExtras(bundle);
                    // The flag is set as soon as the get-off screen is chosen, before the Runnable
                    // runs.
                    setSuppressGetOffAlarmEvent(true);

                    r = new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            startActivity(intent);
                        }
                    };
                }
            }
            else if(start == StartDestination.SCHE_POPUP){
                final Intent intent = new Intent(this, SchePopupActivity.class);
                intent.putExtras(bundle);
                r = new Runnable() {
                    @Override
                    public void run() {
                        // Request code 30801 is matched in onActivityResult, where an OK result
                        // finishes this activity too.
                        startActivityForResult(intent, 30801);
                    }
                };
            }
        } catch (Exception e) {
            //do nothing
        }
        return r;
    }

    /**
     * Assigned in onInitCreated. onPause, onBackPressed and onScreenImpression all use it without
     * a null check.
     */
    private FragmentManager fragmentManager = null;
    /**
     * True during the 2-second window after a first back press; a second press inside that window
     * exits.
     */
    private boolean exitPending = false;

    /**
     * Reuses the fragment found by tag when one already exists, so the home fragment is never
     * added twice.
     */
    private void showHomeFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment main = fragmentManager.findFragmentByTag(HomeFragment.FAVORITE_KEY);
        if (main == null) {
            transaction.add(R.id.main_container, HomeFragment.newInstance(), HomeFragment.FAVORITE_KEY);
        } else {
            transaction.show(main);
        }
        transaction.commit();
    }

    /**
     * Runs only for a logged-in user with a session token. On success the result is parsed. If it
     * is not new, the agreement screen opens when needToShowTerms compares it against the stored
     * max term id, and queued events are then flushed. A parse failure is reported and returns
     * before the flush.
     */
    private void checkTerms() {
        if (!UserSession.instance.isLoggedIn()) {
            return;
        }

        String sessKey = UserSession.instance.getSessionToken();
        if (sessKey == null) {
            return;
        }

        // 세션만료체크
        new FetchTermsTask(new ArrivalCallback() {
            @Override
            public void onResponse(String result) {
                TermsResult terms = null;
                try {
                    terms = JsonUtil.fromJson(result, TermsResult.class);
                } catch (Exception e) {
                    CrashReporter.report(e);
                }
                if (terms == null) {
                    return;
                }

                if (!terms.isNew()) {
                    if (terms.needToShowTerms(Preferences.getMaxTermMetaId(), false)) {
                        startActivity(new Intent(MainActivity.this, AgreementActivity.class)
                                .putExtra("RESUME_TYPE", ResumeType.Main));
                    }
                }
                EventBus.flush();
            }

            @Override
            public void onError(ApiError error) {
                // 세션만료오류
                if (error.getCode() == 4205) {
                    // Only code 4205 reaches this branch: the user is logged out and queued events
                    // are discarded. Any other error is ignored.
                    ToastUtils.show(R.string.login_error_bus_session_closed);
                    UserSession.instance.logout();
                    EventBus.clear();
                }
            }
        }, sessKey).execute();
    }

    /**
     * Fetches the stop asynchronously and stores it as the favorite stop in the given widget's
     * config. Any exception during parsing, lookup or saving is swallowed, and the config stays as
     * it was.
     */
    private void applyFavoriteStop(final int appWidgetId, final String stopId) {
        BusStopApi api = new BusStopApi(stopId, new ArrivalCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    BusStop bs = JsonUtil.fromJson(result, BusStop.class);
                    AppWidgetConfigHolder holder = AppWidgetConfigRepository.get(appWidgetId);
                    holder.getItem().setBusStop(bs.toFavoriteBusStopItem());
                    AppWidgetConfigRepository.save(holder);
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
        api.execute();
    }

    @Override
    public void finish() {
        // Cleared here as well as in onDestroy, so isMainActive turns false as soon as finishing
        // starts.
        mainActive = false;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the schedule popup started with 30801 can close the main screen this way, and only
        // with an OK result.
        if(requestCode == 30801 && resultCode == RESULT_OK){
            finish();
        }
    }

    /**
     * A back press first closes an open drawer, then hides a bottom banner, and only after that
     * arms the double-press exit.
     */
    @Override
    public void onBackPressed() {
        if (getDrawerFragment() != null && getDrawerFragment().isDrawerOpen()) {
            getDrawerFragment().closeDrawer();
            return;
        }

        BottomBannerFragment bottomFragment = (BottomBannerFragment) fragmentManager.findFragmentByTag(BottomBannerFragment.TAG);
        if (bottomFragment != null) {
            bottomFragment.hide(true);
            return;
        }

        if (!exitPending) {
            exitPending = true;
            // The flag is re-armed after 2000 ms. A second press at 1500 ms logs the end event and
            // exits; one at 2500 ms just shows the toast again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);

            ToastUtils.show(R.string.press_back_again_to_exit);
        } else {
            AnalyticsLogger.logEvent("KBE-End");
            super.onBackPressed();
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_main;
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected void registerView() {
    }

    @Override
    protected void beforeStartActivity() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true keeps the options menu enabled.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the lifecycle helper that onInitCreated or onEvent may have registered.
        mainActive = false;
        LifecycleHelper.instance.release();
        super.onDestroy();
    }

    @Override
    public void onEvent(CheckCompletedEvent event) {
        // Registers only when the app has no bottom banner, the same condition that onInitCreated
        // uses.
        if (!GlobalApplication.getInstance().hasBottomBanner) {
            LifecycleHelper.instance.register(MainActivity.this, true);
        }
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // Order matters here. The fragment manager must be set before showHomeFragment, and the
        // home fragment is in place before any deep link or launch action opens a screen on top of
        // it.
        if (!GlobalApplication.getInstance().hasBottomBanner) {
            LifecycleHelper.instance.register(MainActivity.this, true);
        }

        exitPending = false; // 종료요청플래그 초기화

        mainActive = true;

        fragmentManager = getSupportFragmentManager();
        showHomeFragment();

        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        // View intents take the URI path; all other intents go through the launch extras.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            handleUri(uri);
        } else {
            Runnable r = buildLaunchAction(intent.getExtras());
            if (r != null) {
                runOnUiThread(r);
            }
        }

        // 세션만료체크
        if (intent.getBooleanExtra("from_splash", false)) {
            // The extra is removed so the terms check runs only once for this intent object.
            intent.removeExtra("from_splash");
            checkTerms();
        }
    }

    @Override
    protected boolean useBottomBanner() {
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // With the preference set, a long back press opens the developer screen, and a failure to
        // start it is ignored. The long press is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppPreferences.getBoolean("dev_mode_on_long_press", false)) {
                try {
                    startActivity(new Intent(this, DevActivity.class));
                } catch (Exception e) {
                    // do nothing
                }
            }
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
        // Uses the same routing as onInitCreated, but without the home fragment setup or the terms
        // check.
        if (intent == null) {
            return;
        }

        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            handleUri(uri);
        } else {
            Runnable r = buildLaunchAction(intent.getExtras());
            if (r != null) {
                runOnUiThread(r);
            }
        }
    }

    @Override
    protected void onPause() {
        // The banner removal is executed immediately, so the fragment is gone before the activity
        // pauses. Screen tracking stops along with it.
        BottomBannerFragment bottomFragment = (BottomBannerFragment) fragmentManager.findFragmentByTag(BottomBannerFragment.TAG);
        if (bottomFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(bottomFragment);
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }

        ScreenTracker.stop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ScreenTracker.start();
    }

    @Override
    protected void onScreenImpression() {
        // The instanceof check also excludes null. Auto-refresh is updated only while the fragment
        // is attached.
        final Fragment frgHome = fragmentManager.findFragmentByTag(HomeFragment.FAVORITE_KEY);

        if (frgHome instanceof HomeFragment) {
            if (!frgHome.isDetached()) {
                ((HomeFragment) frgHome).updateAutoRefresh();
            }
        }
    }

    @Override
    public void onMenuSelected(final DrawerFragment.MenuItem item) {
        Intent i = null;
        switch (item) {
            case ACCOUNT_INFO:
                if (!UserSession.instance.isLoggedIn()) { // to login
                    openKakaoLogin();
                }
                break;

            case REGION_SETTING:
                AnalyticsLogger.logClick("KBE-SideMenu-Click", "Click-Type", "CitySetting");
                i = new Intent(this, RegionSettingActivity.class);
                break;

            case FAVORITE_EDITING:
                AnalyticsLogger.logClick("KBE-SideMenu-Click", "Click-Type", "HomeSetting");
                i = new Intent(this, HomeEditorActivity.class);
                break;

            case NOTICE: {
                i = new Intent(this, NoticeWebViewActivity.class);

                // Any language other than ko maps to en; for example, ja appends the en path to
                // the notice URL.
                String region = TextUtils.equals(GlobalApplication.getLanguage(), "ko") ? "ko" : "en";
                String uri = Uri.parse(ApiUrls.NOTICE_URL).buildUpon().appendPath(region).build().toString();
                i.putExtra("title", ResourceUtils.getString(R.string.sliding_drawer_notice));
                i.putExtra("url", uri);

                // 로그
                AnalyticsTracker.trackClick("banner", "notice", "배너_클릭", new Click.Builder()
                        .layer1("공지사항_이미지_클릭")
                        .clickUrl(uri)
                        .build(), null);

                // Stores the latest version info, then asks the home fragment to redraw its menu
                // icon so the icon reflects the stored value.
                AppPreferences.saveLatestVersion(LatestVersionInfo.get());

                HomeFragment frgHome = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.FAVORITE_KEY);

                if (frgHome != null) {
                    frgHome.updateMenuIcon();
                }
                break;
            }

            case SETTING:
                AnalyticsLogger.logClick("KBE-SideMenu-Click", "Click-Type", "Setting");
                i = new Intent(this, SettingActivity.class);
                break;

            case SCHE_ALARM:
                AnalyticsLogger.logClick("KBE-SideMenu-Click", "Click-Type", "Notification");
                i = new Intent(this, ScheListActivity.class);
                break;

            default:
                break;
        }

        if (i != null) {
            final Intent target = i;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        startActivity(target);
                    }
                }
            }, 200);
        }
    }

    private void openBusStopFromLink(String stopId) {
        // A share link carries only a stop id, so no route is preloaded and the order is -1.
        openBusStopDetail(stopId, null, -1);
    }

    @Override
    public void onClosed() {
        // Opening and closing the drawer log the same event, with Open-Type set to true or false.
        AnalyticsLogger.logClick("KBE-SideMenu-Flick", "Open-Type", "false");
    }

    @Override
    public void onOpened() {
        AnalyticsLogger.logClick("KBE-SideMenu-Flick", "Open-Type", "true");
    }

    @Override
    public String getScreenName() {
        return "KBS-Home";
    }
}
