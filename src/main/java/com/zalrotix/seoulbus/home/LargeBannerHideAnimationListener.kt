/*
 * Animation listener that sets the fragment's large bottom banner wrap to GONE once its fade-out
 * ends. Its start and repeat callbacks do nothing.
 */
package com.zalrotix.seoulbus.home

import android.view.View
import android.view.animation.Animation

class LargeBannerHideAnimationListener(fragment: HomeFragment) : Animation.AnimationListener {
    private val fragment: HomeFragment

    init {
        this.fragment = fragment
    }

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        fragment.mLargeBottomBannerWrap!!.setVisibility(View.GONE)
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
