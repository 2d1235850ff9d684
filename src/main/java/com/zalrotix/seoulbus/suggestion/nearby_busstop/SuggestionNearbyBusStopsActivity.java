/*
 * Shows a list of nearby bus stops driven by a NearbyBusStopPresenter, with an opaque toolbar that
 * fades in as the header row scrolls out of view. onInitCreated builds and starts the presenter,
 * wires the scroll, back and fab handlers, sets the first toolbar alpha and restores the saved
 * list position. The lifecycle callbacks forward to the presenter. updateStateMessage shows at
 * most one status text, chosen from the presenter's location, fetching and result state.
 */
package com.zalrotix.seoulbus.suggestion.nearby_busstop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import busstops.NearbyBusStopPresenter;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseFabActivity;
import com.zalrotix.seoulbus.model.domain.BusStop;

import util.ResourceUtils;

import java.util.List;

public class SuggestionNearbyBusStopsActivity extends BaseFabActivity {
    private RecyclerView recyclerView = null;
    private TextView stateMessage = null;
    private ViewGroup toolbar = null;
    private ViewGroup transparentToolbar = null;

    private NearbyBusStopPresenter presenter = null;

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        super.onInitCreated(savedInstanceState);
        final Intent intent = getIntent();

        // Relies on registerView having already filled recyclerView and the toolbars, since the
        // presenter and the setup calls below use them.
        presenter = new NearbyBusStopPresenter(this, recyclerView);
        presenter.initialize();

        if (intent != null && intent.getExtras() != null) {
            presenter.handleExtras(getIntent().getExtras());
        }

        setupScrollListener();
        setupBackButton();
        setupFab();

        updateToolbarAlpha();
        presenter.onViewReady();
        // The key "TII" holds the first visible position saved in onSaveInstanceState; -1 means
        // nothing to restore, which is also what an empty list saves.
        if (savedInstanceState != null) {
            final int position = savedInstanceState.getInt("TII", -1);
            if (position > -1) {
                // restore the saved scroll position later on the UI thread
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        final LinearLayoutManager layoutManager =
                                (LinearLayoutManager) recyclerView.getLayoutManager();
                        // An offset of 0 places the saved item at the top edge of the list.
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
        // The presenter pauses before the activity does, the reverse of onResume, where it resumes
        // after.
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final LinearLayoutManager layoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();
        // LinearLayoutManager gives -1 when no item is visible, and the restore step then skips
        // it.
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
        // Every scroll recomputes the toolbar alpha; the state-change override only calls super.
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
        // Alpha is how far the header has scrolled up, divided by the distance it can travel
        // before only the toolbar height of it is left: a 200 px header and 56 px toolbar give an
        // offset of 144, so a header top of -72 gives alpha 0.5 and a top of 0 gives 0.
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
        // Only the back button inside the transparent toolbar closes the screen.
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
        return R.layout.activity_suggestion_nearby_busstops;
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
        // The presenter is torn down before the activity, while its views still exist.
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "KBS-NearbyStops";
    }

    public void updateStateMessage() {
        // Hidden by default; the branches are checked in order, so location service off wins over
        // fetching, fetching over a missing location, and a missing location over an empty result.
        stateMessage.setVisibility(View.GONE);
        List<BusStop> nearbyBusStops = presenter.getNearbyBusStops();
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
            // even if stops are still in the list.
            stateMessage.setVisibility(View.VISIBLE);
            stateMessage.setText(R.string.location_retrieval_failed);
        } else if (nearbyBusStops == null || nearbyBusStops.size() < 1) {
            // Location known, fetch done and no stops: the empty-result text.
            stateMessage.setVisibility(View.VISIBLE);
            stateMessage.setText(R.string.nearby_stops_no_result);
        }
    }
}
