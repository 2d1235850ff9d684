package com.kakao.adfit.ads.search

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.kakao.adfit.ads.R
import com.kakao.adfit.util.PublicApi

/**
 * 광고 레이아웃에 대한 정보입니다.
 *
 * [BrandSearchAdBinder.bind] 시, 각 광고 요소에 대한 뷰 정보를 제공하면 됩니다.
 * - 최소 하나 이상의 광고 요소는 존재해야 합니다.
 */
@PublicApi
@Suppress("MemberVisibilityCanBePrivate", "LongParameterList")
public class BrandSearchAdLayout(

    /**
     * 광고를 그리기 위해 모든 광고 요소들이 포함된 컨테이너 입니다.
     */
    public val containerView: ViewGroup,

    /**
     * [containerView] 영역에 대한 클릭 이벤트 처리 여부입니다.
     */
    public val containerViewClickable: Boolean = false,
    /**
     * 광고 제목을 그리기 위한 `TextView`.
     */
    public val titleView: TextView? = null,
    /**
     * 광고 설명을 그리기 위한 `TextView`.
     */
    public val bodyView: TextView? = null,
    /**
     * 광고 프로필 아이콘을 그리기 위한 `ImageView`
     *
     * @see BrandSearchAdBinder.bind
     */
    public val profileIconView: ImageView? = null,
    profileIconResIds: ImageResIds? = null,
    /**
     * 광고 프로필 이름을 그리기 위한 `TextView`.
     */
    public val profileNameView: TextView? = null,
    /**
     * 광고 주체와의 채널 추가 버튼입니다.
     */
    public val plusFriendButton: View? = null,
    callToActionButtons: List<Button>? = null

) {

    /**
     * 광고 프로필 아이콘 디폴트 표출용 리소스 아이디 입니다.
     * [profileIconView]가 없으면 `null`입니다.
     */
    public val profileIconResIds: ImageResIds? = profileIconResIds?.takeIf { profileIconView != null }

    /**
     * 광고 버튼을 그리기 위한 `Button` 리스트 입니다.
     */
    public val callToActionButtons = callToActionButtons?.takeIf { it.isNotEmpty() }

    /**
     * [BrandSearchAdLayout] 내부 식별 문자열 입니다.
     *
     * @suppress
     */
    internal var name: String = "BrandSearchAdLayout@${containerView.hashCode()}"
        /**
         * The name changes only through the adUnitId setter, so it always reflects the last
         * assigned unit id.
         */
        private set

    /**
     * 광고 단위 아이디
     *
     * @suppress
     */
    internal var adUnitId: String? = null
        set(value) {
            // The name is rebuilt only on an actual change. A null id yields "unknown", e.g.
            // "BrandSearchAdLayout(\"unknown\")@12345" for a container hash of 12345.
            if (field != value) {
                field = value
                name = "BrandSearchAdLayout(\"${value ?: "unknown"}\")@${containerView.hashCode()}"
            }
        }

    /**
     * containerView and plusFriendButton do not count as elements. An empty button list was
     * already turned into null, so it does not count either. Res ids without an icon view were
     * dropped.
     */
    init {
        if (titleView == null
            && bodyView == null
            && profileIconView == null
            && profileNameView == null
            && this.callToActionButtons == null
        ) {
            throw IllegalArgumentException("BrandSearchAdLayout is empty")
        }
    }

    /**
     * [BrandSearchAdLayout]에 연결된 [BrandSearchAdBinder]
     *
     * @suppress
     */
    public var binder: BrandSearchAdBinder?
        get() = containerView.getTag(R.id.adfit_binder) as? BrandSearchAdBinder
        /**
         * The binder lives as a tag on containerView, so two layout objects built on the same
         * container share one binder. The as? cast yields null if the tag holds anything else.
         */
        internal set(binder) {
            containerView.setTag(R.id.adfit_binder, binder)
        }

    /**
     * [BrandSearchAdLayout]를 생성하기 위한 빌더 입니다.
     */
    @PublicApi
    public class Builder(

        /**
         * 광고 요소들이 포함된 [ViewGroup]입니다.
         */
        private val containerView: ViewGroup

    ) {

        /**
         * These fields mirror the constructor defaults. build adds no checks, so a builder with no
         * element views fails in the layout's init.
         */
        private var titleView: TextView? = null
        private var bodyView: TextView? = null
        private var profileIconView: ImageView? = null
        private var profileIconResIds: ImageResIds? = null
        private var profileNameView: TextView? = null
        private var containerViewClickable: Boolean = false
        private var plusFriendButton: View? = null
        private var callToActionButtons: List<Button>? = null

        /**
         * 광고 제목을 그리기 위한 [TextView]
         */
        public fun setTitleView(view: TextView): Builder = apply {
            titleView = view
        }

        /**
         * 광고 설명을 그리기 위한 [TextView]
         */
        public fun setBodyView(view: TextView): Builder = apply {
            bodyView = view
        }

        /**
         * 광고 프로필 아이콘을 그리기 위한 [ImageView]
         */
        public fun setProfileIconView(
            view: ImageView,
            profileIconResIds: ImageResIds? = null
        ): Builder = apply {
            // Setting the icon view always replaces the res ids, which reset to null when they are
            // omitted.
            profileIconView = view
            this.profileIconResIds = profileIconResIds
        }

        /**
         * 광고 프로필 이름을 그리기 위한 [TextView]
         */
        public fun setProfileNameView(view: TextView): Builder = apply {
            profileNameView = view
        }

        /**
         * 광고 주체와의 채널 추가 버튼
         */
        public fun setPlusFriendButton(view: View): Builder = apply {
            plusFriendButton = view
        }
        /**
         * 광고 버튼들을 그리기 위한 [Button] 리스트
         */
        public fun setCallToActionButtons(button: List<Button>): Builder = apply {
            // An empty list is accepted here, but the layout treats it as no buttons.
            callToActionButtons = button
        }

        /**
         * [containerView] 영역을 클릭가능하도록 설정합니다.
         */
        public fun setContainerViewClickable(clickable: Boolean): Builder = apply {
            containerViewClickable = clickable
        }

        /**
         * [BrandSearchAdLayout] 생성합니다.
         */
        public fun build(): BrandSearchAdLayout {
            // Named arguments keep this call independent of the constructor's parameter order.
            return BrandSearchAdLayout(
                containerView = containerView,
                containerViewClickable = containerViewClickable,
                profileIconView = profileIconView,
                profileIconResIds = profileIconResIds,
                profileNameView = profileNameView,
                titleView = titleView,
                bodyView = bodyView,
                plusFriendButton = plusFriendButton,
                callToActionButtons = callToActionButtons
            )
        }
    }

    /**
     * 이미지 리소스 아이디
     */
    @PublicApi
    public class ImageResIds(
        @DrawableRes val defaultResId: Int,
        @DrawableRes val errorResId: Int = 0
    )

}
