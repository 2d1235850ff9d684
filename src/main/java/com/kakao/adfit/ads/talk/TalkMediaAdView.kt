/*
 * Stacks a full-size cropped background, two right-aligned object image views, a centered main ad
 * image, an invisible ad-info marker and a bottom-right hint view in one FrameLayout. Callers give
 * the source media size, the object image size and an ad-info rect in source pixels. onMeasure
 * converts these through the ratio between the measured main image and that source size.
 * startMotionBizBoardAnimation fades the images in, then chains timers and slides that cycle
 * object images by swapping the two object views. Each animator is stored in currentAnimator, and
 * the listeners ignore callbacks from any animator that is no longer current.
 */
package com.kakao.adfit.ads.talk

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.kakao.adfit.ads.R
import com.kakao.adfit.ads.media.widget.ImageMediaView
import com.kakao.adfit.annotations.Keep
import com.kakao.adfit.data.MotionObjectImage
import com.kakao.adfit.views.FakeBackgroundImageView
import com.kakao.adfit.views.HintView
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 광고 이미지와 백그라운드 이미지를 표시하는 View이다.
 */
@Keep
class TalkMediaAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * 백그라운드 이미지를 표시하는 View이다.
     */
    val fakeBackgroundView = FakeBackgroundImageView(context, attrs, defStyleAttr).apply {
        // Hidden until a caller shows it; CENTER_CROP fills the whole view because it is added
        // with MATCH_PARENT in both directions.
        visibility = View.GONE
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    /**
     * 모션 애드의 오브젝트 이미지를 표시하는 View이다.
     */
    var objectImageView = ImageView(context, attrs, defStyleAttr).apply {
        // Starts GONE, and onMeasure skips sizing it while GONE; it is added with 0x0 params and
        // only gets a real size from the exact measure in onMeasure.
        visibility = View.GONE
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
        /**
         * Reassigned when a slide ends, where it swaps with nextObjectImageView, so callers must
         * read it again rather than keep a reference.
         */
        private set

    /**
     * 모션 애드의 오브젝트 슬라이드 때 사용하는 View이다.
     */
    var nextObjectImageView = ImageView(context, attrs, defStyleAttr).apply {
        // Later set INVISIBLE rather than VISIBLE while an image waits in it, so onMeasure can
        // size it while it draws nothing until a slide starts.
        visibility = View.GONE
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
        /**
         * Swapped with objectImageView at the end of each slide.
         */
        private set

    /**
     * 광고 이미지를 표시하는 View이다.
     */
    val mainImageView = ImageMediaView(context, attrs, defStyleAttr).apply {
        // Added with WRAP_CONTENT and CENTER gravity; its measured size is the scale basis for
        // every overlay sized in onMeasure.
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * 광고정보 위치를 나타내는 View이다.
     */
    val adInfoPositionView = View(context, attrs, defStyleAttr).apply {
        // Gets its size and top-left margins only from onMeasure; its params carry no gravity, so
        // FrameLayout places it from the top-left corner.
        visibility = View.GONE
    }

    /**
     * 힌트를 표시하는 View이다.
     */
    val hintView = HintView(context, attrs, defStyleAttr).apply {
        // When visible it is sized from the main image height, and long-click settings of this
        // view are mirrored onto it.
        visibility = View.GONE
    }

    /**
     * 광고 이미지의 최대 가로 크기를 지정한다. (XML 속성 `adfit_mediaMaxWidth`)
     * 음수인 경우 제한하지 않는다.
     */
    var mediaMaxWidth: Int = -1
        set(value) {
            // Skips requestLayout when the value is unchanged, so repeated calls with the same
            // value do not trigger a layout pass.
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * 광고 이미지의 최대 세로 크기를 지정한다. (XML 속성 `adfit_mediaMaxHeight`)
     * 음수인 경우 제한하지 않는다.
     */
    var mediaMaxHeight: Int = -1
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * Source media size in pixels; -1, or any value up to 0, makes onMeasure skip object and
     * ad-info sizing.
     */
    private var mediaWidth = -1
    private var mediaHeight = -1
    /**
     * Source size of the displayed object image; updated on each slide swap and reset to the first
     * image on cancel.
     */
    private var objectImageWidth = -1
    private var objectImageHeight = -1
    /**
     * Source size of the queued object image; -1 when nothing is queued, which makes onMeasure
     * skip nextObjectImageView.
     */
    private var nextObjectImageWidth = -1
    private var nextObjectImageHeight = -1
    /**
     * Ad-info rectangle in source media pixels, scaled in onMeasure.
     */
    private var adInfoPosition: Rect? = null
    /**
     * The one animator whose callbacks are honored; starting a new chain replaces it, so listeners
     * of the old animator return early.
     */
    private var currentAnimator: Animator? = null

    init {
        // Child order sets drawing order: background at the back, then the object views, the main
        // image above them, and the hint on top.
        addView(
            fakeBackgroundView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        // Object views are 0x0 in their params and are re-measured exactly in onMeasure, where
        // their right margin is also set.
        addView(
            objectImageView,
            LayoutParams(0, 0, Gravity.CENTER_VERTICAL or Gravity.RIGHT),
        )
        addView(
            nextObjectImageView,
            LayoutParams(0, 0, Gravity.CENTER_VERTICAL or Gravity.RIGHT),
        )
        addView(
            mainImageView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        addView(
            adInfoPositionView,
            LayoutParams(0, 0),
        )
        addView(
            hintView,
            LayoutParams(0, 0, Gravity.BOTTOM or Gravity.RIGHT),
        )

        // Values go through the setters; a missing attribute keeps the default -1, meaning no
        // limit.
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.TalkMediaAdView).apply {
                mediaMaxWidth = getDimensionPixelOffset(
                    R.styleable.TalkMediaAdView_adfit_mediaMaxWidth,
                    mediaMaxWidth,
                )
                mediaMaxHeight = getDimensionPixelOffset(
                    R.styleable.TalkMediaAdView_adfit_mediaMaxHeight,
                    mediaMaxHeight,
                )
                recycle()
            }
        }
    }

    /**
     * Used for sizes and right/bottom edges so scaled boxes never come out smaller than the scaled
     * source.
     */
    private fun ceilToInt(v: Float): Int {
        return ceil(v).toInt()
    }

    /**
     * Used for left/top offsets and margins, the counterpart of ceilToInt.
     */
    private fun floorToInt(v: Float): Int {
        return floor(v).toInt()
    }

    override fun clearAnimation() {
        // Cancel calls the listener's onAnimationCancel before onAnimationEnd; each cancel handler
        // clears currentAnimator first, so the end handler returns early and no next step of the
        // chain starts, while the views are put back in a resting state.
        currentAnimator?.cancel()
        currentAnimator = null
        hintView.stopHintAnimation()
        super.clearAnimation()
    }

    /**
     * `mediaMaxWidth`, `mediaMaxHeight` 값에 따라서 측정한다.
     * 값을 지정한 경우 MeasureSpec 을 최대 가로/세로 크기 이내로 제한하고,
     * 음수인 경우 MeasureSpec 의 모드에 따라서 측정한다.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        @Suppress("NAME_SHADOWING")
        var widthMeasureSpec = widthMeasureSpec

        @Suppress("NAME_SHADOWING")
        var heightMeasureSpec = heightMeasureSpec

        // Example with mediaMaxWidth 400: AT_MOST 600 becomes AT_MOST 400, UNSPECIFIED becomes
        // AT_MOST 400, and EXACTLY 600 stays 600 because the parent's exact size wins.
        if (mediaMaxWidth >= 0) {
            val maxWidth = mediaMaxWidth
            when (MeasureSpec.getMode(widthMeasureSpec)) {
                MeasureSpec.EXACTLY -> {
                    // keep
                }
                MeasureSpec.AT_MOST -> {
                    val newWidth = min(maxWidth, MeasureSpec.getSize(widthMeasureSpec))
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.AT_MOST)
                }
                MeasureSpec.UNSPECIFIED -> {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
                }
            }
        }
        // The height limit follows the same three cases as the width.
        if (mediaMaxHeight >= 0) {
            val maxHeight = mediaMaxHeight
            when (MeasureSpec.getMode(heightMeasureSpec)) {
                MeasureSpec.EXACTLY -> {
                    // keep
                }
                MeasureSpec.AT_MOST -> {
                    val newHeight = min(maxHeight, MeasureSpec.getSize(heightMeasureSpec))
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.AT_MOST)
                }
                MeasureSpec.UNSPECIFIED -> {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                }
            }
        }
        // The FrameLayout pass measures every child from its params, the object and ad-info views
        // at 0x0; the code below re-measures them with real sizes, and the margins set here are
        // read in the layout pass that follows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Content area inside this view's padding; used to clamp overlay sizes and to find the
        // main image's centering offset.
        val width = measuredWidth - paddingLeft - paddingRight
        val height = measuredHeight - paddingTop - paddingBottom
        if (width <= 0 || height <= 0) return

        val mainViewWidth = mainImageView.measuredWidth
        val mainViewHeight = mainImageView.measuredHeight
        // Without a measured, visible main image there is no scale, so the FrameLayout result is
        // kept as is and even the hint view stays at its 0x0 size.
        if (mainImageView.visibility == GONE || mainViewWidth <= 0 || mainViewHeight <= 0) return

        // 원본 이미지 사이즈
        val imageWidth = mediaWidth
        val imageHeight = mediaHeight
        // 패딩을 제외한 이미지 뷰의 크기 계산
        val viewWidth = mainViewWidth - mainImageView.paddingLeft - mainImageView.paddingRight
        val viewHeight = mainViewHeight - mainImageView.paddingTop - mainImageView.paddingBottom
        // 계산에 필요한 값이 유효한 경우에만 오브젝트 이미지와 광고정보 위치를 측정한다
        if (imageWidth > 0 && imageHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            // 원본 크기 -> 뷰 크기로 변환 비율
            val scaleW = viewWidth / imageWidth.toFloat()
            // Width and height scales are separate, so each axis is scaled on its own; example:
            // source 1000x200 shown in a 500x100 main view gives 0.5 on both axes.
            val scaleH = viewHeight / imageHeight.toFloat()

            // Example with content width 700, main view width 500 and scale 0.5: cl = 100, mr =
            // 100 + floor(48 × 0.5) = 124; a 300x260 object becomes 150x130, and 130 is clamped to
            // a content height of 100.
            if (objectImageView.visibility != View.GONE && objectImageWidth > 0 && objectImageHeight > 0) {
                // 뷰의 중앙정렬 여백
                val cl = max((width - mainViewWidth).div(2), 0)
                // 오브젝트 이미지의 오른쪽 여백은 중앙정렬 여백에 이격 거리를 더한 값이다
                val endMarginRight = MOTION_BIZBOARD_OBJECT_IMAGE_MEDIA_MARGIN_RIGHT
                val mr = cl + floorToInt(endMarginRight * scaleW)

                (objectImageView.layoutParams as LayoutParams).setMargins(0, 0, mr, 0)

                var targetWidth = ceilToInt(objectImageWidth * scaleW)
                targetWidth = min(targetWidth, width)
                var targetHeight = ceilToInt(objectImageHeight * scaleH)
                targetHeight = min(targetHeight, height)

                // EXACTLY specs replace the 0x0 size FrameLayout gave it; RIGHT gravity plus the
                // right margin mr then place it during layout.
                objectImageView.measure(
                    MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY),
                )

                // The queued view is sized only while it is not GONE and has a known source size,
                // that is, while a next image is loaded into it.
                if (nextObjectImageView.visibility != View.GONE && nextObjectImageWidth > 0 && nextObjectImageHeight > 0) {
                    // A queued image with the same source size reuses the margin and target size
                    // just computed; otherwise its own size is scaled with the same clamps.
                    if (nextObjectImageWidth == objectImageWidth && nextObjectImageHeight == objectImageHeight) {
                        (nextObjectImageView.layoutParams as LayoutParams).setMargins(0, 0, mr, 0)
                        nextObjectImageView.measure(
                            MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY),
                        )
                    } else {
                        // Same formula as mr above.
                        val nextMl =
                            cl + floorToInt(MOTION_BIZBOARD_OBJECT_IMAGE_MEDIA_MARGIN_RIGHT * scaleW)
                        (nextObjectImageView.layoutParams as LayoutParams).setMargins(
                            0,
                            0,
                            nextMl,
                            0
                        )

                        var targetNextWidth = ceilToInt(nextObjectImageWidth * scaleW)
                        targetNextWidth = min(targetNextWidth, width)
                        var targetNextHeight = ceilToInt(nextObjectImageHeight * scaleH)
                        targetNextHeight = min(targetNextHeight, height)
                        nextObjectImageView.measure(
                            MeasureSpec.makeMeasureSpec(targetNextWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(targetNextHeight, MeasureSpec.EXACTLY),
                        )
                    }
                }
            }

            // 광고정보 위치 View 크기 측정
            val position = adInfoPosition
            // Rect edges are in source pixels; example at scale 0.5 with cl 100 and ct 0: rect
            // (900, 10, 980, 50) gives a left margin of 550, a top margin of 5 and a size of
            // 40x20.
            if (position != null && adInfoPositionView.visibility != View.GONE) {
                val positionLeft = floorToInt(position.left * scaleW)
                val positionTop = floorToInt(position.top * scaleH)

                var positionRight = ceilToInt(position.right * scaleW)
                positionRight = min(positionRight, width)
                var positionBottom = ceilToInt(position.bottom * scaleH)
                positionBottom = min(positionBottom, height)

                // Offsets of the centered main image, added because the rect is relative to the
                // main image, not to this view.
                val cl = max((width - mainViewWidth) / 2, 0)
                val ct = max((height - mainViewHeight) / 2, 0)

                (adInfoPositionView.layoutParams as LayoutParams).setMargins(
                    positionLeft + cl, positionTop + ct, 0, 0
                )
                adInfoPositionView.measure(
                    MeasureSpec.makeMeasureSpec(positionRight - positionLeft, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(positionBottom - positionTop, MeasureSpec.EXACTLY),
                )
            }
        }

        // Margins equal to the centering offsets put the hint's bottom-right corner on the main
        // image's bottom-right corner, since its params use BOTTOM|RIGHT gravity.
        if (hintView.visibility != View.GONE) {
            // 광고 이미지가 중앙 위치할 경우에 대한 좌측, 상단 여백
            val cl = max((width - mainViewWidth) / 2, 0)
            val ct = max((height - mainViewHeight) / 2, 0)
            // 광고 이미지 우하단에 Align되는 힌트 뷰를 위해 우측/하단 마진 적용
            (hintView.layoutParams as LayoutParams).setMargins(0, 0, cl, ct)

            // 힌트 뷰의 가로 크기는 높이에 가로/세로 비율을 곱한 값이다
            val hintIconBodyWidth = mainViewHeight * HINT_ICON_BODY_WIDTH_RATIO / HINT_ICON_BODY_HEIGHT_RATIO
            // Example: a main view 142 px tall gives 142 × 116 / 71 = 232, so the hint is measured
            // at 232x142.
            val widthSpec = MeasureSpec.makeMeasureSpec(
                hintIconBodyWidth.roundToInt(),
                MeasureSpec.EXACTLY,
            )
            val heightSpec = MeasureSpec.makeMeasureSpec(mainViewHeight, MeasureSpec.EXACTLY)
            hintView.measure(widthSpec, heightSpec)
        }
    }

    /**
     * 광고 이미지 기준의 광고정보 위치를 설정한다.
     * `null`인 경우 광고정보 위치 View를 숨긴다.
     */
    fun setAdInfoPosition(rect: Rect?) {
        // Rect equality compares coordinates, so passing an equal rect again, or null twice, does
        // nothing.
        if (adInfoPosition == rect) return
        adInfoPosition = rect
        // Null only hides the marker; a non-null rect shows it and requests a layout so onMeasure
        // scales the new rect.
        if (rect == null) {
            adInfoPositionView.visibility = GONE
        } else {
            adInfoPositionView.visibility = VISIBLE
            requestLayout()
        }
    }

    /**
     * @param clickable 설정값
     *
     * [hintView]에도 같은 값을 설정한다.
     */
    override fun setLongClickable(clickable: Boolean) {
        super.setLongClickable(clickable)
        // Mirrored onto hintView so long presses on the hint behave like long presses on this
        // view.
        hintView.isLongClickable = clickable
    }

    /**
     * 광고 이미지의 최대 크기를 지정한다. (XML 속성 `adfit_mediaMaxWidth`, `adfit_mediaMaxHeight`)
     * 음수인 경우 제한하지 않는다.
     */
    fun setMediaMaxSize(width: Int, height: Int) {
        // Each assignment goes through its setter, so each changed value requests a layout.
        mediaMaxWidth = width
        mediaMaxHeight = height
    }

    /**
     * Stores the source size used as the scale basis in onMeasure and also hands it to
     * mainImageView; no layout is requested here.
     */
    fun setMediaSize(width: Int, height: Int) {
        mediaWidth = width
        mediaHeight = height

        mainImageView.setMediaSize(width, height)
    }

    /**
     * Only stores the source size; it is read by the next measure pass.
     */
    fun setObjectImageSize(width: Int, height: Int) {
        objectImageWidth = width
        objectImageHeight = height
    }

    /**
     * 롱클릭 리스너를 설정한다. 이 View와 [hintView] 모두에 설정이 반영된다.
     */
    override fun setOnLongClickListener(listener: OnLongClickListener?) {
        super.setOnLongClickListener(listener)
        // The same listener object is set on both views.
        hintView.setOnLongClickListener(listener)
    }

    fun startHintAnimationLoop() {
        // Runs only on API 28 and later while the hint is visible: the first hint plays after a
        // 1660 ms wait, then it repeats every 2770 ms; it replaces currentAnimator, which drops
        // any later steps of the chain that was running.
        if (hintView.visibility == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            startHintAnimation(1660)
        }
    }

    /**
     * 광고 이미지, 오브젝트 이미지, 힌트 뷰를 페이드 인 한 뒤
     * 두 번째 오브젝트 이미지가 있으면 오브젝트 이미지 슬라이드를 시작한다.
     */
    fun startMotionBizBoardAnimation(objectImages: List<MotionObjectImage>) {
        // fade in
        val fadeIn = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        // object image slides in from the right
        val translateRight = PropertyValuesHolder.ofFloat(
            View.TRANSLATION_X, objectImageView.measuredWidth / 4f, 0f
        )
        // The main image, the object image and, when visible, the hint all fade in over 1000 ms;
        // the object also slides in from a quarter of its measured width to the right, for example
        // 50 px for a 200 px wide object, so the object view must already be measured.
        val fadeSetAnimator = ObjectAnimator.ofPropertyValuesHolder(mainImageView, fadeIn)
            .setDuration(1000)
        val fadeObjectSetAnimator =
            ObjectAnimator.ofPropertyValuesHolder(objectImageView, fadeIn, translateRight)
                .setDuration(1000)
        // The hint is animated only when already VISIBLE.
        val fadeHintSetAnimator = if (hintView.visibility == View.VISIBLE) {
            ObjectAnimator.ofPropertyValuesHolder(hintView, fadeIn)
                .setDuration(1000)
        } else {
            null
        }

        val animatorSet = AnimatorSet().apply {
            val playBuilder = play(fadeSetAnimator).with(fadeObjectSetAnimator)
            fadeHintSetAnimator?.let { playBuilder.with(it) }
            // The interpolator set on the AnimatorSet is applied to each child animator.
            interpolator = DecelerateInterpolator()
            addListener(
                object : AnimatorListenerAdapter() {

                    // On cancel the views jump to their end state, so nothing is left half faded
                    // or offset, and the hint is set to its final icon variant.
                    override fun onAnimationCancel(animation: Animator) {
                        if (currentAnimator != animation) return
                        currentAnimator = null

                        mainImageView.alpha = 1f
                        objectImageView.alpha = 1f
                        objectImageView.translationX = 0f
                        if (hintView.visibility == View.VISIBLE) {
                            hintView.alpha = 1f
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                hintView.setHintImageResId(
                                    if (hintView.hintImageType == 0) {
                                        R.raw.adfit_motion_bizboard_hint_video_animated_icon_3
                                    } else {
                                        R.raw.adfit_motion_bizboard_hint_image_animated_icon_3
                                    }
                                )
                            }
                        }
                    }

                    // Sets the first hint icon variant, chosen by hintImageType, as the fade
                    // begins; API 28 and later only.
                    override fun onAnimationStart(animation: Animator?) {
                        if (hintView.visibility == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            hintView.setHintImageResId(
                                if (hintView.hintImageType == 0) {
                                    R.raw.adfit_motion_bizboard_hint_video_animated_icon_1
                                } else {
                                    R.raw.adfit_motion_bizboard_hint_image_animated_icon_1
                                }
                            )
                        }
                    }

                    // With a second object image, that image is loaded into the queued view and a
                    // 1660 ms timer leads into the first slide; with one image the chain ends
                    // here.
                    override fun onAnimationEnd(animation: Animator) {
                        if (currentAnimator != animation) return
                        objectImages.getOrNull(1)?.let {
                            nextObjectImageWidth = it.width
                            nextObjectImageHeight = it.height
                            // INVISIBLE rather than GONE, so a measure pass can size it before the
                            // slide reads its measured width.
                            nextObjectImageView.visibility = View.INVISIBLE
                            nextObjectImageView.setImageDrawable(it.drawable)
                            startObjectImageTimer(objectImages, 1, 1660)
                        }
                    }
                },
            )
        }
        animatorSet.start()
        // Assigned after start(), making this set the animator whose callbacks are honored.
        currentAnimator = animatorSet
    }

    /**
     * A plain ValueAnimator used only as a delay whose values are never read; if it ends while
     * still current, it starts the slide for the same index.
     */
    private fun startObjectImageTimer(
        objectImages: List<MotionObjectImage>,
        index: Int,
        duration: Long,
    ) {
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    if (currentAnimator != animation) return
                    currentAnimator = null

                    // A cancel during the wait puts the first object image back in the current
                    // view and empties the queued view.
                    objectImages.first().let {
                        objectImageWidth = it.width
                        objectImageHeight = it.height
                        objectImageView.setImageDrawable(it.drawable)
                    }
                    nextObjectImageWidth = -1
                    nextObjectImageHeight = -1
                    nextObjectImageView.visibility = View.GONE
                    nextObjectImageView.setImageDrawable(null)
                    if (hintView.visibility == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        hintView.setHintImageResId(
                            if (hintView.hintImageType == 0) {
                                R.raw.adfit_motion_bizboard_hint_video_animated_icon_3
                            } else {
                                R.raw.adfit_motion_bizboard_hint_image_animated_icon_3
                            }
                        )
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (currentAnimator != animation) return
                    startObjectImageSlide(objectImages, index)
                }
            })
        }
        animator.start()
        currentAnimator = animator
    }

    /*
     * 지정한 시간이 지나면 힌트 애니메이션을 재생하고, 2770ms 간격으로 반복한다.
     */
    private fun startHintAnimation(duration: Long) {
        // Delay timer for the hint: its end sets the final icon variant, plays the hint and
        // schedules itself again with 2770 ms, so the loop runs until another animator becomes
        // current or it is cancelled.
        val animator = ValueAnimator
            .ofFloat(0f, 1f)
            .setDuration(duration)
            .apply {
                addListener(object : AnimatorListenerAdapter() {

                    // A cancel leaves the hint on its final icon variant.
                    override fun onAnimationCancel(animation: Animator) {
                        if (currentAnimator != animation) return
                        currentAnimator = null

                        if (hintView.visibility == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            hintView.setHintImageResId(
                                if (hintView.hintImageType == 0) {
                                    R.raw.adfit_motion_bizboard_hint_video_animated_icon_3
                                } else {
                                    R.raw.adfit_motion_bizboard_hint_image_animated_icon_3
                                }
                            )
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        if (currentAnimator != animation) return
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            hintView.setHintImageResId(
                                if (hintView.hintImageType == 0) {
                                    R.raw.adfit_motion_bizboard_hint_video_animated_icon_3
                                } else {
                                    R.raw.adfit_motion_bizboard_hint_image_animated_icon_3
                                }
                            )
                            hintView.playHintAnimation()
                            startHintAnimation(2770)
                        }
                    }
                })
            }
        animator.start()
        currentAnimator = animator
    }

    /**
     * index counts slides through objectImages, and isLast becomes true once index reaches the
     * list size; example with 3 images: the slides at index 1 and 2 show images 1 and 2, and the
     * one at index 3 brings back image 0, is last, and then starts the hint loop.
     */
    private fun startObjectImageSlide(objectImages: List<MotionObjectImage>, index: Int) {
        val isLast = objectImages.size <= index
        val fadeOut =
            PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)
        val fadeIn =
            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        // The outgoing object moves left by a sixth of its width while fading; the incoming one
        // starts a quarter of its own width to the right, or a sixth of the outgoing width if it
        // has not been measured yet.
        val translateLeft =
            PropertyValuesHolder.ofFloat(
                View.TRANSLATION_X,
                0f,
                -(objectImageView.measuredWidth / 6f),
            )
        val translateRight = PropertyValuesHolder.ofFloat(
            View.TRANSLATION_X,
            (nextObjectImageView.measuredWidth / 4f).takeIf { it > 0 }
                ?: (objectImageView.measuredWidth / 6f),
            0f
        )

        val animatorSet = AnimatorSet().apply {
            val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                objectImageView,
                fadeOut,
                translateLeft
            ).setDuration(if (isLast) 700 else 500).apply {
                interpolator = AccelerateInterpolator()
            }
            val nextObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                nextObjectImageView,
                fadeIn,
                translateRight
            ).setDuration(660).apply {
                interpolator = DecelerateInterpolator()
            }

            // The fade-out runs 500 ms, or 700 ms on the last slide, and the 660 ms fade-in starts
            // only after it, so a slide lasts 1160 ms, or 1360 ms when it is the last one.
            play(objectAnimator).before(nextObjectAnimator)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(anim: Animator) {
                    // Alpha 0 before VISIBLE keeps the queued image from showing at full opacity
                    // before its fade begins.
                    nextObjectImageView.alpha = 0f
                    nextObjectImageView.visibility = View.VISIBLE
                    if (hintView.visibility == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Non-last slides replay the current hint icon; the last slide first
                        // switches to the second icon variant.
                        if (isLast.not()) {
                            hintView.playHintAnimation()
                        } else {
                            hintView.setHintImageResId(
                                if (hintView.hintImageType == 0) {
                                    R.raw.adfit_motion_bizboard_hint_video_animated_icon_2
                                } else {
                                    R.raw.adfit_motion_bizboard_hint_image_animated_icon_2
                                }
                            )
                            hintView.playHintAnimation()
                        }
                    }
                }

                // Same reset as the timer's cancel, plus clearing the offsets and alpha left by a
                // partly run slide.
                override fun onAnimationCancel(animation: Animator) {
                    if (currentAnimator != animation) return
                    currentAnimator = null
                    objectImages.first().let {
                        objectImageWidth = it.width
                        objectImageHeight = it.height
                        objectImageView.setImageDrawable(it.drawable)
                    }
                    objectImageView.translationX = 0f
                    objectImageView.alpha = 1f
                    nextObjectImageWidth = -1
                    nextObjectImageHeight = -1
                    // reset next view
                    nextObjectImageView.visibility = View.GONE
                    nextObjectImageView.translationX = 0f
                    nextObjectImageView.setImageDrawable(null)

                    if (hintView.visibility == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        hintView.setHintImageResId(
                            if (hintView.hintImageType == 0) {
                                R.raw.adfit_motion_bizboard_hint_video_animated_icon_3
                            } else {
                                R.raw.adfit_motion_bizboard_hint_image_animated_icon_3
                            }
                        )
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (currentAnimator != animation) {
                        return
                    }
                    // The outgoing view is removed and then re-added as the new queued view just
                    // above the new current view, which keeps both object views below
                    // mainImageView in drawing order.
                    removeView(objectImageView)
                    // The incoming image's source size becomes the current size before the views
                    // swap.
                    objectImageWidth = nextObjectImageWidth
                    objectImageHeight = nextObjectImageHeight
                    // The right side yields the old objectImageView after objectImageView has been
                    // set to the old queued view, so the two references trade places.
                    nextObjectImageView = objectImageView.also {
                        objectImageView = nextObjectImageView
                    }
                    if (isLast.not()) {
                        val nextIndex = index + 1
                        // Past the end of the list the first image is queued, so the sequence
                        // returns to it on the last slide.
                        val nextImage = objectImages.getOrNull(nextIndex) ?: objectImages.first()
                        nextObjectImageWidth = nextImage.width
                        nextObjectImageHeight = nextImage.height
                        // The re-added view still has alpha 0 and a left offset from fading out;
                        // the next slide's start resets its alpha, and its translate-in overwrites
                        // translationX.
                        nextObjectImageView.visibility = View.INVISIBLE
                        nextObjectImageView.setImageDrawable(nextImage.drawable)
                        addView(
                            nextObjectImageView,
                            indexOfChild(objectImageView) + 1,
                        )
                        startObjectImageTimer(objectImages, nextIndex, 1660)
                    } else {
                        // After the last slide the queued view stays empty with no known size, so
                        // onMeasure skips it and the chain moves on to the hint loop.
                        nextObjectImageWidth = -1
                        nextObjectImageHeight = -1
                        nextObjectImageView.visibility = View.INVISIBLE
                        nextObjectImageView.setImageDrawable(null)
                        addView(
                            nextObjectImageView,
                            indexOfChild(objectImageView) + 1,
                        )
                        if (hintView.visibility == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            startHintAnimationLoop()
                        }
                    }
                }
            })
        }
        animatorSet.start()
        currentAnimator = animatorSet
    }

    /**
     * The margin is in source media pixels and is scaled by scaleW in onMeasure; the two ratios
     * are only used together, as 116:71.
     */
    private companion object {
        /**
         * 모션 비즈보드 오브젝트 이미지의 미디어 이미지로부터의 이격 거리
         */
        const val MOTION_BIZBOARD_OBJECT_IMAGE_MEDIA_MARGIN_RIGHT = 48f

        /**
         * 힌트 뷰의 가로/세로 비율
         */
        const val HINT_ICON_BODY_WIDTH_RATIO = 116f
        const val HINT_ICON_BODY_HEIGHT_RATIO = 71f
    }
}
