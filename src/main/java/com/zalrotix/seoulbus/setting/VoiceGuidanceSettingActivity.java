/*
 * Shows a single switch bound to the voice guidance preference. registerView must have found the
 * switch before onInitCreated reads and changes it.
 */
package com.zalrotix.seoulbus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;

import prefs.AppPreferences;

public class VoiceGuidanceSettingActivity extends BaseActivity {
    private SwitchCompat enabledSwitch = null;

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_voice_guidance_setting;
    }

    @Override
    public String getScreenName() {
        // Returns no screen name, unlike the main settings screen.
        return null;
    }

    @Override
    protected void registerView() {
        enabledSwitch = findViewById(R.id.enabled);
    }

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        setDefaultToolbarTitle(getString(R.string.tts_guidance));

        // The stored state is applied before the listener is attached, so filling in the switch
        // does not write the preference back.
        enabledSwitch.setChecked(AppPreferences.isVoiceGuidanceEnabled());
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setVoiceGuidanceEnabled(isChecked);
                // Turning the switch on also marks TTS as initialized, while turning it off leaves
                // that flag as it was.
                if (isChecked) {
                    AppPreferences.setTtsInitialized(true);
                }
            }
        });
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }
}
