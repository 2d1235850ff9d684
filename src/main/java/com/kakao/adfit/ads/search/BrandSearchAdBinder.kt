/*
 * Connects one loaded native ad to a BrandSearchAdLayout. At construction it derives the ad info,
 * a click action handler and an impression tracker from the ad, and keeps the lifecycle only
 * weakly. bind first releases any earlier pairing on either side, then stops if the lifecycle is
 * gone or destroyed; otherwise it records itself on the layout and hands everything to a
 * BrandSearchAdBinding. unbind clears both sides before releasing that binding.
 */
package com.kakao.adfit.ads.search

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import com.kakao.adfit.ads.OnPrivateAdEventListener
import com.kakao.adfit.core.AdActionHandler
import com.kakao.adfit.core.AdRequestInfo
import com.kakao.adfit.nativead.BrandSearchAdBinding
import com.kakao.adfit.nativead.BrandSearchAdInfoImpl
import com.kakao.adfit.nativead.NativeAd
import com.kakao.adfit.nativead.NativeAdInfo
import com.kakao.adfit.nativead.NativeAdTracker
import com.kakao.adfit.util.Logger
import com.kakao.adfit.util.PublicApi
import java.lang.ref.WeakReference

/**
 * 뷰와 광고를 연결합니다.
 *
 * [BrandSearchAdLayout]을 생성한 후, [bind]를 호출하시면 됩니다.
 */
@PublicApi
public class BrandSearchAdBinder internal constructor(
    context: Context,
    lifecycle: Lifecycle,
    private val adUnitId: String,
    nativeAd: NativeAd,
    private val requestInfo: AdRequestInfo?
) {

    /**
     * 빌드된 광고 정보
     */
    public val info: BrandSearchAdInfo

    private val nativeAdInfo: NativeAdInfo
    private val actionHandler: AdActionHandler
    private val impressionTracker: NativeAdTracker

    /**
     * Held weakly, so the binder does not keep the lifecycle reachable; if the reference is
     * cleared, bind logs an error and returns.
     */
    private val lifecycleRef: WeakReference<Lifecycle>
    /**
     * hashCode makes the name unique per instance, so two binders for the same ad unit differ only
     * by their suffix in logs.
     */
    internal val name: String = "BrandSearchAdBinder(\"$adUnitId\")@${hashCode()}"

    /**
     * Non-null exactly while bound; isBound only checks this field.
     */
    private var binding: BrandSearchAdBinding? = null

    /**
     * 광고에 대한 클릭 이벤트 리스너 입니다.
     */
    public var adClickListener: AdClickListener? = null

    /**
     * 광고 내부 Private 이벤트 리스너 입니다.
     *
     * @suppress
     */
    public var privateAdEventListener: OnPrivateAdEventListener? = null

    init {
        nativeAdInfo = NativeAdInfo.from(nativeAd)
        info = BrandSearchAdInfoImpl(nativeAdInfo)
        actionHandler = AdActionHandler(context, nativeAd)
        impressionTracker = NativeAdTracker(context, nativeAd)
        lifecycleRef = WeakReference(lifecycle)
        Logger.debug(name + " is created.")
    }

    /**
     * [BrandSearchAdLayout]과 [BrandSearchAdBinder]를 연결합니다.
     *
     * @param layout 연결할 [BrandSearchAdLayout].
     *
     * @see BrandSearchAdBinder.unbind
     */
    public fun bind(layout: BrandSearchAdLayout) {
        // Returns early only if both sides still point at each other; if another binder has taken
        // the layout, rebinding goes ahead.
        if (isBound() && binding?.layout == layout && layout.binder == this) {
            Logger.info(
                "$name is already bound. [layout = ${layout.name}]"
            )
            return
        }
        // Both unbinds run before the lifecycle check, so a destroyed owner leaves this binder and
        // the layout unbound rather than still bound.
        unbind()
        layout.binder?.unbind()
        val owner = lifecycleRef.get()
        if (owner == null || owner.currentState == Lifecycle.State.DESTROYED) {
            Logger.error(name + " lifecycle owner is destroyed.")
            return
        }
        // Stored as a tag on the container view, so any layout object that wraps the same
        // container sees this binder.
        layout.binder = this
        layout.adUnitId = adUnitId
        binding = BrandSearchAdBinding(
            this,
            layout,
            owner,
            nativeAdInfo,
            requestInfo,
            actionHandler,
            impressionTracker
        )
        Logger.debug("$name is bound. [layout = ${layout.name}]")
    }

    /**
     * [BrandSearchAdLayout]과 [BrandSearchAdBinder]의 연결을 해제합니다.
     *
     * @see BrandSearchAdBinder.bind
     */
    public fun unbind() {
        val binding = this.binding ?: return
        // Cleared before release, so isBound is already false during release and a repeated unbind
        // returns at once.
        this.binding = null
        binding.layout.binder = null
        binding.release()
        Logger.debug("$name is unbound. [layout = ${binding.layout.name}]")
    }

    /**
     * 광고가 연결된 상태인지 확인합니다.
     *
     * @see BrandSearchAdBinder.bind
     * @see BrandSearchAdBinder.unbind
     */
    public fun isBound(): Boolean = binding != null

    /**
     * 광고 클릭 이벤트 리스너입니다.
     */
    @PublicApi
    public fun interface AdClickListener {

        /**
         * 광고가 클릭되었을 때 호출됩니다.
         *
         * @param binder 광고 클릭이 발생한 [BrandSearchAdBinder].
         * @param view 클릭이 발생한 [View].
         */
        public fun onAdClicked(binder: BrandSearchAdBinder, view: View)

    }

}
