package com.kakao.adfit.ads.talk

import android.widget.FrameLayout
import com.kakao.adfit.ads.R
import com.kakao.adfit.annotation.Keep

/**
 * 네이티브 광고 데이터를 바인딩할 사용자 지정 네이티브 광고 레이아웃입니다.
 *
 * @see TalkNativeAdBinder
 * @see TalkMediaAdView
 * @see Builder
 */
@Keep
public class TalkNativeAdLayout internal constructor(
    public val containerView: FrameLayout,
    public val containerViewClickable: Boolean = false,
    public val mediaAdView: TalkMediaAdView,
) {

    internal var adUnitId: String? = null
        set(value) {
            // The name is rebuilt only when the ad unit changes. For ad unit "abc" and hash 12345
            // it becomes TalkNativeAdLayout("abc")@12345, and null gives "unknown".
            if (field != value) {
                field = value
                name = "TalkNativeAdLayout(\"${value ?: "unknown"}\")@${containerView.hashCode()}"
            }
        }

    /**
     * `TalkNativeAdLayout`의 이름을 반환합니다. 광고 단위가 설정된 경우에는 광고 단위와 [containerView] 해시코드로 구성됩니다.
     */
    internal var name: String = "TalkNativeAdLayout@${containerView.hashCode()}"
        /**
         * Only the adUnitId setter changes the name, so it always ends with the container view's
         * hash code.
         */
        private set

    // 바인더는 containerView의 태그로 보관됩니다.
    public var binder: TalkNativeAdBinder?
        get() = containerView.getTag(R.id.adfit_binder) as? TalkNativeAdBinder
        internal set(value) {
            // The binder is kept on the view, not in this object, so layouts built over the same
            // container view share and replace one binder.
            containerView.setTag(R.id.adfit_binder, value)
        }

    /**
     * 이 레이아웃에 연결된 바인더가 있으면 확장 광고 화면을 닫습니다.
     */
    public fun closeExpandableAdView() {
        // Does nothing when no binder is attached.
        binder?.closeExpandableAdView()
    }

    /**
     * [TalkNativeAdLayout]을 생성하는 빌더 클래스입니다.
     *
     * @param containerView 네이티브 광고 레이아웃을 담고 있는 컨테이너 뷰
     */
    @Keep
    public class Builder(
        private val containerView: FrameLayout,
    ) {

        /**
         * 컨테이너 뷰의 클릭 가능 여부
         */
        private var containerViewClickable = false

        /**
         * 미디어 광고 뷰
         */
        private var mediaAdView: TalkMediaAdView? = null

        /**
         * [Builder]에 설정된 값을 이용해서 [TalkNativeAdLayout] 인스턴스를 만듭니다.
         */
        public fun build(): TalkNativeAdLayout = TalkNativeAdLayout(
            containerView,
            containerViewClickable,
            mediaAdView ?: throw IllegalArgumentException("TalkMediaAdView is null")
        )

        /**
         * @param containerViewClickable [containerView]의 클릭 가능 여부
         * @return [Builder] 객체 자신을 반환합니다.
         */
        public fun setContainerViewClickable(containerViewClickable: Boolean): Builder {
            this.containerViewClickable = containerViewClickable
            return this
        }

        /**
         * @param view 미디어 광고 뷰
         * @return [Builder] 객체 자신을 반환합니다.
         */
        public fun setMediaAdView(view: TalkMediaAdView): Builder {
            // Required, because build() throws IllegalArgumentException if this was never called.
            this.mediaAdView = view
            return this
        }

    }

}
