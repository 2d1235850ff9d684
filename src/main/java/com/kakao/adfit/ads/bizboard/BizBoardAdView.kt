/*
 * Shows one media ad inside a FrameLayout, with a small "hide" button pinned to its top-right
 * corner. When no background is set, it draws a light-gray rounded background, and it reads
 * background, aspect-ratio and max-height attributes from XML. Measuring goes through the H sizer.
 * Attach, visibility, window-visibility, focus, layout size and tags are forwarded to the h_2
 * controller, as are loadAd, pause, resume, destroy and blockAd. When the controller hands a
 * binder back through talkListener, the ad is bound and faded in, and only then is the load
 * listener called.
 */
package com.kakao.adfit.ads.bizboard

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.kakao.adfit.ads.R
import com.kakao.adfit.ads.talk.TalkMediaAdView
import com.kakao.adfit.ads.talk.TalkNativeAdBinder
import com.kakao.adfit.ads.talk.TalkNativeAdLayout
import com.kakao.adfit.d.h_2
import com.kakao.adfit.n.H
import com.kakao.adfit.n.k_2
import com.kakao.adfit.n.s_2

@s_2
class BizBoardAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Contains the instance hashCode so log lines from several views can be told apart; it is
     * handed to the controller in init.
     */
    private val logTag = "BizBoardAdView@${hashCode()}"

    private val controller: h_2
    private val contentSizer: H
    private val nativeAdLayout: TalkNativeAdLayout

    private val hideButton: View

    /**
     * talkListener reads this at load time: the hide button is only made visible after a load when
     * it is non-null.
     */
    private var adHideButtonClickListener: OnAdHideButtonClickListener? = null
    private var adLoadListener: OnAdLoadListener? = null

    /**
     * Property initializers and init run in textual order, so this object already exists when init
     * passes it to the h_2 constructor.
     */
    private val talkListener = object : h_2.b_2 {
        override fun a(): Context = this@BizBoardAdView.context
        override fun a(binder: TalkNativeAdBinder, talkLifecycle: Lifecycle) {
            binder.bind(talkLifecycle, nativeAdLayout)

            // 애니메이션

            AlphaAnimation(0.0f, 1.0f).also { animation ->
                animation.duration = 300
                animation.interpolator = AccelerateInterpolator()
                // The same AlphaAnimation instance is started on the media view and the hide
                // button, so both fade in together.
                nativeAdLayout.getMediaAdView().startAnimation(animation)

                if (adHideButtonClickListener != null) {
                    hideButton.visibility = View.VISIBLE
                    hideButton.startAnimation(animation)
                }
            }

            // Called only after binding and starting the fade, so the listener receives a view
            // that already holds the ad.
            adLoadListener?.onAdLoaded(this@BizBoardAdView)
        }
    }

    val contentAspectRatio: Float
        get() = contentSizer.a()

    /**
     * @return 광고 콘텐츠 사이즈의 최대 높이값.
     */
    var contentMaxHeight: Int
        get() = contentSizer.c()
        set(maxHeight) = contentSizer.a(maxHeight)

    val extras: Bundle
        get() = controller.f()

    init {

        val adView = this
        // Built before the controller and before XML attributes are read, because the attribute
        // block below updates this sizer.
        contentSizer = H(adView, 3.988372f, 0, k_2.a(context, 82))

        controller = h_2(logTag, talkListener)

        // Any background already applied from XML or a style is kept; the rounded GradientDrawable
        // is created only when none exists.
        var bgDrawable: Drawable? = background
        val bgColor = Color.rgb(0xf3, 0xf3, 0xf3)
        val bgRadius = k_2.a(context, 2.0f)
        if (bgDrawable == null) {
            bgDrawable = GradientDrawable().apply {
                setColor(bgColor)
                cornerRadius = bgRadius
            }
        }

        // 콘텐츠 뷰 생성 및 설정.
        val contentView = TalkMediaAdView(context, attrs, defStyleAttr).apply {
            // Added before the hide button; FrameLayout draws children in order, so the button is
            // drawn above the content.
            adView.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

        nativeAdLayout = TalkNativeAdLayout.Builder(this)
            .setMediaAdView(contentView)
            .build()

        // [어댑터 뷰 - "광고 숨기기" 버튼] 생성 및 초기 설정.
        hideButton = ImageView(context, attrs, defStyleAttr).apply {
            (this as ImageView).also {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.TRANSPARENT)
                setImageResource(R.drawable.adfit_bizboard_hide_icon)
                contentDescription = context.getString(R.string.adfit_talk_bizboard_ad_hide_description)
            }
            val buttonPaddingSize = k_2.a(context, 3)
            val buttonIconSize = k_2.a(context, 14)
            // The button is square: the icon size plus the same padding on each side, matching the
            // setPadding call below.
            val buttonSize = buttonIconSize + (buttonPaddingSize * 2)
            setPadding(buttonPaddingSize, buttonPaddingSize, buttonPaddingSize, buttonPaddingSize)
            adView.addView(this, LayoutParams(buttonSize, buttonSize, Gravity.RIGHT or Gravity.TOP))
        }

        if (attrs != null) {
            val a: TypedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.BizBoardAdView,
                defStyleAttr,
                0
            )

            // Color and corner-radius attributes only take effect on a GradientDrawable (the
            // built-in fallback or a gradient from XML); any other background type ignores them.
            if (bgDrawable is GradientDrawable) {
                if (a.hasValue(R.styleable.BizBoardAdView_background_color)) {
                    bgDrawable.setColor(a.getColor(R.styleable.BizBoardAdView_background_color, bgColor))
                }
                if (a.hasValue(R.styleable.BizBoardAdView_background_cornerRadius)) {
                    bgDrawable.cornerRadius = a.getDimension(R.styleable.BizBoardAdView_background_cornerRadius, bgRadius)
                }
            }

            if (a.hasValue(R.styleable.BizBoardAdView_layout_contentAspectRatio)) {
                a.getString(R.styleable.BizBoardAdView_layout_contentAspectRatio)?.also {
                    // For "16:9", w=16f and h=9f go to the sizer. A value like "16:9:1" (3 parts)
                    // is skipped, and a non-number like "a:9" throws NumberFormatException, which
                    // is swallowed, leaving the previous ratio in place.
                    val parts = it.split(':')
                    if (parts.size == 2) {
                        try {
                            val w = parts[0].toFloat()
                            val h = parts[1].toFloat()
                            contentSizer.a(w, h)
                        } catch (ignore: NumberFormatException) {
                        }
                    }
                }
            }

            if (a.hasValue(R.styleable.BizBoardAdView_layout_contentMaxHeight)) {
                // getDimensionPixelOffset truncates the dimension to whole pixels; the sizer's
                // current max height is only the fallback.
                contentSizer.a(
                    a.getDimensionPixelOffset(
                        R.styleable.BizBoardAdView_layout_contentMaxHeight,
                        contentSizer.c()
                    )
                )
            }

            // The TypedArray must be recycled after the last read and not used afterwards.
            a.recycle()
        }

        setBackground(bgDrawable)

        // The layout editor shows a sample image at 1029×258 with the hide button visible. At
        // runtime the button starts GONE until an ad loads while a hide listener is set.
        if (isInEditMode) {
            contentView.setMediaSize(1029, 258)
            contentView.mainImageView.setImageResource(R.drawable.adfit_talk_bizboard_default_image)
        } else {
            hideButton.visibility = View.GONE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pushes attach, view visibility, window visibility and focus all at once, so the
        // controller starts from the present state rather than waiting for the next change
        // callback.
        controller.a(true)
        controller.b(visibility == View.VISIBLE)
        controller.d(windowVisibility == View.VISIBLE)
        controller.c(hasWindowFocus())
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the attach flag is cleared here; the other states keep their last reported values.
        controller.a(false)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Reports the measured size after the children have been laid out.
        controller.a(measuredWidth, measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The sizer receives the parent's specs, and FrameLayout then measures with the specs the
        // sizer returns from e() and b(), not the original ones.
        with(contentSizer) {
            a(widthMeasureSpec, heightMeasureSpec)
            super.onMeasure(e(), b())
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // 생성자 실행 중(컨트롤러 생성 전)에도 호출될 수 있음.
        controller?.b(visibility == View.VISIBLE)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        controller.c(hasWindowFocus)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        controller.d(visibility == View.VISIBLE)
    }

    /**
     * 광고의 비율을 제공한 값으로 고정합니다.
     */
    fun setContentAspectRatio(ratio: Float) = contentSizer.a(ratio)

    /**
     * 광고의 크기를 제공한 값으로 고정합니다.
     */
    fun setContentAspectRatio(widthDp: Int, heightDp: Int) = contentSizer.b(widthDp, heightDp)

    /**
     * 광고의 크기를 제공한 값으로 고정합니다.
     */
    fun setContentAspectRatio(width: Float, height: Float) = contentSizer.a(width, height)

    /**
     * 광고가 클릭되었을 때 호출되는 리스너를 설정합니다.
     */
    fun setOnAdClickListener(listener: OnAdClickListener?) {
        if (listener == null) {
            // A bare null would not pick one of the controller's overloaded a methods; the cast
            // selects the function-typed one.
            controller.a(null as (() -> Unit)?)
        } else {
            controller.a {
                // this here is the BizBoardAdView, since a plain lambda has no receiver of its
                // own.
                listener.onAdClicked(this)
            }
        }
    }

    /**
     * 광고가 클릭되었을 때 호출되는 블록을 설정합니다.
     */
    fun setOnAdClickListener(block: (BizBoardAdView) -> Unit) {
        controller.a {
            block(this)
        }
    }

    /**
     * "광고 숨기기"버튼을 클릭했을 때 호출되는 리스너를 설정합니다.
     */
    fun setOnAdHideButtonClickListener(listener: OnAdHideButtonClickListener?) {
        adHideButtonClickListener = listener
        if (listener != null) {
            // The click reports controller.g() as carrierInfo, read at click time rather than when
            // the listener is set.
            hideButton.setOnClickListener {
                listener.onAdHideButtonClicked(
                    this@BizBoardAdView,
                    controller.g()
                )
            }
            // Shows the button right away only when controller.k() is true; otherwise it stays as
            // it is until talkListener reveals it on the next load.
            if (controller.k()) {
                hideButton.visibility = View.VISIBLE
            }
        } else {
            hideButton.setOnClickListener(null)
            // Removing the listener both drops the click handler and hides the button, so no
            // button is left without an action.
            hideButton.visibility = View.GONE
        }
    }

    /**
     * "광고 숨기기"버튼을 클릭했을 때 호출되는 블록을 설정합니다.
     */
    fun setOnAdHideButtonClickListener(block: (BizBoardAdView, String?) -> Unit) {
        // Wraps the lambda in the interface so both overloads share the one code path above.
        setOnAdHideButtonClickListener(object : OnAdHideButtonClickListener {
            override fun onAdHideButtonClicked(view: BizBoardAdView, carrierInfo: String?) {
                block(view, carrierInfo)
            }
        })
    }

    /**
     * 광고를 성공적으로 불러왔을 때 호출되는 리스너를 설정합니다.
     */
    fun setOnAdLoadListener(listener: OnAdLoadListener?) {
        adLoadListener = listener
    }

    /**
     * 광고를 성공적으로 불러왔을 때 호출되는 블록을 설정합니다.
     */
    fun setOnAdLoadListener(block: (BizBoardAdView) -> Unit) {
        setOnAdLoadListener(object : OnAdLoadListener {
            override fun onAdLoaded(adView: BizBoardAdView) {
                block(adView)
            }
        })
    }

    /**
     * setTag calls the method of same name in View
     * and also passes the key and value to the controller.
     */
    override fun setTag(key: Int, tag: Any?) {
        super.setTag(key, tag)
        controller.a(key, tag)
    }

    /**
     * 현재 광고를 차단합니다.
     */
    fun blockAd() = controller.a()

    /**
     * 광고를 불러옵니다.
     */
    fun loadAd() = controller.o()

    /**
     * 광고 단위 ID를 설정합니다.
     */
    fun setAdUnitId(adUnitId: String) = controller.a(adUnitId)

    /**
     * 추가 값을 설정합니다.
     */
    fun putExtra(key: String?, value: String?) = controller.a(key, value)

    /**
     * 컨트롤러의 리소스를 해제합니다.
     */
    fun destroy() = controller.b()

    /**
     * 광고의 업데이트를 중단합니다.
     */
    fun pause() = controller.t()

    /**
     * 광고의 업데이트를 재개합니다.
     */
    fun resume() = controller.v()

    /**
     * 광고를 불러왔을 때 호출되는 콜백입니다.
     */
    @s_2
    interface OnAdLoadListener {
        fun onAdLoaded(adView: BizBoardAdView)
    }

    @s_2
    interface OnAdClickListener {
        fun onAdClicked(view: BizBoardAdView)
    }

    @s_2
    interface OnAdHideButtonClickListener {
        fun onAdHideButtonClicked(view: BizBoardAdView, carrierInfo: String?)
    }

}
