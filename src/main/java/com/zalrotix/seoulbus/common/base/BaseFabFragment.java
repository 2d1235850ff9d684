/*
 * Adds an animated floating action button to a fragment. BaseFragment's onCreateView hands the
 * inflated layout to registerView, which finds default_fab and its background, icon and decoration
 * children. onActivityCreated later calls onInitCreated, which returns at once if no FAB was found
 * and otherwise shows the decoration in season, builds the animations and installs the touch
 * listener. Presses shrink the background, and releases, cancels or drags out of its bounds expand
 * it, through two posted steps that share mFabShrunk. startFabAnimation and endFabAnimation spin
 * the icon, and showFab and hideFab scale the whole button in and out.
 */
package com.zalrotix.seoulbus.common.base;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import androidx.annotation.Nullable;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.SeasonManager;

public abstract class BaseFabFragment extends BaseFragment {

    /**
     * Found inside the fragment's own inflated view; it stays null when that layout has no
     * default_fab.
     */
    private View mFab = null;
    private View mFabBackground = null;
    private View mFabIcon = null;
    /**
     * When visible, it scales with each press and moves the vertical pivot of showFab and hideFab
     * to the centre.
     */
    private ViewGroup mXMasDecoration = null;

    /**
     * Parent-coordinate bounds of the background, refreshed on every ACTION_DOWN; a MOVE that
     * arrives while it is still null is skipped.
     */
    private Rect mFabArea = null;
    private Animation mRotateAnimation = null;
    private Animation mShrinkAnimation = null;
    private Animation mLessShrinkAnimation = null;
    private Animation mExpandAnimation = null;
    private Animation mLessExpandAnimation = null;
    /**
     * The shrink step sets it and the expand step clears it before animating, so a release that
     * follows a drag-out does not play a second expand.
     */
    private boolean mFabShrunk = false;
    /**
     * Checked in the rotation's repeat callback; endFabAnimation sets it and startFabAnimation
     * resets it.
     */
    private boolean mStopRotate = false;

    @Override
    protected void onInitCreated(@Nullable Bundle savedInstanceState) {
        // Because onCreateView runs registerView before onActivityCreated calls this, a null FAB
        // here means the layout has none, and no animation or listener is created.
        if(mFab == null) {
            return;
        }

        SeasonManager season = SeasonManager.getInstance();
        // Only this branch makes the decoration visible in this class, so every later visibility
        // check depends on it.
        if(season.isXMasSeason()) {
            // x-mas season
            mXMasDecoration.setVisibility(View.VISIBLE);
        }

		// Must run before the listener is registered, because the shrink and expand steps use
		// these animations without null checks.
		prepareAnimations();

        // register touch listener for fab
        registerFabTouchListener();
    }

    private void prepareAnimations() {
        // prepare rotate animation for fab icon
        mRotateAnimation = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        mRotateAnimation.setInterpolator(new DecelerateInterpolator());
        mRotateAnimation.setDuration(800);
        // With ten repeats the icon turns up to eleven times, about 8.8 seconds at 800 ms per
        // turn.
        mRotateAnimation.setRepeatCount(10);
        mRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Cancelling here, between turns, lets the icon finish a whole rotation before it
                // stops.
                if(mStopRotate) {
                    animation.cancel();
                }
            }
        });
        // prepare fab shrink and expand animation
        mShrinkAnimation = new ScaleAnimation(
                1.0f, 0.8f,
                1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        mShrinkAnimation.setInterpolator(new LinearInterpolator());
        mShrinkAnimation.setDuration(100);
        // fillAfter keeps the background at 80% once the 100 ms shrink ends, until the expand
        // animation replaces it.
        mShrinkAnimation.setFillAfter(true);
        // Scales the decoration to 90% about its bottom edge, so it sinks toward its base while
        // the background shrinks about its centre.
        mLessShrinkAnimation = new ScaleAnimation(
                1.0f, 0.9f,
                1.0f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.f
        );
        mLessShrinkAnimation.setInterpolator(new LinearInterpolator());
        mLessShrinkAnimation.setDuration(100);
        mLessShrinkAnimation.setFillAfter(true);

        mExpandAnimation = new ScaleAnimation(
                0.8f, 1.0f,
                0.8f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        mExpandAnimation.setInterpolator(new LinearInterpolator());
        mExpandAnimation.setDuration(100);
        mExpandAnimation.setFillAfter(true);
        mLessExpandAnimation = new ScaleAnimation(
                0.9f, 1.0f,
                0.9f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.f
        );
        mLessExpandAnimation.setInterpolator(new LinearInterpolator());
        mLessExpandAnimation.setDuration(100);
        mLessExpandAnimation.setFillAfter(true);
    }

    @Override
    public void onPause() {
        // The rotation is always cancelled; the shrink and expand are cancelled only if still
        // running, and super.onPause runs last.
        if(mRotateAnimation != null) {
            mRotateAnimation.cancel();
        }
        if(mShrinkAnimation != null && !mShrinkAnimation.hasEnded()) {
            mShrinkAnimation.cancel();
        }
        if(mExpandAnimation != null && !mExpandAnimation.hasEnded()) {
            mExpandAnimation.cancel();
        }

        super.onPause();
    }

    @Override
    protected void registerView(View view) {
        // Searches only the view passed from onCreateView; the three children are looked up inside
        // the FAB.
        mFab = view.findViewById(R.id.default_fab);

        if(mFab != null) {
            mFabBackground = mFab.findViewById(R.id.fab_background);
            mFabIcon = mFab.findViewById(R.id.fab_icon);
            mXMasDecoration = mFab.findViewById(R.id.x_mas_deco);
        }
    }

    public void setFabClickListener(View.OnClickListener onClickListener) {
        // The click listener shares the background with the touch listener; it is ignored when
        // registerView found no background.
        if(mFabBackground == null) {
            return;
        }

        mFabBackground.setOnClickListener(onClickListener);
    }

    public void startFabAnimation() {
        if(mFab == null || mFabIcon == null || mRotateAnimation == null) {
            return;
        }

        // Reset so that an earlier endFabAnimation does not stop this new spin at its first
        // repeat.
        mStopRotate = false;

        mFab.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFabIcon.startAnimation(mRotateAnimation);
            }
        }, 100);
    }

    /**
     * The spin is not stopped here; it ends at its next repeat, within 800 ms, or runs out if no
     * repeat remains.
     */
    public void endFabAnimation() {
        if(mFab == null) {
            return;
        }

        // the rotation is cancelled on its next repeat
        mStopRotate = true;
    }

    /**
     * Posted 110 ms ahead, longer than the 100 ms shrink, so a fast tap lets the shrink complete
     * first; with nothing shrunk the step does nothing.
     */
    private void expandFab() {
        mFab.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mFabShrunk) {
                    mFabShrunk = false;
                    mFabBackground.startAnimation(mExpandAnimation);
                    if(mXMasDecoration.getVisibility() == View.VISIBLE) {
                        mXMasDecoration.startAnimation(mLessExpandAnimation);
                    }
                }
            }
        }, 110);
    }

    private void registerFabTouchListener() {
        mFabBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // FAB is clicked, prepare rects to detect out region
                        mFabArea = new Rect(v.getLeft(), v.getTop(),
                                v.getRight(), v.getBottom());
                        // shrink fab
                        shrinkFab();
                        break;
                    // Touch coordinates are view-relative, so they are offset by the view's left
                    // and top before the test; with vertical bounds 200 to 280, y = 90 maps to
                    // 290, outside, and the button expands mid-press.
                    case MotionEvent.ACTION_MOVE:
                        if(mFabArea == null) {
                            break;
                        }
                        // check fab is in out rect area
                        if(!mFabArea.contains(v.getLeft() + (int) event.getX(),
                                              v.getTop() + (int) event.getY())) {
                            // outside of FAB, expand fab
                            expandFab();

                        }
                        break;
                    // When a drag-out already expanded the button, mFabShrunk is false and this
                    // expand is a no-op.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // expand fab
                        expandFab();
                        break;
                }
                // Not consuming the event keeps the view's default handling, so taps still reach
                // the click listener.
                return false;
            }
        });
    }

    private void shrinkFab() {
        // Even a zero delay defers the shrink until the current touch dispatch returns.
        mFab.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFabShrunk = true;
                mFabBackground.startAnimation(mShrinkAnimation);
                if(mXMasDecoration.getVisibility() == View.VISIBLE) {
                    mXMasDecoration.startAnimation(mLessShrinkAnimation);
                }
            }
        }, 0);
    }

    public View getFabButton() {
        return mFab;
    }

    public void hideFab() {
        mFab.post(new Runnable() {
            @Override
            public void run() {
                // Read inside the posted runnable, so it sees the visibility at run time.
                if(mFab.getVisibility() != View.VISIBLE) {
                    return;
                }

                // The pivot sits at mid-height with the decoration and at 65% without it, for
                // example y = 50 or y = 65 on a 100 px FAB.
                float centerY = mXMasDecoration.getVisibility() == View.VISIBLE ? 0.5f : 0.65f;

                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, centerY
                );
                scaleAnimation.setDuration(100);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mFab.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The scale transform is not kept after the run, so GONE is what leaves
                        // the button hidden.
                        mFab.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mFab.startAnimation(scaleAnimation);
            }
        });
    }

    public void showFab() {
        mFab.post(new Runnable() {
            @Override
            public void run() {
                // A FAB that is already visible is left alone; any other FAB grows from zero about
                // hideFab's pivot.
                if(mFab.getVisibility() == View.VISIBLE) {
                    return;
                }

                float centerY = mXMasDecoration.getVisibility() == View.VISIBLE ? 0.5f : 0.65f;

                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        0.0f, 1.0f,
                        0.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, centerY
                );
                scaleAnimation.setDuration(100);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mFab.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mFab.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mFab.startAnimation(scaleAnimation);
            }
        });
    }
}
