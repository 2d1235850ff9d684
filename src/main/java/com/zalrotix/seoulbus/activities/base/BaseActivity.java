package com.zalrotix.seoulbus.activities.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the older screens, each of which sets its own content view: the lifecycle that they
 * share (the up button, the app's current activity) goes through ActivityLifecycleHelper.
 */
public class BaseActivity extends AppCompatActivity {
    private final ActivityLifecycleHelper helper = new ActivityLifecycleHelper(this);

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        helper.onCreate(savedState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    protected void onPause() {
        helper.onPause();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
