/*
 * Lets the user choose the auto-refresh interval from five fixed options. onInitCreated loads the
 * stored interval. A single listener maps the tapped row to milliseconds, saves it to
 * AppPreferences right away and redraws the selection marks.
 */
package com.zalrotix.seoulbus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;

import prefs.AppPreferences;

public class RefreshIntervalSettingActivity extends BaseActivity {

    // refresh interval in milliseconds; -1 means no auto refresh
    private int intervalMs = 0;
    /**
     * Selection markers that only updateSelection touches. The click listener is attached
     * separately, looked up by id.
     */
    private View noRefreshView = null;
    private View fifteenSecsView = null;
    private View thirtySecsView = null;
    private View fortyFiveSecsView = null;
    private View sixtySecsView = null;

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_refresh_interval_setting;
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
        intervalMs = AppPreferences.getRefreshInterval();

        setDefaultToolbarTitle(getString(R.string.auto_refresh_interval));
        setClickListeners();
        updateSelection();
    }

    @Override
    protected void registerView() {
        noRefreshView = findViewById(R.id.check_no_refresh);
        fifteenSecsView = findViewById(R.id.fifteen_secs);
        thirtySecsView = findViewById(R.id.thirty_secs);
        fortyFiveSecsView = findViewById(R.id.forty_five_secs);
        sixtySecsView = findViewById(R.id.sixty_secs);
    }

    private void setClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Examples of the mapping: thirty_secs gives 30000 and no_refresh gives -1. An
                // unmatched id keeps the previous value, which is still saved.
                int id = v.getId();
                switch (id) {
                    case R.id.no_refresh:
                        intervalMs = -1;
                        break;
                    case R.id.fifteen_secs:
                        intervalMs = 15000;
                        break;
                    case R.id.thirty_secs:
                        intervalMs = 30000;
                        break;
                    case R.id.forty_five_secs:
                        intervalMs = 45000;
                        break;
                    case R.id.sixty_secs:
                        intervalMs = 60000;
                        break;
                }
                AppPreferences.setRefreshInterval(intervalMs);
                updateSelection();
            }
        };
        findViewById(R.id.no_refresh).setOnClickListener(listener);
        findViewById(R.id.fifteen_secs).setOnClickListener(listener);
        findViewById(R.id.thirty_secs).setOnClickListener(listener);
        findViewById(R.id.forty_five_secs).setOnClickListener(listener);
        findViewById(R.id.sixty_secs).setOnClickListener(listener);
    }

    private void updateSelection() {
        // The test is <= 0 rather than == -1, so a stored 0 also shows as no refresh. A positive
        // value other than the four listed leaves every row unselected.
        noRefreshView.setSelected(intervalMs <= 0);
        fifteenSecsView.setSelected(intervalMs == 15000);
        thirtySecsView.setSelected(intervalMs == 30000);
        fortyFiveSecsView.setSelected(intervalMs == 45000);
        sixtySecsView.setSelected(intervalMs == 60000);
    }
}
