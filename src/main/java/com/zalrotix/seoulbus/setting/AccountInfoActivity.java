/*
 * Shows the signed-in user's name and picture and offers sign-out and account termination.
 * registerView binds the toolbar and profile views, and onInitCreated then wires them up. onResume
 * redraws the profile from UserSession every time the screen comes back. Sign-out goes through a
 * confirm dialog, clears the session on BackgroundExecutor and restarts MainActivity as a new
 * task. Termination is handed to AccountTerminateConfirmActivity under request code 8585, and its
 * OK result closes this screen.
 */
package com.zalrotix.seoulbus.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.ImageLoader;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.event.AccountStatusChangedEvent;
import com.zalrotix.seoulbus.main.MainActivity;

import dialog.Dialog2;
import com.afollestad.materialdialogs.DialogAction;

import util.DialogHelper;

import executor.BackgroundExecutor;

import listener.AccountEventListener;

/**
 * Profile screen with sign-out and account termination. As an AccountEventListener it closes
 * itself once the session is no longer logged in.
 */
public class AccountInfoActivity extends BaseActivity implements AccountEventListener {

    /**
     * Bound in registerView. setupBackButton and updateProfile use these without a null check, so
     * registerView has to run before either of them.
     */
    private ViewGroup toolbar = null;
    private TextView profileName = null;
    private ImageView profileImage = null;

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_account_info;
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
        setupBackButton();
        setClickListeners();
    }

    @Override
    protected void registerView() {
        toolbar = findViewById(R.id.toolbar);
        profileName = findViewById(R.id.profile_name);
        profileImage = findViewById(R.id.profile_image);
    }

    private void setClickListeners() {
        findViewById(R.id.signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title argument is 0. The builder may come back null, and the check below
                // then shows nothing.
                Dialog2.DialogBuilder builder = DialogHelper.createConfirmDialog(0, R.string.signout_confirm_message, R.string.signout, R.string.cancel, new Dialog2.DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, DialogAction which) {
                        // The progress dialog stays up while the session is cleared off the main
                        // thread, and the background task dismisses it.
                        showProgressDialog(null);
                        AnalyticsLogger.logEvent("KBE-Logout");
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                UserSession.instance.clearSession(true);
                                dismissProgressDialog();
                                finish();
                                // NEW_TASK with CLEAR_TASK discards the whole back stack, so Back
                                // from the main screen cannot return to this profile screen.
                                startActivity(new Intent(AccountInfoActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        });
                    }
                }, null, null);
                if (builder != null) {
                    builder.show();
                }
            }
        });

        findViewById(R.id.terminate_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountInfoActivity.this, AccountTerminateConfirmActivity.class);
                // 8585 is the code onActivityResult checks. A cancel or any other request code
                // falls through to the base class.
                startActivityForResult(intent, 8585);
            }
        });
    }

    private void updateProfile() {
        UserSession userSession = UserSession.instance;
        // When not logged in, the name slot shows a sign-in prompt. The image is still chosen
        // separately below from whatever URL the session returns.
        if (userSession.isLoggedIn()) {
            profileName.setText(userSession.getUserName());
        } else {
            profileName.setText(getString(R.string.please_signin));
        }
        String imageUrl = userSession.getProfileImageUrl();
        // isEmpty covers both a null and an empty URL, and either one shows the bundled
        // profile_setting drawable.
        if (TextUtils.isEmpty(imageUrl)) {
            ImageLoader.loadResource(R.drawable.profile_setting, profileImage, ImageLoader.options);
        } else {
            ImageLoader.load(imageUrl, profileImage, ImageLoader.options);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here, rather than once at creation, picks up name or image changes made while
        // another screen was on top.
        updateProfile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8585: account termination screen; close this screen once the account is terminated
        if (requestCode == 8585 && resultCode == Activity.RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void setupBackButton() {
        toolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public void onEvent(AccountStatusChangedEvent event) {
        // isFinishing avoids calling finish a second time when sign-out or termination has already
        // closed this activity. A logged-in user keeps the screen open.
        if (!UserSession.instance.isLoggedIn() && !isFinishing()) {
            finish();
        }
    }
}
