package com.kakao.adfit.ads.media.widget;

/**
 * 미디어 광고의 가운데 버튼 클릭을 수신하는 Listener입니다.
 */
@Deprecated
public interface OnCenterButtonClickListener {

    /**
     * 가운데 버튼이 클릭되었을 때 호출됩니다.
     */
    void onCenterButtonClicked();
}
