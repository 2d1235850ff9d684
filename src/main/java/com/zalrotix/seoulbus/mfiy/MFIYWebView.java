/*
 * Shows a web page inside the app and passes the signed-in user's session to it. loadPageUrl sets
 * cookies on the page's origin and then loads the URL with identifying headers. onPause writes the
 * same cookies again with empty values. A custom WebViewClient intercepts navigation to one fixed
 * host and treats its query parameters as the page's result. It shows either a failure toast or a
 * dialog that closes the activity.
 */
package com.zalrotix.seoulbus.mfiy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.WebViewActivity;
import com.zalrotix.seoulbus.common.UserSession;

import dialog.Dialog2;
import com.afollestad.materialdialogs.DialogAction;

import util.DialogHelper;
import util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MFIYWebView extends WebViewActivity {

    private void setWebCookies(String urlText, List<String> cookies) {
        // CookieManager 이용하여 쿠키 강제 설정
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are enabled on this WebView so cookies also reach frames from other
        // origins.
        cookieManager.setAcceptCookie(true);
        // webView must already exist when this runs.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        Uri uri = Uri.parse(urlText);
        String url = uri.getScheme() + "://" + uri.getAuthority();
        for (String cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }
    }

    @Override
    protected void loadPageUrl() {
        Map<String, String> headers = new HashMap<>();
        // The user id header is sent only when the session is logged in and has a non-null id;
        // otherwise the header is left out.
        if (UserSession.instance.isLoggedIn()
                && UserSession.instance.getUserId() != null) {
            headers.put("X-MetroBus-Id",
                        UserSession.instance.getUserId().toString());
        }
        if (GlobalApplication.getInstance().isRealServer()) {
            headers.put("X-MetroBus-Server", "v1");
        }
        // The device id header is always added, logged in or not.
        headers.put("X-Metrobus-Client-Id", GlobalApplication.getInstance().getDeviceUuid());

        // Cookies are written before loadUrl so the first request for the page already carries
        // them.
        setWebCookies(getUrl().toString(), buildCookieList(false));

        webView.loadUrl(getUrl().toString(), headers);
    }

    @Override
    protected void onPause() {
        // On pause the cookies are overwritten with empty values, so the session token is no
        // longer left in the cookie store while the screen is in the background.
        setWebCookies(getUrl().toString(), buildCookieList(true));
        super.onPause();
    }

    /**
     * Builds the cookie strings through an anonymous ArrayList subclass. With pause=false and a
     * logged-in user the list is the token cookie plus "_gmathi=Y". With pause=false and no login
     * it is "_gmakaat=" plus "_gmathi=Y". With pause=true both cookies are empty.
     */
    private ArrayList<String> buildCookieList(boolean pause) {
        return new ArrayList<String>() {{
            if (UserSession.instance.isLoggedIn()
                    && !pause) {
                add(String.format("_gmakaat=%s", UserSession.instance.getSessionToken()));
            } else {
                add("_gmakaat=");
            }
            if (!pause) {
                add(String.format("_gmathi=%s", "Y"));
            } else {
                add("_gmathi=");
            }
        }};
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri == null) {
                    return false;
                }
                // Any URL whose authority is not the result host returns false, so the WebView
                // loads it as usual.
                if (!TextUtils.equals(uri.getAuthority(), "mfiy.map.example")) {
                    return false;
                }
                String succeeded = uri.getQueryParameter("succeeded");
                String errorMessage = uri.getQueryParameter("msg");
                // Only a "succeeded" value of exactly "true" counts as success; a missing, empty
                // or different value shows the failure toast.
                if (TextUtils.isEmpty(succeeded) || !TextUtils.equals(succeeded, "true")) {
                    ToastUtils.show(R.string.request_failed);
                } else {
                    // The "msg" query value is shown as the dialog body, and pressing confirm
                    // finishes this activity.
                    Dialog2.DialogBuilder dialog = DialogHelper.buildAlert(null,
                            errorMessage, getString(R.string.confirm),
                            new Dialog2.DialogClickListener() {
                                @Override
                                public void onClick(@NonNull Dialog2 dialog,
                                                    @NonNull DialogAction which) {
                                    finish();
                                }
                            });
                    // buildAlert may return null, in which case nothing is shown and the activity
                    // stays open.
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                // Returning true stops the WebView from loading the result URL itself.
                return true;
            }
        };
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        super.onInitCreated(savedInstanceState);
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
        super.onNewIntentDelivered(intent);
    }
}
