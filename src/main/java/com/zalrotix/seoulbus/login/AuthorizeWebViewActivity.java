/*
 * Runs an authorization flow in a WebView and hands the outcome back to the caller as an activity
 * result. When the start type is 0 and the page reaches the fixed callback host, the query of that
 * URL is split into pairs. Each pair becomes a string extra on a RESULT_OK intent, and the
 * activity finishes. The same check runs in both onPageStarted and shouldOverrideUrlLoading; the
 * isFinishing guard makes a second match after finish do nothing. Load errors on any other URL
 * show a toast and blank the page.
 */
package com.zalrotix.seoulbus.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.WebViewActivity;

import util.Logger;
import util.ToastUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AuthorizeWebViewActivity extends WebViewActivity {
  /**
   * Splits on "&" and then "=", with no percent-decoding. For example, "a=1&b=&c" gives a→"1",
   * b→"" and c→"", and for "a=1=2" only "1" is kept. A repeated key keeps its last value. Returns
   * null when the URL is malformed or has no query.
   */
  private Map<String, String> parseQuery(String url) {
    String query = null;
    try {
      URL callbackUrl = new URL(url);
      query = callbackUrl.getQuery();
    } catch (MalformedURLException e) {
      Logger.logException(e);
    }

    if (query == null) {
      return null;
    }

    Map<String, String> queries = new HashMap<>();

    String[] querySplits = query.split("&");
    for (String querySplit : querySplits) {
      String[] pairSplits = querySplit.split("=");
      queries.put(pairSplits[0], pairSplits.length > 1 ? pairSplits[1] : "");
    }

    return queries;
  }

  private boolean isCallbackUrl(String url) {
    try {
      // The host comparison ignores case, and any path or query on that host counts as the
      // callback.
      return "callback.transit-app.example".equalsIgnoreCase(new URL(url).getHost());
    } catch (MalformedURLException e) {
      return false;
    }
  }

  @Override
  protected WebViewClient createWebViewClient() {
    Intent startIntent = getIntent();
    // type defaults to 0 when the extra is absent, and 0 is the only value that enables callback
    // handling.
    int type = startIntent.getIntExtra("type", 0);

    return new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Logger.logDebug(url);
        if (isFinishing()) {
          return;
        }
        // The callback is matched by its host, and only for type 0. Each query pair becomes a
        // string extra on the result intent.
        if (type == 0 && isCallbackUrl(url)) {
          Map<String, String> queries = parseQuery(url);
          // A callback URL without a query still finishes with RESULT_OK and an intent that
          // carries no extras.
          if (queries == null) {
            queries = new HashMap<>();
          }

          Intent intent = new Intent();
          for (String key : queries.keySet()) {
            String value = queries.get(key);
            intent.putExtra(key, value);
          }
          setResult(RESULT_OK, intent);
          finish();
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.logWarning(failingUrl);
        // An error on a URL that contains the callback host text is ignored, so no toast or
        // blanking follows. This test matches the text anywhere in the URL, not just the host.
        if (type == 0 && failingUrl.contains("callback.transit-app.example")) {
          return;
        }

        int messageResId = R.string.request_failed;
        ToastUtils.showToast(messageResId);
        Logger.logError("failed to load: " + failingUrl);
        // The failed page is replaced with a blank one and the WebView history list is cleared.
        webView.loadUrl("about:blank");
        webView.clearHistory();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logDebug(url);
        if (isFinishing()) {
          return false;
        }
        if (type == 0 && isCallbackUrl(url)) {
          Map<String, String> queries = parseQuery(url);
          if (queries == null) {
            queries = new HashMap<>();
          }

          Intent intent = new Intent();
          for (String key : queries.keySet()) {
            String value = queries.get(key);
            intent.putExtra(key, value);
          }
          setResult(RESULT_OK, intent);
          finish();
          return true;
        }

        // Returning false lets the WebView load every non-callback URL itself.
        return false;
      }
    };
  }
}
