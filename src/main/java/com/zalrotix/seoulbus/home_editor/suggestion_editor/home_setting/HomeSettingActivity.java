/*
 * A home stop setting screen that only sets up a vertical RecyclerView and hands the rest to
 * HomeSettingPresenter. The presenter is built with this activity and initialised once. It
 * receives pause and resume, and it can reach the list through getRecyclerView.
 */
package com.zalrotix.seoulbus.home_editor.suggestion_editor.home_setting;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;

import homesetting.HomeSettingPresenter;

public class HomeSettingActivity extends BaseActivity {

    private HomeSettingPresenter presenter = null;
    private RecyclerView recyclerView = null;
    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_suggestion_card_home_setting;
    }

    @Override
    protected void onInitCreated(Bundle extra) {
        setDefaultToolbarTitle(getString(R.string.favorite_editor_suggestion_card_setting_home_setting));

        // The layout manager is set before the presenter is created and initialised, so the list
        // is ready when init runs.
        initRecyclerView();

        presenter = new HomeSettingPresenter(this);
        presenter.init();
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the base class and resumed after it, so it works only
        // while the activity is fully active.
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void registerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    public String getScreenName() {
        return "KBS-SuggestionSetting_Home";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Returns null until registerView has assigned the list.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
