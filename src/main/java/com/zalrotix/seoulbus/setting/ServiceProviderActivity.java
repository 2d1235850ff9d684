/*
 * Static screen for the info provider: it inflates activity_service_provider and sets the toolbar
 * title. It binds no views, registers no listeners and shows no bottom banner.
 */
package com.zalrotix.seoulbus.setting;

import android.content.Intent;
import android.os.Bundle;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;

public class ServiceProviderActivity extends BaseActivity {

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_service_provider;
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
    protected void registerView() {

    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // The title is the only setup; the layout content needs no code.
        setDefaultToolbarTitle(getString(R.string.info_provider));
    }
}
