/*
 * A settings screen for the suggestion cards. It has two switches, nearby stops and nearby night
 * buses, plus a go-home row. Flipping a switch stores the new value in AppPreferences and logs an
 * analytics event. The row opens HomeSettingActivity. refreshAll rereads the preferences and the
 * home favorite to redraw the switches, the icons, the on/off status and the home stop name. It
 * runs on every resume and after every toggle, so the screen mirrors stored state, including
 * changes made on the home setting screen.
 */
package com.zalrotix.seoulbus.home_editor.suggestion_editor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.home_editor.suggestion_editor.home_setting.HomeSettingActivity;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;

import x0.FavoriteRepository;

import prefs.AppPreferences;

public class SuggestionCardSettingActivity extends BaseActivity {
    private SwitchCompat nearbyStopsSwitch = null;
    private SwitchCompat nearbyNightBusesSwitch = null;
    /**
     * A clickable row rather than a switch. Its status text and stop name are filled by
     * updateHomeBusStop.
     */
    private ViewGroup goHomeDirectlyWrap = null;

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    private ImageView nearbyStopsIcon = null;
    private ImageView nearbyNightBusesIcon = null;
    private ImageView goHomeDirectlyIcon = null;

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_suggestion_card_setting;
    }

    @Override
    protected void onInitCreated(Bundle extra) {
        setDefaultToolbarTitle(getString(R.string.favorite_editor_suggestion_card_setting_toolbar_title));
        // Both binders use views that only registerView assigns.
        bindGoHomeClickListener();
        bindSwitchListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here shows values changed elsewhere, such as a home stop chosen in
        // HomeSettingActivity, when the user comes back.
        refreshAll();
    }

    @Override
    protected void registerView() {
        nearbyStopsSwitch = (SwitchCompat) findViewById(R.id.nearby_stops_switch);
        nearbyNightBusesSwitch = (SwitchCompat) findViewById(R.id.nearby_night_buses_switch);
        goHomeDirectlyWrap = (ViewGroup) findViewById(R.id.go_home_directly_wrap);
        nearbyStopsIcon = (ImageView) findViewById(R.id.nearby_stops_icon);
        nearbyNightBusesIcon = (ImageView) findViewById(R.id.nearby_night_buses_icon);
        goHomeDirectlyIcon = (ImageView) findViewById(R.id.go_home_directly_icon);
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    public String getScreenName() {
        return "KBS-SuggestionSetting";
    }

    private void bindGoHomeClickListener() {
        goHomeDirectlyWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent destination = new Intent(SuggestionCardSettingActivity.this, HomeSettingActivity.class);
                startActivity(destination);
            }
        });
    }

    private void bindSwitchListeners() {
        nearbyStopsSwitch.setOnCheckedChangeListener(checkedChangeListener);
        nearbyNightBusesSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * One listener serves both switches and tells them apart by view id. The logged state is the
     * string "true" or "false". Any other id only triggers the refresh.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int viewId = buttonView.getId();

            if (viewId == R.id.nearby_stops_switch) {
                AppPreferences.setNearbyStopsEnabled(isChecked);
                AnalyticsLogger.logEvent("KBE-SuggestionSetting-NearbyStop-State", "State-Type", "" + (isChecked ? "true" : "false"));

            } else if (viewId == R.id.nearby_night_buses_switch) {
                AppPreferences.setNearbyNightBusesEnabled(isChecked);
                AnalyticsLogger.logEvent("KBE-SuggestionSetting-NightBus-State", "State-Type", "" + (isChecked ? "true" : "false"));
            }

            // Rereads from preferences so the icons follow the value just saved.
            refreshAll();
        }
    };

    private void refreshSwitches() {
        // All three values come from preferences. The go-home option has no switch here, so it
        // only drives its icon.
        boolean nearbyStopsChecked = AppPreferences.isNearbyStopsEnabled();
        boolean nearbyNightBusesChecked = AppPreferences.isNearbyNightBusesEnabled();
        boolean goHomeDirectlyChecked = AppPreferences.isGoHomeDirectlyEnabled();

        // setChecked 가 onCheckedChanged() 를 호출하므로 리스너를 잠시 해제한 뒤 다시 설정한다.
        nearbyStopsSwitch.setOnCheckedChangeListener(null);
        nearbyNightBusesSwitch.setOnCheckedChangeListener(null);
        nearbyStopsSwitch.setChecked(nearbyStopsChecked);
        nearbyNightBusesSwitch.setChecked(nearbyNightBusesChecked);
        nearbyStopsSwitch.setOnCheckedChangeListener(checkedChangeListener);
        nearbyNightBusesSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // Each icon's selected state mirrors its stored flag, so selector drawables can show on
        // and off.
        nearbyStopsIcon.setSelected(nearbyStopsChecked);
        nearbyNightBusesIcon.setSelected(nearbyNightBusesChecked);
        goHomeDirectlyIcon.setSelected(goHomeDirectlyChecked);
    }

    private void updateHomeBusStop() {
        // The status text reads on or off and is disabled when off, so its enabled-state styling
        // follows the preference.
        TextView busStopName = (TextView) goHomeDirectlyWrap.findViewById(R.id.go_home_directly_status);
        if (AppPreferences.isGoHomeDirectlyEnabled()) {
            busStopName.setText(R.string.on);
            busStopName.setEnabled(true);
        } else {
            busStopName.setText(R.string.off);
            busStopName.setEnabled(false);
        }

        FavoriteItem favoriteItem = FavoriteRepository.getHomeItem();
        TextView homeBusStopName = (TextView) goHomeDirectlyWrap.findViewById(R.id.home_busstop_name);
        // If there is no home item, or any step of the chain is null, the NullPointerException is
        // caught and the no-home text is shown, the same as for an empty name.
        try {
            String name = favoriteItem.getData().getBusStop().getName();
            if (TextUtils.isEmpty(name)) {
                homeBusStopName.setText(R.string.favorite_editor_suggestion_card_setting_no_home);
            } else {
                homeBusStopName.setText(name);
            }
        } catch (Exception e) {
            homeBusStopName.setText(R.string.favorite_editor_suggestion_card_setting_no_home);
        }
    }

    /**
     * Switches and icons first, then the go-home status and name. Both read current preferences,
     * so the order does not affect the result.
     */
    private void refreshAll() {
        refreshSwitches();
        updateHomeBusStop();
    }
}
