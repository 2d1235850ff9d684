/*
 * Lets the user pick one of two arrival sorting rules for bus stops. The current rule is read from
 * AppPreferences in onInitCreated. Each tap stores the new rule at once, and updateSelection
 * highlights the matching row, so no save step is needed.
 */
package com.zalrotix.seoulbus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;

import prefs.AppPreferences;

public class BusStopArrivalSortingRuleSettingActivity extends BaseActivity {

    // 1: by type and name, 2: by arrival, type and name
    private int sortingRule = 1;
    private View byTypeAndName = null;
    private View byArrivalAndTypeAndName = null;

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_bus_stop_arrival_sorting_rule_setting;
    }

    @Override
    public String getScreenName() {
        return null;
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
        sortingRule = AppPreferences.getBusStopSortingRule();

        setDefaultToolbarTitle(getString(R.string.busstop_sorting_rule));
        setClickListeners();
        updateSelection();
    }

    @Override
    protected void registerView() {
        byTypeAndName = findViewById(R.id.byTypeAndName);
        byArrivalAndTypeAndName = findViewById(R.id.byArrivalAndTypeAndName);
    }

    private void setClickListeners() {
        // One listener serves both rows, and onSortingSelected tells them apart by view id.
        View.OnClickListener listener = v -> onSortingSelected(v);
        findViewById(R.id.byTypeAndName).setOnClickListener(listener);
        findViewById(R.id.byArrivalAndTypeAndName).setOnClickListener(listener);
    }

    private void onSortingSelected(View v) {
        // An unmatched id leaves sortingRule unchanged, and that value is still written back and
        // redrawn.
        switch (v.getId()) {
            case R.id.byTypeAndName:
                sortingRule = 1;
                break;
            case R.id.byArrivalAndTypeAndName:
                sortingRule = 2;
                break;
        }
        AppPreferences.setBusStopSortingRule(sortingRule);
        updateSelection();
    }

    private void updateSelection() {
        // Rule 1 or 2 selects exactly one row. Any other stored value leaves both rows unselected.
        byTypeAndName.setSelected(sortingRule == 1);
        byArrivalAndTypeAndName.setSelected(sortingRule == 2);
    }
}
