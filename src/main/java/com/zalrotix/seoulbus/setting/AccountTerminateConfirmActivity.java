/*
 * Confirms account termination and carries it out. The terminate button starts disabled and is
 * enabled only while the confirm-terms toggle is selected. A second toggle sets clearUserData so
 * that favorites, cache and history are also wiped. The work runs on BackgroundExecutor and then
 * moves to the UI thread, which returns RESULT_OK, stops both alarm services and restarts the app
 * as a new task at SplashActivity or MainActivity, depending on clearUserData.
 */
package com.zalrotix.seoulbus.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.main.MainActivity;
import com.zalrotix.seoulbus.main.SplashActivity;

import executor.BackgroundExecutor;

import x0.FavoriteRepository;
import x0.LocalStorage;

import prefs.AppPreferences;

public class AccountTerminateConfirmActivity extends BaseActivity {

    /**
     * Mirrors the selected state of the clear_user_data toggle. It is false by default, so local
     * data is kept unless the user opts in.
     */
    private boolean clearUserData = false;

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_account_terminate_confirm;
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
    protected void onInitCreated(Bundle savedInstanceState) {
        setDefaultToolbarTitle(getString(R.string.terminate_account));
        setClickListeners();
        // Starts disabled, so termination cannot begin until the confirm-terms toggle is selected.
        findViewById(R.id.terminate_account).setEnabled(false);
    }

    @Override
    protected void registerView() {

    }

    private void setClickListeners() {
        findViewById(R.id.confirm_terms_above).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the selection and the button's enabled state follows it: selected
                // makes it enabled, and a second tap disables it again.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    findViewById(R.id.terminate_account).setEnabled(true);
                } else {
                    findViewById(R.id.terminate_account).setEnabled(false);
                }
            }
        });

        findViewById(R.id.clear_user_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !v.isSelected();
                v.setSelected(selected);
                clearUserData = selected;
            }
        });

        findViewById(R.id.terminate_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(null);
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The local wipes run before setTerminated, and only when the user has
                        // opted in.
                        if (clearUserData) {
                            FavoriteRepository.clear();
                            LocalStorage.clearCache();
                            LocalStorage.clearHistory();
                        }
                        UserSession.instance.setTerminated(true);
                        // Dismissing the dialog, setting the result, finishing and starting
                        // activities are posted back to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                // AccountInfoActivity checks for RESULT_OK on request 8585 so that
                                // it closes as well.
                                setResult(Activity.RESULT_OK);
                                finish();
                                UserSession.instance.setTerminating(false);
                                // Both alarm services are stopped before the app restarts.
                                stopService(new Intent(AccountTerminateConfirmActivity.this, GetOnAlarmService.class));
                                stopService(new Intent(AccountTerminateConfirmActivity.this, GetOffAlarmService.class));
                                if (clearUserData) {
                                    // When data was wiped, the app restarts at SplashActivity with
                                    // the splash preference turned off; otherwise it goes straight
                                    // to MainActivity. In both cases the task is cleared.
                                    AppPreferences.setSplashEnabled(false);
                                    startActivity(new Intent(AccountTerminateConfirmActivity.this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                } else {
                                    startActivity(new Intent(AccountTerminateConfirmActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
