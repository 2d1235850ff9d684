/*
 * Click handler for the current-location button that runs the consent flow. It reads one stored
 * flag: terms acceptance when UserSession requires terms, plain location use otherwise. With
 * consent and an enabled provider it centers on the user; with consent but no provider it offers
 * the system settings. Without consent it shows the matching consent dialog, whose yes button is
 * handled by LocationConsentListener.
 */
package com.zalrotix.seoulbus.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.dialogs.LocationDialogs;

class LocationButtonListener implements View.OnClickListener {

    final BusStopMapActivity activity;

    LocationButtonListener(BusStopMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getInstance());
        // Both callbacks are built on every click. The settings callback is shared by the settings
        // dialog and the consent listener.
        DialogInterface.OnClickListener settingsCallback = new LocationSettingsListener(this);
        DialogInterface.OnClickListener yesCallback = new LocationConsentListener(this, defaultSharedPreferences, settingsCallback);

        final boolean isLocationEnabledFlag;
        if (UserSession.instance.isLocationTermsRequired()) {
            isLocationEnabledFlag = defaultSharedPreferences.getBoolean("general_accept_location_terms", false);
        } else {
            isLocationEnabledFlag = defaultSharedPreferences.getBoolean("general_use_location", false);
        }

        if (isLocationEnabledFlag) {
            // Consent alone is not enough: a provider must also be on, or the settings dialog is
            // shown and stored on the activity for onPause.
            if (activity.isLocationEnabled()) {
                activity.moveToCurrentLocation();
            } else {
                // ask for system settings
                activity.locationSettingsDialog = LocationDialogs.showLocationSettingsDialog(activity, settingsCallback, null);
            }
        } else {
            // The terms check is repeated so the dialog shown matches the flag that was read
            // above.
            if (UserSession.instance.isLocationTermsRequired()) {
                activity.consentDialog = LocationDialogs.showLocationTermsDialog(activity, yesCallback, null);
            } else {
                // location hasn't been activated yet
                activity.consentDialog = LocationDialogs.showUseLocationDialog(activity, yesCallback, null);
            }
        }
    }
}
