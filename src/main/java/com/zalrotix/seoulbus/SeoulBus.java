/*
 * Drives the app's start-up and hosts its five tab screens. onCreate adds placeholder tabs, then
 * hands startupHandler to MiddleInitializer, whose messages set off a server check, an optional
 * data migration and finally setupTabs. setupTabs rebuilds the tabs with real fragment names. The
 * tab widget, the tab-change listener and backHandler share the suppressBackPop flag, so that
 * tapping the already selected tab pops its fragment stack. A local broadcast, a blinking hint on
 * the More tab and stored preference keys carry unread-notice state between the check response and
 * the UI.
 */
package com.zalrotix.seoulbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import io.fabric.sdk.android.Fabric;

import com.zalrotix.seoulbus.activities.KakaoBusUpdateSuggestionPopupActivity;
import com.zalrotix.seoulbus.activities.KakaobusComingSoonPopupActivity;
import com.zalrotix.seoulbus.activities.TabContentActivity;
import com.zalrotix.seoulbus.activities.base.ActivityLifecycleHelper;
import com.zalrotix.seoulbus.api.AccountApi;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.data.DataSetup;
import com.zalrotix.seoulbus.favorites.FavoriteManager;
import com.zalrotix.seoulbus.favorites.IntentPayload;
import com.zalrotix.seoulbus.fragments.factory.FragmentFactory;
import com.zalrotix.seoulbus.legacy.LegacyFavoriteSyncManager;
import com.zalrotix.seoulbus.middle.LoadCallback;
import com.zalrotix.seoulbus.middle.MiddleInitializer;
import com.zalrotix.seoulbus.middle.loader.LineLoader;
import com.zalrotix.seoulbus.middle.loader.StopLoader;
import com.zalrotix.seoulbus.migration.MigrationManager;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.res.CheckRequest;
import com.zalrotix.seoulbus.res.models.Check;
import com.zalrotix.seoulbus.res.models.Current;
import com.zalrotix.seoulbus.res.models.Notice;
import com.zalrotix.seoulbus.http.task.HttpTask;
import api.ApiUrls;
import com.zalrotix.util.NetworkUtil;
import prefs.AppPreferences;
import executor.BackgroundExecutor;
import com.crashlytics.android.Crashlytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Tab order is a contract for the rest of this class: index 0 is favorites, which onNewIntent
 * switches to, and index 4 is the More tab, which showMoreHint and noticeReceiver touch by
 * position.
 */
public class SeoulBus extends TabActivity {

    /**
     * Receives the activity's onCreate, onStart, onStop, onResume, onPause and onDestroy calls,
     * and gets first refusal on menu items.
     */
    private ActivityLifecycleHelper lifecycleHelper;
    /**
     * Set by the tab-change listener and cleared by backHandler, so one tab switch cancels exactly
     * one pending back-pop message.
     */
    boolean suppressBackPop = false;

    /**
     * The default shared preferences of the application object, assigned in onCreate; every
     * handler below reads it, so no message may arrive before onCreate.
     */
    SharedPreferences preferences;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground.
     */
    private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // noticeId is only set once a check response has been handled in case 20003; before
            // that, nothing is written to preferences.
            if (noticeId != null) {
                // Saving the id as "notice_id" makes the next CheckRequest send it, and the
                // literal "null" title matches what case 20003 stores when no banner applies.
                AppPreferences.apply(preferences.edit().putLong("notice_id", noticeId));
                AppPreferences.apply(preferences.edit().putString("notice_banner_title", "null"));
            }

            // Index 4 is the More tab; showing the normal icon and hiding icon_hover undoes what
            // showMoreHint changed.
            View t = getTabWidget().getChildTabViewAt(4);
            t.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            t.findViewById(R.id.icon_hover).setVisibility(View.GONE);

            // Removing the listeners before cancelling keeps the blink from restarting itself.
            stopMoreHint();
        }
    };

    /**
     * Assigned first in setupDefaultTabs and again in setupTabs; it stays null if the media check
     * in onCreate fails, which is why onNewIntent checks it.
     */
    TabHost tabHost;
    /**
     * Shown in case 20003 when data must be rebuilt and dismissed in case 20005 or the default
     * case; it is null when showing it threw.
     */
    ProgressDialog progressDialog;
    /**
     * Receives the delayed message that the tab touch listener in setupTabs posts 50 ms after a
     * touch on a tab is released.
     */
    Handler backHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            /*
             * pops the current fragment, unless the tab has just been changed.
             */
            if (!suppressBackPop) {

                // Reached when the touch did not change tabs, so the current tab's content
                // activity drops its top fragment; the cast assumes every tab hosts a
                // TabContentActivity, as both tab setups ensure.
                TabContentActivity activity = (TabContentActivity) getCurrentActivity();
                activity.popFragment();
            } else {

                // A tab switch happened in between, so this message only consumes the flag and
                // nothing is popped.
                suppressBackPop = false;
            }
        }
    };
    /**
     * Server notice id from the last check response; noticeReceiver saves it as "notice_id" when
     * notices are marked read.
     */
    Long noticeId;
    /**
     * Set when the check response has unread notices; setupTabs reads it after rebuilding the tabs
     * to start the blink.
     */
    boolean showMoreHint;
    /**
     * Created once by showMoreHint and never reset, so after stopMoreHint a later showMoreHint
     * call does nothing.
     */
    AnimatorSet moreHintAnimator;
    /**
     * Kept by onConfigurationChanged so that setupTabs also hides labels when the tabs are rebuilt
     * in landscape.
     */
    private boolean isLandscape;
    /**
     * Start-up state machine on the main thread: 10002 or 20002 starts the server check, 20003
     * handles its result, 20005 builds the final tabs, and any other code builds them and then
     * offers only an exit dialog.
     */
    private Handler startupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both codes take the same path: the check is started, and a region is asked for
                // if none is stored yet.
                case 10002:
                case 20002:
                    // The stored notice id (or -1 if none) and the app version go to the server;
                    // the reply comes back to this handler as message 20003 through the message
                    // obtained here.
                    CheckRequest cr = new CheckRequest(
                            preferences.getLong("notice_id", -1),
                            GlobalApplication.getInstance().getVersionName(), this, obtainMessage(20003));
                    BackgroundExecutor.execute(cr);
                    // An empty or missing priority region means first use, so the favorites
                    // summary is switched on and a region must be chosen before anything else.
                    if (TextUtils.isEmpty(preferences.getString("bussearch_priority_region", ""))) {
                        SharedPreferences.Editor ed = preferences.edit();
                        ed.putBoolean("favorite_summary", true);
                        AppPreferences.apply(ed);

                        // Names and codes are read as two parallel lists; the chosen position in
                        // the first list picks the code at the same index in the second.
                        ArrayList<String> items = GlobalApplication.getInstance().getRegionNames();
                        final ArrayList<String> regions = GlobalApplication.getInstance().getRegionCodes();

                        AlertDialog.Builder builder = new AlertDialog.Builder(SeoulBus.this);

                        // If either list is unavailable the dialog is skipped and the region stays
                        // empty, so the prompt appears again on the next start.
                        if (items != null && regions != null) {
                            String[] itemsArray = new String[items.size()];
                            LayoutInflater inflater = LayoutInflater.from(SeoulBus.this);
                            View layout = inflater.inflate(R.layout.region_selection_dialog, null);

                            final ListView list = (ListView) layout.findViewById(R.id.list);

                            builder.setView(layout);
                            builder.setCancelable(false);
                            builder.setTitle(GlobalApplication.getInstance().getResources().getString(R.string.region_selection_title));

                            // The dialog is created before the click listener so the listener can
                            // dismiss it; it is not cancelable, so picking an item is the only way
                            // to close it.
                            final AlertDialog dialog = builder.create();
                            // arraylist to array
                            list.setAdapter(new ArrayAdapter<String>(SeoulBus.this, android.R.layout.simple_list_item_single_choice, items.toArray(itemsArray)));
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                                    SharedPreferences.Editor ed = preferences.edit();

                                    String[] temp = new String[regions.size()];
                                    // Example: tapping the third name (position 2) stores the
                                    // third region code; the lists must be the same length and in
                                    // the same order.
                                    ed.putString("bussearch_priority_region", regions.toArray(temp)[position]);
                                    AppPreferences.apply(ed);

                                    dialog.dismiss();
                                }
                            });
                            // Showing a dialog on a finishing activity would fail, so the prompt
                            // is dropped in that case.
                            if (!isFinishing()) {
                                dialog.show();
                            }
                        }
                    }
                    break;
                // Decides from the check response whether local data must be migrated or reset,
                // records notice state, then continues to 20005 directly or through
                // MigrationManager.
                case 20003:
                    String mapperVersionString = "";
                    boolean needsDataUpdate = false;
                    boolean mustRetryMigration = false;
                    boolean isMigrationSuccessfulDowngrade = false;

                    // Everything up to the migration decision runs in one try block, so if any
                    // step throws, the flags keep the values set before the throw and start-up
                    // still goes on to the migrate or 20005 step below.
                    try {
                        Check check = (Check) msg.obj;
                        Current c = check.getCurrent();
                        mapperVersionString = c.getMapperVersion();
                        // Kept in the field for noticeReceiver to save later.
                        noticeId = c.getNoticeId();

                        // May start an update popup or, at its highest threshold, a popup whose
                        // result finishes this activity.
                        handleVersionUpdate(c);

                        boolean isDiffStationVersion = false;
                        // Example: a server parser version "12" against a local "11" compares
                        // numerically as greater, so station data is reset below.
                        if (compareVersions(c.getParserVersion(), GlobalApplication.getInstance().getParserVersion()) > 0) {
                            isDiffStationVersion = true;
                        }

                        // The retry flag and the last migration API version are read from stored
                        // preferences written elsewhere.
                        mustRetryMigration = preferences.getBoolean("must_retry_migration_when_reboot", false);
                        String apiVersion = preferences.getString("used_migration_api_version", "");


                        // Having no recorded migration version means no migration has run yet, so
                        // one is always requested.
                        if (apiVersion == null || apiVersion.compareTo("") == 0) {
                            needsDataUpdate = true;
                        } else {
                            if (mustRetryMigration) {
                                needsDataUpdate = true;
                            } else {
                                // The mapper version is compared numerically when both values
                                // are numbers, otherwise as a string. A newer server mapper version
                                // triggers both the update and the reset below.
                                if (mapperVersionString != null && compareVersions(mapperVersionString, apiVersion) > 0) {
                                    needsDataUpdate = true;
                                    isMigrationSuccessfulDowngrade = true;
                                }
                            }
                        }

                        // One blocking, non-cancelable progress dialog covers both the migration
                        // and the station reset.
                        if (needsDataUpdate || isDiffStationVersion) {
                            try {
                                String msgString = GlobalApplication.getInstance().getString(R.string.initializing_might_take_few_mins);
                                // Indeterminate, with no cancel listener; it is dismissed only by
                                // case 20005 or the default case.
                                progressDialog = ProgressDialog.show(SeoulBus.this, null, msgString, true, false, null);
                            } catch (Exception e) {
                                // Showing can throw, for example while the window is going away; a
                                // null dialog is skipped when dismissing.
                                progressDialog = null;
                            }
                        }

                        // Runs before the tabs are built, so the screens created in setupTabs see
                        // the reset station data.
                        if (isDiffStationVersion) {
                            MiddleInitializer.resetStationData();
                        }

                        // Any unread notice turns on the app-wide flag and the More-tab hint, even
                        // when no banner title survives the filters below.
                        if (check.getUnreadNotices() != null && check.getUnreadNotices().size() > 0) {

                            GlobalApplication.getInstance().setHasUnreadNotices(true);

                            SharedPreferences.Editor ed = preferences.edit();
                            List<Notice> unreadNotice = check.getUnreadNotices();
                            String noticeTitle = null;
                            long noticeId = -1;

                            // Banners with an id at or below this stored id are treated as already
                            // closed.
                            long closedNoticeId = preferences.getLong("closed_notice_banner_id", -1L);
                            // Only the first notice of type "b" is used, because the loop breaks
                            // after handling it; other types are skipped.
                            for (int i = 0; i < unreadNotice.size(); i++) {
                                Notice n = unreadNotice.get(i);
                                // Title lookup: a "*" entry wins for every locale; otherwise "ko"
                                // is used for a Korean locale and "en" for any other.
                                if (n.getType() != null && n.getType().compareTo("b") == 0) {
                                    Map<String, String> titles = n.getTitle();
                                    if (titles != null) {
                                        noticeTitle = titles.get("*");
                                        if (noticeTitle == null) {
                                            Locale locale = getResources().getConfiguration().locale;
                                            if (locale.getLanguage().compareTo(Locale.KOREA.getLanguage()) == 0 || locale.getLanguage().compareTo(Locale.KOREAN.getLanguage()) == 0) {
                                                noticeTitle = titles.get("ko");
                                            } else {
                                                noticeTitle = titles.get("en");
                                            }
                                        }
                                    }

                                    // filter if now is outside of the start and end date
                                    long start = Long.valueOf(n.getStartDatetime());
                                    // Both bounds are parsed as longs and compared with
                                    // System.currentTimeMillis(), so they must be epoch
                                    // milliseconds; a non-numeric value throws into the outer
                                    // catch.
                                    long end = Long.valueOf(n.getEndDatetime());
                                    long now = System.currentTimeMillis();
                                    if (end < now || start > now) {
                                        noticeTitle = null;
                                    }

                                    // filter the one that is already closed
                                    if (n.getNoticeId() <= closedNoticeId) {
                                        noticeTitle = null;
                                    }

                                    // The id is stored even when the title was cleared, so a
                                    // filtered banner still updates "notice_banner_id".
                                    noticeId = n.getNoticeId();

                                    break;
                                }
                            }
                            // String.valueOf turns a null title into the text "null", the same
                            // value noticeReceiver writes to mean no banner.
                            ed.putString("notice_banner_title", String.valueOf(noticeTitle));
                            ed.putLong("notice_banner_id", noticeId);
                            AppPreferences.apply(ed);

                            // Picked up by setupTabs once the tabs are rebuilt at 20005.
                            showMoreHint = true;
                        }

                        // Only the newer-mapper case reaches here: favorites are cleared, the user
                        // is logged out, local data and migration state are reset, and legacy
                        // favorites are synced again.
                        if (isMigrationSuccessfulDowngrade) {
                            DataSetup setup = new DataSetup(getApplicationContext());
                            FavoriteManager.clear();
                            UserSession.instance.logout();
                            setup.reset();

                            MigrationManager migrationManager = MigrationManager.getInstance();

                            migrationManager.reset();
                            LegacyFavoriteSyncManager.getInstance().syncNow();
                        }


                    } catch (Exception e) {
                    }

                    // Message 20005 goes to setupTabs; MigrationManager receives it along with the
                    // mapper version and retry flag, while the other branch sends it at once.
                    Message initializeStationResultMessage = obtainMessage(20005);

                    // A finishing activity skips migration, since its dialog builder is tied to
                    // this activity.
                    if (needsDataUpdate && !isFinishing()) {
                        MigrationManager mm = MigrationManager.getInstance();
                        AlertDialog.Builder builder = new AlertDialog.Builder(SeoulBus.this);
                        mm.migrate(this, initializeStationResultMessage, mapperVersionString, mustRetryMigration, builder);
                    } else {
                        sendMessage(initializeStationResultMessage);
                    }
                    break;
                // Final start-up step: dismiss any progress dialog and replace the placeholder
                // tabs with the real ones.
                case 20005:
                    if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                        progressDialog.dismiss();
                    }

                    setupTabs(preferences);
                    break;
                // Any other message code builds the tabs first so the UI is usable behind the
                // dialog, then shows an exit-only dialog.
                default:
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // Tabs are built even on this path; the dialog then offers only an exit.
                        setupTabs(preferences);

                        AlertDialog.Builder b = new AlertDialog.Builder(SeoulBus.this);
                        b.setTitle(getString(R.string.check_internet_title));
                        b.setMessage(getString(R.string.check_internet_message));
                        // Both pressing the button and cancelling finish the activity; if the
                        // dialog cannot be shown, the catch finishes it directly.
                        b.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isFinishing()) {
                                    finish();
                                }
                            }
                        });
                        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (!isFinishing()) {
                                    finish();
                                }
                            }
                        });
                        b.show();
                    } catch (Exception e) {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Order matters: crash reporting and cookie syncing start first, then the layout, preferences
     * and lifecycle helper, and only when media is available do the placeholder tabs and start-up
     * messaging begin.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Must be created before onResume calls CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        setContentView(R.layout.seoulbus);
        isLandscape = false;

        // A short toast names the API server whenever a non-default one is configured.
        if (ApiUrls.isDefaultServer() == false) {
            Toast.makeText(this, ApiUrls.server.name(), Toast.LENGTH_SHORT).show();
        }

        // Read from the application object rather than this activity; every handler and receiver
        // uses this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getInstance());

        showMoreHint = false;

        // Created before any branch so onResume, onPause and onDestroy can use it even when the
        // media check fails.
        lifecycleHelper = new ActivityLifecycleHelper(this);
        lifecycleHelper.onCreate(savedInstanceState);

        // Without media the activity only shows a dialog that finishes it, and no tabs or start-up
        // messages are set up.
        boolean result = GlobalApplication.getInstance().isMediaAvailable();
        if (result == false) {
            try {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(getString(R.string.msg_no_media_found_title));
                b.setMessage(getString(R.string.msg_no_media_found));
                b.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                });
                b.show();
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.msg_no_media_found), Toast.LENGTH_LONG).show();
                if (!isFinishing()) {
                    finish();
                }
            }
        } else {
            // Placeholder tabs give the TabActivity content at once; setupTabs replaces them when
            // start-up finishes.
            setupDefaultTabs(getLayoutInflater());
            // From here on, start-up continues inside startupHandler's message cases.
            MiddleInitializer.initialize(startupHandler);
        }
    }

    /**
     * Each resume refreshes the lifecycle helper, resumes cookie syncing and registers
     * noticeReceiver, which onPause undoes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.update();
        CookieSyncManager.getInstance().startSync();
        // The action string must match the one used by whoever sends the notice-read broadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(noticeReceiver, new IntentFilter("com.zalrotix.seoulbus.broadcast.noticeid"));

        // For a logged-in user a session request is made off the main thread; its response is not
        // used here and any failure is ignored.
        if (UserSession.instance.isLoggedIn()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpTask.get(ApiUrls.SESSION);
                    } catch (Exception e) {
                        // noop
                    }
                }
            });
        }
    }

    /**
     * Opens a deep-linked screen in the favorites tab when an ACTION_VIEW intent arrives for the
     * running activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        /* handle the intent only for the view action */
        if (Intent.ACTION_VIEW.equals(intent.getAction()) == false) {
            return;
        }

        // Null unless the intent carries an "initialintent" URL extra.
        final Bundle bundle = getInitialBundle(intent);

        if (bundle == null) {
            return;
        }

        // Set by getInitialBundle when the intent came from a notification; such arguments skip
        // validation and are first filled in by loading.
        final boolean incomplete = bundle.getBoolean("initialincompleteinformation", false);

        String fragName = bundle.getString("initialfragmentname");
        final Bundle args = bundle.getBundle("initialarguments");
        // FragmentFactory maps the name to a fragment; an unknown name or missing arguments end
        // the handling silently.
        final Fragment frag = FragmentFactory.create(fragName);

        if (frag == null || args == null) {

            return;
        }

        // Complete arguments must pass FragmentFactory's check for the named fragment; failing
        // that, the user is told by a toast and nothing opens.
        if (incomplete || FragmentFactory.hasValidArguments(args, fragName)) {
            if (tabHost != null) {
                // Switches to tab 0 (favorites) before the fragment is shown in the current tab's
                // activity.
                tabHost.setCurrentTab(0);
            }
            // Loading and showing run on a background thread so the waits below do not block the
            // main thread.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (incomplete) {
                        // load station and bus information -> populate data
                        final CountDownLatch latch = new CountDownLatch(2);
                        // The "route" and "stationroute" strings are turned into line and stop
                        // objects only to get their ids for loading.
                        BusLine line = new BusLine(args.getString("route"));
                        BusStop stop = new BusStop(args.getString("stationroute"));
                        // Each loader counts the latch down once whether it succeeds or fails, so
                        // the count of two is reached after both have reported; on failure the
                        // original argument string stays.
                        StopLoader stopLoader = new StopLoader(stop.getId(), new LoadCallback<BusStop>() {
                            @Override
                            public void onSuccess(BusStop result) {
                                args.putString("stationroute", result.serialize());
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(String message) {
                                latch.countDown();
                            }
                        });
                        LineLoader lineLoader = new LineLoader(line.getId(), new LoadCallback<BusLine>() {
                            @Override
                            public void onSuccess(BusLine result) {
                                args.putString("route", result.serialize());
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(String message) {
                                latch.countDown();
                            }
                        });
                        // Both loaders run on this background thread, one after the other.
                        stopLoader.run();
                        lineLoader.run();
                        try {
                            // If the wait is interrupted, the fragment is still shown with
                            // whatever arguments were filled in by then.
                            latch.await();
                        } catch (InterruptedException e) {

                        }
                    }
                    try {
                        // Any exception while setting arguments or showing the fragment is
                        // swallowed, so a failed deep link does nothing visible.
                        frag.setArguments(args);
                        TabContentActivity activity = (TabContentActivity) getCurrentActivity();
                        activity.showFragment(frag);
                    } catch (Exception e) {
                        // noop
                    }

                }
            });
        } else {
            // Reached when the arguments are complete but do not match what the named fragment
            // needs.
            Toast.makeText(this, getString(R.string.please_reinstall_item), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With a network connection, a logged-in user whose account id is empty triggers an account
     * request.
     */
    @Override
    protected void onStart() {
        super.onStart();
        lifecycleHelper.onStart();

        if (NetworkUtil.isNetworkAvailable(this)) {
            if (UserSession.instance.isLoggedIn() && TextUtils.isEmpty(UserSession.instance.getAccountId())) {
                AccountApi.request(getApplicationContext());
            }
        }
    }

    /**
     * Builds five placeholder tabs with the final icons and labels but intents with no fragment
     * name; setupTabs replaces them once start-up finishes.
     */
    private void setupDefaultTabs(LayoutInflater inflater) {
        tabHost = getTabHost();
        TabWidget w = tabHost.getTabWidget();

        if (Build.VERSION.SDK_INT >= 14) {
            w.setDividerDrawable(R.color.tab_divider_none);
        }

        Intent intent;
        TextView title;
        ImageView icon;

        View indicator;

        // Each tab gets a new intent, because TabHost keeps the intent given to each spec.
        intent = new Intent(this, TabContentActivity.class);

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.favorites);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_favorite_tab);

        // Tags "dummy1" to "dummy5" are only used here; setupTabs uses label strings as tags.
        tabHost.addTab(tabHost.newTabSpec("dummy1").setIndicator(indicator)
                .setContent(intent));

        intent = new Intent(this, TabContentActivity.class);

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.search_bus);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_bus_line_tab);

        tabHost.addTab(tabHost.newTabSpec("dummy2").setIndicator(indicator)
                .setContent(intent));

        intent = new Intent(this, TabContentActivity.class);

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.search_stop);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_bus_stop_tab);

        tabHost.addTab(tabHost.newTabSpec("dummy3").setIndicator(indicator)
                .setContent(intent));

        intent = new Intent(this, TabContentActivity.class);

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.nearby_stop);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_nearby_tab);

        tabHost.addTab(tabHost.newTabSpec("dummy4").setIndicator(indicator)
                .setContent(intent));

        intent = new Intent(this, TabContentActivity.class);

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.more);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_more_tab);

        tabHost.addTab(tabHost.newTabSpec("dummy5").setIndicator(indicator)
                .setContent(intent));

    }

    /**
     * Rebuilds the five tabs with fragment names, keeps the previously selected tab, wires up
     * tap-to-pop and the tab-change listener, and starts the More hint if requested.
     */
    private void setupTabs(SharedPreferences preferences) {
        // Saved before clearing so the user stays on the same tab after the rebuild.
        int selectedIndex = tabHost.getCurrentTab();

        // Selecting tab 0 before clearAllTabs clears the current selection before the tabs go
        // away.
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();

        tabHost = getTabHost();
        // Always returns false, so key events go on to their normal handling.
        tabHost.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        Intent intent;
        LayoutInflater inflater = getLayoutInflater();
        // This first intent is the only one that receives the launch intent's initial bundle, as
        // "arguments", so a deep link from launch opens in favorites.
        intent = new Intent(this, TabContentActivity.class);
        intent.putExtra("fragmentname", "favorites");
        // Reads the launch intent, not a later one; later deep links arrive through onNewIntent.
        Bundle bundle = getInitialBundle(getIntent());
        if (bundle != null) {
            intent.putExtra("arguments", bundle);
        }

        // Final so the touch listener below can read the first tab's bounds.
        final TabWidget w = tabHost.getTabWidget();

        if (Build.VERSION.SDK_INT >= 14) {
            w.setDividerDrawable(R.color.tab_divider_none);
        }

        TextView title;
        ImageView icon;

        View indicator;

        intent.putExtra("fragmentname", "favorites");
        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.favorites);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_favorite_tab);

        // Tags are the localized labels, so they change with the device language.
        tabHost.addTab(tabHost
                .newTabSpec(getString(R.string.favorites))
                .setIndicator(indicator)
                .setContent(intent));

        intent = new Intent(this, TabContentActivity.class);
        intent.putExtra("fragmentname", "buslinesearch");

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.search_bus);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_bus_line_tab);

        tabHost.addTab(tabHost
                .newTabSpec(getString(R.string.search_bus))
                .setIndicator(indicator)
                .setContent(intent));

        intent = new Intent(this, TabContentActivity.class);
        intent.putExtra("fragmentname", "stationsearch");

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.search_stop);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_bus_stop_tab);

        tabHost.addTab(tabHost
                .newTabSpec(getString(R.string.search_stop))
                .setIndicator(indicator)
                .setContent(intent));

        intent = new Intent(this, TabContentActivity.class);
        intent.putExtra("fragmentname", "nearbystop");

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.nearby_stop);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_nearby_tab);

        tabHost.addTab(tabHost
                .newTabSpec(getString(R.string.nearby_stop))
                .setIndicator(indicator)
                .setContent(intent));

        intent = new Intent(this, TabContentActivity.class);
        intent.putExtra("fragmentname", "more");

        indicator = inflater.inflate(R.layout.tab_indicator, null);
        title = (TextView) indicator.findViewById(R.id.title);
        title.setText(R.string.more);
        icon = (ImageView) indicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.selector_more_tab);

        tabHost.addTab(tabHost
                .newTabSpec(getString(R.string.more))
                .setIndicator(indicator)
                .setContent(intent));

        // On release, if the touch lies within the first tab child's height and between its left
        // edge and right edge, a pop is posted 50 ms later; the coordinates are relative to the
        // touched tab view.
        View.OnTouchListener t = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getY() < ((RelativeLayout) w.getChildAt(0)).getHeight() && ((RelativeLayout) w.getChildAt(0)).getLeft() < event.getX() && event.getX() < ((RelativeLayout) w.getChildAt(0)).getLeft()
                            + ((RelativeLayout) w.getChildAt(0)).getWidth()) {
                        // pop the current fragment after a short delay
                        backHandler.sendEmptyMessageDelayed(0, 50);
                    }
                }
                return false;
            }
        };

        // The same listener goes on every tab; it returns false, so the normal tab selection still
        // happens.
        for (int i = 0; i < w.getTabCount(); i++) {
            w.getChildAt(i).setOnTouchListener(t);
        }

        // Labels are hidden if the user preference asks for it or the screen is currently
        // landscape.
        setTabLabelsHidden(w,
                preferences.getBoolean("general_hide_tablabel", false) || isLandscape);
        // Runs when the selection changes, which happens before the delayed back message is
        // handled, so a switching touch only clears suppressBackPop instead of popping.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // note: 키보드를 강제로 범레버린다.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);

                /* skip the next back pop */
                suppressBackPop = true;

            }
        });
        // Restores the tab selected before the rebuild; on the first build this is the placeholder
        // selection.
        tabHost.setCurrentTab(selectedIndex);

        // Set by case 20003 when unread notices exist.
        if (showMoreHint) {
            showMoreHint();
        }
    }

    /**
     * Turns an "initialintent" URL extra into a bundle with the fragment name and arguments from
     * IntentPayload; returns null when the extra is absent.
     */
    private Bundle getInitialBundle(Intent intent) {
        Bundle incomplete = null;

        if (intent.hasExtra("initialintent")) {

            String url = intent.getStringExtra("initialintent");

            IntentPayload ip = new IntentPayload(url);
            incomplete = new Bundle();
            incomplete.putString("initialfragmentname", ip.getFragmentName());
            incomplete.putBundle("initialarguments", ip.getArguments());
            // The flag is added only when this extra key is present; its value is not read.
            if (intent.hasExtra("initialintentfromgcmnotificiation")) {
                incomplete.putBoolean("initialincompleteinformation", true);
            }
        }
        return incomplete;
    }

    /**
     * Makes the More tab (index 4) blink: its icon is hidden and the hover image fades in over 200
     * ms and out over 800 ms, repeating until the activity finishes or stopMoreHint is called.
     */
    private void showMoreHint() {
        // The animator is built only once, so repeated tab rebuilds do not stack animations.
        if (moreHintAnimator == null) {
            View t = getTabWidget().getChildTabViewAt(4);
            t.findViewById(R.id.icon).setVisibility(View.INVISIBLE);

            final ImageView iconHover = ((ImageView) t.findViewById(R.id.icon_hover));
            iconHover.setImageResource(R.drawable.top_ico_more_selected);

            // Fades in from fully clear to fully opaque, slowing down at the end.
            ObjectAnimator animator0 = ObjectAnimator.ofFloat(iconHover, "alpha", new float[] {0f, 1f});
            animator0.setDuration(200);
            animator0.setInterpolator(new DecelerateInterpolator());

            // With a single value the fade-out starts from the current alpha, which is 1 after the
            // fade-in, and speeds up toward 0.
            final ObjectAnimator animator1 = ObjectAnimator.ofFloat(iconHover, "alpha", new float[] {0f});
            animator1.setDuration(800);
            animator1.setInterpolator(new AccelerateInterpolator());

            // Plays the fade-in and then the fade-out; one cycle lasts about one second.
            moreHintAnimator = new AnimatorSet();
            moreHintAnimator.play(animator0).before(animator1);

            // restart the blinking until the activity finishes
            AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!isFinishing()) {
                        moreHintAnimator.start();
                    }
                };
            };

            moreHintAnimator.addListener(animatorListener);
            moreHintAnimator.start();

        }
    }

    /**
     * Listeners are removed before cancel because a cancelled Animator still calls onAnimationEnd,
     * which would otherwise start the set again.
     */
    final void stopMoreHint() {
        if (moreHintAnimator != null) {
            moreHintAnimator.removeAllListeners();
            moreHintAnimator.cancel();
        }
    }

    /**
     * Landscape forces full screen and always hides tab labels; any other orientation leaves full
     * screen and hides labels only if the user preference says so.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final TabWidget w = getTabWidget();
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // Stored so that a later setupTabs keeps labels hidden in landscape.
                isLandscape = true;
                setTabLabelsHidden(w, true);
                break;
            // Covers portrait and any other orientation value.
            default:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                boolean hide = preferences.getBoolean("general_hide_tablabel", false);
                isLandscape = false;
                setTabLabelsHidden(w, hide);
                break;
        }
    }

    /**
     * Unregisters noticeReceiver, pairing with onResume, and hides the soft keyboard for the whole
     * window.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.update();
        CookieSyncManager.getInstance().stopSync();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(noticeReceiver);

        /* hides keyboards forcefully */
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleHelper.onStop();
    }

    /**
     * Gives the lifecycle helper first claim on a menu item; only unhandled items reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (lifecycleHelper.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The helper and the hint are cleaned up before super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        lifecycleHelper.update();
        stopMoreHint();
        super.onDestroy();
    }

    /**
     * Hides or shows each tab's title and moves its underline; example: on a screen with density
     * 2.0, the underline top margin is 126 px with labels and 86 px without.
     */
    public void setTabLabelsHidden(TabWidget w, boolean hidden) {
        // Both dp values are converted to whole pixels for the current display.
        int tabUnderlineBottomMargin = Math
                .round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 63,
                        getResources().getDisplayMetrics()));
        int tabUnderlineBottomMarginHide = Math
                .round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43,
                        getResources().getDisplayMetrics()));

        // Loops over the widget's children using each tab's view for both the title and the
        // underline lookups.
        if (w != null) {
            for (int i = 0; i < w.getChildCount(); i++) {
                View child = w.getChildTabViewAt(i);

                View underline = child.findViewById(R.id.tab_underline);

                if (hidden) {
                    child.findViewById(R.id.title).setVisibility(View.GONE);

                    setMargins(underline, 0, tabUnderlineBottomMarginHide, 0, 0);
                } else {
                    child.findViewById(R.id.title).setVisibility(View.VISIBLE);
                    setMargins(underline, 0, tabUnderlineBottomMargin, 0, 0);
                }
            }
        }
    }

    /**
     * Changes margins only for views whose layout params support them; any other view is left as
     * it is.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Request code 1004 is used only for the service-ended popup started in handleVersionUpdate,
     * so its return with any result finishes this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004) {
            finish();
        }
    }

    /**
     * Compares as longs when both trimmed strings parse, else by plain string order; for example
     * "12" is greater than "9", but "1.2" is greater than "1.10" because the character '2' comes
     * after '1'.
     */
    private static int compareVersions(String a, String b) {
        try {
            // Trimming lets values such as " 12" compare numerically.
            return Long.valueOf(a.trim()).compareTo(Long.valueOf(b.trim()));
        } catch (NumberFormatException e) {
            // The fallback compares the untrimmed strings.
            return a.compareTo(b);
        }
    }

    /**
     * Picks an update popup from the latest Android version value in the check response; any
     * error, such as a missing or non-Integer "android" entry, is ignored and no popup appears.
     */
    private void handleVersionUpdate(Current c) {
        try {
            Map<?, ?> appVersion = c.getLatestAppVersion();
            // The cast requires an Integer; a null or any other type throws into the catch below.
            int latestAndroidVersion = (Integer) appVersion.get("android");

            // At 10000 or more the service is marked deactivated in preferences and a popup is
            // started with request code 1004, whose result finishes this activity.
            if (latestAndroidVersion >= 10000) {
                AppPreferences.apply(preferences.edit().putBoolean("service_deactivated", true));

                Intent intent = new Intent(this, KakaoBusUpdateSuggestionPopupActivity.class);
                intent.putExtra("service_ended", true);
                startActivityForResult(intent, 1004);
            } else if (latestAndroidVersion >= 9900) {
                // show only once per 7 days
                long lastUpdateTime = preferences.getLong("do_not_show_update_suggestion_for_a_week", 0);
                long current = System.currentTimeMillis();
                // Whole days since the stored time; with the default of 0 the difference is very
                // large, so the popup shows the first time.
                int diffInDays = (int) ((current - lastUpdateTime) / 1000 / 60 / 60 / 24);

                // Strictly greater: a gap of exactly 7 days does not show it, 8 days does.
                if (diffInDays > 7) {
                    startActivity(new Intent(this, KakaoBusUpdateSuggestionPopupActivity.class));
                }
            } else if (latestAndroidVersion >= 9700) {
                // show popup unless requested not to
                boolean neverShow = preferences.getBoolean("never_show_kakaobus_coming_soon", false);
                // Shown at 9700 to below 9900 unless the user has set
                // "never_show_kakaobus_coming_soon".
                if (!neverShow) {
                    startActivity(new Intent(this, KakaobusComingSoonPopupActivity.class));
                }

            }
        } catch (Exception e) {
            // ignore
        }
    }


}
