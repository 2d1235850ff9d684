/*
 * Shows a notice page in the shared web view screen, with an optional promotional banner
 * configured from the latest version info. After the parent binds the views and loads the page,
 * applyBannerSettings uses a time window and an install-state tag to decide whether the banner
 * applies. It then sets the banner's colour and loads its image, making the banner visible only
 * once the image has loaded. Tapping the banner opens the stored link in an external viewer, and
 * accessibility services describe it as a button that leads outside.
 */
package com.zalrotix.seoulbus.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;

import com.zalrotix.seoulbus.R;

import util.AccessibilityUtils;
import util.PackageUtils;
import util.ToastUtils;

import kotlin.Unit;

import prefs.LatestVersionInfo;

public class NoticeWebViewActivity extends WebViewActivity {

    private ViewGroup bannerWrap = null;

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_notice_web_view;
    }

    @Override
    protected void registerView() {
        super.registerView();
        // Accessibility info is attached here, so it is in place before the banner is ever shown.
        bannerWrap = (ViewGroup) findViewById(R.id.banner_wrap);
        AccessibilityUtils.applyNodeInfo(bannerWrap, NoticeWebViewActivity::describeBannerForAccessibility);
    }

    /**
     * Describes the banner as a button labelled as an advertisement that links outside. It returns
     * null as the Unit value the callback expects.
     */
    private static Unit describeBannerForAccessibility(final AccessibilityNodeInfo info) {
        info.setClassName(Button.class.getName());
        info.setContentDescription("광고" + ", " + ("외부로 연결"));
        return null;
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // The parent loads the page first. The click listener is attached whether or not the
        // banner became visible.
        super.onInitCreated(savedInstanceState);
        applyBannerSettings();
        setBannerClickListener();
    }

    private void applyBannerSettings() {
        long startDt = LatestVersionInfo.getBannerStartTime();
        long endDt = LatestVersionInfo.getBannerEndTime();
        long now = System.currentTimeMillis();
        String tagName = LatestVersionInfo.getBannerTag();

        // 기간 내인지 검사
        if (!(startDt <= now && now <= endDt)) {
            return;
        }

        // The tag, compared in lower case, limits the banner according to whether one particular
        // map app package is installed. Any other tag value, or no tag, applies no limit.
        if (!TextUtils.isEmpty(tagName)) {
            boolean isKakaoMapInstalled = PackageUtils.isPackageInstalled("net.daum.android.map");
            if (TextUtils.equals(tagName.toLowerCase(), "kmap_not_installed") && isKakaoMapInstalled) {
                return;
            }
            if (TextUtils.equals(tagName.toLowerCase(), "kmap_installed") && !isKakaoMapInstalled) {
                return;
            }
        }

        String imageUrl = LatestVersionInfo.getBannerImageUrl();
        String linkDestinationUrl = LatestVersionInfo.getBannerLinkUrl();
        String bkgColorStr = LatestVersionInfo.getBannerBackgroundColor();

        // An unparsable colour string is ignored, and the banner keeps its layout background.
        if (!TextUtils.isEmpty(bkgColorStr)) {
            try {
                int bkgColor = Color.parseColor(bkgColorStr);
                bannerWrap.setBackgroundColor(bkgColor);
            } catch (Exception e) {
                // silently ignore
            }
        }

        // Unless both an image and a link are set, this method never makes the banner visible.
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(linkDestinationUrl)) {
            ImageView imageView = (ImageView) bannerWrap.findViewById(R.id.banner_img);
            ImageLoader.load(imageUrl, imageView, new Runnable() {
                @Override
                public void run() {
                    bannerWrap.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void setBannerClickListener() {
        bannerWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String linkDestinationUrl = LatestVersionInfo.getBannerLinkUrl();
                    // The link is read again at click time, so an empty link makes the tap do
                    // nothing.
                    if (TextUtils.isEmpty(linkDestinationUrl)) {
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(linkDestinationUrl));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.show(R.string.suggest_install_web_browser);
                } catch (Exception e) {
                    ToastUtils.show(R.string.unknown);
                }
            }
        });
    }
}
