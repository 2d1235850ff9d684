/*
 * Shows bus routes that run straight to the user's saved home stop. The screen has a floating
 * refresh button, a button that opens a public-transit route to that stop, and a toolbar that
 * fades in on scroll. FavoriteRouteChecker loads the data and holds the home item, location state
 * and routes. The activity builds it in onInitCreated, forwards lifecycle calls to it, and reads
 * its state in updateStateMessage. Returning from the home settings screen reloads the home item
 * and then either closes the screen or reloads routes, and the first visible list position
 * survives recreation.
 */
package com.zalrotix.seoulbus.suggestion.direct_route_to_home;

import a1.FavoriteRouteChecker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.base.BaseFabActivity;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import com.zalrotix.seoulbus.home.KakaoMapRouteFindingButton;
import com.zalrotix.seoulbus.home_editor.suggestion_editor.home_setting.HomeSettingActivity;
import com.zalrotix.seoulbus.model.domain.DirectRoute;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.kakao.tiara.data.Click;

import util.PackageUtils;
import util.ResourceUtils;

import java.util.List;

import x0.FavoriteRepository;
import prefs.AppPreferences;

public class SuggestionGoHomeDirectlyActivity extends BaseFabActivity {
    private RecyclerView recyclerView = null;
    private TextView stateMessageView = null;
    private ViewGroup toolbar = null;
    private ViewGroup transparentToolbar = null;
    private KakaoMapRouteFindingButton routeFindingButton = null;
    private FavoriteRouteChecker presenter = null;

    /**
     * Calls expand(2000L) only when the launch count is 1, 5, 10 or 20, for example on the fifth
     * launch; any other count, such as the sixth, collapses the button.
     */
    private void updateRouteFindingButton() {
        int launchCount = AppPreferences.getLaunchCount();
        if (launchCount == 1 || launchCount == 5 || launchCount == 10 || launchCount == 20) {
            this.routeFindingButton.expand(2000L);
        } else {
            this.routeFindingButton.collapse();
        }
    }

    /**
     * Does nothing unless the presenter has a home item whose data holds a bus stop. The URL uses
     * that stop's id as the destination and its x,y as the end point.
     */
    private void onRouteFindingClicked(View view) {
        FavoriteItem homeItem = this.presenter.getHomeItem();
        if (homeItem == null || homeItem.getData() == null) {
            return;
        }
        FavoriteBusStopItem busStop = homeItem.getData().getBusStop();
        if (busStop == null) {
            return;
        }
        AnalyticsTracker.trackClick("main", "directbus", "집으로한번에_클릭", new Click.Builder().layer1("플로팅_버튼").layer2("카맵_연결").copy("길찾기").build(), new AnalyticsTracker.ParamBuilder().put("screen_id", "directbus").build());
        // The coordinates are joined as x then y with a comma; for example, x 1.5 and y 2.5 give
        // ep=1.5,2.5.
        String url = "kakaomap://route?by=publictransit&eid=" + busStop.getId() + "&etype=busstop&ep=" + busStop.x + "," + busStop.y + "&ectype=wcong&referrer=kakaobus";
        PackageUtils.openUrl(url, "KAKAOMAO_ROUTE_FROM_DIRECT_HOME");
    }

    private void setupClickListeners() {
        // The FAB starts its animation and logs the event before asking the presenter to refresh.
        setFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SuggestionGoHomeDirectlyActivity.this.startFabAnimation();
                AnalyticsLogger.logEvent("KBE-DirectBus-Refresh");
                SuggestionGoHomeDirectlyActivity.this.presenter.refresh();
            }
        });
        this.routeFindingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SuggestionGoHomeDirectlyActivity.this.onRouteFindingClicked(view);
            }
        });
    }

    private void setupToolbarButtons() {
        this.transparentToolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SuggestionGoHomeDirectlyActivity.this.finish();
            }
        });
        // Launches from the application's current activity rather than from this one, using
        // request code 1818, the code onActivityResult here checks. Nothing happens if that
        // activity is missing or finishing.
        this.transparentToolbar.findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity currentActivity = GlobalApplication.getInstance().getCurrentActivity();
                if (currentActivity == null || currentActivity.isFinishing()) {
                    return;
                }
                currentActivity.startActivityForResult(new Intent(currentActivity, HomeSettingActivity.class), 1818);
            }
        });
    }

    private void setupScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll step recomputes the toolbar alpha from the header's position.
                SuggestionGoHomeDirectlyActivity.this.updateToolbarAlpha();
            }
        });
    }

    /**
     * The message is hidden by default. Branches are checked in priority
     * order: location off, fetching, no location, no routes. While fetching, routes already shown
     * keep the message hidden.
     */
    public void updateStateMessage() {
        this.stateMessageView.setVisibility(View.GONE);
        List<DirectRoute> routes = this.presenter.getDirectRoutes();
        if (this.presenter.isLocationServiceOff()) {
            this.stateMessageView.setVisibility(View.VISIBLE);
            this.stateMessageView.setText(R.string.suggest_turn_on_location_service);
        } else if (this.presenter.isFetching()) {
            if (routes == null || routes.size() < 1) {
                this.stateMessageView.setVisibility(View.VISIBLE);
                this.stateMessageView.setText(R.string.fetching);
            }
        } else if (this.presenter.getLocation() == null) {
            this.stateMessageView.setVisibility(View.VISIBLE);
            this.stateMessageView.setText(R.string.location_retrieval_failed);
        } else if (routes == null || routes.size() < 1) {
            this.stateMessageView.setVisibility(View.VISIBLE);
            this.stateMessageView.setText(R.string.go_home_directly_no_result);
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_suggestion_go_home_directly;
    }

    @Override
    public String getScreenName() {
        return "KBS-DirectBus";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other requests are ignored. For 1818 the presenter always gets the freshly
        // loaded home item first, even when the screen then closes.
        if (requestCode != 1818) {
            return;
        }
        FavoriteItem homeItem = FavoriteRepository.getHomeItem();
        boolean enabled = AppPreferences.isGoHomeDirectlyEnabled();
        this.presenter.setHomeItem(homeItem);
        // If the home favorite was cleared or the feature turned off, the screen closes. Routes
        // reload only on RESULT_OK.
        if (homeItem == null || !enabled) {
            finish();
        } else if (resultCode == Activity.RESULT_OK) {
            this.presenter.reloadRoutes();
        }
    }

    @Override
    protected void onDestroy() {
        // Presenter cleanup runs before super.onDestroy, the reverse of onResume, where super runs
        // first.
        this.presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onInitCreated(Bundle bundle) {
        super.onInitCreated(bundle);
        Intent intent = getIntent();
        // Needs recyclerView already bound by registerView. Extras, when present, are applied
        // after init and before load.
        this.presenter = new FavoriteRouteChecker(this, this.recyclerView);
        this.presenter.init();
        if (intent != null && intent.getExtras() != null) {
            this.presenter.applyExtras(getIntent().getExtras());
        }
        setupScrollListener();
        setupToolbarButtons();
        setupClickListeners();
        // Sets the starting alpha before any scroll event, so the toolbar matches the initial list
        // position.
        updateToolbarAlpha();
        this.presenter.load();
        if (bundle != null) {
            // "TII" holds the first visible position saved in onSaveInstanceState; a value of -1
            // or a missing key skips the restore.
            final int position = bundle.getInt("TII", -1);
            if (position > -1) {
                // Posting the scroll defers it to the view's message queue, so it runs after this
                // setup has finished.
                this.recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayoutManager) SuggestionGoHomeDirectlyActivity.this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    }
                });
            }
        }
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
    }

    @Override
    protected void onPause() {
        this.presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.presenter.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores -1 when no item is visible, which the restore step then skips.
        bundle.putInt("TII", ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
    }

    /**
     * Each screen impression checks the launch count again to expand or collapse the route button.
     */
    @Override
    protected void onScreenImpression() {
        updateRouteFindingButton();
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected void registerView() {
        super.registerView();
        this.toolbar = (ViewGroup) findViewById(R.id.toolbar);
        this.transparentToolbar = (ViewGroup) findViewById(R.id.transparent_toolbar);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.stateMessageView = (TextView) findViewById(R.id.state_msg);
        this.routeFindingButton = (KakaoMapRouteFindingButton) findViewById(R.id.route_finding_button);
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    // Fades the toolbar in as the header item scrolls out of view.
    private void updateToolbarAlpha() {
        // This is the distance the header can scroll before it sits under the toolbar; alpha
        // reaches 1 at that depth.
        float scrollRange = ResourceUtils.getDimension(R.dimen.suggestion_header_item_height) - ResourceUtils.getDimension(R.dimen.common_toolbar_height);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        float alpha = 1.0f;
        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        // No visible item means the toolbar is fully transparent, and any first position past 0
        // keeps alpha at 1.
        if (firstVisiblePosition < 0) {
            alpha = 0.0f;
        } else if (firstVisiblePosition == 0) {
            View header = this.recyclerView.getChildAt(0);
            if (header != null) {
                // Alpha is how far the header's top has moved above the list, divided by
                // scrollRange; for example, a top of -60 with a range of 120 gives 0.5.
                alpha = (-header.getTop()) / scrollRange;
            }
        }
        this.toolbar.setAlpha(alpha);
    }
}
