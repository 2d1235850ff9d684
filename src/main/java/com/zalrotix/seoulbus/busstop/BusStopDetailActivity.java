/*
 * Shows the detail screen for one bus stop: the stop comes from the launching intent, and
 * BusStopPresenter fills the arrival list below a header that collapses as the list scrolls.
 * onInitCreated reads the extras, creates the presenter and wires every view; the presenter's
 * status callbacks then drive the first scroll and stop the refresh button's animation. A vertical
 * offset, either added up from scroll deltas in scrollOffset or measured from the layout when
 * scrollPending is set, feeds moveExpandedToolbar and updateToolbarAlpha. Those two slide the
 * expanded header and cross-fade it with the collapsed one. Favorites are added and removed
 * through FavoriteRepository, and a favorite-sync event refreshes the star and reloads the list.
 */
package com.zalrotix.seoulbus.busstop;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import com.zalrotix.seoulbus.common.ArrivalAdapter;
import com.zalrotix.seoulbus.common.ListItem;
import com.zalrotix.seoulbus.common.SeasonManager;
import com.zalrotix.seoulbus.common.StatusListener;
import com.zalrotix.seoulbus.common.base.BaseFabActivity;
import com.zalrotix.seoulbus.common.snowfall.SnowFallView;
import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent;
import com.zalrotix.seoulbus.home.KakaoMapJejuBusButton;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.map.MapActivity;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusStopSubway;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemType;
import com.zalrotix.seoulbus.utils.CompositeNativeAdView;
import com.kakao.tiara.data.Click;

import com.nineoldandroids.animation.Animator;

import arrival.ArrivalItem;
import arrival.ArrivalStore;
import arrival.BusStopPresenter;
import arrival.VehicleArrivalItem;

import dialog.Dialog2;
import com.afollestad.materialdialogs.DialogAction;

import x0.FavoriteRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import arrival.ArrivalListUtils;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import prefs.AppPreferences;

import sync.FavoriteSyncListener;

import util.AccessibilityUtils;
import util.DialogHelper;
import util.JsonUtil;
import util.PackageUtils;
import util.ResourceUtils;
import util.ToastUtils;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * Receives favorite-sync completion through onEvent, which refreshes the star and reloads the
 * presenter.
 */
public class BusStopDetailActivity extends BaseFabActivity implements FavoriteSyncListener {

    private SnowFallView snowFallView;
    private BusStop busStop = null;
    private BusStopPresenter presenter = null;
    private RecyclerView recyclerView = null;
    private ViewGroup expandedToolbar = null;
    private ViewGroup collapsedToolbar = null;
    private ViewGroup buttonToolbar = null;
    private MaterialProgressBar progressBar = null;
    private KakaoMapJejuBusButton jejuBusButton = null;
    /**
     * Bus chosen on the previous screen, read as JSON from "ESBUS"; findVehicleArrival sets it
     * back to null when no list item matches it.
     */
    private Bus selectedBus = null;
    /**
     * Holds the "ESO" extra at first; findVehicleArrival replaces it with the 1-based list index
     * of the matching item, so index 6 becomes 7.
     */
    private int selectedOrder = -1;
    /**
     * First visible list position read back from the saved "TII" value; -1 means there is nothing
     * to restore.
     */
    private int restoredPosition = -1;
    /**
     * Replaced by the "ECC" extra, which defaults to -1; updateFavoriteState uses it to decide
     * whether to show the favorite suggestion.
     */
    private int arrivalCount = 1;
    /**
     * Replaced by the "EBFCC" extra, which defaults to -1; only the values 1, 5 and 10 show the
     * suggestion popup.
     */
    private int favoriteCount = 1;
    private ViewGroup suggestPopup = null;
    /**
     * Header offset in pixels, kept as a running sum of dy values since the last measurement from
     * the layout.
     */
    private int scrollOffset = 0;
    /**
     * Set before jump scrolls and on configuration changes, so the next onScrolled measures the
     * offset from the layout instead of adding a dy that does not carry the jump distance.
     */
    private boolean scrollPending = false;

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_busstop_detail;
    }

    @Override
    protected void preSetContentView() {
        // do nothing
    }

    @Override
    protected boolean useBottomBanner() {
        return true;
    }

    @Override
    protected void registerView() {
        super.registerView();
        this.buttonToolbar = findViewById(R.id.button_toolbar);
        this.expandedToolbar = findViewById(R.id.expanded_toolbar);
        this.collapsedToolbar = findViewById(R.id.collapsed_toolbar);
        this.progressBar = findViewById(R.id.progress);
        this.recyclerView = findViewById(R.id.recycler_view);
        this.suggestPopup = findViewById(R.id.suggest_popup);
        this.snowFallView = findViewById(R.id.snowfall);
        this.jejuBusButton = findViewById(R.id.jeju_bus_button);

        CompositeNativeAdView compositeNativeAd = findViewById(R.id.ad_container);
        // Ties the ad container to this activity's lifecycle, using the ad unit string for this
        // screen.
        compositeNativeAd.registerToActivity(this, getString(R.string.adunit_adfit_bus_stop_detail));
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        super.onInitCreated(savedInstanceState);

        // On unreadable extras this calls finish() and leaves busStop null, so the return below
        // skips all setup and presenter stays null.
        readIntentExtras();

        if (busStop == null) {
            return;
        }

        presenter = new BusStopPresenter(this);
        presenter.onInitCreated();

        presenter.setStatusListener(new StatusListener() {
            @Override
            public void onRefreshStarted() {

            }

            @Override
            public void onFirstFetched() {
                // A position restored from saved state takes priority over the selected bus.
                if (restoredPosition > -1) {
                    scrollToPosition(restoredPosition, 0);
                } else if (selectedBus != null && findVehicleArrival() == true) {
                    // Puts the selected item about four rows below the top: selectedOrder 7 gives
                    // order 3, and 2 is clamped to 0. The collapsed toolbar height is passed as
                    // the offset so the item lands below that toolbar.
                    int order = selectedOrder - 4 >= 0 ? selectedOrder - 4 : 0;
                    int offset = getResources().getDimensionPixelOffset(R.dimen.busstop_detail_collapsed_toolbar_height);
                    scrollToStopItem(order, offset);
                } else {
                    // No scroll target, so the header is drawn in its expanded state.
                    updateToolbarScroll(0);
                }
                // The spinner is hidden once the first data has arrived and the scroll has been
                // requested.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRefreshCompleted() {
                // Stops the FAB animation that the refresh click started.
                endFabAnimation();
            }

            @Override
            public void onError(String message) {
                endFabAnimation();
            }

        });

        // The scroll listener is attached before any code path below can request a scroll, so a
        // pending measurement is always consumed by it.
        setupRecyclerView();

        // status bar color
        setStatusBarColor(ResourceUtils.getColor(R.color.gray_22));

        bindStopInfo();
        showSubwayButton();
        showSuggestMessages();
        initClickListeners();
        setupFab();
        setupSuggestTouch();

        // This is the only caller that passes true, so the suggestion popup can appear only while
        // the screen is being created.
        updateFavoriteState(true);

        // Starts with the header expanded, or fully collapsed when accessibility is on.
        updateToolbarScroll(0);

        // 이전 위치 재설정
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // The list will open scrolled down, so the header is collapsed in advance to match.
        if (restoredPosition > -1 || selectedBus != null) {
            restoreScrollPosition();
        }

        // The snow view is made visible here; onResume and onPause only start and stop it while it
        // is visible.
        if (SeasonManager.getInstance().isSnowSeason()) {
            snowFallView.setVisibility(View.VISIBLE);
        }

        applySearchBarMargin();
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    /**
     * Called from onResume, so the entry is logged again each time the screen comes back to the
     * foreground. A null region is sent as an empty region_id.
     */
    private void trackStopEntry() {
        if (busStop == null) {
            return;
        }

        AnalyticsTracker.logEvent(
                "busstop",
                "list",
                "\uc815\ub958\uc7a5_\uc9c4\uc785",
                null,
                new AnalyticsTracker.ParamsBuilder()
                        .put("busstop_id", busStop.getId())
                        .put("busstop_name", busStop.getName())
                        .put("region_id", busStop.getRegion() != null ? busStop.getRegion().getCode() : "")
                        .build()
        );
    }

    /**
     * With accessibility on, updateToolbarScroll keeps the header collapsed, so the list gets a
     * fixed top margin of the search bar height instead of scrolling beneath an expanding header.
     */
    private void applySearchBarMargin() {
        if (AccessibilityUtils.isAccessibilityEnabled(this) == false) {
            return;
        }

        int margin = getResources().getDimensionPixelSize(R.dimen.bus_detail_search_bar_height);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        marginLayoutParams.topMargin = margin;
        recyclerView.setLayoutParams(marginLayoutParams);
    }

    private void setupFab() {
        setFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation runs until the presenter reports onRefreshCompleted or onError.
                startFabAnimation();

                AnalyticsLogger.logEvent("KBE-Stop-Refresh");

                presenter.requestUpdate();
            }
        });

        // The floating button starts hidden and is shown only by updateJejuBusButton for the
        // matching region.
        jejuBusButton.setOnClickListener(v -> openKakaoMap(v));
    }

    /**
     * Logs the click with the stop id and name, then opens a deep link that carries the stop id
     * through PackageUtils.openUrl.
     */
    private void openKakaoMap(View v) {
        AnalyticsTracker.logClick("busstop", "list", "\uc815\ub958\uc7a5_\ud074\ub9ad",
                new Click.Builder()
                        .layer1("\ud50c\ub85c\ud305_\ubc84\ud2bc")
                        .layer2("\uce74\ub9f5_\uc5f0\uacb0")
                        .copy("\uc81c\uc8fc\uc2e4\uc2dc\uac04")
                        .build(),
                new AnalyticsTracker.ParamsBuilder()
                        .put("screen_id", "busstop_list")
                        .put("busstop_id", busStop.getId())
                        .put("busstop_name", busStop.getName())
                        .build());

        String url = "kakaomap://transitInfo?id=" + busStop.getId() + "&type=busstop&layer=jejubus&referrer=kakaobus";
        PackageUtils.openUrl(url, "KAKAOMAP_JEJU_BUS_REAL_TIME");
    }

    private void updateJejuBusButton() {
        // Shown only when the stop's region code is exactly "N"; a null stop or region hides the
        // button.
        if (busStop != null && busStop.getRegion() != null && TextUtils.equals(busStop.getRegion().getCode(), "N")) {
            jejuBusButton.setVisibility(View.VISIBLE);

            // On the listed launches the title opens after 2000 ms. Any other launch shows the
            // icon only.
            switch (AppPreferences.getLaunchCount()) {
                case 1:
                case 5:
                case 10:
                case 20:
                    jejuBusButton.expand(2000L);
                    break;
                default:
                    jejuBusButton.collapse();
                    break;
            }
        } else {
            jejuBusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Consumes only ACTION_DOWN; any other action returns false and passes through. The first tap
     * on the favorite suggestion switches to the alarm suggestion unless that one was already
     * done, and any other tap fades the whole popup out.
     */
    private void setupSuggestTouch() {
        suggestPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final View busStopFavoriteSuggest = suggestPopup.findViewById(R.id.bus_and_busstop_favorite_suggest);
                    final View alarmSuggest = suggestPopup.findViewById(R.id.alarm_suggest);

                    if (busStopFavoriteSuggest.getVisibility() == View.VISIBLE) {
                        if (AppPreferences.isAlarmSuggestDone() == true) {
                            fadeOutSuggestPopup();
                        } else {
                            // The favorite message is hidden at once and the alarm message fades
                            // in over 200 ms in the same popup.
                            busStopFavoriteSuggest.setVisibility(View.GONE);

                            alarmSuggest.setVisibility(View.VISIBLE);

                            ViewPropertyAnimator.animate(alarmSuggest)
                                    .setInterpolator(new DecelerateInterpolator())
                                    .setDuration(200)
                                    .alpha(1.0f)
                                    .start();
                        }
                    } else {
                        fadeOutSuggestPopup();
                    }

                    result = true;
                }

                return result;
            }
        });
    }

    private void showSubwayButton() {
        // The button is shown only for a non-empty list; for null or empty it keeps its layout
        // visibility.
        List<BusStopSubway> busStopSubways = busStop.getBusStopSubways();

        if (busStopSubways == null || busStopSubways.size() < 1) {
            return;
        }

        ViewGroup subwayButtonWrap = findViewById(R.id.expanded_subway_button_wrap);
        AccessibilityUtils.setupAccessibility(subwayButtonWrap);
        subwayButtonWrap.setVisibility(View.VISIBLE);
    }

    /**
     * Each message colors its highlighted part red with a span. The colored string must occur in
     * its message, or indexOf returns -1 and setSpan gets a negative start index.
     */
    private void showSuggestMessages() {
        String message = getString(R.string.suggest_favorite_message);
        String coloredString = getString(R.string.suggest_favorite_message_colored);

        final int startPosition = message.indexOf(coloredString);
        final SpannableStringBuilder favoriteSuggestion = new SpannableStringBuilder();
        favoriteSuggestion.append(message);
        favoriteSuggestion.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.red_01)), startPosition, startPosition + coloredString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView favoriteSuggestText = suggestPopup.findViewById(R.id.bus_and_busstop_favorite_suggest);
        favoriteSuggestText.setText(favoriteSuggestion);

        message = getString(R.string.suggest_alarm_message);
        coloredString = getString(R.string.suggest_alarm_message_colored);

        final int alarmPosition = message.indexOf(coloredString);
        final SpannableStringBuilder alarmSuggestion = new SpannableStringBuilder();
        alarmSuggestion.append(message);
        alarmSuggestion.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.red_01)), alarmPosition, alarmPosition + coloredString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView alarmSuggestText = findViewById(R.id.alarm_suggest);
        alarmSuggestText.setText(alarmSuggestion);
    }

    private void bindStopInfo() {

        // Both toolbars are needed because the name goes into each of them.
        if (busStop == null || expandedToolbar == null || collapsedToolbar == null) {
            return;
        }

        ViewGroup itsIdWrap = findViewById(R.id.its_id_wrap);
        String itsId = busStop.getItsId();

        if (TextUtils.isEmpty(itsId) == false) {
            // Comma-separated ids become separate labels, each trimmed: "A, B" gives label A, a
            // divider, then label B. A value of only commas splits into an empty array and takes
            // the invisible branch.
            String[] splitItsId = itsId.split(",");
            if (splitItsId.length > 0) {
                itsIdWrap.removeAllViews();
                for (int i = 0; i < splitItsId.length; i++) {
                    TextView textView = new TextView(this);
                    String id = splitItsId[i].trim();
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    textView.setTextColor(ResourceUtils.getColor(R.color.white_01));
                    textView.setText(id);
                    itsIdWrap.addView(textView);

                    // Dividers go only between consecutive ids, never after the last one.
                    if (i != splitItsId.length - 1) {
                        ImageView divider = new ImageView(this);
                        divider.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.divider_width), getResources().getDimensionPixelSize(R.dimen.divider_height)));
                        divider.setScaleType(ImageView.ScaleType.FIT_XY);
                        divider.setImageResource(R.drawable.ico_conbar);
                        itsIdWrap.addView(divider);
                    }
                }
            } else {
                itsIdWrap.setVisibility(View.INVISIBLE);
            }
        } else {
            itsIdWrap.setVisibility(View.INVISIBLE);
        }

        TextView text = expandedToolbar.findViewById(R.id.large_busstop_name);
        text.setText(busStop.getName());

        text = collapsedToolbar.findViewById(R.id.collapsed_busstop_name);
        text.setText(busStop.getName());

        String direction = busStop.getDirection();
        StringBuilder dir = new StringBuilder();

        // A null or empty direction shows the last-stop text instead of the prefix, direction and
        // postfix.
        if (TextUtils.isEmpty(direction)) {
            dir.append(getString(R.string.last_stop));
        } else {
            dir.append(getString(R.string.busstop_direction_prefix));
            dir.append(busStop.getDirection());
            dir.append(getString(R.string.busstop_direction_postfix));
        }

        text = expandedToolbar.findViewById(R.id.direction);
        text.setText(dir.toString());

        if (AccessibilityUtils.isAccessibilityEnabled(this) == false) {
            collapsedToolbar.findViewById(R.id.collapsed_busstop_name).setSelected(true);
        }
    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);
        // Every scroll callback recomputes the header offset and passes it on to
        // updateToolbarScroll.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                int offsetY;

                // After a jump the offset is measured from the layout, and the flag is cleared so
                // later callbacks go back to adding dy.
                if (scrollPending == true) {
                    offsetY = computeScrollOffset();
                    scrollPending = false;
                } else {
                    offsetY = scrollOffset + dy;
                }

                updateToolbarScroll(offsetY);

                scrollOffset = offsetY;
            }
        });

    }

    /**
     * Scans the presenter's items for the vehicle arrival row (view type 1) of selectedBus. It
     * accepts the row when the first arrival's order matches selectedOrder according to
     * ArrivalListUtils.isSameOrder, or when there are no arrivals, and stores i + 1. Any
     * exception, such as a failed cast or a null store, ends the search as not found, and both
     * selection fields are then cleared.
     */
    private boolean findVehicleArrival() {
        boolean result;
        try {
            List<ArrivalItem> items = presenter.getArrivalStore().getItems();
            for (int i = 0; i < items.size(); i++) {
                ListItem item = items.get(i);
                if (item.getViewType() == 1) {
                    BusVehicleArrival busVehicleArrival = ((VehicleArrivalItem) item).getVehicleArrival();
                    if (TextUtils.equals(busVehicleArrival.getBus().getId(), selectedBus.getId()) == true) {
                        List<BusArrival> busArrivals = busVehicleArrival.getBusArrivals();
                        if (busArrivals == null || busArrivals.size() < 1 || ArrivalListUtils.isSameOrder(busArrivals.get(0).getOrder(), selectedOrder) == true) {
                            selectedOrder = i + 1;
                            result = true;
                            return result;
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }

        selectedBus = null;
        selectedOrder = -1;
        result = false;
        return result;
    }

    /**
     * pos is a list index, so the adapter's toAdapterPosition converts it first; scrollPending
     * makes the next onScrolled measure the new offset.
     */
    public void scrollToStopItem(int pos, int offset) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        pos = ((ArrivalAdapter) adapter).toAdapterPosition(pos);
        scrollPending = true;
        linearLayoutManager.scrollToPositionWithOffset(pos, offset);
    }

    /**
     * Passing the expanded toolbar height drives both helpers to their collapsed limits, because
     * moveExpandedToolbar clamps to the height difference and updateToolbarAlpha clamps to
     * maxHeight.
     */
    private void restoreScrollPosition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int maxHeight = ResourceUtils.getDimen(R.dimen.busstop_detail_expanded_toolbar_height);
                updateToolbarScroll(maxHeight);
            }
        });
    }

    // 도착정보 리스트의 스크롤 위치를 복원한다.
    public void scrollToPosition(int pos, int offset) {
        // restoredPosition came from findFirstVisibleItemPosition, so it is already an adapter
        // position and needs no conversion.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        scrollPending = true;
        linearLayoutManager.scrollToPositionWithOffset(pos, offset);
    }

    private void initClickListeners() {
        buttonToolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View.OnClickListener homeButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEventWithParams("KBE-BusStop-Home", "Method", "TOOLBAR_HOME_BUTTON");

                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task and
                // removes the activities stacked above it.
                Intent intent = new Intent(BusStopDetailActivity.this, MainActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        };
        findViewById(R.id.home_button).setOnClickListener(homeButtonOnClickListener);

        // 즐겨찾기 버튼
        final View.OnClickListener favoriteOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("Stop-ID", busStop.getId());
                params.put("StopRegion-Code", busStop.getRegion() != null ? busStop.getRegion().getCode() : "");

                if (isFavorite() == true) {
                    AnalyticsLogger.logEventWithMap("KBE-Stop-DeleteFavorite", params);

                    removeFavorite();
                } else {
                    AnalyticsLogger.logEventWithMap("KBE-Stop-AddFavorite", params);

                    addFavorite();
                }
            }
        };
        findViewById(R.id.expanded_favorite_wrap).setOnClickListener(favoriteOnClickListener);
        findViewById(R.id.collapsed_favorite_button).setOnClickListener(favoriteOnClickListener);

        View.OnClickListener mapButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEvent("KBE-Stop-Map");

                Intent intent = new Intent(BusStopDetailActivity.this, MapActivity.class);
                // The stop is passed serialized under "EBS", the same key readIntentExtras parses.
                intent.putExtra("EBS", busStop.serialize());
                intent.putExtra("EMM", MapActivity.MapMode.BUSSTOP.code);

                startActivity(intent);
            }
        };
        findViewById(R.id.expanded_map_button_wrap).setOnClickListener(mapButtonOnClickListener);
        findViewById(R.id.collapsed_map_button).setOnClickListener(mapButtonOnClickListener);

        // Only a null list skips the subway listener; an empty list still gets one.
        if (busStop.getBusStopSubways() == null) {
            return;
        }

        // 지하철 도착정보 버튼
        View.OnClickListener arrivalSubwayOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEvent("KBE-Busstop-Metro");

                Intent intent = new Intent(BusStopDetailActivity.this, SubwayArrivalActivity.class);
                Bundle extras = new Bundle();
                extras.putString("EBS", busStop.serialize());
                intent.putExtras(extras);
                startActivity(intent);
            }
        };
        findViewById(R.id.expanded_subway_button_wrap).setOnClickListener(arrivalSubwayOnClickListener);
    }

    /**
     * Reads the stop JSON ("EBS"), two counters ("ECC", "EBFCC") and an optional selected bus
     * ("ESBUS" with "ESO"). A missing extras bundle or unparsable stop falls to the outer catch,
     * which clears everything and finishes.
     */
    private void readIntentExtras() {
        try {
            Bundle extras = getIntent().getExtras();
            busStop = JsonUtil.fromJson(extras.getString("EBS"), BusStop.class);
            arrivalCount = extras.getInt("ECC", -1);
            favoriteCount = extras.getInt("EBFCC", -1);

            try {
                String busData = extras.getString("ESBUS", "");
                if (TextUtils.isEmpty(busData) == false) {
                    selectedBus = JsonUtil.fromJson(busData, Bus.class);
                    // getInt without a default gives 0 when "ESO" is absent.
                    selectedOrder = extras.getInt("ESO");
                }
            } catch (Exception exception) {
                // A bad bus payload drops only the selection; the stop itself is still used.
                selectedBus = null;
                selectedOrder = -1;
            }

        } catch (Exception exception) {
            busStop = null;
            selectedBus = null;
            selectedOrder = -1;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // presenter is set only when busStop was parsed in onInitCreated.
        presenter.onResume();

        if (snowFallView.getVisibility() == View.VISIBLE) {
            snowFallView.start();
        }

        trackStopEntry();
    }

    @Override
    protected void onPause() {
        // The snow animation is stopped before the presenter pauses and the superclass call.
        if (snowFallView.getVisibility() == View.VISIBLE) {
            snowFallView.stop();
        }
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // presenter is null when readIntentExtras failed and onInitCreated returned early.
        if (presenter != null) {
            presenter.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Syncs the star on both toolbars with the repository. When showSuggest is true it may also
     * fade in the popup: a non-favorite stop whose arrivalCount is 3, 6 or 9, or any stop whose
     * favoriteCount is 1, 5 or 10. For example arrivalCount 6 shows it, while 12 does not, since
     * it is not under 10.
     */
    private void updateFavoriteState(boolean showSuggest) {
        if (busStop == null) return;

        boolean isFavorite = isFavorite();

        if (isFavorite == true) {
            setFavoriteSelected(true);
        } else {
            setFavoriteSelected(false);
        }

        if (showSuggest == true &&
                ((isFavorite == false && (arrivalCount > 0 && arrivalCount < 10) && arrivalCount % 3 == 0)
                        || (favoriteCount > 0 && (favoriteCount == 1 || favoriteCount == 5 || favoriteCount == 10)))) {
            fadeInSuggestPopup();
        }
    }

    private void addFavorite() {
        // The repository returns a result code; only added and limit-exceeded give feedback, and
        // any other code shows nothing.
        long result = FavoriteRepository.add(busStop, busStop.getName());

        if (FavoriteRepository.isAdded(result)) {
            ToastUtils.showToast(getString(R.string.busstop_favorite_added));

            updateFavoriteState(false);
        } else if (FavoriteRepository.isLimitExceeded(result)) {
            ToastUtils.showToastResource(R.string.favorite_max_excceded);
        }
    }

    private void removeFavorite() {
        // An entry that is not found ends the call silently.
        String dataKey = FavoriteRepository.createKey(busStop);
        FavoriteItem favoriteItem = FavoriteRepository.findByKey(dataKey);

        if (favoriteItem == null) return;

        Dialog2.DialogBuilder builder;

        // Arrival favorites always need confirmation, and the message differs when the entry is
        // marked home; the dialog listener removes by key and then reloads the list.
        if (favoriteItem.getData().getType() == FavoriteItemType.BUSSTOP_ARRIVAL) {
            if (favoriteItem.getHome() == true) {
                builder = DialogHelper.confirm(R.string.busstop_favorite_delete_confirm_title,
                        R.string.busstop_favorite_home_delete_confirm_message,
                        R.string.confirm,
                        R.string.cancel,
                        new Dialog2.DialogClickListener() {
                            @Override
                            public void onClick(Dialog2 dialog, DialogAction action) {
                                String dataKey = FavoriteRepository.createKey(busStop);
                                boolean isRemoved = FavoriteRepository.removeByKey(dataKey);

                                if (isRemoved == true) {
                                    presenter.reload();

                                    updateFavoriteState(false);
                                }
                            }
                        },
                        null, null);
            } else {
                builder = DialogHelper.confirm(R.string.busstop_favorite_delete_confirm_title,
                        R.string.busstop_favorite_delete_confirm_message,
                        R.string.confirm,
                        R.string.cancel,
                        new Dialog2.DialogClickListener() {
                            @Override
                            public void onClick(Dialog2 dialog, DialogAction action) {
                                String dataKey = FavoriteRepository.createKey(busStop);
                                boolean isRemoved = FavoriteRepository.removeByKey(dataKey);

                                if (isRemoved == true) {
                                    presenter.reload();

                                    updateFavoriteState(false);
                                }
                            }
                        },
                        null, null);
            }

            if (builder != null) {
                builder.show();
            }
        } else {
            // For other types, a home entry asks for confirmation with no title (0) and removes by
            // row id, while a non-home entry is removed at once with a toast.
            if (favoriteItem.getHome() == true) {
                builder = DialogHelper.confirm(0,
                        R.string.favorite_home_delete_confirm_message,
                        R.string.confirm,
                        R.string.cancel,
                        new Dialog2.DialogClickListener() {
                            @Override
                            public void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction action) {
                                boolean isRemove = FavoriteRepository.removeByRowId(favoriteItem.getRowId());

                                if (isRemove == true) {
                                    presenter.reload();

                                    updateFavoriteState(false);
                                }
                            }
                        },
                        null, null);

                if (builder != null) {
                    builder.show();
                }
            } else {
                String key = FavoriteRepository.createKey(busStop);
                boolean isRemove = FavoriteRepository.removeByKey(key);

                if (isRemove == true) {
                    presenter.reload();

                    ToastUtils.showToast(getString(R.string.busstop_favortie_deleted));

                    updateFavoriteState(false);
                }
            }
        }
    }

    /**
     * Ignored while finishing; the update runs through runOnUiThread, so callers need not be on
     * the main thread.
     */
    public void setFavoriteSelected(final boolean selected) {
        if (isFinishing() == true) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                expandedToolbar.findViewById(R.id.expanded_favorite_wrap).setSelected(selected);
                collapsedToolbar.findViewById(R.id.collapsed_favorite_button).setSelected(selected);
            }
        });
    }

    /**
     * The start hook makes the popup visible at alpha 0 so it fades from fully transparent to
     * opaque over 200 ms.
     */
    private void fadeInSuggestPopup() {
        final ViewGroup popup = suggestPopup;

        ViewPropertyAnimator.animate(popup)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(1.0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        popup.setVisibility(View.VISIBLE);
                        popup.setAlpha(0.0f);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * The popup is set to GONE at the end so it stops taking touches once faded.
     */
    private void fadeOutSuggestPopup() {
        final ViewGroup popup = suggestPopup;

        ViewPropertyAnimator.animate(popup)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(0.0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        popup.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        popup.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * Measures the header offset from the layout: minus the first child's top, plus, past position
     * 0, the expanded toolbar height and the stored heights of positions 1 up to the first visible
     * one. For first visible 3 with top -20, it gives 20 + H + the heights at getListIndex(1) and
     * getListIndex(2). Any exception, such as no child being attached, yields 0.
     */
    private int computeScrollOffset() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View view = recyclerView.getChildAt(0);

        int offset;

        try {
            offset = -view.getTop();

            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

            if (firstVisibleItemPosition > 0) {
                offset += ResourceUtils.getDimen(R.dimen.busstop_detail_expanded_toolbar_height);

                ArrivalStore arrivalStore = presenter.getArrivalStore();
                for (int i = 1; i < firstVisibleItemPosition; i++) {
                    int offsetIndex = arrivalStore.getListIndex(i);
                    ArrivalItem arrivalItem = arrivalStore.getItems().get(offsetIndex);
                    offset += arrivalItem.getHeight();
                }
            }
        } catch (Exception exception) {
            offset = 0;
        }

        return offset;
    }

    private void updateToolbarScroll(int offset) {
        if (AccessibilityUtils.isAccessibilityEnabled(this) == true) {
            // With accessibility on, 5000 drives both helpers to their collapsed limits, so the
            // header stays collapsed whatever the scroll position.
            offset = 5000;
            this.moveExpandedToolbar(offset);
            updateToolbarAlpha(offset);
        } else {
            this.moveExpandedToolbar(offset);
            updateToolbarAlpha(offset);
        }
    }

    private void moveExpandedToolbar(int offset) {
        // Slides the header up by the offset, clamped to the height difference. With max 200 and
        // min 56, diff is 144: offset 100 gives -100, 300 gives -144, and -10 gives 0.
        int maxHeight = ResourceUtils.getDimen(R.dimen.busstop_detail_expanded_toolbar_height);
        int minHeight = ResourceUtils.getDimen(R.dimen.busstop_detail_collapsed_toolbar_height);
        int diff = maxHeight - minHeight;
        int diffPos;

        if (offset > diff) {
            diffPos = -diff;
        } else if (offset < 0) {
            diffPos = 0;
        } else {
            diffPos = -offset;
        }

        ViewHelper.setTranslationY(expandedToolbar, diffPos);
    }

    /**
     * Fades the expanded background out over the first half of maxHeight and fades the collapsed
     * toolbar in over the rest. With max 200 and min 56: offset 50 gives expanded 0.5 and
     * collapsed 0, and offset 120 gives expanded 0 and collapsed 20/44, about 0.45. At 150 or
     * more, collapsed is clamped to 1.
     */
    private void updateToolbarAlpha(int offset) {
        int maxHeight = ResourceUtils.getDimen(R.dimen.busstop_detail_expanded_toolbar_height);
        int minHeight = ResourceUtils.getDimen(R.dimen.busstop_detail_collapsed_toolbar_height);

        ViewGroup expandedToolbarBackground = expandedToolbar.findViewById(R.id.expanded_toolbar_background);

        float expandedAlpha;
        float collapsedAlpha;

        if (offset > maxHeight) {
            offset = maxHeight;
        }

        expandedAlpha = Math.max(0.f, 1 - (float) offset / (float) (maxHeight / 2.0f));


        if (offset > (float) (maxHeight / 2.f)) {
            collapsedAlpha = Math.min(1, (float) (offset - (maxHeight / 2)) / (float) ((maxHeight / 2) - minHeight));
        } else {
            collapsedAlpha = 0.0f;
        }

        ViewHelper.setAlpha(expandedToolbarBackground, expandedAlpha);
        ViewHelper.setAlpha(collapsedToolbar, collapsedAlpha);

        // Nearly invisible expanded buttons are disabled so they cannot take clicks.
        if (expandedAlpha < 0.05f) {
            findViewById(R.id.expanded_subway_button_wrap).setEnabled(false);
            findViewById(R.id.expanded_map_button_wrap).setEnabled(false);
            findViewById(R.id.expanded_favorite_wrap).setEnabled(false);
        } else {
            findViewById(R.id.expanded_subway_button_wrap).setEnabled(true);
            findViewById(R.id.expanded_map_button_wrap).setEnabled(true);
            findViewById(R.id.expanded_favorite_wrap).setEnabled(true);
        }

        // Below 0.05 the collapsed toolbar is removed from layout, so it receives no touches.
        if (collapsedAlpha < 0.05f) {
            collapsedToolbar.setVisibility(View.GONE);
        } else {
            collapsedToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Saves the first visible adapter position; onFirstFetched scrolls back to it after
        // recreation.
        outState.putInt("TII", manager.findFirstVisibleItemPosition());
    }

    private void restoreState(Bundle savedInstanceState) {
        restoredPosition = savedInstanceState.getInt("TII", -1);
    }

    @Override
    public void onEvent(FavoriteSyncCompletedEvent event) {
        // Sync may have changed this stop's favorite state, so the star is refreshed without the
        // suggestion, then the list is reloaded.
        updateFavoriteState(false);

        if (presenter != null) {
            presenter.reload();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change moves the layout, so the next scroll callback must measure the
        // offset again.
        this.scrollPending = true;
    }

    @Override
    public String getScreenName() {
        return "KBS-BusStop";
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only a long press on back is logged; the event still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsLogger.logEventWithParams("KBE-BusStop-Home", "Method", "BACK_KEY");
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onScreenImpression() {
        updateJejuBusButton();
    }

    public BusStop getBusStop() {
        return busStop;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public boolean isFavorite() {
        // Favorite means the repository holds an entry under this stop's key.
        String dataKey = FavoriteRepository.createKey(busStop);
        return FavoriteRepository.findByKey(dataKey) != null;
    }

    /**
     * Returns the 1-based list index after a successful findVehicleArrival, the raw "ESO" value
     * before it, or -1 after a failed search.
     */
    public int getSelectedOrder() {
        return selectedOrder;
    }

    public void resetScroll() {
        // Resets the header to its top state, which stays collapsed under accessibility.
        updateToolbarScroll(0);
    }
}
