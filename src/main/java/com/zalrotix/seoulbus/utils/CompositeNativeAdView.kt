/*
 * Shows a single native ad in a ConstraintLayout inflated from CompositeNativeAdBinding. A
 * register method must be called first: it creates the NativeAdLoader for an activity or fragment
 * and ties reloading to a lifecycle owner. Each time that owner reaches STARTED, one ad is
 * requested, with this view as the listener. On success the first binder is bound to the media
 * container and info icon, and both are shown; on error they are hidden.
 */
package com.zalrotix.seoulbus.utils

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import crash.CrashReporter
import com.zalrotix.seoulbus.R
import com.kakao.adfit.ads.media.NativeAdBinder
import com.kakao.adfit.ads.media.NativeAdLayout
import com.kakao.adfit.ads.media.NativeAdLoader
import kotlinx.coroutines.launch
import databinding.CompositeNativeAdBinding

class CompositeNativeAdView(context: Context, attr: AttributeSet?) : ConstraintLayout(context, attr), NativeAdLoader.AdLoadListener {
    private val binding = CompositeNativeAdBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Set only by registerToActivity or registerToFragment; requestAd runs only from the coroutine
     * those methods launch, so the loader is always assigned before use.
     */
    private lateinit var adLoader: NativeAdLoader
    /**
     * Kept so the previous ad can be unbound before a reloaded one takes over the same views.
     */
    private var currentBinder: NativeAdBinder? = null

    private fun hideAdViews() {
        binding.mavAdfitContainer.visibility = View.GONE
        binding.adInfoIcon.visibility = View.GONE
    }

    private fun showAdViews() {
        binding.mavAdfitContainer.visibility = View.VISIBLE
        binding.adInfoIcon.visibility = View.VISIBLE
    }

    fun registerToActivity(activity: AppCompatActivity, adfitAdUnit: String) {
        adLoader = NativeAdLoader(activity, adfitAdUnit)
                .also { it.setTag(R.id.adfit_dev_arg2, "com.zalrotix.seoulbus") }
        registerToLifecycleOwner(activity)
    }

    /**
     * NOTES: the ad loader is created for the fragment, while ads are reloaded along the
     * fragment's view lifecycle.
     */
    fun registerToFragment(fragment: Fragment, adfitAdUnit: String) {
        // fragment.viewLifecycleOwner throws IllegalStateException when the fragment has no view,
        // so this must be called after its view has been created.
        adLoader = NativeAdLoader(fragment, adfitAdUnit)
                .also { it.setTag(R.id.adfit_dev_arg2, "com.zalrotix.seoulbus") }
        registerToLifecycleOwner(fragment.viewLifecycleOwner)
    }

    override fun onAdLoadError(loader: NativeAdLoader, errorCode: Int) {
        CrashReporter.e("failed to load adfit ad. errorCode: $errorCode")
        hideAdViews()
    }

    override fun onAdLoaded(loader: NativeAdLoader, binders: List<NativeAdBinder>) {
        CrashReporter.e("succeeded loading adfit ad")
        // load asks for 1 ad, so the first binder is the one to show.
        val availableAd = binders.first()

        // Unbinding first keeps only one binder attached to mavAdfitContainer and adInfoIcon at a
        // time.
        currentBinder?.unbind()
        val adLayout = NativeAdLayout.Builder(this)
                .setContainerViewClickable(true)
                .setMediaAdView(binding.mavAdfitContainer)
                .setAdInfoIconView(binding.adInfoIcon)
                .build()
        currentBinder = availableAd
        availableAd.bind(adLayout)

        showAdViews()
    }

    private fun requestAd() {
        // Requests a single ad, with this view receiving onAdLoaded or onAdLoadError.
        adLoader.load(1, this)
    }

    /**
     * reloads the ad every time the lifecycle owner reaches STARTED
     */
    private fun registerToLifecycleOwner(lifeOwner: LifecycleOwner) {
        lifeOwner.lifecycleScope.launch {
            // The block runs each time the owner enters STARTED and is cancelled when it drops
            // below; the whole coroutine ends when the owner is destroyed, so going from STOPPED
            // back to STARTED triggers a fresh load.
            lifeOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                reloadAd()
            }
        }
    }

    private fun reloadAd() {
        requestAd()
    }
}
