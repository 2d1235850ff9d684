/*
 * Screen for choosing a region. The list contents come from a RegionPresenter that onInitCreated
 * creates with this activity. Pause, resume and destroy are forwarded to the presenter, and a
 * RegionInfoFetchedEvent triggers a reload of the regions. The recycler view and the description
 * visibility are exposed through public methods to code that holds this activity.
 */
package com.zalrotix.seoulbus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.event.RegionInfoFetchedEvent;


import listener.RegionInfoSubscriber;

public class RegionSettingActivity extends BaseActivity implements RegionInfoSubscriber {

    private RecyclerView regionRecyclerView = null;
    private RegionPresenter presenter = null;
    private TextView regionDescription = null;

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_region_setting;
    }

    @Override
    public String getScreenName() {
        return "KBS-CitySetting";
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        setDefaultToolbarTitle(getString(R.string.region_setting_title));
        presenter = new RegionPresenter(this);
        // attach is paired with detach in onDestroy. The recycler view gets its layout manager
        // only after the presenter is attached.
        presenter.attach();
        setupRecyclerView();
    }

    @Override
    protected void registerView() {
        regionRecyclerView = findViewById(R.id.region_recycler_view);
        regionDescription = findViewById(R.id.region_selection_description);
    }

    private void setupRecyclerView() {
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) linearLayoutManager).setOrientation(RecyclerView.VERTICAL);
        regionRecyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onEvent(RegionInfoFetchedEvent event) {
        // runOnUiThread makes the reload run on the main thread, whatever thread delivers the
        // event.
        runOnUiThread(() ->
                refreshRegions()
        );
    }

    @Override
    protected void onDestroy() {
        // Detaches before super.onDestroy, the reverse of the attach in onInitCreated.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
    }

    private void refreshRegions() {
        presenter.loadRegions();
    }

    public RecyclerView getRegionRecyclerView() {
        return regionRecyclerView;
    }

    public void setDescriptionVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden description takes up no layout space.
        regionDescription.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
