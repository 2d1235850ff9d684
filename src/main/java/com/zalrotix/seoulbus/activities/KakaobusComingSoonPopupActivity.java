/*
 * Shows the coming-soon popup with two buttons: one records the never-show flag in the default
 * shared preferences and closes, the other only closes.
 */
package com.zalrotix.seoulbus.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalrotix.seoulbus.R;

import prefs.AppPreferences;

/** Tells that a new version is coming; "never show again" sets "never_show_kakaobus_coming_soon". */
public class KakaobusComingSoonPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_coming_soon);

        findViewById(R.id.popup_never_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaches the default preferences through the application context rather than the
                // activity, and closes the popup right after the edit is handed to
                // AppPreferences.apply.
                AppPreferences.apply(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("never_show_kakaobus_coming_soon", true));
                finish();
            }
        });
        findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this way leaves the preference untouched.
                finish();
            }
        });
    }
}
