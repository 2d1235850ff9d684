package com.zalrotix.seoulbus.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;

import prefs.AppPreferences;

/**
 * Suggests installing the newer version. With the extra "service_ended" it says the service of this
 * version has ended and offers no week-long snooze; the caller finishes on its result. Otherwise
 * "do not show for a week" stores the time under "do_not_show_update_suggestion_for_a_week".
 */
public class KakaoBusUpdateSuggestionPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_update_suggestion);

        boolean serviceEnded = getIntent().getBooleanExtra("service_ended", false);
        View hideWeek = findViewById(R.id.popup_hide_week);
        if (serviceEnded) {
            ((TextView) findViewById(R.id.popup_message)).setText(R.string.service_ended_message);
            hideWeek.setVisibility(View.GONE);
        }

        findViewById(R.id.popup_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no store on this device
                }
                finish();
            }
        });
        hideWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.apply(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putLong("do_not_show_update_suggestion_for_a_week", System.currentTimeMillis()));
                finish();
            }
        });
        findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
