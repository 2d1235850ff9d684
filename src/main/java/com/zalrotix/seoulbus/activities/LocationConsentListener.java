/*
 * Yes-button handler for both consent dialogs. It records that location may be used; when terms
 * are required, it also records acceptance and sends it in the background. It then continues like
 * the location button, either offering the system settings or centering on the user.
 */
package com.zalrotix.seoulbus.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.dialogs.LocationDialogs;
import prefs.AppPreferences;
import executor.BackgroundExecutor;

class LocationConsentListener implements DialogInterface.OnClickListener {

    final LocationButtonListener owner;

    final SharedPreferences preferences;
    final DialogInterface.OnClickListener listener;

    LocationConsentListener(LocationButtonListener owner, SharedPreferences preferences, DialogInterface.OnClickListener listener) {
        this.owner = owner;
        this.preferences = preferences;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean("general_use_location", true);
        if (UserSession.instance.isLocationTermsRequired()) {
            preferenceEditor.putBoolean("general_accept_location_terms", true);
            // The request runs off the UI thread through AcceptTermsRunnable, and the preferences
            // are saved whatever its outcome.
            BackgroundExecutor.execute(new AcceptTermsRunnable(this));
        }
        AppPreferences.apply(preferenceEditor);

        // ask for system settings
        if (!owner.activity.isLocationEnabled()) {
            // listener is the LocationSettingsListener built during the button click.
            owner.activity.locationSettingsDialog = LocationDialogs.showLocationSettingsDialog(owner.activity, listener, null);
        } else {
            owner.activity.moveToCurrentLocation();
        }
    }

}
