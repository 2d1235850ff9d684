/*
 * The Builder takes the container at construction and the rest through chained setters; build()
 * copies all four values into final fields.
 */
package com.kakao.adfit.ads.media;

import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the ads SDK's ad layout: the views an ad would be bound to, as plain state. */
public final class NativeAdLayout {
    private final ViewGroup containerView;
    private final boolean containerViewClickable;
    private final MediaAdView mediaAdView;
    private final View adInfoIconView;

    private NativeAdLayout(Builder builder) {
        containerView = builder.containerView;
        containerViewClickable = builder.containerViewClickable;
        mediaAdView = builder.mediaAdView;
        adInfoIconView = builder.adInfoIconView;
    }

    public static final class Builder {
        private final ViewGroup containerView;
        private boolean containerViewClickable;
        private MediaAdView mediaAdView;
        private View adInfoIconView;

        public Builder(ViewGroup containerView) {
            this.containerView = containerView;
        }

        public Builder setContainerViewClickable(boolean clickable) {
            containerViewClickable = clickable;
            return this;
        }

        public Builder setMediaAdView(MediaAdView view) {
            mediaAdView = view;
            return this;
        }

        public Builder setAdInfoIconView(View view) {
            adInfoIconView = view;
            return this;
        }

        public NativeAdLayout build() {
            return new NativeAdLayout(this);
        }
    }
}
