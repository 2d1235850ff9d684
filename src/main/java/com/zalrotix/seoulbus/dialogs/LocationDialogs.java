package com.zalrotix.seoulbus.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalrotix.seoulbus.R;

/** The questions asked before the older map uses the location: terms, use of location, system settings. */
public final class LocationDialogs {

    private LocationDialogs() {
    }

    /** Asks to turn on the system location; yes opens the settings. */
    public static AlertDialog showLocationSettingsDialog(Activity activity, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        return show(activity, R.string.location_settings_dialog_title, R.string.location_settings_dialog_message, yes, no);
    }

    /** Asks to agree to the location terms; yes records the agreement. */
    public static AlertDialog showLocationTermsDialog(Activity activity, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        return show(activity, R.string.location_terms_dialog_title, R.string.location_terms_dialog_message, yes, no);
    }

    /** Asks to let the app use the location; yes records the consent. */
    public static AlertDialog showUseLocationDialog(Activity activity, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        return show(activity, R.string.use_location_dialog_title, R.string.use_location_dialog_message, yes, no);
    }

    private static AlertDialog show(Activity activity, int title, int message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.location_dialog_yes, yes)
                .setNegativeButton(R.string.location_dialog_no, no)
                .show();
    }
}
