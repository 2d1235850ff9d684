package com.kakao.adfit.ads.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.OnPrivateAdEventListener;
import com.kakao.adfit.ads.media.widget.OnCenterButtonClickListener;

/**
 * 미디어 광고를 재생하고 관리하기 위한 객체입니다.
 *
 * @see MediaAdView
 * @see NativeAdManager
 */
public class KakaoAdManager {

    /**
     * Every public method forwards to this controller. Both constructors create it and this class
     * never reassigns it, so it is never null after construction.
     */
    MediaAdController controller;

    /**
     * KakaoAdManager 객체를 생성합니다.
     *
     * @param context context
     */
    public KakaoAdManager(Context context) {
        controller = new MediaAdController(context);
    }

    /**
     * {@code KakaoAdManager} 객체를 생성합니다.
     * 광고가 표시될 컨테이너 뷰를 인자로 전달합니다.
     *
     * @param containerView 광고가 표시될 컨테이너 뷰
     */
    public KakaoAdManager(ViewGroup containerView) {
        // The chained constructor runs first, so the controller exists before setContainerView
        // uses it. A null container view throws NullPointerException here, before anything is set.
        this(containerView.getContext());
        setContainerView(containerView);
    }

    /**
     * 광고를 바인드합니다.
     */
    public void bind() {
        controller.bind();
    }

    /**
     * 광고의 바인딩을 해제합니다.
     */
    public void unbind() {
        controller.unbind();
    }

    /**
     * 객체가 사용하는 자원을 해제합니다.
     */
    public void release() {
        // This class keeps no state of its own besides the controller, so there is nothing else to
        // release here.
        controller.release();
    }

    /**
     * 재생될 광고의 유형을 반환합니다.
     *
     * @return 광고 유형
     */
    public int getAdType() {
        return controller.getAdType();
    }

    /**
     * 객체에 설정된 optional key-value 쌍의 값을 반환합니다.
     *
     * @return optional key-value 쌍의 값
     */
    public Bundle getExtras() {
        return controller.getExtras();
    }

    /**
     * May return null, so callers must check before using the URL.
     */
    @Nullable
    public String getFeedbackUrl() {
        return controller.getFeedbackUrl();
    }

    /**
     * 광고를 요청합니다.
     */
    public void loadAd() {
        controller.loadAd();
    }

    /**
     * 재생 중인 광고를 일시정지합니다.
     */
    public void pause() {
        controller.pause();
    }

    /**
     * 광고를 재생하거나 일시정지된 광고를 다시 재생합니다.
     */
    public void playOrResume() {
        controller.playOrResume();
    }

    /**
     * 광고를 재생하거나 일시정지된 광고를 다시 재생합니다.
     *
     * @param preparedAutoplay 자동 재생 여부
     */
    public void playOrResume(boolean preparedAutoplay) {
        // The flag is passed through unchanged. The no-argument overload leaves the choice to the
        // controller.
        controller.playOrResume(preparedAutoplay);
    }

    /**
     * 광고를 테스트 모드로 동작하게 할 것인 지 결정합니다.
     *
     * @param enabled <code>true</code>이면 테스트 모드가 활성화되며, <code>false</code>이면 비활성화
     */
    public void setTestMode(boolean enabled) {
        controller.setTestMode(enabled);
    }

    /**
     * 호출 주체 측에서 전달하고 싶은 optional key-data 쌍을 추가합니다.
     */
    public void putExtra(String key, String value) {
        controller.putExtra(key, value);
    }

    /**
     * 광고를 불러올 때 사용하는 클라이언트 ID를 설정합니다. ({@code client})
     *
     * @param clientId 광고를 요청할 때 사용할 클라이언트 ID(필수)
     */
    public void setClientId(String clientId) {
        controller.setClientId(clientId);
    }

    /**
     * 광고 정보 아이콘을 표시할 뷰를 객체에 설정합니다.
     *
     * @param adInfoContainer 광고 정보 아이콘을 표시할 뷰
     */
    public void setAdInfoIconView(ImageView adInfoContainer) {
        controller.setAdInfoIconView(adInfoContainer);
    }

    /**
     * 광고 클릭을 유도하기 위한 버튼을 객체에 설정합니다.
     *
     * @param callToAction 광고와 상호작용 할 수 있는 행동 유도 버튼
     */
    public void setCallToAction(@Nullable Button callToAction) {
        controller.setCallToAction(callToAction);
    }

    /**
     * {@link MediaAdView}가 포함될 뷰그룹을 객체에 설정합니다.
     *
     * @param containerView 광고가 표시될 컨테이너 뷰
     */
    public void setContainerView(ViewGroup containerView) {
        controller.setContainerView(containerView);
    }

    /**
     * 컨테이너 뷰의 클릭 이벤트를 활성화 또는 비활성화 합니다.
     *
     * @param enabled {@code true}이면 클릭 활성화, {@code false}이면 비활성화
     * @see AdListener
     */
    public void setContainerClickable(boolean enabled) {
        controller.setContainerClickable(enabled);
    }

    /**
     * 로딩 중 노출될 이미지 드로어블을 객체에 설정합니다.
     *
     * @param drawable 커스텀 로딩 이미지
     */
    public void setLoadingImageDrawable(Drawable drawable) {
        controller.setLoadingImageDrawable(drawable);
    }

    /**
     * 로딩 중 노출될 이미지 리소스를 설정합니다.
     *
     * @param resId 커스텀 이미지 리소스 ID
     */
    public void setLoadingImageResource(int resId) {
        controller.setLoadingImageResource(resId);
    }

    /**
     * 로딩 실패 시 표시될 드로어블을 객체에 설정합니다.
     *
     * @param drawable 로딩 실패 시 표시될 Drawable 값
     */
    public void setFailedImageDrawable(Drawable drawable) {
        controller.setFailedImageDrawable(drawable);
    }

    /**
     * 로딩 실패 시 표시될 이미지 리소스를 객체에 설정합니다.
     *
     * @param resId 로딩 실패 시 표시될 이미지 리소스 ID
     */
    public void setFailedImageResource(int resId) {
        controller.setFailedImageResource(resId);
    }

    /**
     * {@code MediaAdView} 객체를 {@code KakaoAdManager}의 광고뷰 객체로 설정합니다.
     */
    public void setMediaAdView(MediaAdView mediaAdView) {
        controller.setMediaAdView(mediaAdView);
    }

    /**
     * 광고 이벤트를 수신할 Listener를 객체에 설정합니다.
     *
     * @param listener {@code AdListener} 구현체
     */
    public void setAdListener(AdListener listener) {
        controller.setAdListener(listener);
    }

    /**
     * {@link OnPrivateAdEventListener}를 객체에 설정합니다.
     */
    public void setOnPrivateAdEventListener(OnPrivateAdEventListener listener) {
        controller.setOnPrivateAdEventListener(listener);
    }

    /**
     * 호출 주체 측에서 key-value 값을 객체에 설정합니다.
     */
    public void setTag(int key, Object value) {
        controller.setTag(key, value);
    }

    /**
     * 호출 주체 측에서 설정한 key-value 값을 객체에서 반환합니다.
     *
     * @param key 데이터 value와 pair된 key
     * @return 데이터 value
     */
    public Object getTag(int key) {
        return controller.getTag(key);
    }

    /**
     * 광고 제목을 표시할 뷰를 객체에 설정합니다.
     */
    public void setTitleView(TextView titleView) {
        controller.setTitleView(titleView);
    }

    /**
     * 프로필 아이콘을 표시할 뷰를 객체에 설정합니다.
     *
     * @param iconView 프로필 아이콘 뷰
     */
    public void setProfileIconView(ImageView iconView) {
        controller.setProfileIconView(iconView);
    }

    /**
     * 프로필 이름을 표시할 뷰를 객체에 설정합니다.
     *
     * @param bodyView 프로필 이름 뷰
     */
    public void setProfileNameView(TextView bodyView) {
        controller.setProfileNameView(bodyView);
    }

    public void setOnCenterButtonClickListener(OnCenterButtonClickListener onCenterButtonClickListener) {
        controller.setOnCenterButtonClickListener(onCenterButtonClickListener);
    }

    public void block() {
        controller.block();
    }

    /**
     * The body is empty, so the value passed has no effect.
     */
    @Deprecated
    public void enableAudioFocusPolicy(boolean enabled) {
    }

    /**
     * 광고를 음소거합니다.
     */
    public void mute() {
        controller.mute();
    }

    /**
     * 광고의 음소거를 해제합니다.
     */
    public void unmute() {
        controller.unmute();
    }

    /**
     * 광고가 재생되는 지 여부를 반환합니다.
     *
     * @return 광고가 재생되면 {@code true}, 아니면 {@code false}
     */
    public boolean isPlaying() {
        return controller.isPlaying();
    }

    /**
     * 광고의 음소거 여부를 반환합니다.
     *
     * @return 음소거 상태이면 {@code true}, 아니면 {@code false}
     */
    public boolean isMute() {
        return controller.isMute();
    }

    /**
     * The body is empty, so the value passed is ignored.
     */
    @Deprecated
    public void enableAutoPrepare(boolean v) {
    }

    /**
     * The body is empty, so nothing is prepared and no state changes.
     */
    @Deprecated
    public void prepareAsync() {
    }

    /* 재생 상태를 이전 방식의 정수 상태 코드로 변환합니다. */
    @Deprecated
    public int getPlayerState() {
        // The mapping is: IDLE gives -1, INITIALIZED and LOADING both give 0, PLAYING gives 2,
        // PAUSED 3, COMPLETED 6 and ERROR 7. Codes 1, 4 and 5 are never returned, so a caller
        // cannot tell INITIALIZED from LOADING.
        AdFitVideoAdController.State state = controller.getVideoState();
        if (state == AdFitVideoAdController.State.IDLE) {
            return -1;
        } else if (state == AdFitVideoAdController.State.INITIALIZED || state == AdFitVideoAdController.State.LOADING) {
            return 0;
        } else if (state == AdFitVideoAdController.State.PLAYING) {
            return 2;
        } else if (state == AdFitVideoAdController.State.PAUSED) {
            return 3;
        } else if (state == AdFitVideoAdController.State.COMPLETED) {
            return 6;
        } else if (state == AdFitVideoAdController.State.ERROR) {
            return 7;
        }

        // Any other value, including null or a State constant added later, falls through to -1.
        // That is the same code as IDLE.
        return -1;
    }
}
