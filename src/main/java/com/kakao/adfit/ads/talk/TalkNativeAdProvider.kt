/*
 * Loads native ads for one ad unit and hands one result per wait window to adLoadedListener.
 * load() starts a main-thread timer whose length comes from the frequency limiter, then serves a
 * cached ad or sends a network request. firstLoad() instead rebuilds a prefetched ad by decoding
 * its images, and also starts a prefetch. Results go into AdCache, and onLoadingFinished clears
 * the loading flag before deliverResult picks the cached ad, the house ad or a DefaultAd. Two
 * pieces of state guard the flow: a positive waitStartTime means the listener is still owed a
 * result, and the loading flag blocks overlapping requests.
 */
package com.kakao.adfit.ads.talk

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import androidx.annotation.IntRange
import androidx.lifecycle.Lifecycle
import com.kakao.adfit.a.AdRequestFailure
import com.kakao.adfit.ads.AdError
import com.kakao.adfit.d.AdCache
import com.kakao.adfit.d.AdImages
import com.kakao.adfit.d.AdItem
import com.kakao.adfit.d.AdPrefetchManager
import com.kakao.adfit.d.AdRequestParams
import com.kakao.adfit.d.AdRequester
import com.kakao.adfit.d.AdResult
import com.kakao.adfit.d.AdSource
import com.kakao.adfit.d.BasicImageAd
import com.kakao.adfit.d.DefaultAd
import com.kakao.adfit.d.FrequencyLimiter
import com.kakao.adfit.d.ImageLoader
import com.kakao.adfit.d.LoadedAd
import com.kakao.adfit.d.MultiImageAd
import com.kakao.adfit.d.PrefetchState
import com.kakao.adfit.d.SingleImageAd
import com.kakao.adfit.m.Tracker
import com.kakao.adfit.n.AdLog
import com.kakao.adfit.n.AdSdk
import com.kakao.adfit.n.Keep
import com.kakao.adfit.n.TimeProvider
import kotlin.jvm.internal.Ref

/**
 * 광고 데이터를 로드하고, 이를 Bind에게 전달하기 위한 Provider입니다.
 *
 * @see [TalkNativeAdBinder]
 */
@Keep
public class TalkNativeAdProvider private constructor(
    private val context: Context,
    private val lifecycle: Lifecycle,
    private val adUnitId: String
) {

    /**
     * Called once per wait window. isNew is false when a cached ad is served directly or when the
     * request was blocked by the frequency limiter.
     */
    @Keep
    interface AdLoadListener {
        fun onAdLoadingFinished(
            provider: TalkNativeAdProvider,
            binder: TalkNativeAdBinder,
            isNew: Boolean,
        )
    }

    /**
     * The tag combines the ad unit id with the instance hash code, so log lines from several
     * providers on the same unit can be told apart.
     */
    private val logTag = "TalkNativeAdProvider(\"$adUnitId\")@${hashCode()}"

    /**
     * Set by markLoadingStarted and cleared only in onLoadingFinished. While it is set, requestAd
     * and requestFromCache refuse to start another load.
     */
    private var loading: Boolean = false
    private val adRequester: AdRequestParams
    private val requester: AdRequester
    private val frequencyLimiter: FrequencyLimiter

    /**
     * Taken from elapsedRealtime and used only for the elapsed time in the log written by
     * onLoadingFinished.
     */
    private var loadStartTime: Long = 0L

    /**
     * Wall-clock millis from TimeProvider. Zero means no wait is running, and cancelWait is the
     * only place that resets it.
     */
    private var waitStartTime: Long = 0L

    /**
     * Bound to the main looper, so timer messages and the listener call they trigger run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper(), this::handleMessage)

    init {
        // The load condition reports whether the owner's lifecycle is at least STARTED. It is
        // handed to AdRequester through these params.
        adRequester = AdRequestParams(context).also {
            it.setAdUnitId(adUnitId)
            it.setLoadCondition {
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            }
        }
        requester = AdRequester(logTag, adRequester, withImageMeta = true)
        frequencyLimiter = FrequencyLimiter(context, adUnitId)
        AdLog.debug("$logTag is created.")
    }

    val isLoading: Boolean
        get() = loading

    val extras: Bundle
        get() = adRequester.extras()

    /**
     * Every path that calls this must end in onLoadingFinished. Otherwise the flag stays set and
     * every later request is refused as already started.
     */
    private fun markLoadingStarted() {
        loading = true
        loadStartTime = SystemClock.elapsedRealtime()
        AdLog.debug("$logTag loading is started.")
    }

    /**
     * Zeroing the start time and removing the pending message together ensures that neither
     * scheduleLoad nor deliverResult acts on this wait afterwards.
     */
    private fun cancelWait() {
        waitStartTime = 0L
        handler.removeMessages(MSG_LOAD_SCHEDULE)
    }

    private val isWaitingForLoad: Boolean
        get() = waitStartTime > 0

    /**
     * The old message is removed first, so repeated load() calls keep a single pending message and
     * restart the window from now.
     */
    private fun startLoadTimer() {
        waitStartTime = TimeProvider.clock().millis()
        handler.removeMessages(MSG_LOAD_SCHEDULE)
        handler.sendEmptyMessageDelayed(MSG_LOAD_SCHEDULE, frequencyLimiter.delay())
    }

    /**
     * Returns true for every message, so the Handler treats each one as consumed.
     */
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_LOAD_SCHEDULE -> {
                scheduleLoad()
            }
            else -> {
                // ignore
            }
        }
        return true
    }

    /**
     * Recomputes the remaining time because frequencyLimiter.delay() may have changed since the
     * timer was posted. Example: delay 3000, start 10000 and now 12000 leave 1000 ms, so the
     * message is reposted. At now 13500 the result is -500, and a timeout is delivered.
     */
    private fun scheduleLoad() {
        if (!isWaitingForLoad) {
            return
        }
        val delay = frequencyLimiter.delay() + waitStartTime - TimeProvider.clock().millis()
        if (delay > 0L) {
            handler.removeMessages(MSG_LOAD_SCHEDULE)
            handler.sendEmptyMessageDelayed(MSG_LOAD_SCHEDULE, delay)
        } else {
            deliverResult(RESULT_TIMEOUT)
        }
    }

    private fun elapsedSinceLoadStart(): Long {
        return SystemClock.elapsedRealtime() - loadStartTime
    }

    /**
     * Does nothing unless a wait is running. The result code only chooses the tracking event and
     * the isNew flag. The ad comes from a fixed fallback order: a cache entry with content
     * (reserved or not, only the log text differs), then the house ad, then a DefaultAd.
     */
    private fun deliverResult(@IntRange(from = 0, to = 3) result: Int) {
        if (!isWaitingForLoad) {
            return
        }
        when (result) {
            RESULT_PREPARED -> Tracker.shared.track(adUnitId, "AP006")
            RESULT_TIMEOUT -> Tracker.shared.track(adUnitId, "AP007")
            RESULT_BLOCKED,
            RESULT_FAILED -> Tracker.shared.track(adUnitId, "AP008")
            else -> {
                // ignore
            }
        }
        // Only a blocked request yields false. A timeout or failure still reports true while
        // falling back to whatever ad is available.
        val isNew = result != RESULT_BLOCKED
        AdCache.get(adUnitId)?.let {
            if (it.hasContent()) {
                if (!it.isReserved()) {
                    finishLoading(it, isNew = isNew, "[result = new ad]")
                } else {
                    finishLoading(it, isNew = isNew, "[result = reserved ad]")
                }
                return
            }
        }
        AdCache.house(adUnitId)?.let { adData ->
            finishLoading(adData, isNew = isNew, "[result = house ad]")
            return
        }
        finishLoading(DefaultAd(context, adUnitId), isNew = isNew, "[result = default ad]")
    }

    /**
     * The wait is cancelled before the listener runs. A listener that calls load() from inside the
     * callback therefore starts a fresh wait that is not wiped out afterwards.
     */
    private fun finishLoading(adSource: AdSource, isNew: Boolean, message: String) {
        if (!isWaitingForLoad) {
            return
        }
        val elapsedTime = TimeProvider.clock().millis() - waitStartTime
        AdLog.debug("$logTag waiting is finished. $message [elapsed = ${elapsedTime}ms]")
        cancelWait()
        adLoadedListener?.onAdLoadingFinished(
            this@TalkNativeAdProvider,
            AdResult(context, adSource),
            isNew = isNew
        )
    }

    /**
     * Clears the loading flag before delivery. When no wait is running, as after a firstLoad()
     * without load(), the call only clears the flag and logs, and the prepared ad stays in
     * AdCache.
     */
    private fun onLoadingFinished(
        @IntRange(from = 0, to = 3) result: Int,
        message: String,
    ) {
        loading = false
        AdLog.debug("$logTag loading is finished. $message [elapsed = ${elapsedSinceLoadStart()}ms]")
        deliverResult(result)
    }

    /**
     * 리스너를 설정합니다.
     * 설정된 리스너는 광고의 로드가 완료되면 호출됩니다.
     */
    var adLoadedListener: AdLoadListener? = null

    /**
     * [TalkNativeAdProvider]가 갖는 tag를 반환합니다.
     */
    fun getTag(key: Int): Any? = adRequester.getTag(key)

    /**
     * [TalkNativeAdProvider]가 갖는 tag를 설정합니다.
     */
    fun setTag(key: Int, value: Any?) {
        adRequester.setTag(key, value)
    }

    /**
     * [TalkNativeAdProvider]가 요청 시에 사용하는 query parameter를 추가합니다.
     *
     * @param name 파라미터 Key
     * @param value 파라미터 Value
     */
    fun putExtra(name: String, value: String?) {
        // requestAd writes the "reqType" extra on every request, so a value set here under that
        // name is replaced.
        adRequester.putExtra(name, value)
    }

    /**
     * 테스트 모드를 설정합니다.
     */
    fun setTestMode(testMode: Boolean) {
        adRequester.setTestMode(testMode)
    }

    /**
     * 광고를 로드하고, 결과가 준비되거나 대기 시간이 지나면 [adLoadedListener]를 호출합니다.
     */
    fun load() {
        // The timer must start before loadAd. A cached or blocked result can finish synchronously
        // inside loadAd, and finishLoading ignores it unless a wait is active.
        startLoadTimer()
        loadAd(LOAD_TYPE_NEW)
    }

    fun clear() {

    }

    fun cancelLoading() {

    }

    /**
     * 미리 저장된 광고를 준비하거나 새 광고를 요청합니다.
     */
    fun firstLoad() {
        // Starts no wait timer, so the listener fires only if a wait from an earlier load() is
        // still running.
        loadAd(LOAD_TYPE_CACHED)
    }

    /**
     * Tracks the request by type. If AdCache holds an unreserved entry with content, that entry is
     * delivered with isNew false and no request is made. If the entry has no content, it is
     * removed from AdCache and passed to the prefetch store's markUsed before continuing. The
     * cached type then goes to the prefetch store plus a prefetch, and other types go to the
     * network.
     */
    private fun loadAd(@IntRange(from = 0, to = 2) loadType: Int) {
        when (loadType) {
            LOAD_TYPE_NEW -> Tracker.shared.track(adUnitId, "AP001")
            LOAD_TYPE_CACHED -> Tracker.shared.track(adUnitId, "APF001")
            LOAD_TYPE_AUTO -> Tracker.shared.track(adUnitId, "APA001")
        }
        AdCache.get(adUnitId)?.let {
            if (it.hasContent() && !it.isReserved()) {
                AdLog.debug("${it.getName()} is cached.")
                when (loadType) {
                    LOAD_TYPE_NEW -> {
                        Tracker.shared.track(adUnitId, "AC002")
                        if (!it.isPreloaded()) {
                            if (!it.isDisplayed()) {
                                Tracker.shared.track(adUnitId, "AC003")
                            } else {
                                Tracker.shared.track(adUnitId, "AC004")
                            }
                        } else {
                            if (!it.isDisplayed()) {
                                Tracker.shared.track(adUnitId, "AC008")
                            } else {
                                Tracker.shared.track(adUnitId, "AC009")
                            }
                        }
                    }
                    LOAD_TYPE_CACHED -> Tracker.shared.track(adUnitId, "ACF002")
                    LOAD_TYPE_AUTO -> Tracker.shared.track(adUnitId, "ACA002")
                }
                finishLoading(it, isNew = false, "[result = cached ad]")
                return
            }
            if (!it.hasContent()) {
                if (it.isStale() && !it.isDisplayed()) {
                    // 86,400,000 ms is 24 hours. The stale-entry event is tracked only for entries
                    // loaded within the last day.
                    if (TimeProvider.clock().millis() - it.loadedAt() < 86400000L) {
                        if (!it.isPreloaded()) {
                            Tracker.shared.track(adUnitId, "AC001")
                        } else {
                            Tracker.shared.track(adUnitId, "AC007")
                        }
                    }
                }
                AdCache.remove(adUnitId, it.copyForCache())
                AdPrefetchManager.store(context, adUnitId).markUsed(it.copyForCache())
            }
        }
        // Both run: requestFromCache may itself fall through to a network request, and prefetchAd
        // runs regardless of its outcome.
        if (loadType == LOAD_TYPE_CACHED) {
            requestFromCache()
            prefetchAd()
        } else {
            requestAd(loadType)
        }
    }

    /**
     * Nothing is prefetched while a house ad is cached for this unit.
     */
    private fun prefetchAd() {
        AdCache.house(adUnitId)?.let { return }
        AdPrefetchManager.prefetch(context, adUnitId).start()
    }

    /**
     * All image loads share one counter that starts at the image count. Each success decrements
     * it, and only the call that reaches zero assembles the ad. The first failure forces the
     * counter to zero and reports once. From then on, every later callback drives it negative and
     * returns early.
     */
    private class BasicAdImagesCallback(
        private val failed: Ref.IntRef,
        private val res: ImageLoader,
        private val adData: AdItem.BasicImages,
        private val isNew: Boolean,
        private val provider: TalkNativeAdProvider,
        private val cachedAd: AdPrefetchManager.CachedAd,
    ) : ImageLoader.Listener {
        override fun onLoaded(url: String, image: Bitmap) {
            // With three images, the counter goes 3→2→1→0, and only the third success continues
            // past this check.
            if (--failed.element != 0) {
                return
            }
            val icon = res.get(adData.icon().url())
            val mainImage = res.get(adData.mainImage().url())
            val extraImage = adData.extraImage()?.let {
                res.get(it.url())
            }
            // The extra image is optional. When the ad has none, its null bitmap still passes.
            if (icon != null && mainImage != null && (extraImage != null || adData.extraImage() == null)) {
                val nativeAd = BasicImageAd(adData, icon, mainImage, extraImage)
                provider.prepareNativeAd(cachedAd, nativeAd, isNew = isNew)
            } else {
                // The counter is 0 here, so it becomes -1, which is not below -1. The code resets
                // it to 0 and reports failure once. Later callbacks then take it negative and
                // stop.
                failed.element--
                if (failed.element < -1) {
                    return
                }
                failed.element = 0
                if (isNew) {
                    provider.onLoadingFinished(RESULT_FAILED, "Preparing failed. [id = ${cachedAd.adId()}]")
                }
            }
        }

        override fun onFailed(url: String, e: Exception) {
            // With three images, a first failure gives 3→2, which is not negative, so the counter
            // is set to 0 and the failure reported. Any later success yields -1 and any later
            // failure stays negative, so both are ignored.
            failed.element--
            if (failed.element < 0) {
                return
            }
            failed.element = 0
            if (isNew) {
                provider.onLoadingFinished(RESULT_FAILED, "Preparing failed. [id = ${cachedAd.adId()}]")
            }
        }
    }

    /**
     * Same shared-counter scheme as the basic-image callback, with the counter starting at the
     * number of extra images plus three for cover, icon and third image.
     */
    private class MultiImageAdCallback(
        private val failed: Ref.IntRef,
        private val res: ImageLoader,
        private val adData: AdItem.MultiImages,
        private val isNew: Boolean,
        private val provider: TalkNativeAdProvider,
        private val cachedAd: AdPrefetchManager.CachedAd,
    ) : ImageLoader.Listener {
        override fun onLoaded(url: String, image: Bitmap) {
            if (--failed.element != 0) {
                return
            }
            // prepareImageAdWithExtras already dereferenced the cover image when building the
            // list, so it is present here too.
            val coverImage = res.get(adData.cover().image()!!.url())
            val icon = res.get(adData.icon().url())
            val thirdImage = res.get(adData.third().url())
            val images = mutableListOf<Bitmap>()
            adData.images().forEach {
                val res = res.get(it.url())
                if (res != null) {
                    images.add(res)
                }
            }
            // The ad is assembled only when every extra image decoded, which is checked by
            // comparing the bitmap count with the item count.
            if (coverImage != null && icon != null && thirdImage != null && images.size == adData.images().size) {
                val nativeAd = MultiImageAd(adData, coverImage, icon, thirdImage, images)
                provider.prepareNativeAd(cachedAd, nativeAd, isNew = isNew)
            } else {
                failed.element--
                if (failed.element < -1) {
                    return
                }
                failed.element = 0
                if (isNew) {
                    provider.onLoadingFinished(RESULT_FAILED, "Preparing failed. [id = ${cachedAd.adId()}]")
                }
            }
        }

        override fun onFailed(url: String, e: Exception) {
            failed.element--
            if (failed.element < 0) {
                return
            }
            failed.element = 0
            if (isNew) {
                provider.onLoadingFinished(RESULT_FAILED, "Preparing failed. [id = ${cachedAd.adId()}]")
            }
        }
    }

    /**
     * A single image needs no counter. When isNew is false, a failure is not reported because the
     * network request started by requestFromCache carries the load.
     */
    private class SingleImageCallback(
        private val isNew: Boolean,
        private val provider: TalkNativeAdProvider,
        private val adData: AdItem.Image,
        private val cachedAd: AdPrefetchManager.CachedAd,
    ) : ImageLoader.Listener {
        override fun onLoaded(url: String, image: Bitmap) {
            if (isNew) {
                Tracker.shared.track(provider.adUnitId, "AC006")
            }
            val nativeAd = SingleImageAd(adData, image)
            provider.prepareNativeAd(cachedAd, nativeAd, isNew = isNew)
        }

        override fun onFailed(url: String, e: Exception) {
            if (isNew) {
                provider.onLoadingFinished(RESULT_FAILED, "Preparing failed. [id = ${cachedAd.adId()}]")
            }
        }
    }

    /**
     * Tries to rebuild the stored prefetched ad. Falls back to a network request when the store is
     * empty, the entry is expired or the ad has no native image. Each fallback for an existing
     * entry marks it used in the store first.
     */
    private fun requestFromCache() {
        val prefetchStore = AdPrefetchManager.store(context, adUnitId)
        val prefetchAd = prefetchStore.get()
        if (prefetchAd == null) {
            requestAd(LOAD_TYPE_CACHED)
            return
        }
        // Only reached when a stored ad exists; the empty-store case goes through requestAd and
        // its own check.
        if (isLoading) {
            AdLog.error("$logTag loading is already started.")
            Tracker.shared.track(adUnitId, "APF005")
            return
        }
        val adId = prefetchAd.adId()
        val prefetch = PrefetchState(prefetchAd.format(), prefetchAd.expiry())
        val state = prefetch.state()
        if (state == PREFETCH_STATE_EXPIRED) {
            val elapsedInMillis = TimeProvider.clock().millis() - prefetch.savedAt()
            // The range 0 until 86,400,000 ms accepts entries saved within the last 24 hours and
            // rejects a negative elapsed time.
            if (!prefetch.isPinned() && elapsedInMillis in 0L until 86400000L) {
                Tracker.shared.track(adUnitId, "AC007")
            }
            prefetchStore.markUsed(adId)
            requestAd(LOAD_TYPE_CACHED)
            return
        }
        val adData = prefetchAd.ad()
        val image = adData.nativeImage()
        if (image == null) {
            prefetchStore.markUsed(adId)
            requestAd(LOAD_TYPE_CACHED)
            return
        }
        // Only a fresh, not preloaded ad counts as the load itself, setting the loading flag so
        // its image result finishes it. Otherwise a network request starts, and the decoded ad is
        // used only to fill an empty cache slot.
        val isNew = !adData.isPreloaded() && state == PREFETCH_STATE_FRESH
        if (isNew) {
            Tracker.shared.track(adUnitId, "ACF002")
            markLoadingStarted()
        } else {
            requestAd(LOAD_TYPE_CACHED)
        }
        // Formats are tried in order: multi-image, then basic, then the single native image.
        adData.multiImages()?.let {
            prepareImageAdWithExtras(prefetchAd, it, isNew)
            return
        }
        adData.basicImages()?.let {
            prepareImageAd(prefetchAd, it, isNew)
            return
        }
        prepareSingleImageAd(prefetchAd, image, isNew)
    }

    /**
     * Builds a LoadedAd from the stored metadata plus decoded images. A new result overwrites the
     * cache and finishes the load as prepared. A non-new result is stored only into an empty slot
     * (no house ad, or no entry with content), so an entry that already has content is kept.
     */
    private fun prepareNativeAd(
        cachedAd: AdPrefetchManager.CachedAd,
        images: AdImages,
        isNew: Boolean,
    ) {
        val adId = cachedAd.adId()
        val nativeAd = LoadedAd(
            context = context,
            adUnitId = adUnitId,
            adId = adId,
            ad = cachedAd.ad(),
            format = cachedAd.format(),
            layout = cachedAd.layout(),
            images = images,
            expiry = cachedAd.expiry(),
            settings = cachedAd.settings(),
            options = adRequester.options()
        )
        if (nativeAd.isHouseAd()) {
            if (isNew) {
                AdCache.putHouse(adUnitId, nativeAd)
                onLoadingFinished(RESULT_PREPARED, "House ad is prepared. [id = $adId]")
            } else {
                if (AdCache.house(adUnitId) == null) {
                    AdCache.putHouse(adUnitId, nativeAd)
                }
            }
        } else {
            if (isNew) {
                AdCache.put(adUnitId, nativeAd)
                onLoadingFinished(RESULT_PREPARED, "Native ad is prepared. [id = $adId]")
            } else {
                AdCache.get(adUnitId).let {
                    if (it == null || !it.hasContent()) {
                        AdCache.put(adUnitId, nativeAd)
                    }
                }
            }
        }
    }

    /**
     * The counter starts at 2 for icon and main image, plus one with an extra image. Example: an
     * ad with an extra image loads three URLs, and the callback waits for three successes.
     */
    private fun prepareImageAd(
        cachedAd: AdPrefetchManager.CachedAd,
        adData: AdItem.BasicImages,
        isNew: Boolean,
    ) {
        val failed = Ref.IntRef()
        failed.element = 2
        val list = mutableListOf<String>()
        list.add(adData.icon().url())
        list.add(adData.mainImage().url())
        if (adData.extraImage() != null) {
            failed.element++
            list.add(adData.extraImage()!!.url())
        }
        val res = ImageLoader(adRequester.context(), list)
        // 모든 이미지가 같은 카운터를 공유하는 하나의 콜백으로 로드됩니다.
        val callback = BasicAdImagesCallback(failed, res, adData, isNew, this, cachedAd)
        list.forEach {
            res.load(it, callback)
        }
    }

    /**
     * Example: four extra images plus cover, icon and third give a counter of 7 and seven URLs.
     */
    private fun prepareImageAdWithExtras(
        cachedAd: AdPrefetchManager.CachedAd,
        adData: AdItem.MultiImages,
        isNew: Boolean,
    ) {
        val failed = Ref.IntRef()
        failed.element = adData.images().size + 3
        val list = mutableListOf<String>()
        list.add(adData.cover().image()!!.url())
        list.add(adData.icon().url())
        list.add(adData.third().url())
        adData.images().forEach {
            list.add(it.url())
        }
        val res = ImageLoader(adRequester.context(), list)
        // 모든 이미지가 같은 카운터를 공유하는 하나의 콜백으로 로드됩니다.
        val callback = MultiImageAdCallback(failed, res, adData, isNew, this, cachedAd)
        list.forEach {
            res.load(it, callback)
        }
    }

    private fun prepareSingleImageAd(
        cachedAd: AdPrefetchManager.CachedAd,
        adData: AdItem.Image,
        isNew: Boolean,
    ) {
        val res = ImageLoader(context, adData.url())
        res.load(adData.url(), SingleImageCallback(isNew, this, adData, cachedAd))
    }

    /**
     * Returns silently when the owner is destroyed, and tracks and returns when a load is running.
     * The loading flag is set before the limiter check, so the blocked path can clear it through
     * onLoadingFinished.
     */
    private fun requestAd(@IntRange(from = 0, to = 2) loadType: Int) {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            AdLog.warn("$logTag owner is destroyed.")
            return
        }
        if (isLoading) {
            AdLog.error("$logTag loading is already started.")
            when (loadType) {
                LOAD_TYPE_NEW -> Tracker.shared.track(adUnitId, "AP005")
                LOAD_TYPE_CACHED -> Tracker.shared.track(adUnitId, "APF005")
                LOAD_TYPE_AUTO -> Tracker.shared.track(adUnitId, "APA005")
            }
            return
        }
        markLoadingStarted()
        if (frequencyLimiter.isBlocked()) {
            when (loadType) {
                LOAD_TYPE_NEW -> Tracker.shared.track(adUnitId, "AP004")
                LOAD_TYPE_CACHED -> Tracker.shared.track(adUnitId, "APF004")
                LOAD_TYPE_AUTO -> Tracker.shared.track(adUnitId, "APA004")
            }
            onLoadingFinished(RESULT_BLOCKED, "Request is blocked.")
            return
        }
        // The request type is tagged as "first" or "auto"; a plain load() passes null.
        adRequester.putExtra(
            "reqType",
            when (loadType) {
                LOAD_TYPE_NEW -> null
                LOAD_TYPE_CACHED -> "first"
                LOAD_TYPE_AUTO -> "auto"
                else -> "unknown"
            }
        )
        requester.request(
            AdRequestCallback(loadType, this)
        )
    }

    /**
     * Carries the load type for tracking and reports every outcome back through
     * provider.onLoadingFinished.
     */
    private class AdRequestCallback(
        @IntRange(0, 2) val requestType: Int,
        private val provider: TalkNativeAdProvider
    ) : AdRequester.Callback {
        override fun onStart() {
            val tracker = Tracker.shared
            when (requestType) {
                LOAD_TYPE_NEW -> {
                    tracker.track(provider.adUnitId, "SR001")
                    tracker.track(provider.adUnitId, "AR001")
                }
                LOAD_TYPE_CACHED -> {
                    tracker.track(provider.adUnitId, "SRF001")
                    tracker.track(provider.adUnitId, "ARF001")
                }
                LOAD_TYPE_AUTO -> {
                    tracker.track(provider.adUnitId, "SRA001")
                    tracker.track(provider.adUnitId, "ARA001")
                }
            }
            // The limiter is told when a request actually starts, separate from the format or
            // failure it records afterwards.
            provider.frequencyLimiter.onRequestStarted()
        }

        /**
         * The network ad has no expiry or settings here. A house ad goes only into the house slot.
         * Any other ad is cached and saved to the prefetch store with the response's expiry and
         * layout for a later firstLoad().
         */
        override fun onSuccess(response: AdRequester.Response, message: String) {
            val nativeAd = LoadedAd(
                context = provider.context,
                adUnitId = provider.adUnitId,
                adId = response.adId(),
                ad = response.ad(),
                format = response.format(),
                layout = response.layout(),
                images = response.images(),
                options = provider.adRequester.options()
            )
            Tracker.shared.track(provider.adUnitId, "SR002")
            provider.frequencyLimiter.record(response.format())
            if (nativeAd.isHouseAd()) {
                Tracker.shared.track(provider.adUnitId, "AR012")
                AdCache.putHouse(provider.adUnitId, nativeAd)
            } else {
                Tracker.shared.track(provider.adUnitId, "AR002")
                AdCache.put(provider.adUnitId, nativeAd)
                AdPrefetchManager.store(provider.context, provider.adUnitId).save(
                    ad = nativeAd.copyForCache(), expiry = response.expiry(), layout = response.layout()
                )
            }
            provider.onLoadingFinished(RESULT_PREPARED, message)
        }

        /**
         * Only a NO_AD failure is recorded in the frequency limiter, and only when failure details
         * are present. Every failure code ends the load as failed.
         */
        override fun onFailure(code: Int, message: String, failure: AdRequestFailure?) {
            if (code == AdError.NO_AD.errorCode) {
                Tracker.shared.track(provider.adUnitId, "SR003")
                failure?.let { provider.frequencyLimiter.record(it) }
            }
            else if (code == AdError.INVALID_AD.errorCode) {
                Tracker.shared.track(provider.adUnitId, "SR004")
            } else {
                Tracker.shared.track(provider.adUnitId, "SR005")
            }
            provider.onLoadingFinished(RESULT_FAILED, message)
        }
    }

    @Keep
    companion object {

        private const val MSG_LOAD_SCHEDULE: Int = 100

        private const val LOAD_TYPE_NEW: Int = 0 // load() 요청
        private const val LOAD_TYPE_CACHED: Int = 1 // firstLoad() 요청
        private const val LOAD_TYPE_AUTO: Int = 2 // 자동 요청

        /**
         * Result codes passed to deliverResult and onLoadingFinished, matching their 0 to 3
         * IntRange.
         */
        private const val RESULT_PREPARED: Int = 0 // 광고 준비 완료
        private const val RESULT_TIMEOUT: Int = 1 // 대기 시간 초과
        private const val RESULT_BLOCKED: Int = 2 // 요청 차단
        private const val RESULT_FAILED: Int = 3 // 요청 또는 준비 실패

        /**
         * Compared with PrefetchState.state(). Any other value is neither fresh nor expired, so
         * the images are prepared but not treated as new.
         */
        private const val PREFETCH_STATE_FRESH: Int = 0
        private const val PREFETCH_STATE_EXPIRED: Int = 2

        /**
         * Rejects a null application context, a destroyed lifecycle and a blank unit id by
         * throwing. It initialises the SDK and tracker, then builds the provider with the
         * application context instead of the caller's.
         */
        public fun create(
            context: Context,
            lifecycle: Lifecycle,
            adUnitId: String
        ): TalkNativeAdProvider {
            val appContext = context.applicationContext
                ?: throw IllegalStateException(
                    "Can't create TalkNativeAdProvider before onCreate call."
                )
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                throw IllegalStateException(
                    "Can't create TalkNativeAdProvider after lifecycle destroyed."
                )
            }
            if (adUnitId.isBlank()) {
                throw IllegalArgumentException(
                    "Can't create TalkNativeAdProvider with blank adUnitId"
                )
            }
            AdSdk.ensureInit(context)
            Tracker.shared.setup(context)
            return TalkNativeAdProvider(appContext, lifecycle, adUnitId)
        }
    }
}
