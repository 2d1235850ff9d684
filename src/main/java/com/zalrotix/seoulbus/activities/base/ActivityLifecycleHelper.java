package com.zalrotix.seoulbus.activities.base;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotix.seoulbus.application.GlobalApplication;

/**
 * The lifecycle part that the older screens share, for activities that cannot extend the app's base
 * screen: the action bar's up button closes the screen, and while the screen is in front the app
 * knows it as its current activity.
 */
public class ActivityLifecycleHelper {
    private final Activity activity;

    public ActivityLifecycleHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedState) {
        update();
    }

    /** Shows the action bar's up button unless the screen is the first of its task. */
    public void update() {
        // An AppCompat screen has no platform action bar; its bar is the support one.
        if (activity instanceof AppCompatActivity) {
            androidx.appcompat.app.ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(!activity.isTaskRoot());
            }
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!activity.isTaskRoot());
        }
    }

    public void onStart() {
        GlobalApplication.getInstance().setCurrentActivity(activity);
    }

    public void onResume() {
        GlobalApplication.getInstance().setCurrentActivity(activity);
    }

    public void onPause() {
        release();
    }

    public void onStop() {
        release();
    }

    public void onDestroy() {
        release();
    }

    private void release() {
        if (GlobalApplication.getInstance().getCurrentActivity() == activity) {
            GlobalApplication.getInstance().setCurrentActivity(null);
        }
    }

    /** The up button closes the screen; other items are left to the activity. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
