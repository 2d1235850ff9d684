package com.kakao.adfit.ads.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.OnPrivateAdEventListener;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.MediaState;
import com.kakao.adfit.common.Logger;
import com.kakao.adfit.common.NetworkUtils;

/**
 * 미디어 네이티브 광고를 재생하고 관리하기 위한 객체입니다.
 *
 * @see MediaAdView
 * @see KakaoAdManager
 */
public class NativeAdManager implements MediaState {

    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_CP = "cp";
    @Deprecated
    public static final int FLAG_HIDE_WHEN_COMPLETED = 1 << 3;

    /**
     * Flags are single bits: NONE is 1, WIFI_AUTOPLAY 2, AUTOPLAY 4 and HIDE_WHEN_COMPLETED 8.
     * NONE is a set bit, not zero, so isFlagOn(FLAG_NONE) is true by default.
     */
    public static final int FLAG_NONE = 1;
    public static final int FLAG_WIFI_AUTOPLAY = 1 << 1; // WiFi에서 자동 재생
    public static final int FLAG_AUTOPLAY = 1 << 2; // 셀룰러 포함 무조건 자동 재생

    MediaAdController controller;
    ViewGroup containerView;
    MediaAdView mediaAdView;

    /**
     * No autoplay bit is set at first, so canAutoPlay() stays false until setFlag or addFlag turns
     * one on.
     */
    private int flags = FLAG_NONE;
    /**
     * This becomes true on the first poll that sees the container visible, whether or not playback
     * started. It becomes false when the container is hidden, so autoplay fires at most once per
     * visible period.
     */
    private boolean autoPlayStarted = false;

    // 컨테이너 뷰의 노출 여부를 주기적으로 확인하여 자동 재생/일시정지를 처리합니다.
    @SuppressLint("HandlerLeak")
    Handler pollHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that constructs this manager.
        // Construction must therefore happen on a Looper thread, and every poll runs there.
        // Pending messages keep this manager reachable until they are removed.
        @Override
        public void handleMessage(Message msg) {
            // The field is read once into a local. After unbind() clears it, the poll returns
            // without rescheduling, which ends the loop.
            ViewGroup containerView = NativeAdManager.this.containerView;
            if (containerView == null) {
                return;
            }

            if (controller.visibilityCheckEnabled) {
                if (controller.isVisible(containerView)) {
                    if (!autoPlayStarted && canAutoPlay()) {
                        if (!controller.isPlaying()) {
                            // Autoplay always starts muted.
                            controller.mute();

                            controller.playOrResume(true);
                        }
                    }

                    // This is set even when autoplay is off or playback is already running. So
                    // turning on a flag while the container stays visible has no effect until the
                    // container is hidden and shown again.
                    autoPlayStarted = true;
                } else {
                    if (controller.isPlaying()) {
                        controller.pause();
                    }

                    autoPlayStarted = false;
                }
            }

            if (NativeAdManager.this.isActive()) {
                // Delays are in milliseconds: 0x1f4 is 500 with visibility checks on, and 0x64 is
                // 100 otherwise. The loop stops once isActive() is false.
                pollHandler.sendEmptyMessageDelayed(0, controller.visibilityCheckEnabled ? 0x1f4 : 0x64);
            }
        }
    };

    /**
     * {@code NativeAdManager} 객체를 생성합니다.
     *
     * @param context context
     */
    public NativeAdManager(Context context) {
        controller = new MediaAdController(context);
    }

    /**
     * {@code NativeAdManager} 객체를 생성합니다.
     * 광고가 표시될 컨테이너 뷰를 인자로 전달합니다.
     *
     * @param containerView 광고가 표시될 컨테이너 뷰
     */
    public NativeAdManager(ViewGroup containerView) {
        this(containerView.getContext());
        setContainerView(containerView);
    }

    /**
     * 광고를 바인드합니다.
     * 컨테이너 뷰가 설정되어 있어야 합니다.
     */
    public void bind() {
        // Without a container, the controller is not bound and no polling starts.
        if (containerView == null) {
            Logger.error("bind() error: \"containerView\" is null.");

            return;
        }

        controller.bind();

        // Polling starts only for ad type 2 and only when no poll is pending, so repeated bind()
        // calls do not start a second loop. The 1 ms delay makes the first check run almost at
        // once.
        if (controller.getAdType() == 2 &&
                !pollHandler.hasMessages(0)) {
            autoPlayStarted = false;
            pollHandler.sendEmptyMessageDelayed(0, 1);
        }
    }

    /**
     * 광고의 바인딩을 해제합니다.
     */
    public void unbind() {
        if (containerView != null) {
            containerView = null;
        }

        if (mediaAdView != null) {
            mediaAdView.setViewModel(null);
            mediaAdView = null;
        }

        controller.unbind();
    }

    public void block() {
        controller.block();
    }

    /**
     * Activity/Fragment의 onResume 시점에 호출합니다.
     */
    public void onResume() {
        if (controller.getAdType() == 2) {
            if (!pollHandler.hasMessages(0)) {
                autoPlayStarted = false;
                pollHandler.sendEmptyMessageDelayed(0, 1);
            }
        }
    }

    /**
     * Activity/Fragment의 onPause 시점에 호출합니다.
     */
    public void onPause() {
        // Pending polls are dropped so no poll runs until onResume().
        if (controller.getAdType() == 2) {
            pollHandler.removeMessages(0);
            if (controller.isPlaying()) {
                controller.pause();
            }
        }
    }

    /**
     * Activity/Fragment의 onDestroy 시점에 호출합니다.
     */
    public void onDestroy() {
        // Polls are removed before unbind(), so the handler stops referencing this manager.
        pollHandler.removeMessages(0);
        unbind();
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // For codes 0, 1, 2 and 4, a poll is queued 500 ms out even if one is already pending.
        // Only code 0 also resets autoPlayStarted and queues a 1 ms poll, and only when none is
        // pending.
        if (playerState == 0 || playerState == 1 ||
                playerState == 2 || playerState == 4) {

            if (playerState == 0) {
                if (!pollHandler.hasMessages(0)) {
                    autoPlayStarted = false;

                    pollHandler.sendEmptyMessageDelayed(0, 1);
                }
            }

            pollHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    @Override
    public void onProgressChanged(int currentPosition, int duration) {

    }

    @Override
    public void onMuteChanged(boolean isMuted) {

    }


    private boolean isActive() {
        // With autoplay allowed, the loop keeps running through INITIALIZED, PLAYING, PAUSED and
        // COMPLETED, so a later visibility change can still start or pause playback. Otherwise it
        // runs only while playing.
        if (canAutoPlay()) {
            AdFitVideoAdController.State playerState = controller.getVideoState();
            if (playerState == AdFitVideoAdController.State.INITIALIZED ||
                    playerState == AdFitVideoAdController.State.PLAYING ||
                    playerState == AdFitVideoAdController.State.PAUSED ||
                    playerState == AdFitVideoAdController.State.COMPLETED) {
                return true;
            }
        }

        return controller.isPlaying();
    }

    /**
     * 설정된 플래그에 따라 자동재생 조건을 충족하는지 체크합니다.
     *
     * @return 자동재생 조건 충족 여부
     */
    private boolean canAutoPlay() {
        // FLAG_AUTOPLAY takes precedence. The Wi-Fi check runs on every call, and so on every
        // poll, which means a network change is picked up while the loop runs.
        if (isFlagOn(FLAG_AUTOPLAY)) {
            return true;
        } else if (isFlagOn(FLAG_WIFI_AUTOPLAY)) {
            return containerView != null && NetworkUtils.isWifiConnected(containerView.getContext());
        }

        return false;
    }

    /**
     * 객체에 설정된 optional key-value 쌍의 값을 반환합니다.
     *
     * @return optional key-value 쌍의 값
     */
    public Bundle getExtras() {
        return controller.getExtras();
    }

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
     * 호출 주체 측에서 전달하고 싶은 optional key-data 쌍을 추가합니다.
     *
     * @param key   key
     * @param value value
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
     * 광고를 테스트 모드로 동작하게 할 것인 지 결정합니다.
     *
     * @param enabled <code>true</code>이면 테스트 모드가 활성화되며, <code>false</code>이면 비활성화
     */
    public void setTestMode(boolean enabled) {
        controller.setTestMode(enabled);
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
     * @param callToAction 광고와 상호작용 할 수 있는 버튼
     */
    public void setCallToAction(@Nullable Button callToAction) {
        controller.setCallToAction(callToAction);
    }

    /**
     * 컨테이너 뷰의 클릭 이벤트를 활성화 또는 비활성화 합니다.
     *
     * @param enabled {@code true}이면 클릭 활성화, {@code false}이면 비활성화
     */
    public void setContainerClickable(boolean enabled) {
        controller.setContainerClickable(enabled);
    }

    /**
     * {@link MediaAdView}가 포함될 뷰그룹을 객체에 설정합니다.
     *
     * @param containerView 광고가 표시될 컨테이너 뷰
     */
    public void setContainerView(ViewGroup containerView) {
        // The controller receives the value even when it is null. In that case, this manager keeps
        // its previous container and MediaAdView.
        controller.setContainerView(containerView);

        if (containerView == null) {
            Logger.warn("ContainerView is null");

            return;
        }

        this.containerView = containerView;

        // Find the MediaAdView
        MediaAdView mediaAdView = containerView.findViewById(R.id.adfit_media);
        // A missing MediaAdView is only logged. setMediaAdView ignores null, so any MediaAdView
        // set earlier stays in use.
        if (mediaAdView == null) {
            Logger.debug("MediaAdView is null");
        }

        setMediaAdView(mediaAdView);
    }

    /**
     * 컨테이너 뷰에 기본 레이아웃을 inflate합니다.
     */
    public void inflateDefaultLayout() {
        // A container view must be set first; with none, the lookup below throws
        // NullPointerException.
        controller.inflateDefaultLayout();

        // Find the MediaAdView
        MediaAdView mediaAdView = containerView.findViewById(R.id.adfit_media);
        if (mediaAdView == null) {
            Logger.debug("MediaAdView is null");
        }

        setMediaAdView(mediaAdView);
    }

    /**
     * 자동재생 정책을 설정한다.
     *
     * @param flag 자동재생 정책 설정(FLAG_AUTOPLAY, FLAG_WIFI_AUTOPLAY)
     */
    public void setFlag(int flag) {
        // This replaces every bit, including FLAG_NONE, and copies the two autoplay bits into the
        // controller. Example: setFlag(FLAG_WIFI_AUTOPLAY) gives flags 2, with autoplay off and
        // Wi-Fi autoplay on.
        this.flags = flag;

        controller.autoPlayConfig.setAutoPlayEnabled((this.flags & FLAG_AUTOPLAY) != 0);
        controller.autoPlayConfig.setWifiAutoPlayEnabled((this.flags & FLAG_WIFI_AUTOPLAY) != 0);
    }

    /**
     * 기존 자동재생 정책에 플래그를 추가한다.
     *
     * @param flag 자동재생 정책 설정(FLAG_AUTOPLAY, FLAG_WIFI_AUTOPLAY)
     */
    public void addFlag(int flag) {
        // Bits can only be added here; setFlag is the only way to clear one. Example: flags 2
        // become 6 after addFlag(FLAG_AUTOPLAY), with both settings on.
        this.flags |= flag;

        controller.autoPlayConfig.setAutoPlayEnabled((this.flags & FLAG_AUTOPLAY) != 0);
        controller.autoPlayConfig.setWifiAutoPlayEnabled((this.flags & FLAG_WIFI_AUTOPLAY) != 0);
    }

    /**
     * 자동재생 정책 설정 내 특정 항목이 자동 재생 정책에 포함되어 있는지 확인합니다.
     *
     * @param flag the specific flag
     * @return true if the specified flag is selected, or false if the flag if not selected.
     */
    public boolean isFlagOn(int flag) {
        // This is true only when every bit of the mask is set. isFlagOn(6) needs both autoplay
        // bits, and isFlagOn(0) is always true.
        return (flags & flag) == flag;
    }

    /**
     * 광고 제목을 표시할 뷰를 객체에 설정합니다.
     *
     * @param titleView 제목을 표시할 뷰 객체
     */
    public void setTitleView(TextView titleView) {
        controller.setTitleView(titleView);
    }

    /**
     * 플레이어가 표시될 {@link MediaAdView}를 객체에 설정합니다.
     * {@code null}이면 무시됩니다.
     *
     * @param mediaAdView {@link MediaAdView}
     */
    public void setMediaAdView(MediaAdView mediaAdView) {
        if (mediaAdView != null) {
            controller.setMediaAdView(mediaAdView);

            this.mediaAdView = mediaAdView;
        }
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
     *
     * @param key   key
     * @param value value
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
     * 프로필 아이콘을 구성할 ImageView 뷰를 제공받습니다.
     *
     * @param iconView 아이콘 뷰
     */
    public void setProfileIconView(ImageView iconView) {
        controller.setProfileIconView(iconView);
    }

    /**
     * 프로필 이름을 구성할 TextView 뷰를 제공받습니다.
     */
    public void setProfileNameView(TextView nameView) {
        controller.setProfileNameView(nameView);
    }
}
