/*
 * Adds an animated floating action button to an activity. registerView finds the default_fab view
 * and its background, icon and decoration children. onInitCreated does nothing unless that lookup
 * succeeded; otherwise it shows the decoration in season, builds the reusable animations and
 * installs the touch listener. A press shrinks the background, and a release, cancel or drag out
 * of its bounds expands it; both are posted steps that share mFabShrunk, so a shrunk button
 * expands at most once. Callers spin the icon with startFabAnimation and endFabAnimation and grow
 * or shrink the whole button with showFab and hideFab.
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

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.SeasonManager;

public abstract class BaseFabActivity extends BaseActivity {

    /**
     * Null when the layout has no default_fab, in which case onInitCreated builds nothing.
     */
    private View mFab = null;
    private View mFabBackground = null;
    private View mFabIcon = null;
    /**
     * Its visibility decides whether presses also scale it and where showFab and hideFab put their
     * vertical pivot.
     */
    private ViewGroup mXMasDecoration = null;

    /**
     * Background bounds in parent coordinates from the latest ACTION_DOWN; while it is null,
     * ACTION_MOVE is ignored.
     */
    private Rect mFabArea = null;
    private Animation mRotateAnimation = null;
    private Animation mShrinkAnimation = null;
    private Animation mLessShrinkAnimation = null;
    private Animation mExpandAnimation = null;
    private Animation mLessExpandAnimation = null;
    /**
     * Set by the shrink step and cleared by the expand step, which animates only while it is true;
     * three drag-out MOVE events post three expands, but only the first one plays.
     */
    private boolean mFabShrunk = false;
    /**
     * Read at each repeat of the rotation; endFabAnimation sets it and startFabAnimation clears
     * it.
     */
    private boolean mStopRotate = false;

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // registerView must have found the FAB first; otherwise nothing is built and
        // startFabAnimation returns early.
        if(mFab == null) {
            return;
        }

        SeasonManager season = SeasonManager.getInstance();
        // The only place in this class that makes the decoration visible; the later animations
        // read that visibility.
        if(season.isXMasSeason()) {
            // x-mas season
            mXMasDecoration.setVisibility(View.VISIBLE);
        }

		// Built before the listener is installed, since shrinkFab and expandFab start these
		// animations without null checks.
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
        // Eleven turns in all, at most about 8.8 seconds at 800 ms each, unless the repeat
        // callback cancels sooner.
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
                // Cancelling at a repeat boundary lets the current turn finish, so the icon stops
                // at a full rotation, not mid-turn.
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
        // fillAfter holds the background at 0.8 after the 100 ms run until the expand replaces it.
        mShrinkAnimation.setFillAfter(true);
        // The decoration goes only to 0.9 and pivots on its bottom edge (1.0 of its height), so it
        // sinks toward its base instead of its centre.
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
    protected void onPause() {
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
    protected void registerView() {
        mFab = findViewById(R.id.default_fab);

        if(mFab != null) {
            mFabBackground = mFab.findViewById(R.id.fab_background);
            mFabIcon = mFab.findViewById(R.id.fab_icon);
            mXMasDecoration = mFab.findViewById(R.id.x_mas_deco);
        }
    }

    public void setFabClickListener(View.OnClickListener onClickListener) {
        // Set on the background, the view that also carries the touch listener; the call is
        // dropped if the lookup found none.
        if(mFabBackground == null) {
            return;
        }

        mFabBackground.setOnClickListener(onClickListener);
    }

    public void startFabAnimation() {
        if(mFab == null || mFabIcon == null || mRotateAnimation == null) {
            return;
        }

        // Cleared first so that a stop left by an earlier endFabAnimation cannot cancel the new
        // spin at its first repeat.
        mStopRotate = false;

        mFab.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFabIcon.startAnimation(mRotateAnimation);
            }
        }, 100);
    }

    /**
     * Only raises the flag, so the spin stops within 800 ms, or ends on its own if no repeat is
     * left.
     */
    public void endFabAnimation() {
        if(mFab == null) {
            return;
        }

        // the rotation is cancelled on its next repeat
        mStopRotate = true;
    }

    /**
     * 110 ms outlasts the 100 ms shrink, so after a quick tap the shrink finishes before the
     * expand starts.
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
                    // getX and getY are relative to the view, so adding its left and top maps the
                    // point into mFabArea's parent coordinates; with horizontal bounds 100 to 180,
                    // x = -5 becomes 95, which is outside, so the button expands while the finger
                    // is still down.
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
                    // If a drag-out already expanded the button, mFabShrunk is false and this
                    // expand does nothing.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // expand fab
                        expandFab();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own handling runs and
                // the click listener still fires.
                return false;
            }
        });
    }

    private void shrinkFab() {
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
                // Checked when the runnable runs, not when hideFab is called.
                if(mFab.getVisibility() != View.VISIBLE) {
                    return;
                }

                // The pivot is at the middle when the decoration shows and 65% down when it does
                // not; on a 100 px tall FAB that is y = 50 or y = 65.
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
                        // With no fillAfter the scale is dropped at the end, so setting GONE is
                        // what keeps the button hidden.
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
                // Only a FAB that is not visible is grown, from zero to full size about the same
                // pivot hideFab uses.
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
