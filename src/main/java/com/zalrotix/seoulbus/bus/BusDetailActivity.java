/*
 * Shows one bus route as a scrolling list of stops with a bus-location overlay, a toolbar that
 * collapses as the list scrolls, and two search modes: by stop name and by the device's location.
 * onInitCreated reads the bus and an optional target stop from the intent extras, builds the list
 * and location view, and creates BusStopPresenter; the presenter's onLoaded callback then scrolls
 * to a restored position or to the target stop. The list's scroll listener keeps the pixel offset
 * in scrollOffset and passes it to applyScrollPosition, which moves the toolbar, search bar,
 * location overlay and divider. The enter and exit search methods switch the adapter, the toolbars
 * and searchMode, then recompute that offset. Favorite state comes from FavoriteRepository and is
 * refreshed when a sync event arrives.
 */
package com.zalrotix.seoulbus.bus;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.base.BaseFabActivity;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import com.zalrotix.seoulbus.common.DensityUtil;
import com.zalrotix.seoulbus.common.SeasonManager;
import com.zalrotix.seoulbus.common.StopListAdapter;
import com.zalrotix.seoulbus.common.snowfall.SnowFallView;
import com.zalrotix.seoulbus.event.FavoriteSyncCompletedEvent;
import com.zalrotix.seoulbus.home.KakaoMapJejuBusButton;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.map.MapActivity;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.BusNotice;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.Region;
import com.zalrotix.seoulbus.utils.CompositeNativeAdView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.tiara.data.Click;
import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.LatLng;

import dialog.Dialog2;
import com.afollestad.materialdialogs.DialogAction;

import util.AccessibilityUtils;
import util.JsonUtil;
import util.PackageUtils;
import util.ResourceUtils;
import util.ToastUtils;

import kotlin.Unit;

import api.RegionApi;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import callback.ArrivalCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import l0.FavoriteRouteChecker;
import location.LocationError;
import l0.NearbyHelper;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import arrival.ArrivalListUtils;

import s.BusStopPresenter;
import s.PresenterListener;
import s.SearchNavigator;
import s.SearchResult;
import s.StopAdapter;
import s.StopSearchAdapter;

import x0.FavoriteRepository;

import prefs.AppPreferences;

import location.LocationCallback;

/**
 * The location callbacks further down drive nearby search: a request start enters nearby mode, and
 * a location fix runs the stop search. Errors and failures cancel the helper and show feedback.
 */
public class BusDetailActivity extends BaseFabActivity implements FavoriteRouteChecker, LocationCallback {

    /**
     * NORMAL shows the expanded, collapsed and button toolbars. The two search modes hide all
     * three, and isSearchMode is true for both.
     */
    public enum SearchMode {
        NORMAL(0),
        TEXT_SEARCH(1),
        NEARBY_SEARCH(2);

        public final int id;

        SearchMode(int id) {
            this.id = id;
        }
    }

    /**
     * 4 dp converted to pixels once. The offset provider in setupBusLocationView returns it
     * negated to the location view.
     */
    private static final int locationOffset = (int) DensityUtil.dpToPx(4.0);
    private ViewGroup expandedToolbar = null;
    private ViewGroup collapsedToolbar = null;
    private ViewGroup buttonToolbar = null;
    private ViewGroup searchBar = null;
    private ViewGroup searchBottomToolbar = null;
    private KakaoMapJejuBusButton jejuBusButton = null;
    private MaterialProgressBar progressBar = null;
    private ViewGroup dimmedView = null;
    private TextWatcher searchTextWatcher = null;
    private BusLocationView locationView = null;
    private RecyclerView busStopRecyclerView = null;
    private RecyclerView.OnItemTouchListener itemTouchListener = null;
    /**
     * Scroll position of the list in pixels, measured from the top of the header row. onScrolled
     * adds dy to it, or recomputes it from layout after a programmatic jump.
     */
    private int scrollOffset = 0;
    private SearchMode searchMode = SearchMode.NORMAL;
    /**
     * Set before every programmatic scroll and on configuration changes, so the next onScrolled
     * measures the offset from layout instead of trusting dy.
     */
    private boolean scrollPending = false;
    private BusStop busStop = null;
    /**
     * Index of the target stop in the adapter's stop list, or -1 when there is none. It starts
     * from the ESO extra and is replaced by resolveStopPosition once the stops load.
     */
    private int stopPosition = -1;
    private Bus bus = null;
    private BusStopPresenter presenter;
    private ViewGroup favoriteSuggestPopup = null;
    /**
     * First visible adapter position saved under TII, or -1 when the activity was not recreated
     * from saved state. When set, it takes priority over the target stop in onLoaded.
     */
    private int restoredPosition = -1;
    /**
     * Read from the ECC extra, defaulting to 1. refreshFavoriteState uses it to decide whether to
     * show the favorite suggestion popup.
     */
    private int entryCount = 1;
    private NearbyHelper nearbyHelper = null;
    private SnowFallView snowFallView;

    /**
     * Converts a scroll offset into the expanded toolbar's translation: the negated offset, kept
     * within [-(expanded - collapsed height), 0]. With heights 200 and 56 the range is 144, so an
     * offset of 100 gives -100, 300 gives -144 and -20 gives 0.
     */
    private int clampToolbarOffset(int translationY) {
        int extraBufferSpace = getResources().getDimensionPixelSize(R.dimen.bus_detail_toolbar_expanded_height) - getResources().getDimensionPixelSize(R.dimen.bus_detail_toolbar_collapsed_height);
        if (translationY > extraBufferSpace) {
            return -extraBufferSpace;
        }
        return translationY < 0 ? 0 : -translationY;
    }

    /**
     * The search bar always moves with the toolbar. Once the toolbar is fully collapsed and
     * TalkBack is off, the bar also slides by the scroll delta on top of that, so scrolling down
     * hides it and scrolling up brings it back.
     */
    private void setToolbarOffset(int translationY) {
        int toolbarOffset = clampToolbarOffset(translationY);
        ViewHelper.setTranslationY(expandedToolbar, toolbarOffset);
        // Drops any snap animation started by animateSearchBarBy before a new translation is
        // written.
        searchBar.clearAnimation();
        // scrollOffset still holds the previous offset here, because onScrolled stores the new one
        // only after applyScrollPosition returns.
        int scrollDiff = translationY - scrollOffset;
        boolean talkBackOn = AccessibilityUtils.isTalkBackOn(this);
        int searchBarOffset = 0;
        if (!talkBackOn && isToolbarCollapsible()) {
            int minOffset = -getResources().getDimensionPixelSize(R.dimen.bus_detail_search_bar_height);
            // This is the bar's own offset beyond the toolbar, moved against the scroll delta. For
            // example, an own offset of -10 and a downward scroll of 20 give -30. That value is
            // then kept between -search bar height and 0.
            int candidateOffset = ((int) ViewHelper.getTranslationY(searchBar) - toolbarOffset) - scrollDiff;
            if (candidateOffset >= minOffset) {
                searchBarOffset = candidateOffset > 0 ? 0 : candidateOffset;
            } else {
                searchBarOffset = minOffset;
            }
        }
        ViewHelper.setTranslationY(searchBar, toolbarOffset + searchBarOffset);
    }

    /**
     * The repository's result code is tested for the added and limit-exceeded cases. Any other
     * result gives no feedback and leaves the buttons unchanged.
     */
    private void addFavorite() {
        long addResult = FavoriteRepository.add(bus, bus.getName());
        if (FavoriteRepository.isAdded(addResult)) {
            ToastUtils.showToast(R.string.busline_favorite_added);
            refreshFavoriteState(false);
        } else if (FavoriteRepository.isLimitExceeded(addResult)) {
            ToastUtils.showToast(R.string.favorite_max_excceded);
        }
    }

    /**
     * The expanded background fades out linearly over the first half of the expanded height. The
     * collapsed toolbar fades in from that point until the offset reaches expanded - collapsed
     * height. With heights 200 and 56, an offset of 50 gives expanded alpha 0.5; at 100 both
     * alphas are 0; at 144 the collapsed alpha is 1.
     */
    private void updateToolbarAlpha(int translationY) {
        int expandedHeight = ResourceUtils.getDimensionSize(R.dimen.bus_detail_toolbar_expanded_height);
        int collapsedHeight = ResourceUtils.getDimensionSize(R.dimen.bus_detail_toolbar_collapsed_height);
        ViewGroup expandedBackground = (ViewGroup) expandedToolbar.findViewById(R.id.expanded_toolbar_background);
        if (translationY > expandedHeight) {
            translationY = expandedHeight;
        }
        float expandedAlpha = Math.max(0.0f, 1.0f - (((float) translationY) / (expandedHeight / 2.0f)));
        float collapsedAlpha = 0.0f;
        if (translationY > (expandedHeight / 2)) {
            collapsedAlpha = Math.min(1.0f, (float) (translationY - (expandedHeight / 2)) / (float) ((expandedHeight / 2) - collapsedHeight));
        }
        ViewHelper.setAlpha(expandedBackground, expandedAlpha);
        ViewHelper.setAlpha(collapsedToolbar.findViewById(R.id.collapsed_toolbar), collapsedAlpha);
        // Below 5% opacity the expanded buttons are disabled, so buttons that can barely be seen
        // do not take clicks.
        if (expandedAlpha < 0.05f) {
            findViewById(R.id.expanded_info_button_wrap).setEnabled(false);
            findViewById(R.id.expanded_map_button_wrap).setEnabled(false);
            findViewById(R.id.expanded_favorite_wrap).setEnabled(false);
        } else {
            findViewById(R.id.expanded_info_button_wrap).setEnabled(true);
            findViewById(R.id.expanded_map_button_wrap).setEnabled(true);
            findViewById(R.id.expanded_favorite_wrap).setEnabled(true);
        }
        // The collapsed toolbar is removed from layout while nearly transparent, so it cannot
        // catch touches over the list.
        if (collapsedAlpha < 0.05f) {
            collapsedToolbar.setVisibility(View.GONE);
        } else {
            collapsedToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the pixel offset from layout: the top of the first visible child, plus the header
     * height when a later row is first, plus one stop-row height for each row between the header
     * and the first visible one. This assumes every stop row has the fixed item height. Example:
     * first visible position 3, child top -20, header 200, row 60 gives 20 + 200 + 60 + 60 = 340.
     */
    private int computeScrollOffset() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) busStopRecyclerView.getLayoutManager();
        View firstChild = busStopRecyclerView.getChildAt(0);
        try {
            int scrollPosition = -firstChild.getTop();
            int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            if (firstVisiblePosition > 0) {
                scrollPosition += ResourceUtils.getDimensionSize(isSearchMode() ? R.dimen.bus_detail_small_dummy_header_height : R.dimen.bus_detail_large_dummy_header_height);
                for (int i = 1; i < firstVisiblePosition; i++) {
                    scrollPosition += ResourceUtils.getDimensionSize(R.dimen.bus_detail_busstop_item_height);
                }
            }
            return scrollPosition;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Looks up the target stop in the loaded list, using the stored position as a hint. Any result
     * below 1, including -1, counts as not found and resets stopPosition to -1.
     */
    private boolean resolveStopPosition() {
        int stopIndex = ArrivalListUtils.findStopIndex(presenter.getAdapter().getStops(), busStop, stopPosition);
        if (stopIndex < 1) {
            stopPosition = -1;
            return false;
        }
        stopPosition = stopIndex;
        return true;
    }

    /**
     * Skipped when no bus was read. The suggestion popup appears only for routes that are not
     * favorites, when showPopup is true and entryCount is 3, 6 or 9.
     */
    private void refreshFavoriteState(boolean showPopup) {
        if (bus == null) {
            return;
        }
        if (isFavorite()) {
            setFavoriteSelected(true);
        } else {
            setFavoriteSelected(false);
            if (showPopup && entryCount % 3 == 0 && entryCount < 10) {
                showSuggestPopup();
            }
        }
    }

    /**
     * When the repository reports that nothing was removed, there is no toast and the button state
     * stays as it was.
     */
    private void removeFavorite() {
        if (FavoriteRepository.removeByKey(FavoriteRepository.createKey(bus))) {
            ToastUtils.showToast(R.string.busline_favorite_deleted);
            refreshFavoriteState(false);
        }
    }

    /**
     * The bus in the EB extra is required. Any failure while reading it, including missing extras,
     * clears all target state and finishes the activity, and onInitCreated then stops because bus
     * is null. The target stop (ESB with ESO) is optional: a failure there drops only the stop.
     */
    private void readIntentExtras() {
        try {
            Bundle extras = getIntent().getExtras();
            bus = JsonUtil.parse(JsonUtil.JsonMode.COMMON, extras.getString("EB"), new TypeReference<Bus>() {
            });
            entryCount = extras.getInt("ECC", 1);
            try {
                String stopJson = extras.getString("ESB", null);
                if (!TextUtils.isEmpty(stopJson)) {
                    busStop = JsonUtil.parseSimple(stopJson, BusStop.class);
                    stopPosition = extras.getInt("ESO");
                }
            } catch (Exception e) {
                busStop = null;
                stopPosition = -1;
            }
        } catch (Exception e) {
            bus = null;
            busStop = null;
            stopPosition = -1;
            finish();
        }
    }

    /**
     * The keyboard is always hidden using the search field's window token. The argument is used
     * only to clear focus and may be null.
     */
    private void hideKeyboard(EditText editText) {
        ((InputMethodManager) getApplicationContext().getSystemService("input_method")).hideSoftInputFromWindow(searchBar.findViewById(R.id.search_query).getWindowToken(), 0);
        if (editText != null) {
            editText.clearFocus();
        }
    }

    /**
     * Posted so the toolbar has been measured before its height is read. It then shifts both the
     * toolbar and the search bar up by that full height. The back button is hidden while
     * searching.
     */
    private void resetToolbarPosition() {
        post(new Runnable() {
            @Override
            public void run() {
                ViewHelper.setTranslationY(expandedToolbar, -expandedToolbar.getHeight());
                ViewHelper.setTranslationY(searchBar, -expandedToolbar.getHeight());
            }
        });
        findViewById(R.id.back_button).setVisibility(View.GONE);
    }

    /**
     * True once the toolbar has moved up by the full difference between its expanded and collapsed
     * heights, which means it is fully collapsed.
     */
    private boolean isToolbarCollapsible() {
        return -((int) ViewHelper.getTranslationY(expandedToolbar)) >= getResources().getDimensionPixelSize(R.dimen.bus_detail_toolbar_expanded_height) - getResources().getDimensionPixelSize(R.dimen.bus_detail_toolbar_collapsed_height);
    }

    /**
     * Logs the click with the bus id and number, then hands a transit deep link containing the bus
     * id to PackageUtils. The second argument is passed through as given.
     */
    private void onMapButtonClick(View view) {
        AnalyticsTracker.trackEvent("busline", "list", "\ub178\uc120\ub3c4_\ud074\ub9ad", new Click.Builder().layer1("\ud50c\ub85c\ud305_\ubc84\ud2bc").layer2("\uce74\ub9f5_\uc5f0\uacb0").copy("\uc81c\uc8fc\uc2e4\uc2dc\uac04").build(), new AnalyticsTracker.ParamBuilder().put("screen_id", "bus_list").put("bus_id", bus.getId()).put("bus_num", bus.getSimpleName()).build());
        PackageUtils.openExternalApp("kakaomap://transitInfo?id=" + bus.getId() + "&type=busline&&layer=jejubus&viewtype=map&referrer=kakaobus", "KAKAOMAP_JEJU_BUS_REAL_TIME");
    }

    /**
     * Runs on each accessibility query for the collapsed favorite button. The view is announced as
     * a plain Button that is never selected, and the selection is given through a state
     * description chosen from view.isSelected(). The Kotlin Unit return is null because the
     * lambda's result is not used.
     */
    private static Unit setFavoriteAccessibility(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        accessibilityNodeInfo.setSelected(false);
        accessibilityNodeInfo.setClassName(Button.class.getName());
        accessibilityNodeInfo.setContentDescription("\uc990\uaca8\ucc3e\uae30");
        if (view.isSelected()) {
            AccessibilityNodeInfoCompat.wrap(accessibilityNodeInfo).setStateDescription("\uc120\ud0dd\ub428");
            return null;
        }
        AccessibilityNodeInfoCompat.wrap(accessibilityNodeInfo).setStateDescription("\uc120\ud0dd\uc548\ub428");
        return null;
    }

    /**
     * Jumps to the first result, placed three row heights below the top so it is not covered by
     * the bars. It then redraws the rows, hides the keyboard and shows the result navigator.
     * Nearby search uses this; the editor action below repeats the same steps.
     */
    private void showSearchResults() {
        SearchResult nextResult = presenter.getAdapter().getNavigator().nextResult();
        if (nextResult != null) {
            scrollToStop(nextResult.getPosition(), ResourceUtils.getDimensionSize(R.dimen.bus_detail_busstop_item_height) * 3);
        }
        presenter.getAdapter().notifyDataSetChanged();
        hideKeyboard((EditText) findViewById(R.id.search_query));
        searchBottomToolbar.findViewById(R.id.search_result_navigator).setVisibility(View.VISIBLE);
        updateSearchNavigatorState();
    }

    /**
     * The FAB refresh starts its spin animation and asks the presenter for an update. The
     * presenter listener's onRefreshed or onError ends the spin.
     */
    private void setupFabAndJejuButton() {
        setFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFabAnimation();
                AnalyticsLogger.logClick("KBE-BusLine-Refresh");
                presenter.requestUpdate(0);
            }
        });
        jejuBusButton.setOnClickListener(view -> onMapButtonClick(view));
    }

    /**
     * The dummy query field opens text search. The nearby button asks the helper for a location,
     * passing 10000. The two cancel buttons clear their mode's state before leaving search mode.
     */
    private void setupSearchBar() {
        searchBar.findViewById(R.id.dummy_search_query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterTextSearch();
            }
        });
        AccessibilityUtils.markAccessible(searchBar.findViewById(R.id.dummy_search_query));
        searchBar.findViewById(R.id.nearby_stop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logClick("KBE-BusLine-NearbyStop");
                nearbyHelper.requestNearby(10000);
            }
        });
        AccessibilityUtils.markAccessible(searchBar.findViewById(R.id.nearby_stop_button));
        searchBar.findViewById(R.id.reset_query_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) searchBar.findViewById(R.id.search_query)).setText("");
            }
        });
        // The navigator is cleared here before exitSearchMode, which clears it again after the
        // adapter leaves search mode.
        searchBar.findViewById(R.id.cancel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard((EditText) findViewById(R.id.search_query));
                ((EditText) searchBar.findViewById(R.id.search_query)).setText("");
                presenter.getAdapter().getNavigator().clear();
                exitSearchMode();
            }
        });
        AccessibilityUtils.markAccessible(searchBar.findViewById(R.id.cancel_search));
        // Nearby search has no text to clear. The location request is stopped and the dimmed
        // overlay removed instead.
        searchBar.findViewById(R.id.cancel_nearby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nearbyHelper.cancel();
                hideDimmedOverlay();
                exitSearchMode();
            }
        });
        AccessibilityUtils.markAccessible(searchBar.findViewById(R.id.cancel_nearby));
        ((EditText) searchBar.findViewById(R.id.search_query)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the IME search action is handled. Other editor actions return false and get
                // default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                // searchByName returns false when no stop matches. The keyboard is then hidden and
                // a toast shown, and the mode stays as it is.
                AnalyticsLogger.logClick("KBE-BusLine-SearchStop");
                StopSearchAdapter adapter = presenter.getAdapter();
                if (adapter.searchByName(textView.getText().toString())) {
                    SearchResult nextResult = adapter.getNavigator().nextResult();
                    if (nextResult != null) {
                        scrollToStop(nextResult.getPosition(), ResourceUtils.getDimensionSize(R.dimen.bus_detail_busstop_item_height) * 3);
                    }
                    presenter.getAdapter().notifyDataSetChanged();
                    hideKeyboard((EditText) findViewById(R.id.search_query));
                    searchBottomToolbar.findViewById(R.id.search_result_navigator).setVisibility(View.VISIBLE);
                    updateSearchNavigatorState();
                } else {
                    hideKeyboard((EditText) findViewById(R.id.search_query));
                    ToastUtils.showToast(R.string.busline_detail_no_search_result);
                }
                // The search action is always consumed, so the keyboard's default handling does
                // not run for it.
                return true;
            }
        });
    }

    /**
     * At either end the navigator returns null, so there is no scroll. The enabled states and
     * counters are still refreshed, and the rows are rebound with the navigator's new current
     * result.
     */
    private void setupSearchNavigator() {
        searchBottomToolbar.findViewById(R.id.previous_search_result_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchResult previousResult = presenter.getAdapter().getNavigator().previousResult();
                if (previousResult != null) {
                    scrollToStop(previousResult.getPosition(), ResourceUtils.getDimensionSize(R.dimen.bus_detail_busstop_item_height) * 3);
                }
                updateSearchNavigatorState();
                presenter.getAdapter().notifyDataSetChanged();
            }
        });
        AccessibilityUtils.markAccessible(searchBottomToolbar.findViewById(R.id.previous_search_result_button));
        searchBottomToolbar.findViewById(R.id.next_search_result_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchResult nextResult = presenter.getAdapter().getNavigator().nextResult();
                if (nextResult != null) {
                    scrollToStop(nextResult.getPosition(), ResourceUtils.getDimensionSize(R.dimen.bus_detail_busstop_item_height) * 3);
                }
                updateSearchNavigatorState();
                presenter.getAdapter().notifyDataSetChanged();
            }
        });
        AccessibilityUtils.markAccessible(searchBottomToolbar.findViewById(R.id.next_search_result_button));
    }

    /**
     * Wires the toolbar buttons. The expanded and collapsed toolbars share one listener for each
     * action, so both always behave the same.
     */
    private void setupToolbarButtons() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        AccessibilityUtils.markAccessible(findViewById(R.id.back_button));
        View.OnClickListener homeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logMethodEvent("KBE-BusLine-Home", "Method", "TOOLBAR_HOME_BUTTON");
                Intent intent = new Intent(BusDetailActivity.this, MainActivity.class);
                // SINGLE_TOP with CLEAR_TOP returns to an existing MainActivity instance and
                // closes the activities above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        findViewById(R.id.home_button).setOnClickListener(homeClickListener);
        AccessibilityUtils.markAccessible(findViewById(R.id.home_button));
        View.OnClickListener infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logClick("KBE-BusLine-Info");
                Intent intent = new Intent(BusDetailActivity.this, BusInfoActivity.class);
                intent.putExtra("EB", bus.serialize());
                mContext.startActivity(intent);
            }
        };
        findViewById(R.id.expanded_info_button_wrap).setOnClickListener(infoClickListener);
        findViewById(R.id.collapsed_info_button).setOnClickListener(infoClickListener);
        AccessibilityUtils.markAccessible(findViewById(R.id.expanded_info_button_wrap));
        AccessibilityUtils.markAccessible(findViewById(R.id.collapsed_info_button));
        View.OnClickListener favoriteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The region code is sent as an empty string when the bus has no region.
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("Bus-ID", bus.getId());
                hashMap.put("BusRegion-Code", bus.getRegion() != null ? bus.getRegion().getCode() : "");
                // Whether to add or remove is decided by the repository state at the moment of the
                // click, not by the button's selected state.
                if (isFavorite()) {
                    AnalyticsLogger.logEventWithParams("KBE-BusLine-DeleteFavorite", hashMap);
                    removeFavorite();
                    return;
                }
                AnalyticsLogger.logEventWithParams("KBE-BusLine-AddFavorite", hashMap);
                addFavorite();
            }
        };
        expandedToolbar.findViewById(R.id.expanded_favorite_wrap).setOnClickListener(favoriteClickListener);
        AccessibilityUtils.markAccessible(expandedToolbar.findViewById(R.id.expanded_favorite_wrap));
        collapsedToolbar.findViewById(R.id.collapsed_favorite_button).setOnClickListener(favoriteClickListener);
        AccessibilityUtils.markAccessible(collapsedToolbar.findViewById(R.id.collapsed_favorite_button));
        View.OnClickListener mapClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logClick("KBE-BusLine-Map");
                Intent intent = new Intent(BusDetailActivity.this, MapActivity.class);
                intent.putExtra("EMM", MapActivity.MapMode.BUS_ROUTE.code);
                intent.putExtra("EB", bus.serialize());
                // The loaded stop list goes to the map as JSON under ESBL only when there is at
                // least one stop. Otherwise the map gets just the bus.
                if (!(presenter.getAdapter() == null || presenter.getAdapter().getStops() == null || presenter.getAdapter().getStops().size() <= 0)) {
                    intent.putExtra("ESBL", JsonUtil.toJson(JsonUtil.JsonMode.COMMON, presenter.getAdapter().getStops()));
                }
                startActivity(intent);
            }
        };
        expandedToolbar.findViewById(R.id.expanded_map_button_wrap).setOnClickListener(mapClickListener);
        collapsedToolbar.findViewById(R.id.collapsed_map_button).setOnClickListener(mapClickListener);
        AccessibilityUtils.markAccessible(expandedToolbar.findViewById(R.id.expanded_map_button_wrap));
        AccessibilityUtils.markAccessible(collapsedToolbar.findViewById(R.id.collapsed_map_button));
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it sets the selected state of both
     * favorite buttons on the UI thread and rebuilds the accessibility info that reads that state.
     */
    private void setFavoriteSelected(final boolean isSelected) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    expandedToolbar.findViewById(R.id.expanded_favorite_wrap).setSelected(isSelected);
                    collapsedToolbar.findViewById(R.id.collapsed_favorite_button).setSelected(isSelected);
                    updateFavoriteAccessibility();
                }
            });
        }
    }

    /**
     * Colors the first occurrence of the colored substring inside the suggestion message.
     */
    private void showFavoriteSuggest() {
        String message = getString(R.string.suggest_favorite_message);
        String coloredText = getString(R.string.suggest_favorite_message_colored);
        int colorStart = message.indexOf(coloredText);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(message);
        // The colored text must occur inside the message. If it does not, colorStart gives -1 and
        // setSpan receives an invalid range.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ResourceUtils.getColorValue(R.color.red_01)), colorStart, coloredText.length() + colorStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) favoriteSuggestPopup.findViewById(R.id.message)).setText(spannableStringBuilder);
    }

    /**
     * Shows the locating placeholder in the address line, then switches to nearby mode and dims
     * the list until onLocationChanged or onLocationFailed removes the dim.
     */
    @Override
    public void onLocationRequestStarted() {
        ((TextView) searchBar.findViewById(R.id.address)).setText("");
        ((TextView) searchBar.findViewById(R.id.address_postfix)).setText(R.string.location_retrieval_on_going);
        enterNearbySearch();
        showDimmedOverlay();
    }

    @Override
    public void onLocationError(LocationError locationError) {
        // The helper is cancelled first in every case, even if the activity is finishing and no UI
        // is shown.
        nearbyHelper.cancel();
        if (!isFinishing()) {
            switch (locationError) {
                case LOCATION_TERMS_DECLINED:
                    GlobalApplication.getInstance().openLocationTerms();
                    return;
                case LOCATION_SERVICE_DISABLED:
                    GlobalApplication.getInstance().openLocationSettings();
                    ToastUtils.showToast(R.string.suggest_turn_on_location_service);
                    return;
                case PERMISSION_DENIED:
                    ToastUtils.showToast(R.string.permission_denied_error);
                    return;
                // Android will no longer show the permission prompt in this case, so the dialog
                // offers to open the app settings. The negative button has no listener and only
                // closes the dialog.
                case PERMISSION_NEVER_ASK_DENIED:
                    Dialog2.DialogBuilder dialogBuilder = new Dialog2.DialogBuilder(this);
                    dialogBuilder.setMessage(R.string.location_permission_content);
                    dialogBuilder.setPositiveText(R.string.yes);
                    dialogBuilder.setPositiveListener(new Dialog2.DialogClickListener() {
                        @Override
                        public void onClick(@NonNull Dialog2 dialog2, @NonNull DialogAction action) {
                            GlobalApplication.getInstance().openAppSettings();
                        }
                    });
                    dialogBuilder.setNegativeText(R.string.no);
                    dialogBuilder.setPositiveColor(R.color.red_02);
                    dialogBuilder.setNegativeColor(R.color.red_02);
                    dialogBuilder.setMessageColor(R.color.gray_07);
                    dialogBuilder.show();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Stop loading results reach this screen through the presenter listener set in onInitCreated.
     */
    @Override
    public void onBusStopsLoaded() {
    }

    /**
     * The position is a raw adapter position, and the offset is in pixels from the top of the
     * list. scrollPending makes the next onScrolled measure the offset from the new layout.
     */
    public void scrollToPosition(int position, int offset) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) busStopRecyclerView.getLayoutManager();
        scrollPending = true;
        linearLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * Same as scrollToPosition, except the stop index is first mapped to its adapter position
     * through StopListAdapter.findPosition.
     */
    public void scrollToStop(int stopIndex, int offset) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) busStopRecyclerView.getLayoutManager();
        int adapterPosition = ((StopListAdapter) busStopRecyclerView.getAdapter()).findPosition(stopIndex);
        scrollPending = true;
        linearLayoutManager.scrollToPositionWithOffset(adapterPosition, offset);
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_bus_detail;
    }

    @Override
    public String getScreenName() {
        return "KBS-BusLine";
    }

    /**
     * For region-N buses, the extra button also shrinks to nothing about its centre over 100 ms
     * and is then removed from layout. It is posted so it runs after pending layout, and only when
     * the button is visible.
     */
    @Override
    public void hideFab() {
        super.hideFab();
        if (isJejuBus()) {
            jejuBusButton.post(new Runnable() {
                @Override
                public void run() {
                    if (jejuBusButton.getVisibility() == View.VISIBLE) {
                        // The constant 1 is Animation.RELATIVE_TO_SELF, so each 0.5 pivot is the
                        // view's own centre.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 1, 0.5f, 1, 0.5f);
                        scaleAnimation.setDuration(100);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                jejuBusButton.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                jejuBusButton.setVisibility(View.VISIBLE);
                            }
                        });
                        jejuBusButton.startAnimation(scaleAnimation);
                    }
                }
            });
        }
    }

    /**
     * Back closes things in this order: first a search mode (also cancelling location and the dim
     * for nearby search), then the suggestion popup, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        if (isSearchMode()) {
            hideKeyboard((EditText) findViewById(R.id.search_query));
            ((EditText) searchBar.findViewById(R.id.search_query)).setText("");
            presenter.getAdapter().getNavigator().clear();
            if (searchMode == SearchMode.NEARBY_SEARCH) {
                nearbyHelper.cancel();
                hideDimmedOverlay();
            }
            exitSearchMode();
        } else if (favoriteSuggestPopup.getVisibility() == View.VISIBLE) {
            hideSuggestPopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBusStopsEmpty() {
    }

    @Override
    public void onBusStopsFailed() {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The layout may change with the configuration, so the next scroll event recomputes the
        // offset.
        scrollPending = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter and the nearby helper are both created in onInitCreated only after a bus
        // was read. When the bus was missing, neither exists.
        if (presenter != null) {
            presenter.onDestroy();
            nearbyHelper.destroy();
        }
    }

    /**
     * Runs in order: read extras, build the list and location view, then create the presenter,
     * which takes the location view. After that come the helpers, listeners, bound toolbar text
     * and favorite state. Saved state is restored last so the initial toolbar position can use it.
     */
    @Override
    protected void onInitCreated(Bundle bundle) {
        super.onInitCreated(bundle);
        readIntentExtras();
        if (bus == null) {
            return;
        }
        setupRecyclerView();
        setupBusLocationView();
        presenter = new BusStopPresenter(this, locationView);
        presenter.onInitCreated();
        presenter.setStatusListener(new PresenterListener() {
            @Override
            public void onLoaded() {
                // A restored position comes first. Otherwise, with a target stop, the list scrolls
                // so the row four stops before it is at the top, just below the collapsed toolbar
                // and search toolbar. With no target stop the offset is reset to 0.
                if (restoredPosition > -1) {
                    scrollToPosition(restoredPosition, 0);
                } else if (busStop != null) {
                    int topStop;
                    if (resolveStopPosition()) {
                        // Example: target stop 10 puts stop 6 at the top. For target stop 2,
                        // topStop would be -2, so it becomes 0 and the first row's top margin is
                        // added to the offset.
                        topStop = stopPosition - 4;
                        int topOffset = ResourceUtils.getDimensionSize(R.dimen.bus_detail_toolbar_collapsed_height) + ResourceUtils.getDimensionSize(R.dimen.bus_detail_search_toolbar_height);
                        if (topStop < 0) {
                            topStop = 0;
                            topOffset += ResourceUtils.getDimensionSize(R.dimen.bus_detail_first_busstop_item_top_margin);
                        }
                        scrollToStop(topStop, topOffset);
                    } else {
                        // The target stop is no longer on the loaded route, so the list stays
                        // where it is and the user is told.
                        ToastUtils.showToast(R.string.route_changed);
                    }
                } else {
                    applyScrollPosition(0);
                }
                // The progress bar is hidden only after loading. Until then, the search-bar snap
                // in onScrollStateChanged is held off.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                endFabAnimation();
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onRefreshed() {
                endFabAnimation();
            }
        });
        nearbyHelper = new NearbyHelper(this);
        nearbyHelper.init();
        // Hides the keyboard on any touch in the list without consuming it, so scrolling and taps
        // still reach the rows. It is added in onResume and removed in onPause.
        itemTouchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                hideKeyboard((EditText) findViewById(R.id.search_query));
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }
        };
        ((EditText) searchBar.findViewById(R.id.search_query)).setPrivateImeOptions("defaultInputmode=korean; ");
        // Shows the clear button only while the query has text. It is attached when text search
        // starts and removed when searching ends.
        searchTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ImageView imageView = (ImageView) searchBar.findViewById(R.id.reset_query_button);
                if (s.length() > 0) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        };
        setStatusBarColor(ResourceUtils.getStatusBarColor(bus != null ? bus.getType() : null));
        bindToolbarInfo();
        bindBusTitle();
        showFavoriteSuggest();
        setupFabAndJejuButton();
        setupToolbarButtons();
        setupSearchBar();
        setupSearchNavigator();
        setupSuggestTouch();
        refreshFavoriteState(true);
        if (bundle != null) {
            restoreScrollPosition(bundle);
        }
        // When the list will not open at the top, the toolbar starts fully collapsed instead of
        // expanded.
        if (isSearchMode() || restoredPosition > -1 || busStop != null) {
            initToolbarScroll();
        }
        if (SeasonManager.getInstance().isSnowSeason()) {
            snowFallView.setVisibility(View.VISIBLE);
        }
        // Sets the normal-mode list margin, which only has an effect while TalkBack is on.
        updateListTopMargin(Boolean.valueOf(false));
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A long press on back is only logged; the default handling still runs.
                AnalyticsLogger.logMethodEvent("KBE-BusLine-Home", "Method", "BACK_KEY");
                break;
        }
        return super.onKeyLongPress(keyCode, keyEvent);
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
    }

    /**
     * Stops the work started in onResume: snowfall, presenter updates, location and the list touch
     * listener.
     */
    @Override
    protected void onPause() {
        if (snowFallView.getVisibility() == View.VISIBLE) {
            snowFallView.stop();
        }
        presenter.onPause();
        nearbyHelper.pause();
        busStopRecyclerView.removeOnItemTouchListener(itemTouchListener);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        ((EditText) searchBar.findViewById(R.id.search_query)).setText("");
    }

    /**
     * The route notice toast and the page-view event both fire on every resume, not only on first
     * entry.
     */
    @Override
    protected void onResume() {
        super.onResume();
        busStopRecyclerView.addOnItemTouchListener(itemTouchListener);
        nearbyHelper.resume();
        presenter.onResume();
        showNoticeToast();
        if (snowFallView.getVisibility() == View.VISIBLE) {
            snowFallView.start();
        }
        logPageEnter();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the first visible adapter position under TII, which restoreScrollPosition reads
        // back.
        bundle.putInt("TII", ((LinearLayoutManager) busStopRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Override
    protected void onScreenImpression() {
        updateJejuButton();
    }

    @Override
    protected void preSetContentView() {
    }

    /**
     * Looks up the views every other method uses, and registers the ad container with this
     * activity and its ad unit string.
     */
    @Override
    protected void registerView() {
        super.registerView();
        expandedToolbar = (ViewGroup) findViewById(R.id.expanded_toolbar);
        collapsedToolbar = (ViewGroup) findViewById(R.id.collapsed_toolbar);
        buttonToolbar = (ViewGroup) findViewById(R.id.button_toolbar);
        searchBar = (ViewGroup) findViewById(R.id.search_bar);
        progressBar = (MaterialProgressBar) findViewById(R.id.progress);
        busStopRecyclerView = (RecyclerView) findViewById(R.id.busstop_recyclerview);
        locationView = (BusLocationView) findViewById(R.id.location_view);
        searchBottomToolbar = (ViewGroup) findViewById(R.id.search_bottom_toolbar);
        dimmedView = (ViewGroup) findViewById(R.id.dimmed);
        favoriteSuggestPopup = (ViewGroup) findViewById(R.id.favorite_suggest_popup);
        snowFallView = (SnowFallView) findViewById(R.id.snowfall);
        jejuBusButton = (KakaoMapJejuBusButton) findViewById(R.id.jeju_bus_button);
        ((CompositeNativeAdView) findViewById(R.id.ad_container)).registerToActivity(this, getString(R.string.adunit_adfit_bus_detail));
    }

    /**
     * For region-N buses, the extra button grows from nothing to full size about its centre over
     * 100 ms. This runs only when the button is not already visible.
     */
    @Override
    public void showFab() {
        super.showFab();
        if (isJejuBus()) {
            jejuBusButton.post(new Runnable() {
                @Override
                public void run() {
                    if (jejuBusButton.getVisibility() != View.VISIBLE) {
                        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.5f);
                        scaleAnimation.setDuration(100);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                jejuBusButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                jejuBusButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        jejuBusButton.startAnimation(scaleAnimation);
                    }
                }
            });
        }
    }

    @Override
    public void onLocationChanged(LatLng latLng) {
        // The region lookup takes x and y in WTM, so the fix is converted from latitude and
        // longitude first.
        Coordinate coordinate = CoordConverter.toWTMFromLatLng(latLng.getLongitude(), latLng.getLatitude());
        new RegionApi(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                // A body that cannot be parsed as a Region is treated like an API error and shows
                // the unknown placeholder.
                final Region region = JsonUtil.parseObject(JsonUtil.JsonMode.COMMON, body, Region.class);
                if (region == null) {
                    onError(null);
                    return;
                }
                // The address is the combined region name plus a trailing space, followed by the
                // nearby suffix. When there is no name, the placeholder is used instead.
                StringBuilder address = new StringBuilder();
                if (!TextUtils.isEmpty(region.getName2And3())) {
                    address.append(region.getName2And3());
                    address.append(" ");
                }
                if (address.length() > 0) {
                    // The callbacks may run off the main thread, so every TextView update is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) searchBar.findViewById(R.id.address)).setText(address.toString());
                            ((TextView) searchBar.findViewById(R.id.address_postfix)).setText(R.string.nearby);
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) searchBar.findViewById(R.id.address)).setText(R.string.unknown);
                        ((TextView) searchBar.findViewById(R.id.address_postfix)).setText("");
                    }
                });
            }

            @Override
            public void onEmpty() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) searchBar.findViewById(R.id.address)).setText(R.string.unknown);
                        ((TextView) searchBar.findViewById(R.id.address_postfix)).setText("");
                    }
                });
            }

            @Override
            public void onError(ApiError apiError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) searchBar.findViewById(R.id.address)).setText(R.string.unknown);
                        ((TextView) searchBar.findViewById(R.id.address_postfix)).setText("");
                    }
                });
            }
        }, coordinate.getX(), coordinate.getY()).execute();
        // The region request and the stop search do not depend on each other. The dim is removed
        // and the search starts whatever the address result turns out to be.
        hideDimmedOverlay();
        StopSearchAdapter adapter = presenter.getAdapter();
        // Widen the search radius step by step until stops are found
        if (adapter.searchNearby(latLng, 500, 4)) {
            showSearchResults();
        } else if (adapter.searchNearby(latLng, 700, 4)) {
            showSearchResults();
        } else if (adapter.searchNearby(latLng, 1000, 4)) {
            showSearchResults();
        } else {
            ToastUtils.showToast(R.string.busline_detail_no_nearby_result);
            exitSearchMode();
        }
    }

    /**
     * Unlike onLocationError, this always leaves nearby mode and removes the dim.
     */
    @Override
    public void onLocationFailed() {
        nearbyHelper.cancel();
        ToastUtils.showToast(R.string.location_retrieval_failed);
        exitSearchMode();
        hideDimmedOverlay();
    }

    @Override
    protected boolean useBottomBanner() {
        return true;
    }

    /**
     * Only buses whose region code is exactly "N" get the extra button and its animations.
     */
    private boolean isJejuBus() {
        return bus != null && bus.getRegion() != null && TextUtils.equals(bus.getRegion().getCode(), "N");
    }

    /**
     * For other regions the button is removed from layout, so showFab and hideFab leave it alone.
     */
    private void updateJejuButton() {
        if (isJejuBus()) {
            jejuBusButton.setVisibility(View.VISIBLE);
            int launchCount = AppPreferences.getLaunchCount();
            // On these four launches the button is shown after 2000 ms. Any other launch shows
            // it at once.
            if (launchCount == 1 || launchCount == 5 || launchCount == 10 || launchCount == 20) {
                jejuBusButton.expand(2000);
            } else {
                jejuBusButton.collapse();
            }
        } else {
            jejuBusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first notice is shown, and the toast waits 500 ms after resume.
     */
    private void showNoticeToast() {
        if (bus != null) {
            List<BusNotice> notices = bus.getNotices();
            if (notices != null && notices.size() > 0) {
                final String typeMessage = notices.get(0).getTypeMessage();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showTextToast(typeMessage, true);
                    }
                }, 500);
            }
        }
    }

    /**
     * The field gets focus before the keyboard request, so the keyboard attaches to it.
     */
    private void showKeyboard(EditText editText) {
        if (editText != null) {
            editText.requestFocus();
        }
        ((InputMethodManager) getApplicationContext().getSystemService("input_method")).showSoftInput(searchBar.findViewById(R.id.search_query), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Puts the toolbar and search bar together either at full collapse, -(expanded - collapsed
     * height), or at 0. It is posted so it runs after the layout changes made just before. The
     * back button becomes visible again.
     */
    private void adjustToolbarTranslation(final boolean collapse) {
        post(new Runnable() {
            @Override
            public void run() {
                int translationY;
                if (collapse) {
                    translationY = -(getResources().getDimensionPixelSize(R.dimen.bus_detail_toolbar_expanded_height) - getResources().getDimensionPixelSize(R.dimen.bus_detail_toolbar_collapsed_height));
                } else {
                    translationY = 0;
                }
                ViewHelper.setTranslationY(expandedToolbar, (float) translationY);
                ViewHelper.setTranslationY(searchBar, (float) translationY);
            }
        });
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
    }

    /**
     * A view animation only moves the bar's drawing. On end, the distance is written into the real
     * translation. The getAnimation check skips that write when the animation is no longer
     * attached to the bar.
     */
    private void animateSearchBarBy(int distance) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) distance);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (searchBar.getAnimation() != null) {
                    searchBar.clearAnimation();
                    ViewHelper.setTranslationY(searchBar, ViewHelper.getTranslationY(searchBar) + ((float) distance));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        searchBar.startAnimation(translateAnimation);
    }

    private void logPageEnter() {
        if (bus != null) {
            // Sends a page-view event with the bus id, number and region code on every resume.
            AnalyticsTracker.trackPageEvent("busline", "list", "\ub178\uc120\ub3c4_\uc9c4\uc785", null, new AnalyticsTracker.ParamBuilder().put("bus_id", bus.getId()).put("bus_num", bus.getSimpleName()).put("region_id", bus.getRegion().getCode()).build());
        }
    }

    private void updateDividerShadow(int offset) {
        // An offset of 0 or less uses the shadow background; any scrolled offset uses the thin top
        // line.
        if (offset < 1) {
            ResourceUtils.setBackgroundResource(searchBar.findViewById(R.id.bottom_divider), R.drawable.img_shadow);
        } else {
            ResourceUtils.setBackgroundResource(searchBar.findViewById(R.id.bottom_divider), R.drawable.img_topline);
        }
    }

    /**
     * Enables the previous and next buttons from the navigator's bounds, then shows the current
     * index and total count. It also puts both into one content description for screen readers.
     */
    private void updateSearchNavigatorState() {
        SearchNavigator navigator = presenter.getAdapter().getNavigator();
        searchBottomToolbar.findViewById(R.id.previous_search_result_button).setEnabled(navigator.hasPrevious());
        searchBottomToolbar.findViewById(R.id.next_search_result_button).setEnabled(navigator.hasNext());
        ((TextView) searchBottomToolbar.findViewById(R.id.current_occurrence)).setText(String.valueOf(navigator.getCurrentIndex()));
        ((TextView) searchBottomToolbar.findViewById(R.id.total_occurrence)).setText(String.valueOf(navigator.getTotalCount()));
        searchBottomToolbar.findViewById(R.id.occurrence_wrap).setContentDescription(navigator.getTotalCount() + "\uac1c \uc911 " + navigator.getCurrentIndex() + "\ubc88\uc9f8");
    }

    /**
     * Keeps the location overlay lined up with the stop rows. It places it at the header height
     * minus the scroll offset, plus the list's top margin. Example: header 200, offset 50, margin
     * 0 gives 150.
     */
    private void updateLocationTranslation(int offset) {
        int headerHeight = isSearchMode() ? getResources().getDimensionPixelSize(R.dimen.bus_detail_search_bar_height) : getResources().getDimensionPixelSize(R.dimen.bus_detail_large_dummy_header_height);
        locationView.setTranslationY((float) (headerHeight - offset + ((ViewGroup.MarginLayoutParams) busStopRecyclerView.getLayoutParams()).topMargin));
    }

    private void updateFavoriteAccessibility() {
        View favoriteButton = collapsedToolbar.findViewById(R.id.collapsed_favorite_button);
        // Only the collapsed favorite button gets the custom accessibility info.
        AccessibilityUtils.setInfoProvider(favoriteButton, info -> setFavoriteAccessibility(favoriteButton, info));
    }

    // With TalkBack on, the list sits below the fixed toolbars instead of scrolling under them
    private void updateListTopMargin(Boolean searching) {
        if (AccessibilityUtils.isTalkBackOn(this)) {
            // Normally the margin covers both the search bar and the collapsed toolbar; while
            // searching it covers only the search bar. With TalkBack off the margin is left as it
            // is.
            int searchBarHeight = getResources().getDimensionPixelSize(R.dimen.bus_detail_search_bar_height);
            int topMargin = !searching.booleanValue()
                    ? searchBarHeight + getResources().getDimensionPixelSize(R.dimen.bus_detail_toolbar_collapsed_height)
                    : searchBarHeight;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) busStopRecyclerView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            busStopRecyclerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * All scroll-driven layout goes through here. The toolbar is moved only in normal mode. With
     * TalkBack on, 5000 is passed so both the clamp and the alpha clamp pin the toolbar fully
     * collapsed, whatever the real offset. The overlay and divider always follow the real offset.
     */
    protected void applyScrollPosition(int offset) {
        if (!isSearchMode()) {
            if (AccessibilityUtils.isTalkBackOn(this)) {
                setToolbarOffset(5000);
                updateToolbarAlpha(5000);
            } else {
                setToolbarOffset(offset);
                updateToolbarAlpha(offset);
            }
        }
        updateLocationTranslation(offset);
        updateDividerShadow(offset);
    }

    /**
     * Returns -1 when no target stop was given or it was not found on the loaded route.
     */
    public int getStopPosition() {
        return stopPosition;
    }

    public Bus getBus() {
        return bus;
    }

    /**
     * Offset 0 means the toolbar is fully expanded and the overlay sits just under the header.
     */
    public void resetScrollPosition() {
        applyScrollPosition(0);
    }

    /**
     * A route is a favorite when the repository finds an entry under the key built from this bus.
     */
    private boolean isFavorite() {
        return FavoriteRepository.findByKey(FavoriteRepository.createKey(bus)) != null;
    }

    /**
     * Fades the dim out over 200 ms and removes it from layout when the fade ends, so it stops
     * blocking touches.
     */
    private void hideDimmedOverlay() {
        busStopRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                ViewPropertyAnimator.animate(dimmedView).setDuration(200).setInterpolator(new DecelerateInterpolator()).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        dimmedView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }
                }).start();
            }
        });
    }

    /**
     * The fade always starts from full opacity and ends with the popup removed from layout.
     */
    private void hideSuggestPopup() {
        busStopRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                ViewPropertyAnimator.animate(favoriteSuggestPopup).setDuration(200).setInterpolator(new DecelerateInterpolator()).alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        favoriteSuggestPopup.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        favoriteSuggestPopup.setAlpha(1.0f);
                    }
                }).start();
            }
        });
    }

    private boolean isSearchMode() {
        return searchMode != SearchMode.NORMAL;
    }

    /**
     * Action 0 is MotionEvent.ACTION_DOWN. A touch down on the popup dismisses it and is consumed;
     * other actions pass through.
     */
    private void setupSuggestTouch() {
        favoriteSuggestPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case 0:
                        hideSuggestPopup();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * The dim is made visible at alpha 0 when the fade starts, so it fades in from fully
     * transparent.
     */
    private void showDimmedOverlay() {
        busStopRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                ViewPropertyAnimator.animate(dimmedView).setDuration(200).setInterpolator(new AccelerateInterpolator()).alpha(1.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        dimmedView.setAlpha(0.0f);
                        dimmedView.setVisibility(View.VISIBLE);
                    }
                }).start();
            }
        });
    }

    /**
     * Made visible at alpha 0 when the animation starts, so the popup fades in rather than
     * appearing at once.
     */
    private void showSuggestPopup() {
        busStopRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                ViewPropertyAnimator.animate(favoriteSuggestPopup).setDuration(200).setInterpolator(new AccelerateInterpolator()).alpha(1.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        favoriteSuggestPopup.setVisibility(View.VISIBLE);
                        favoriteSuggestPopup.setAlpha(0.0f);
                    }
                }).start();
            }
        });
    }

    /**
     * The adapter and list margin switch first, then the toolbars are hidden and the address line
     * shows the locating text. When the list was still within the large header, it jumps to the
     * top and the offset is treated as 0. The jump takes effect only at the next layout, so the
     * measured value would be stale.
     */
    private void enterNearbySearch() {
        int largeHeaderHeight = getResources().getDimensionPixelSize(R.dimen.bus_detail_large_dummy_header_height);
        int previousOffset = scrollOffset;
        boolean keepScroll = true;
        StopAdapter adapter = presenter.getAdapter();
        adapter.setSearchMode(true);
        updateListTopMargin(true);
        adapter.notifyDataSetChanged();
        searchMode = SearchMode.NEARBY_SEARCH;
        expandedToolbar.setVisibility(View.GONE);
        buttonToolbar.setVisibility(View.GONE);
        collapsedToolbar.setVisibility(View.GONE);
        searchBar.findViewById(R.id.dummy_wrap).setVisibility(View.GONE);
        searchBar.findViewById(R.id.nearby_search_wrap).setVisibility(View.VISIBLE);
        ((TextView) searchBar.findViewById(R.id.address)).setText("");
        ((TextView) searchBar.findViewById(R.id.address_postfix)).setText(R.string.location_retrieval_on_going);
        if (previousOffset <= largeHeaderHeight) {
            scrollToPosition(0, 0);
            keepScroll = false;
        }
        resetToolbarPosition();
        ((EditText) searchBar.findViewById(R.id.search_query)).removeTextChangedListener(searchTextWatcher);
        hideFab();
        int currentOffset = computeScrollOffset();
        scrollOffset = keepScroll ? currentOffset : 0;
        if (!keepScroll) {
            currentOffset = 0;
        }
        applyScrollPosition(currentOffset);
    }

    /**
     * The offset is measured before the adapter leaves search mode, because computeScrollOffset
     * uses the small header height while searching. When that offset is within the search toolbar
     * height, row 1 is placed just below the small header and search toolbar. The offset then
     * becomes large header - small header - search toolbar height; for 200, 100 and 48 that is 52.
     */
    private void exitSearchMode() {
        int largeHeaderHeight = getResources().getDimensionPixelSize(R.dimen.bus_detail_large_dummy_header_height);
        int smallHeaderHeight = getResources().getDimensionPixelSize(R.dimen.bus_detail_small_dummy_header_height);
        int searchToolbarHeight = getResources().getDimensionPixelSize(R.dimen.bus_detail_search_toolbar_height);
        int currentOffset = computeScrollOffset();
        int adjustedOffset = 0;
        boolean scrolledToTop = false;
        StopAdapter adapter = presenter.getAdapter();
        adapter.setSearchMode(false);
        updateListTopMargin(false);
        adapter.notifyDataSetChanged();
        searchMode = SearchMode.NORMAL;
        expandedToolbar.setVisibility(View.VISIBLE);
        buttonToolbar.setVisibility(View.VISIBLE);
        collapsedToolbar.setVisibility(View.VISIBLE);
        if (currentOffset <= searchToolbarHeight) {
            scrolledToTop = true;
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) busStopRecyclerView.getLayoutManager();
            adjustedOffset = (largeHeaderHeight - smallHeaderHeight) - searchToolbarHeight;
            linearLayoutManager.scrollToPositionWithOffset(1, smallHeaderHeight + searchToolbarHeight);
        }
        searchBar.findViewById(R.id.dummy_wrap).setVisibility(View.VISIBLE);
        searchBar.findViewById(R.id.search_wrap).setVisibility(View.GONE);
        searchBar.findViewById(R.id.nearby_search_wrap).setVisibility(View.GONE);
        // Normal mode always reopens with the toolbar fully collapsed; this posted translation
        // runs after the applyScrollPosition call below.
        adjustToolbarTranslation(true);
        searchBottomToolbar.findViewById(R.id.search_result_navigator).setVisibility(View.GONE);
        ((EditText) searchBar.findViewById(R.id.search_query)).removeTextChangedListener(searchTextWatcher);
        showFab();
        presenter.getAdapter().getNavigator().clear();
        int newOffset = computeScrollOffset();
        scrollOffset = !scrolledToTop ? newOffset : adjustedOffset;
        if (scrolledToTop) {
            newOffset = adjustedOffset;
        }
        applyScrollPosition(newOffset);
    }

    /**
     * Uses the simple name, or the main name when the simple name is empty. The name is colored
     * with the bus type's color and followed by the hint suffix. The same text is used for the
     * dummy field, its content description and the real field's hint.
     */
    private void bindBusTitle() {
        TextView textView = (TextView) searchBar.findViewById(R.id.dummy_search_query);
        EditText editText = (EditText) searchBar.findViewById(R.id.search_query);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        StringBuilder sb = new StringBuilder();
        String simpleName = bus.getSimpleName();
        if (TextUtils.isEmpty(simpleName)) {
            simpleName = bus.getMainName();
        }
        spannableStringBuilder.append(simpleName);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ResourceUtils.getBusTypeColor(bus.getType())), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(getString(R.string.busline_detail_search_hint_postfix));
        textView.setText(spannableStringBuilder);
        textView.setContentDescription(simpleName + "\ubc88 " + getString(R.string.busline_detail_search_hint_postfix));
        editText.setHint(sb.append(simpleName).append(getString(R.string.busline_detail_search_hint_postfix)));
    }

    /**
     * Same steps as enterNearbySearch, except that it shows the text field, opens the keyboard and
     * attaches the clear-button watcher.
     */
    private void enterTextSearch() {
        int largeHeaderHeight = ResourceUtils.getDimensionSize(R.dimen.bus_detail_large_dummy_header_height);
        int previousOffset = scrollOffset;
        boolean keepScroll = true;
        StopAdapter adapter = presenter.getAdapter();
        adapter.setSearchMode(true);
        updateListTopMargin(true);
        adapter.notifyDataSetChanged();
        searchMode = SearchMode.TEXT_SEARCH;
        expandedToolbar.setVisibility(View.GONE);
        buttonToolbar.setVisibility(View.GONE);
        collapsedToolbar.setVisibility(View.GONE);
        searchBar.findViewById(R.id.dummy_wrap).setVisibility(View.GONE);
        searchBar.findViewById(R.id.search_wrap).setVisibility(View.VISIBLE);
        showKeyboard((EditText) searchBar.findViewById(R.id.search_query));
        if (previousOffset <= largeHeaderHeight) {
            scrollToPosition(0, 0);
            keepScroll = false;
        }
        resetToolbarPosition();
        ((EditText) searchBar.findViewById(R.id.search_query)).addTextChangedListener(searchTextWatcher);
        hideFab();
        int currentOffset = computeScrollOffset();
        scrollOffset = keepScroll ? currentOffset : 0;
        if (!keepScroll) {
            currentOffset = 0;
        }
        applyScrollPosition(currentOffset);
    }

    private void bindToolbarInfo() {
        if (bus != null) {
            expandedToolbar.setBackgroundColor(ResourceUtils.getBusBackgroundColor(bus.getType()));
            StringBuilder sb = new StringBuilder();
            // The label is built from the region label, then the second region name if present,
            // then the type name and the bus word, separated by single spaces.
            sb.append(ResourceUtils.getRegionLabel(bus.getRegion().getCode())).append(" ");
            sb.append(TextUtils.isEmpty(bus.getRegion().getName2()) ? "" : bus.getRegion().getName2() + " ");
            String typeLabel = sb.append(ResourceUtils.getBusTypeName(bus.getType())).append(getString(R.string.bus)).toString();
            ((TextView) expandedToolbar.findViewById(R.id.expanded_bus_type)).setText(typeLabel);
            ((TextView) expandedToolbar.findViewById(R.id.expanded_large_bus_name)).setText(bus.getName());
            ((TextView) collapsedToolbar.findViewById(R.id.collapsed_bus_name)).setText(bus.getName());
            ViewGroup startEndPoints = (ViewGroup) expandedToolbar.findViewById(R.id.expanded_start_end_points_wrap);
            // When either end point is missing, the row is made INVISIBLE rather than GONE, so the
            // toolbar layout keeps its height.
            if (TextUtils.isEmpty(bus.getStartPoint()) || TextUtils.isEmpty(bus.getEndPoint())) {
                startEndPoints.setVisibility(View.INVISIBLE);
            } else {
                ((TextView) startEndPoints.findViewById(R.id.start_point)).setText(bus.getStartPoint());
                ((TextView) startEndPoints.findViewById(R.id.end_point)).setText(bus.getEndPoint());
            }
            if (!AccessibilityUtils.isTalkBackOn(this)) {
                collapsedToolbar.findViewById(R.id.collapsed_bus_name).setSelected(true);
            }
            StringBuilder description = new StringBuilder();
            description.append(typeLabel).append(", ").append(bus.getName()).append("번");
            // The route part of the description is added only when the end-point row is shown.
            if (startEndPoints.getVisibility() == View.VISIBLE) {
                description.append(", 운행경로 " + bus.getStartPoint() + " " + bus.getEndPoint() + " 왕복");
            }
            expandedToolbar.findViewById(R.id.expanded_toolbar_bus_info).setContentDescription(description.toString());
            collapsedToolbar.findViewById(R.id.collapsed_bus_name).setContentDescription(description.toString());
            // Starts with the expanded toolbar fully opaque and the collapsed one hidden.
            updateToolbarAlpha(0);
        }
    }

    /**
     * Every stop row reports the same fixed height, and the spacing is the bus-location item
     * height. Icons depend on the bus type. The view is shifted by -locationOffset.
     */
    private void setupBusLocationView() {
        locationView.setBusType(bus.getType());
        locationView.setDimensionProvider(new BusLocationView.DimensionProvider() {
            @Override
            public int getSpacing() {
                return ResourceUtils.getDimensionSize(R.dimen.bus_detail_bus_location_item_height);
            }

            @Override
            public int getSize(int position) {
                return ResourceUtils.getDimensionSize(R.dimen.bus_detail_busstop_item_height);
            }
        });
        locationView.setIconProvider(new BusLocationView.IconProvider() {
            @Override
            public Drawable getFirstIcon(String busType) {
                return ContextCompat.getDrawable(BusDetailActivity.this, R.drawable.bus_first);
            }

            @Override
            public Drawable getLowFloorIcon(String busType) {
                return ContextCompat.getDrawable(BusDetailActivity.this, ResourceUtils.getRouteIconRes(busType));
            }

            @Override
            public Drawable getLastIcon(String busType) {
                return ContextCompat.getDrawable(BusDetailActivity.this, R.drawable.bus_last);
            }

            @Override
            public Drawable getDefaultIcon(String busType) {
                return ContextCompat.getDrawable(BusDetailActivity.this, ResourceUtils.getBusIconRes(busType));
            }
        });
        locationView.setOffsetProvider(new BusLocationView.OffsetProvider() {
            @Override
            public int getOffset() {
                return -locationOffset;
            }
        });
    }

    private void initToolbarScroll() {
        // An offset equal to the expanded height collapses the toolbar fully and fades the
        // expanded background out.
        applyScrollPosition(ResourceUtils.getDimensionSize(R.dimen.bus_detail_toolbar_expanded_height));
    }

    private void restoreScrollPosition(Bundle bundle) {
        // Stays -1 when nothing was saved under TII.
        restoredPosition = bundle.getInt("TII", -1);
    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        busStopRecyclerView.setLayoutManager(linearLayoutManager);
        busStopRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Snap the search bar fully in or out once scrolling stops
                if (newState == RecyclerView.SCROLL_STATE_IDLE && progressBar.getVisibility() == View.GONE && searchMode == SearchMode.NORMAL && isToolbarCollapsible()) {
                    int searchBarHeight = ResourceUtils.getDimensionSize(R.dimen.bus_detail_search_bar_height);
                    int expandedHeight = ResourceUtils.getDimensionSize(R.dimen.bus_detail_toolbar_expanded_height);
                    int collapsedHeight = ResourceUtils.getDimensionSize(R.dimen.bus_detail_toolbar_collapsed_height);
                    // This is the search bar's own offset beyond the collapsed toolbar, in
                    // [-search bar height, 0]. visibleHeight is the part of the bar still visible.
                    float translationY = ViewHelper.getTranslationY(searchBar) + ((float) (expandedHeight - collapsedHeight));
                    float visibleHeight = translationY + ((float) searchBarHeight);
                    // The bar is shown fully when more than half is visible, or when the list is
                    // not scrolled past the toolbar and bar heights. Otherwise it is hidden fully.
                    // For example, with height 48 and offset -30, visibleHeight is 18 (0.375), so it moves by
                    // -18.
                    if (visibleHeight / ((float) searchBarHeight) > 0.5f || scrollOffset < (expandedHeight - collapsedHeight) + searchBarHeight) {
                        // Moving by -translationY brings the bar's own offset to 0, so it is fully
                        // shown.
                        animateSearchBarBy((int) (-translationY));
                    } else {
                        // Moving by -visibleHeight brings the bar's own offset to
                        // -searchBarHeight, so it is fully hidden.
                        animateSearchBarBy((int) (-visibleHeight));
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll events are ignored while the adapter is not active.
                if (presenter.getAdapter().isActive()) {
                    int newOffset;
                    // After a programmatic jump, dy does not give the real distance, so the offset
                    // is measured from layout instead.
                    if (scrollPending) {
                        newOffset = computeScrollOffset();
                        scrollOffset = ResourceUtils.getDimensionSize(R.dimen.bus_detail_toolbar_collapsed_height) + newOffset;
                        scrollPending = false;
                    } else {
                        newOffset = scrollOffset + dy;
                    }
                    applyScrollPosition(newOffset);
                    // Stored after applyScrollPosition, because setToolbarOffset needs the
                    // previous value to work out the scroll delta.
                    scrollOffset = newOffset;
                }
            }
        });
    }

    @Override
    public void onEvent(FavoriteSyncCompletedEvent favoriteSyncCompletedEvent) {
        // Favorites can change through a sync elsewhere, so the buttons are refreshed without
        // offering the suggestion popup.
        refreshFavoriteState(false);
    }
}
