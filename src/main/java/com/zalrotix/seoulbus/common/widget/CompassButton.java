/*
 * Shows a compass icon rotated to match a KakaoMap camera, and a click animates the camera back to
 * rotation 0 over 300 ms. syncWithMap starts a loop that reads the camera angle about every 20 ms
 * while following is set. syncRotation ends that loop, applies the current angle once, then hides
 * the button when the angle is exactly zero and fades it in otherwise. setMap must be called
 * first; without a map every entry point returns at once. fadeIn and fadeOut play animation
 * resources and set the final visibility when they end.
 */
package com.zalrotix.seoulbus.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrotix.seoulbus.R;
import com.kakao.vectormap.KakaoMap;
import com.kakao.vectormap.camera.CameraAnimation;
import com.kakao.vectormap.camera.CameraPosition;
import com.kakao.vectormap.camera.CameraUpdateFactory;

import java.util.Objects;

public class CompassButton extends AppCompatImageView implements View.OnClickListener {

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view.
     */
    private Handler handler;

    private KakaoMap map;

    /**
     * Set while the polling loop runs; each iteration checks it before doing work or rescheduling.
     */
    private boolean following;

    public CompassButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        handler = new Handler();
        following = false;

        setScaleType(ScaleType.FIT_XY);
        setImageResource(R.drawable.map_ico_compass);

        setOnClickListener(CompassButton.this);
    }

    private void startRotationSync() {
        following = true;

        // The first run goes through the handler, but later runs use the view's postDelayed, so
        // the loop ends mainly because stopRotationSync clears following.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (map != null && following) {
                    final CameraPosition pos = map.getCameraPosition();
                    if (pos != null) {
                        final double angle = pos.getRotationAngle();
                        // The camera reports its angle in radians; the view's rotation takes
                        // degrees.
                        setRotationAngle((float) Math.toDegrees(angle));
                    }

                    if (following) {
                        postDelayed(this, 20);
                    }
                }
            }
        });
    }

    private void stopRotationSync() {
        handler.removeCallbacksAndMessages(null);
        following = false;
    }

    public void fadeOut(boolean animate) {
        if (getVisibility() != VISIBLE) {
            return;
        }

        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fad_out_longer);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the fade finishes, so the view stays visible while
                // it fades.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Without animation the view is gone at once and the listener is never used.
        if (animate) {
            startAnimation(anim);
        } else {
            setVisibility(GONE);
        }
    }

    public void syncRotation() {
        if (map == null) {
            return;
        }

        final CameraPosition pos = map.getCameraPosition();
        // Unlike the polling loop, this throws when the camera position is null.
        Objects.requireNonNull(pos);

        final double angle = pos.getRotationAngle();
        final float degrees = (float) Math.toDegrees(angle);

        stopRotationSync();
        setRotationAngle(degrees);

        // An exact zero is needed to hide; any tiny residual rotation fades the button in.
        if (degrees == 0) {
            hide();
        } else {
            fadeIn();
        }
    }

    /**
     * Sync current camera rotation degrees from map.
     */
    public void syncWithMap() {
        if (map == null) {
            return;
        }

        startRotationSync();
    }

    public void fadeIn() {
        final Animation current = getAnimation();
        // Returns only when the view is visible and no animation is running; a view in the middle
        // of an animation, such as a fade-out, gets the fade-in started again.
        if (getVisibility() == VISIBLE && (current == null || current.hasEnded())) {
            return;
        }

        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fad_in_longer);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(anim);
    }

    @Override
    public void onClick(View v) {
        if (map == null) {
            return;
        }

        // Rotation 0 points the map north up; the compass follows only if polling or a later
        // syncRotation picks up the change.
        map.moveCamera(CameraUpdateFactory.rotateTo(0.0), CameraAnimation.from(300));
    }

    private void setRotationAngle(float angle) {
        setRotation(angle);
    }

    public void setMap(KakaoMap map) {
        this.map = map;
    }

    public void hide() {
        fadeOut(true);
    }
}
