package com.kakao.adfit.ads.search

import android.content.Context
import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.kakao.adfit.core.AdRequest
import com.kakao.adfit.nativead.NativeAd
import com.kakao.adfit.nativead.NativeAdLoader
import com.kakao.adfit.nativead.NativeAdManager
import com.kakao.adfit.util.Logger
import com.kakao.adfit.util.PublicApi
import com.kakao.adfit.util.SdkInitializer

/**
 * 브랜드 검색 광고 요청을 수행합니다.
 *
 * 광고는 [AdLoadListener.onAdLoaded]를 통해 전달되며,
 * [AdLoadListener.onAdLoaded]에서 [BrandSearchAdBinder]를 사용할 수 있어야 합니다.
 * [AdLoadListener.onAdLoaded]에서 전달되는 [BrandSearchAdBinder] 관리에 대한 책임은 광고를 요청하는 쪽에 있습니다.
 *
 *
 * [FragmentActivity] or [Fragment]에서 [BrandSearchAdLoader]를 생성합니다.
 *
 * **Kotlin**
 * ```kotlin
 * override fun onCreate(savedInstanceState: Bundle?) {
 *     ...
 *
 *     adLoader = BrandSearchAdLoader.create(this, "search-ad-unit-id")
 *
 *     ...
 * }
 * ```
 *
 * **Java**
 * ```java
 * @Override
 * protected void onCreate(Bundle savedInstanceState) {
 *     ...
 *
 *     adLoader = BrandSearchAdLoader.Companion.create(this, "search-ad-unit-id")
 *
 *     ...
 * }
 * ```
 *
 * [BrandSearchAdLoader.load]를 통해 광고를 요청할 수 있습니다.
 *
 * **Kotlin**
 * ```kotlin
 * adLoader.load(BrandSearchAdRequest.Builder("유저 검색 키워드").build(), adLoadListener)
 * ```
 *
 * **Java**
 * ```java
 * adLoader.load(new BrandSearchAdRequest.Builder("유저 검색 키워드").build(), adLoadListener)
 * ```
 *
 * @param context 광고를 로딩하는 데 사용 되는 [Context]
 * @param lifecycle 광고 요청 콜백 로직을 실행시키기 위한 기준 [Lifecycle]
 * @param adUnitId 광고 단위 아이디
 */
@PublicApi
@Suppress("TooManyFunctions")
public class BrandSearchAdLoader private constructor(
    context: Context,
    private val lifecycle: Lifecycle,
    private val adUnitId: String
) {

    /**
     * One manager serves every load. It keeps the unit id, and each load overwrites its "ukeyword"
     * parameter.
     */
    private val adManager: NativeAdManager
    private val adLoader: NativeAdLoader
    internal val name: String = "BrandSearchAdLoader(\"$adUnitId\")@${hashCode()}"

    /**
     * 광고를 요청하고 있는지에 대한 여부입니다.
     */
    public val isLoading: Boolean get() = loading

    /**
     * loading, cancelCallback and adRequest are reset together in finishLoading.
     */
    private var loading: Boolean = false
    private var adRequest: AdRequest<NativeAd>? = null
    private var cancelCallback: (() -> Unit)? = null
    private var startTime: Long = 0L

    init {
        adManager = NativeAdManager(context).apply {
            setAdUnitId(adUnitId)
            // The manager counts as active only while the owner is at least STARTED.
            setActiveCondition {
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            }
        }
        adLoader = NativeAdLoader()
        Logger.debug("$name is created.")
    }

    /**
     * Replacing the request always cancels the previous one, so setRequest(null) also cancels an
     * in-flight request.
     */
    private fun setRequest(request: AdRequest<NativeAd>?) {
        adRequest?.cancel()
        adRequest = request
    }

    /**
     * 광고 요청을 취소합니다.
     *
     * 취소가 처리된 경우, [AdLoadListener.onAdLoadCanceled]를 통해 콜백이 전달됩니다.
     * 취소 시점에 따라 콜백 전달이 되지 않을 수 있습니다.
     */
    public fun cancelLoading() {
        // cancelCallback is set only once the request object exists. Cancelling before that point
        // does nothing and sends no onAdLoadCanceled.
        if (loading) {
            cancelCallback?.invoke()
        }
    }

    /**
     * 키워드 기반의 브랜드 검색 광고를 요청합니다.
     *
     * 기존 광고 요청이 완료되지 않은 상태에서 또 다른 요청이 있을 경우, 이전 요청을 취소합니다.
     *
     * @param request 광고 요청에 사용할 [BrandSearchAdRequest].
     * @param adLoadListener 광고 요청의 결과를 전달받을 [AdLoadListener].
     */
    public fun load(request: BrandSearchAdRequest, adLoadListener: AdLoadListener) {

        // A second load cancels the first, which may report onAdLoadCanceled for the old request
        // before the new one starts.
        if (loading) {
            Logger.warn("$name loading is already started.")
            cancelLoading()
        }

        // This is checked after cancelling, so a load on a destroyed owner still ends the previous
        // request but starts nothing.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            Logger.error("$name owner is destroyed.")
            return
        }

        loading = true
        // elapsedRealtime is monotonic, so the logged duration ignores wall-clock changes.
        startTime = SystemClock.elapsedRealtime()
        Logger.debug("$name loading is started.")
        val keyword = request.keyword

        adManager.putParameter("ukeyword", keyword)

        // The callbacks are, in order: request created, response received, and error.
        adLoader.request(
            adManager,
            1,
            { adRequest ->
                Logger.info("$name request native ads. [keyword = $keyword] [url = ${adRequest.url}]")
                setRequest(adRequest)
                // Loading is finished before the listener is told, so isLoading is already false
                // inside onAdLoadCanceled.
                cancelCallback = {
                    finishLoading("Request canceled. [keyword = $keyword]")
                    adLoadListener.onAdLoadCanceled(this, request)
                }
            },
            { response ->
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    // When the owner is destroyed, the response is dropped without any listener
                    // callback.
                    finishLoading("$name owner is destroyed.")
                } else {
                    val nativeAd = f6.m_2.z(response.ads)
                    val requestInfo = response.requestInfo

                    // adManager.context is the application context passed in by createInstance.
                    val binder = BrandSearchAdBinder(
                        context = adManager.context,
                        lifecycle = lifecycle,
                        adUnitId = adUnitId,
                        nativeAd = nativeAd,
                        requestInfo = requestInfo
                    )

                    // Loading ends before onAdLoaded, so the listener can start a new load from
                    // the callback without triggering the duplicate-load cancel.
                    finishLoading("Receive ad. [keyword = $keyword]")

                    // This is re-checked right before delivery, and no binder is handed out after
                    // destruction.
                    if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        adLoadListener.onAdLoaded(this, request, binder)
                    }
                }
            },
            { errorCode, errorMsg, _ ->
                finishLoading("Request failed. [keyword = $keyword] [error = $errorCode, $errorMsg]")
                // Errors that arrive after destruction are only logged.
                if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    adLoadListener.onAdLoadError(this, request, errorCode)
                }
            }
        )
    }

    /**
     * Once these are cleared, a later cancelLoading is a no-op for the finished load.
     */
    private fun finishLoading(reason: String) {
        loading = false
        cancelCallback = null
        setRequest(null)
        // For example, a start at 1000 and a finish at 1250 logs elapsed = 250ms.
        val duration = SystemClock.elapsedRealtime() - startTime
        Logger.debug("$name loading is finished. $reason [elapsed = ${duration}ms]")
    }

    /**
     * 사용자의 커스텀 데이터를 매니저에 저장합니다.
     *
     * @param key 데이터 접근 시 사용될 `ID`
     * @param tag 사용자의 커스텀 데이터
     */
    public fun setTag(key: Int, tag: Any?) {
        // Tags are kept in the manager, so they last as long as this loader.
        adManager.setTag(key, tag)
    }

    /**
     * 사용자의 커스텀 데이터를 매니저로부터 가져옵니다.
     *
     * @param key 데이터 접근 시 사용될 `ID`
     *
     * @return `ID`에 해당하는 [Any]
     */
    public fun getTag(key: Int): Any? {
        return adManager.getTag(key)
    }

    /**
     * 사용자가 디버깅용 테스트 광고를 받아볼 수 있습니다.
     *
     * @param isTestMode 테스트 광고 로딩 여부
     */
    public fun setTestMode(isTestMode: Boolean) {
        adManager.setTestMode(isTestMode)
    }

    /**
     * 브랜드 검색 광고 요청에 대한 결과를 수신받을 수 있는 리스너입니다.
     */
    @PublicApi
    public interface AdLoadListener {

        /**
         * 광고 성공 시 이벤트를 수신받습니다.
         *
         * @param loader 광고를 처리한 [BrandSearchAdLoader].
         * @param request 성공적으로 처리된 [BrandSearchAdRequest].
         * @param binder 성공적으로 광고를 로딩한 [BrandSearchAdBinder].
         */
        public fun onAdLoaded(
            loader: BrandSearchAdLoader,
            request: BrandSearchAdRequest,
            binder: BrandSearchAdBinder
        )

        /**
         * 광고 실패 시 이벤트를 수신받습니다.
         *
         * @param loader 광고를 처리한 [BrandSearchAdLoader].
         * @param request 실패한 [BrandSearchAdRequest].
         * @param errorCode 오류 코드.
         */
        public fun onAdLoadError(
            loader: BrandSearchAdLoader,
            request: BrandSearchAdRequest,
            errorCode: Int,
        )

        /**
         * 광고 요청이 취소되었을 때 이벤트를 수신받습니다.
         *
         * 이 콜백을 마지막으로 요청에 대한 처리가 종료됩니다. ([onAdLoaded] 또는 [onAdLoadError] 호출되지 않음)
         * - [cancelLoading]을 통해서만 광고 요청을 취소할 수 있습니다.
         *
         * @param loader 광고를 처리한 [BrandSearchAdLoader].
         * @param request 광고 요청을 취소한 [BrandSearchAdRequest]
         */
        public fun onAdLoadCanceled(loader: BrandSearchAdLoader, request: BrandSearchAdRequest)

    }

    @PublicApi
    public companion object {

        /**
         * [BrandSearchAdLoader]를 생성합니다.
         *
         * @param activity [BrandSearchAdLoader]를 등록할 [FragmentActivity]
         * @param adUnitId 광고 단위 아이디
         */
        public fun <T : FragmentActivity> create(activity: T, adUnitId: String): BrandSearchAdLoader {
            return createInstance(
                context = activity,
                lifecycle = activity.lifecycle,
                adUnitId = adUnitId
            )
        }

        /**
         * [BrandSearchAdLoader]를 생성합니다.
         *
         * @param fragment [BrandSearchAdLoader]를 등록할 [Fragment]
         * @param adUnitId 광고 단위 아이디
         */
        public fun <T : Fragment> create(fragment: T, adUnitId: String): BrandSearchAdLoader {
            // A fragment that is not attached has no activity to take a context from.
            val activity = fragment.activity
                ?: throw IllegalStateException(
                    "Can't create BrandSearchAdLoader for detached fragment."
                )
            // The fragment's own lifecycle is used, so callbacks follow the fragment rather than
            // its activity.
            return createInstance(
                context = activity,
                lifecycle = fragment.lifecycle,
                adUnitId = adUnitId
            )
        }

        private fun createInstance(
            context: Context,
            lifecycle: Lifecycle,
            adUnitId: String
        ): BrandSearchAdLoader {
            // Only the application context is stored, so the loader does not hold the activity or
            // fragment.
            val appContext = context.applicationContext
                ?: throw IllegalStateException(
                    "Can't create BrandSearchAdLoader before onCreate call."
                )
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                throw IllegalStateException(
                    "Can't create BrandSearchAdLoader after lifecycle destroyed."
                )
            }
            // A blank id such as "  " is rejected along with "".
            if (adUnitId.isBlank()) {
                throw IllegalArgumentException(
                    "Can't create BrandSearchAdLoader with blank adUnitId"
                )
            }
            // The SDK is initialized before the loader builds its manager.
            SdkInitializer.initialize(context)
            return BrandSearchAdLoader(
                context = appContext,
                lifecycle = lifecycle,
                adUnitId = adUnitId
            )
        }
    }

}
