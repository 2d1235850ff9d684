/*
 * Shows an inquiry web page in a WebView. The page is loaded with extra headers: the user id when
 * signed in, a server marker when running against the real server, and always the device UUID.
 * Links whose authority is "bus" are kept inside the app: the path "/close" ends the activity, and
 * any other path with that authority is swallowed. All other links load normally.
 */
package com.zalrotix.seoulbus.inquery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.WebViewActivity;

import java.util.HashMap;
import java.util.Map;

public class InquiryWebView extends WebViewActivity {
  @Override
  protected void loadPageUrl() {
    Map<String, String> extraHeadersMap = new HashMap<>();

    UserSession userSession = UserSession.instance;
    // The id header is added only when the user is logged in and the id is non-null, so guests
    // send no id header.
    if (userSession.isLoggedIn() && userSession.getUserId() != null) {
      String id = userSession.getUserId().toString();
      extraHeadersMap.put("X-KakaoBus-Id", id);
    }

    if (GlobalApplication.getInstance().isRealServer()) {
      extraHeadersMap.put("X-KakaoBus-Server", "v1");
    }

    extraHeadersMap.put("X-Kakaobus-Client-Id", GlobalApplication.getInstance().getDeviceUuid());

    webView.loadUrl(getUrl().toString(), extraHeadersMap);
  }

  @Override
  protected WebViewClient createWebViewClient() {
    return new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Returning false lets the WebView load the URL itself.
        if (uri == null) {
          return false;
        }
        if (!TextUtils.equals(uri.getAuthority(), "bus")) {
          return false;
        }
        if (TextUtils.equals(uri.getPath(), "/close")) {
          finish();
        }
        // Returning true stops the WebView from navigating, so a link with authority "bus" and
        // another path, such as "/open", does nothing.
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
