package com.kakao.adfit.ads.media;

/** Stand-in for the ads SDK's loaded ad, which binds to a layout; the stand-in loads no ad, so none exists. */
public interface NativeAdBinder {
    void bind(NativeAdLayout layout);

    void unbind();
}
