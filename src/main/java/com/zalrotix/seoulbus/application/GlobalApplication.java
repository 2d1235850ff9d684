/*
 * Application subclass that sets up process-wide services in onCreate and serves as a shared hub
 * for the screens. onCreate sets the static instance and a main-thread Handler, installs a Picasso
 * singleton, starts the Kakao and map SDKs and analytics, and sets up the API client. It also
 * caches the touch-exploration flag, ensures a device UUID, creates notification channels, syncs
 * favorites in the background, and registers the lifecycle observer and crash reporter. Screens
 * report themselves through setCurrentActivity, and that activity is then used by the permission
 * helpers, the startActivity override and openLocationTerms. fetchAppCheck stores the server check
 * in LatestVersionInfo and calls fetchRegionInfo when the server's version time is newer than the
 * stored region time. The region answer is saved as JSON, which the region getters parse again on
 * every call.
 */
package com.zalrotix.seoulbus.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import com.zalrotix.seoulbus.common.PermissionCallback;
import com.zalrotix.seoulbus.common.PermissionCallbackOwner;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.login.LocationTermsPopupActivity;
import com.zalrotix.seoulbus.model.api.App;
import com.zalrotix.seoulbus.model.api.Banner;
import com.zalrotix.seoulbus.model.api.BottomBanner;
import com.zalrotix.seoulbus.model.api.Check;
import com.zalrotix.seoulbus.model.api.Help;
import com.zalrotix.seoulbus.model.api.LargeBottomBanner;
import com.zalrotix.seoulbus.model.api.RegionResult;
import com.zalrotix.seoulbus.model.api.ServiceVersionInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.common.model.ServerHosts;
import com.kakao.sdk.partner.model.KakaoPhase;
import com.kakao.sdk.partner.model.ServerHostsKt;
import com.kakao.vectormap.KakaoMapPhase;
import com.kakao.vectormap.KakaoMapSdk;
import com.squareup.picasso.Picasso;

import config.ApiClientSetup;
import api.ApiUrls;

import event.EventNotifier;

import executor.BackgroundExecutor;

import handlers.CrashHandler;

import image.ImageCache;

import util.JsonUtil;
import util.Logger;
import util.NotificationHelper;
import util.ResourceUtils;

import request.AppCheckRequest;
import request.RegionRequest;

import callback.ArrivalCallback;
import network.NetworkInitializer;

import java.util.List;
import java.util.UUID;

import prefs.AppPreferences;
import prefs.LatestVersionInfo;

import crash.CrashReporter;

import x0.FavoriteRepository;

public class GlobalApplication extends MultiDexApplication {
    /**
     * Set in onCreate and cleared in onTerminate; getInstance returns null outside that span.
     */
    private static volatile GlobalApplication instance;
    /**
     * Whatever screen last called setCurrentActivity. While it is null, hasPermission and both
     * requestPermission methods return false.
     */
    private Activity currentActivity;
    private String deviceUuid;

    private boolean realServer;
    private boolean touchExplorationEnabled;
    /**
     * Starts true and is only recomputed when an app check answer carries help data.
     */
    public boolean hasBottomBanner = true;

    private String versionName;
    private int versionCode;

    private Handler mainHandler;
    private LifecycleObserver lifecycleObserver;

    public GlobalApplication() {
        lifecycleObserver = new AppLifecycleObserver();
    }

    /**
     * Reuses the stored UUID and only generates and saves a random one when none is stored, so the
     * value stays the same across launches while the preferences last.
     */
    private void initDeviceUuid() {
        deviceUuid = AppPreferences.getDeviceUuid();

        if (TextUtils.isEmpty(deviceUuid)) {
            deviceUuid = UUID.randomUUID().toString();
            AppPreferences.setDeviceUuid(deviceUuid);
        }
    }

    /**
     * If the service lookup or the call throws, the flag falls back to false.
     */
    private void checkTouchExploration() {
        try {
            AccessibilityManager am = (AccessibilityManager)
                    getSystemService(Context.ACCESSIBILITY_SERVICE);

            // Read once at startup. isTouchExplorationEnabled() returns this cached value, and it
            // is false if the service call fails.
            touchExplorationEnabled = am.isTouchExplorationEnabled();
        } catch (Exception e) {
            touchExplorationEnabled = false;
        }
    }

    /**
     * Returns "ko" when the instance is not yet set or the configuration lookup throws.
     */
    public static String getLanguage() {
        String language = "ko";

        try {
            Resources resources = GlobalApplication.getInstance().getResources();
            Configuration conf = new Configuration(resources.getConfiguration());
            language = conf.locale.getLanguage();
        } catch (Exception ex) {
        }

        return language;
    }

    /**
     * Refreshes the stored region list. An answer that does not parse leaves the stored data
     * untouched.
     */
    private void fetchRegionInfo() {
        RegionRequest request = new RegionRequest(new ArrivalCallback() {
            @Override
            public void onResponse(String response) {
                RegionResult result = JsonUtil.fromJson(response, RegionResult.class);

                if (result == null)
                    return;

                // The long literal makes the product a long, so 5 becomes 5000 without int
                // overflow.
                LatestVersionInfo.setRegionInfoTime(
                        result.getVersion() * 1000L);

                // The time and the JSON are stored before the event is posted, so listeners read
                // the new data.
                AppPreferences.setRegionInfo(result.serialize());

                EventNotifier.postRegionUpdated();
            }
        });

        request.execute();
    }

    /**
     * On failure, versionName becomes "" rather than null, so the lazy getters do not retry on
     * every call.
     */
    private void loadPackageInfo() {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            versionName = "";
            versionCode = -1;
        }
    }

    /**
     * Only hands the callback to the current activity if it can hold one. It returns true whenever
     * an activity exists, even if the callback was not stored.
     */
    public boolean requestPermission(final PermissionCallback callback) {
        if (currentActivity == null) {
            return false;
        }

        if (currentActivity instanceof PermissionCallbackOwner) {
            ((PermissionCallbackOwner)currentActivity).setPermissionCallback(callback);
        }

        return true;
    }

    /**
     * Fetches the app check and writes each present section into LatestVersionInfo. It then
     * decides whether region data needs refreshing and finally posts an update event.
     */
    public void fetchAppCheck() {
        AppCheckRequest request = new AppCheckRequest(new ArrivalCallback() {
            @Override
            public void onResponse(String response) {
                Check checkResult = JsonUtil.fromJson(response, Check.class);
                App app;
                ServiceVersionInfo versionInfo;
                long lastRegionUpdated;
                long snoozedUntil;
                long now;

                if (checkResult == null)
                    return;

                // Without help data, the notice id is reset to 0 and the banners are cleared, but
                // hasBottomBanner keeps its previous value.
                if (checkResult.getHelp() != null) {
                    Help help = checkResult.getHelp();

                    if (help.getLatestNotice() != null) {
                        LatestVersionInfo.setLatestNoticeId(help.getLatestNotice().getId());
                    }

                    LatestVersionInfo.setActiveBanners(help.getActiveBanners());

                    hasBottomBanner = hasBottomBannerInfo(help.getActiveBanners());

                    Log.d("Helper", "hasBottomBannerInfo: " + hasBottomBanner);
                } else {
                    LatestVersionInfo.setLatestNoticeId(0);
                    LatestVersionInfo.setActiveBanners(null);
                }

                // App version data is stored only when both the app info and its app are present;
                // otherwise the old values remain.
                if (checkResult.getAppInfo() != null && checkResult.getAppInfo().getApp() != null) {
                    app = checkResult.getAppInfo().getApp();

                    LatestVersionInfo.setAppVersion(app.getVersion());
                    LatestVersionInfo.setAppUpdatedTime(
                            app.getUpdatedTimeStamp() * 1000L);
                }

                if (checkResult.getServiceVersionInfo() != null) {
                    versionInfo = checkResult.getServiceVersionInfo();

                    LatestVersionInfo.setServerVersionTime(
                            versionInfo.getServerVersion() * 1000L);

                    LatestVersionInfo.setRegionVersionTime(
                            versionInfo.getRegionVersion() * 1000L);
                }

                snoozedUntil = LatestVersionInfo.getSnoozeUntil();
                now = System.currentTimeMillis();

                if (snoozedUntil > 0 && snoozedUntil > now) {
                    UserSession.instance.setSnoozed(false);
                }

                // For example, a server version time of 5000 and a stored region time of 3000
                // trigger fetchRegionInfo, which then stores its own version time as the region
                // time.
                lastRegionUpdated = LatestVersionInfo.getRegionInfoTime();

                if (LatestVersionInfo.getServerVersionTime() > lastRegionUpdated) {
                    fetchRegionInfo();
                }

                LatestVersionInfo.setPromotions(checkResult.getPromotions());
                LatestVersionInfo.setAppWidgetEmoticon(checkResult.getAppWidgetEmoticon());
                LatestVersionInfo.setTheme(checkResult.getTheme());

                // Posted after all stores, including when the region refresh is still in flight.
                EventNotifier.postCheckUpdated();
            }
        });

        request.execute();
    }

    /**
     * Both getters test versionName, so the first call to either one loads the name and code
     * together.
     */
    public String getVersionName() {
        if (versionName == null)
            loadPackageInfo();

        return versionName;
    }

    public int getVersionCode() {
        if (versionName == null)
            loadPackageInfo();

        return versionCode;
    }

    /** Korean names of the real-time regions of the last region answer, in its order. */
    public java.util.ArrayList<String> getRegionNames() {
        // storedRegions parses the preferences again on each call, so names and values from
        // separate calls line up only if the stored answer did not change in between.
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (com.zalrotix.seoulbus.model.api.RealTimeRegion region : storedRegions()) names.add(region.getKorean());
        return names;
    }

    /** Codes of the same regions, in the same order as getRegionNames(). */
    public java.util.ArrayList<String> getRegionValues() {
        java.util.ArrayList<String> codes = new java.util.ArrayList<>();
        for (com.zalrotix.seoulbus.model.api.RealTimeRegion region : storedRegions()) codes.add(region.getCode());
        return codes;
    }

    /**
     * Same list as getRegionValues.
     */
    public java.util.ArrayList<String> getRegionCodes() {
        return getRegionValues();
    }

    /**
     * Volatile, so a write from one thread is seen by reads on others; it is only written here.
     */
    private volatile boolean hasUnreadNotices;

    /** Set by the older tab screen when the app check reports unread notices. */
    public void setHasUnreadNotices(boolean hasUnreadNotices) {
        this.hasUnreadNotices = hasUnreadNotices;
    }

    /** Version of the station-data parser this build carries (R.string.parser_version). */
    public String getParserVersion() {
        return getString(R.string.parser_version);
    }

    /** Whether the shared storage that holds the station data is mounted. */
    public boolean isMediaAvailable() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * Returns a new empty list when no JSON is stored, when parsing yields null or when the list
     * is missing; otherwise it returns the parsed result's own list.
     */
    private List<com.zalrotix.seoulbus.model.api.RealTimeRegion> storedRegions() {
        String json = AppPreferences.getRegionInfo();
        RegionResult result = android.text.TextUtils.isEmpty(json) ? null : JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, json, RegionResult.class);
        return result == null || result.getRegionList() == null ? new java.util.ArrayList<com.zalrotix.seoulbus.model.api.RealTimeRegion>() : result.getRegionList();
    }

    /**
     * Returns true at the first BottomBanner or LargeBottomBanner. For example, [other,
     * BottomBanner] is true at the second entry; null or no match gives false.
     */
    public boolean hasBottomBannerInfo(List<Banner> bannerList) {
        if (bannerList == null)
            return false;

        for (Banner banner : bannerList) {
            if (banner instanceof BottomBanner ||
                banner instanceof LargeBottomBanner)
                return true;
        }

        return false;
    }

    @SuppressLint("MissingPermission")
    public boolean isMeteredBackgroundRestricted() {
        ConnectivityManager manager =
                (ConnectivityManager) GlobalApplication.getInstance()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!ConnectivityManagerCompat.isActiveNetworkMetered(manager)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (manager.getRestrictBackgroundStatus() ==
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        } else {
            NetworkInfo info = manager.getActiveNetworkInfo();

            return (info == null ||
                    info.getState() == NetworkInfo.State.DISCONNECTED ||
                    info.getState() == NetworkInfo.State.DISCONNECTING);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NetworkInitializer.init();

        // Set before the later steps, because fetchAdvertisingId's background task uses
        // getInstance() as its context.
        instance = this;
        mainHandler = new Handler(getMainLooper());

        realServer = TextUtils.equals("real", "real");

        Picasso.Builder builder = new Picasso.Builder(this);
        // Picasso accepts a singleton only if none was created yet, so this has to run before any
        // image is loaded.
        builder.downloader(new ImageCache(this, Integer.MAX_VALUE));
        
        Picasso picasso = builder.build();
        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
        Picasso.setSingletonInstance(picasso);

        KakaoSdk.init(this,
                ResourceUtils.getString(R.string.kakao_app_key),
        null, null,
                ServerHostsKt.withPhase(ServerHosts.Companion,
                TextUtils.equals("real", "sandbox") ?
                KakaoPhase.SANDBOX : KakaoPhase.PRODUCTION));

        KakaoMapSdk.init(this, ResourceUtils.getString(R.string.kakao_app_key),
                 TextUtils.equals("real", "sandbox") ?
                         KakaoMapPhase.SANDBOX : KakaoMapPhase.REAL);

        // These two steps run before the API client setup below.
        AnalyticsTracker.init(this);
        fetchAdvertisingId();

        if (!realServer) {
            ApiUrls.init();
        }

        ApiClientSetup.init(this);
        checkTouchExploration();

        initDeviceUuid();

        NotificationHelper.INSTANCE.createChannels();

        // Favorite sync runs on the background executor so it does not block startup.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FavoriteRepository.syncFavorites();
            }
        });

        // From here on, AppLifecycleObserver receives ON_START each time the app comes to the
        // foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

        CrashReporter.install(new CrashHandler());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Removes the observer added in onCreate and clears the static instance.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);

        instance = null;
    }

    /**
     * Goes through the startActivity override below, so it opens from the current activity when
     * one is alive.
     */
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Starts from the base context, bypassing the override, so NEW_TASK is added explicitly.
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
     * recents.
     */
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getBaseContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getBaseContext().startActivity(intent);
    }

    /**
     * From Android N on, it opens this app's Data Saver exemption page. Before that, it opens
     * battery saver settings if power save mode is on, and otherwise the settings app's data usage
     * summary. Any failure, such as a missing screen, is logged and not thrown.
     */
    public void openDataUsageSettings() {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setAction(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
            } else {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                if (powerManager.isPowerSaveMode()) {
                    intent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                } else {
                    intent.setComponent(new ComponentName("com.android.settings",
                            "com.android.settings.Settings$DataUsageSummaryActivity"));
                }
            }

            getBaseContext().startActivity(intent);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Does nothing without a live current activity. It passes the sign-in and location-terms
     * flags, and the zero transitions make the popup appear without animation.
     */
    public void openLocationTerms() {
        boolean isSignedIn = UserSession.instance.isSignedIn();
        boolean acceptedLocationTerms = UserSession.instance.isAcceptedLocationTerms();
        Activity activity = getCurrentActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(activity, LocationTermsPopupActivity.class);
        intent.putExtra("signed_in", isSignedIn);
        intent.putExtra("accepted_location_terms", acceptedLocationTerms);
        startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            if (currentActivity != null && currentActivity.isFinishing() == false) {
                currentActivity.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                super.startActivity(intent);
            }
        } catch (Exception ex) {
            Logger.logWarning(ex);
        }
    }

    /**
     * Below Android O there are no channels, so it falls back to the app details page.
     */
    public void openChannelNotificationSettings(String channelId) {
        Context ctx = getBaseContext();
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            startActivity(intent);
        } else {
            openAppSettings();
        }
    }

    /**
     * Below Android O it falls back to the app details page.
     */
    public void openAppNotificationSettings() {
        Context ctx = getBaseContext();
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            startActivity(intent);
        } else {
            openAppSettings();
        }
    }

    /**
     * Handles the two-permission result that requestPermission(String) produces on Android 12 and
     * later. It acts only when the result contains exactly the coarse and fine location entries.
     * For example, permissions [coarse, fine] with results [GRANTED, DENIED] give coarseIndex 0
     * and fineIndex 1. If no rationale is to be shown, it asks for fine location again and returns
     * true.
     */
    public boolean handlePermissionResult(Activity activity, String[] permissions,
                                @NonNull int[] grantResults) {
        // Android 12 + 위치 권한 요청/결과 처리
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false; // 처리하지 않음
        }

        if (permissions.length != 2) {
            return false;
        }

        int coarseIndex = -1;
        int fineIndex = -1;

        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                coarseIndex = i;
            } else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                fineIndex = i;
            }
        }

        if (coarseIndex == -1 || fineIndex == -1) {
            return false;
        }

        // coarse 권한 허용, fine 권한 불허 상태에서
        if (grantResults[coarseIndex] == PackageManager.PERMISSION_GRANTED &&
                grantResults[fineIndex] == PackageManager.PERMISSION_DENIED) {
            // 다시 묻지 않음이 있는지 확인
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.ACCESS_FINE_LOCATION) == false) {
                // fine 권한 요청
                GlobalApplication.getInstance().requestPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION);

                return true; // 처리함
            }
        }

        return false;
    }

    /**
     * Returns false only when there is no current activity. If the permission is missing, it
     * starts the system request; if it is already granted, it notifies the activity right away.
     * Either way it returns true.
     */
    public boolean requestPermission(String permission) {
        if (currentActivity == null) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(currentActivity, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            String[] permissions;

            // Android 12 이상 위치 권한 요청 시
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions = new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
            } else {
                permissions = new String[] { permission };
            }

            ActivityCompat.requestPermissions(currentActivity, permissions, 18);
        } else {
            if (currentActivity instanceof PermissionCallbackOwner) {
                ((PermissionCallbackOwner)currentActivity)
                        .notifyPermissionGranted(new String[]{ permission });
            }
        }

        return true;
    }

    public static GlobalApplication getInstance() {
        return instance;
    }

    /** The older map shows stops around its centre once the user has agreed to use the location. */
    public boolean isNearbyEnabled() {
        // Returns false while the preference has never been written.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("general_use_location", false);
    }

    /**
     * Needs onCreate to have run first, since mainHandler is created there.
     */
    public void post(Runnable r) {
        mainHandler.post(r);
    }

    public void postDelayed(Runnable r, long msec) {
        mainHandler.postDelayed(r, msec);
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * Returns false when no current activity is set, even if the permission is granted.
     */
    public boolean hasPermission(String permission) {
        if (currentActivity == null) {
            return false;
        }

        return ContextCompat.checkSelfPermission(currentActivity, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        return Settings.Secure.getString(GlobalApplication.getInstance()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /** Deletes one of the app's databases (the older middleware asked for this). */
    public void removeDatabase(String name) {
        deleteDatabase(name);
    }

    public boolean isRealServer() {
        return realServer;
    }

    public boolean isTouchExplorationEnabled() {
        return touchExplorationEnabled;
    }

    /**
     * Looked up on the background executor because the lookup blocks. If it throws, the stored ad
     * id and the limit-tracking flag keep their previous values.
     */
    public void fetchAdvertisingId() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GlobalApplication.getInstance());
                } catch (Exception ex) {
                }

                if (adInfo != null) {
                    AppPreferences.setAdvertisingId(adInfo.getId());
                    AppPreferences.setLimitAdTracking(adInfo.isLimitAdTrackingEnabled());
                }
            }
        });
    }
}
