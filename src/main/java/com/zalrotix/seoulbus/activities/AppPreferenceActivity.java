/*
 * Builds the settings screen from the preferences XML resource and ties the bus search priority
 * region list to the region lists held by GlobalApplication. The entries and values come from two
 * parallel lists. The summary shows the display name whose value matches the stored or newly
 * chosen value. ActivityLifecycleHelper receives the create, resume, pause and destroy calls and
 * gets the first chance at menu items. The shared preference listener is registered on resume and
 * removed on pause.
 */
package com.zalrotix.seoulbus.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.activities.base.ActivityLifecycleHelper;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;

import java.util.ArrayList;

public class AppPreferenceActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onCreate. The resume, pause, destroy and menu handlers dereference it, so it must
     * be set before any of them runs.
     */
    private ActivityLifecycleHelper helper;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        helper = new ActivityLifecycleHelper(this);
        helper.onCreate(savedState);

        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ListPreference regionPreference = (ListPreference) findPreference("bussearch_priority_region");
        // The setup below is skipped when the XML has no preference with this key. When nothing is
        // stored yet, the default "I" is looked up among the region values.
        if (regionPreference != null) {
            String storedRegion = prefs.getString("bussearch_priority_region", "I");
            updateRegionSummary(regionPreference, storedRegion);

            regionPreference.setEntries(getRegionNames());
            regionPreference.setEntryValues(getRegionValues());

            // The summary is updated from the incoming value before storing. Returning true lets
            // the preference save it.
            regionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateRegionSummary((ListPreference) preference, (String) newValue);

                    return true;
                }
            });
        }

    }

    /**
     * Finds newValue in the value list and uses the name at the same index, so both lists must
     * have the same order and length. For example, values {"X","Y"} with names {"first","second"}
     * and newValue "Y" give a summary formatted with "second". If no value matches, the summary is
     * left unchanged.
     */
    final void updateRegionSummary(ListPreference preference, String newValue) {
        String[] regions = getRegionValues();
        String[] regionNames = getRegionNames();

        for (int i = 0; i < regions.length; ++i) {
            if (regions[i].compareTo(newValue) == 0) {
                preference.setSummary(
                        String.format(getString(R.string.pref_bussearch_priority_region_summary),
                                regionNames[i]));
                break;
            }
        }
    }

    private String[] getRegionNames() {
        GlobalApplication context = GlobalApplication.getInstance();
        ArrayList<String> regionList = context.getRegionNames();
        // Because the array is presized, toArray fills it in list order and returns that same
        // array.
        String[] regions = new String[regionList.size()];
        regions = regionList.toArray(regions);
        return regions;
    }

    private String[] getRegionValues() {
        GlobalApplication context = GlobalApplication.getInstance();
        ArrayList<String> regionList = context.getRegionValues();
        String[] regions = new String[regionList.size()];
        regions = regionList.toArray(regions);
        return regions;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.sendScreen("/AppPreference");
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.onDestroy();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The platform handler runs only when the helper returns false for the item.
        return helper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
