/*
 * Shows a list of night buses at nearby stops, as stop and bus pairs supplied by a
 * NearbyNightBusPresenter. Its opaque toolbar fades in as the header row scrolls away.
 * onInitCreated creates and starts the presenter, passes on any intent extras, wires scroll, back
 * and fab handlers, sets the initial toolbar alpha and restores the saved scroll position. The
 * lifecycle callbacks forward to the presenter. updateStateMessage shows at most one status text,
 * chosen from the presenter's location, fetching and result state.
 */
package com.zalrotix.seoulbus.suggestion.nearby_night_bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nightbuses.NearbyNightBusPresenter;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseFabActivity;
import com.zalrotix.seoulbus.model.domain.BusStopAndBusPair;

import util.ResourceUtils;

import java.util.List;

public class SuggestionNearbyNightBusesActivity extends BaseFabActivity {
    private RecyclerView recyclerView = null;
    private TextView stateMessage = null;
    private ViewGroup toolbar = null;
    private ViewGroup transparentToolbar = null;

    private NearbyNightBusPresenter presenter = null;

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        super.onInitCreated(savedInstanceState);
        final Intent intent = getIntent();

        // Relies on registerView having already filled recyclerView and the toolbars, because the
        // presenter and the setup calls below use them.
        presenter = new NearbyNightBusPresenter(this, recyclerView);
        presenter.initialize();

        if (intent != null && intent.getExtras() != null) {
            presenter.handleExtras(getIntent().getExtras());
        }

        setupScrollListener();
        setupBackButton();
        setupFab();

        updateToolbarAlpha();
        presenter.onViewReady();

        // "TII" is the first visible position written in onSaveInstanceState; -1 means nothing to
        // restore, which is also what an empty list saves.
        if (savedInstanceState != null) {
            final int position = savedInstanceState.getInt("TII", -1);
            if (position > -1) {
                // restore the saved scroll position later on the UI thread
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        final LinearLayoutManager layoutManager =
                                (LinearLayoutManager) recyclerView.getLayoutManager();
                        // An offset of 0 puts the saved row flush with the top of the list.
                        layoutManager.scrollToPositionWithOffset(position, 0);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        // The presenter pauses before the activity, the reverse of onResume, where it resumes
        // after super.
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final LinearLayoutManager layoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();
        // LinearLayoutManager returns -1 when no row is visible, and that value is skipped when
        // restoring.
        outState.putInt("TII",
                layoutManager.findFirstVisibleItemPosition());
    }

    @Override
    protected void registerView() {
        super.registerView();
        toolbar = (ViewGroup) findViewById(R.id.toolbar);
        transparentToolbar = (ViewGroup) findViewById(R.id.transparent_toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        stateMessage = (TextView) findViewById(R.id.state_msg);
    }

    private void setupFab() {
        setFabClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFabAnimation();
                presenter.onFabClicked();
            }
        });
    }

    private void setupScrollListener() {
        // Each scroll event recomputes the toolbar alpha; the state-change override only calls
        // super.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateToolbarAlpha();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private void updateToolbarAlpha() {
        final float headerItemHeight =
                ResourceUtils.getDimension(R.dimen.suggestion_header_item_height);
        final float toolbarHeight = ResourceUtils.getDimension(R.dimen.common_toolbar_height);
        // Alpha is the header's upward scroll divided by how far it can move before only the
        // toolbar height of it is left: a 200 px header and 56 px toolbar give an offset of 144,
        // so a header top of -36 gives alpha 0.25 and a top of 0 gives 0.
        final float offset = headerItemHeight - toolbarHeight;
        final LinearLayoutManager layoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
        float alpha;
        if (firstVisibleItemIndex < 0) {
            // list is not yet populated
            alpha = 0f;
        } else if (firstVisibleItemIndex == 0) {
            final View headerView = recyclerView.getChildAt(0);
            if (headerView != null) {
                // 1st visible item is header item
                alpha = -headerView.getTop() / offset;
            } else {
                // header item is not yet displayed
                alpha = 1f;
            }
        } else {
            // list is gone off header item
            alpha = 1f;
        }
        toolbar.setAlpha(alpha);
    }

    private void setupBackButton() {
        // Only the back button inside the transparent toolbar finishes the activity.
        transparentToolbar.findViewById(R.id.back_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_suggestion_nearby_night_buses;
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down first, while the views it was given still exist.
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "KBS-NightBus";
    }

    public void updateStateMessage() {
        // Hidden unless a branch shows it; the order makes location service off win over fetching,
        // fetching over a missing location, and a missing location over an empty result.
        stateMessage.setVisibility(View.GONE);
        // The list holds stop and bus pairs, although the variable name refers to stops.
        List<BusStopAndBusPair> nearbyBusStops = presenter.getNearbyNightBuses();
        if (presenter.isLocationServiceOff()) {
            stateMessage.setVisibility(View.VISIBLE);
            stateMessage.setText(R.string.suggest_turn_on_location_service);
        } else if (presenter.isFetching()) {
            // if still fetching on 1st time, display fetching message
            if (nearbyBusStops == null || nearbyBusStops.size() < 1) {
                stateMessage.setVisibility(View.VISIBLE);
                stateMessage.setText(R.string.fetching);
            }
        } else if (presenter.getCurrentLocation() == null) {
            // Reached only when not fetching: with no current location this shows the failure text
            // even when pairs are still listed.
            stateMessage.setVisibility(View.VISIBLE);
            stateMessage.setText(R.string.location_retrieval_failed);
        } else if (nearbyBusStops == null || nearbyBusStops.size() < 1) {
            // Location known, fetch done and no pairs: the night-bus empty-result text.
            stateMessage.setVisibility(View.VISIBLE);
            stateMessage.setText(R.string.nearby_night_buses_no_result);
        }
    }
}
