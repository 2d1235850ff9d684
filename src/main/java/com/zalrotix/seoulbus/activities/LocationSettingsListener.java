/*
 * Dialog button handler that opens the system location settings screen. If starting that screen
 * throws, for example because no activity handles it, the exception is ignored.
 */
package com.zalrotix.seoulbus.activities;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsListener implements DialogInterface.OnClickListener {

    final LocationButtonListener owner;

    LocationSettingsListener(LocationButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            owner.activity.startActivity(intent);
        } catch (Exception e) {
            // don't care. Just ignore it
        }
    }
}
