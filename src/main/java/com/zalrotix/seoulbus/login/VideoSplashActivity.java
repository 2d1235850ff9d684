/*
 * Plays a looping intro video on a SurfaceView under a start button, with a placeholder view
 * covering the surface until playback visibly moves. When the surface is created, the player is
 * built. onPrepared then starts it and polls its position on the UI handler, and surfaceDestroyed
 * releases it. The start button and a double back press each finish with a different result code.
 * On a fresh launch on Android 13 or later, with notifications off, it asks for notification
 * permission.
 */
package com.zalrotix.seoulbus.login;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.common.AnalyticsLogger;

import dialog.Dialog2;

import util.Logger;
import util.ToastUtils;

public class VideoSplashActivity extends BaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    private ViewGroup startWrap = null;
    private MediaPlayer mediaPlayer = null;
    private View placeHolder = null;
    private SurfaceView videoView = null;
    private SurfaceHolder surfaceHolder = null;
    private Dialog2 progressDialog;
    /**
     * Counts position checks since the last onPrepared, which resets it to zero.
     */
    private int pollCount = 0;
    /**
     * True during the 2-second window after a first back press.
     */
    private boolean exitPending = false;
    private Handler handler = null;
    /**
     * Cleared on init and on each new intent, so trackSplashOnce logs again at the next resume.
     */
    private boolean splashLogged = false;
    /**
     * The callback is empty, so the permission answer does not change this screen.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {

            }
    );

    private void trackSplashOnce() {
        if (splashLogged) {
            return;
        }
        splashLogged = true;
        AnalyticsLogger.trackScreen("KBE-Splash");
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast, and a second press at 1.5 s finishes. A second
        // press at 2.5 s only shows the toast again and re-arms.
        if (! exitPending) {
            exitPending = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
            ToastUtils.show(R.string.press_back_again_to_exit);
        } else {
            // This code differs from the start button's 4024, so the caller can tell an exit from
            // a continue.
            setResult(4023);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        splashLogged = false;
        // A no-arg Handler binds to the creating thread's looper, here the main thread, so the
        // polling below may touch views.
        handler = new Handler();
        bindStartButton();
        registerSurfaceCallback();
        // The null check stops the prompt from repeating when the activity is recreated.
        // POST_NOTIFICATIONS exists only from API 33.
        if (savedInstanceState == null && !NotificationManagerCompat.from(this).areNotificationsEnabled() && Build
            .VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            // Drops any queued position checks so nothing runs while paused.
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != null) {
            pollCount = 0;
            mediaPlayer.start();
            // Hide the placeholder once playback has actually advanced, giving up after 20 checks.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The post-increment lets 20 checks pass, for counts 0 to 19. The 21st run
                        // falls to the else branch, so the placeholder goes after about 21 × 50 ms
                        // ≈ 1 s at most.
                        if ((mediaPlayer != null) && (pollCount++ < 20)) {
                            int pos = mediaPlayer.getCurrentPosition();
                            if (pos > 0) {
                                placeHolder.setVisibility(View.GONE);
                            } else {
                                // Re-posts this same runnable, so checks run 50 ms apart until the
                                // position moves.
                                handler.postDelayed(this, 50);
                            }
                        } else {
                            handler.removeCallbacksAndMessages(null);
                            placeHolder.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        // Any player error ends polling and reveals the video area instead of
                        // leaving the placeholder up.
                        handler.removeCallbacksAndMessages(null);
                        placeHolder.setVisibility(View.GONE);
                    }
                }
            }, 50);
        } else {
            // With no player, both views are hidden so only the layout behind them shows.
            placeHolder.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackSplashOnce();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
        splashLogged = false;
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected void registerView() {
        // onInitCreated dereferences these views in bindStartButton and registerSurfaceCallback,
        // so they must be set first.
        startWrap = findViewById(R.id.start_wrap);
        placeHolder = findViewById(R.id.place_holder);
        videoView = findViewById(R.id.stupid_video_view);
    }

    @Override
    public void showProgressDialog(String message) {
        // If building or showing the dialog fails, progressDialog stays null and
        // dismissProgressDialog does nothing. The text comes from a string resource, not from the
        // message parameter.
        try {
            Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(this);
            builder.progress(true, 0);
            builder.widgetColorRes(R.color.red_01);
            builder.content(R.string.processing);
            builder.contentColorRes(R.color.gray_07);
            builder.cancelable(false);
            progressDialog = builder.build();
            progressDialog.show();
        } catch (Exception ex) {
            progressDialog = null;
        }
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Playback starts only once a surface exists, because the player needs a holder to draw
        // to.
        startVideoPlayback();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    private void bindStartButton() {
        View button = startWrap.findViewById(R.id.start_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.trackEvent("KBE-Login", "Login-Type", "false(forced)");
                setResult(4024);
                finish();
            }
        });
    }

    private void registerSurfaceCallback() {
        videoView.getHolder().addCallback(this);
    }

    private void startVideoPlayback() {
        try {
            String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.intro_video;
            Uri uri = Uri.parse(uriPath);
            // MediaPlayer.create returns an already prepared player, or null on failure. A null
            // makes the next line throw, and the catch then hides both views.
            mediaPlayer = MediaPlayer.create(this, uri);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setDisplay(surfaceHolder);
            // Looping repeats the video until the surface is destroyed and the player released.
            mediaPlayer.setLooping(true);
        } catch (Exception ex) {
            Logger.logException(ex);
            handler.removeCallbacksAndMessages(null);
            videoView.setVisibility(View.GONE);
            placeHolder.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_kakao_login_activity;
    }


    @Override
    public String getScreenName() {
        return "KBS-Login_splash";
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Consuming a long back press keeps exit on the short-press path through onBackPressed
        // only.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
