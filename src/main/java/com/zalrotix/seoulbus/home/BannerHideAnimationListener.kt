/*
 * Animation listener that sets the fragment's bottomBannerWrap to GONE when the fade-out ends, so
 * the closed banner stops taking layout space. Its start and repeat callbacks do nothing.
 */
package com.zalrotix.seoulbus.home

import android.view.View
import android.view.animation.Animation

/**
 * 광고 배너 애니메이션 리스너
 */
class BannerHideAnimationListener(fragment: HomeFragment) : Animation.AnimationListener {
    private val fragment: HomeFragment

    init {
        this.fragment = fragment
    }

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        fragment.bottomBannerWrap!!.setVisibility(View.GONE)
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
