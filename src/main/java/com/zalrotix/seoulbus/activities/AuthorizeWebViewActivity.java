/*
 * Shows a web page through WebViewActivity and watches for a navigation to the callback host. When
 * that happens, it returns the URL's query parameters to the caller as string extras with
 * RESULT_OK and finishes. The "type" extra, which defaults to 0, selects the handling, and only
 * type 0 has a case. The callback is caught both when loading is overridden and when a page
 * starts. A load error whose URL contains the callback host is ignored, while other errors show a
 * toast and blank the page.
 */
package com.zalrotix.seoulbus.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalrotix.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AuthorizeWebViewActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        // The type is read once when the client is built, and every callback below uses that
        // captured value.
        final int type = getIntent().getIntExtra("type", 0);
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logDebug(url);

                // After finish has been called, later URLs are left to the WebView. This keeps the
                // result from being set a second time by the other callback.
                if (isFinishing()) return false;

                switch (type) {
                    case 0:
                        if (isCallbackUrl(url)) {
                            Map<String, String> query = parseQueryParams(url);
                            Intent intent = new Intent();

                            if (query != null) {
                                for (String key : query.keySet()) {
                                    intent.putExtra(key, query.get(key));
                                }
                            }

                            setResult(RESULT_OK, intent);
                            finish();
                            // Returning true stops the WebView from loading the callback address
                            // itself.
                            return true;
                        }
                        break;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.logDebug(url);

                if (isFinishing()) return;

                switch (type) {
                    case 0:
                        // Catches callback loads that reach the page-start stage, including ones
                        // not offered to shouldOverrideUrlLoading. The isFinishing check above
                        // stops a second setResult.
                        if (isCallbackUrl(url)) {
                            Map<String, String> query = parseQueryParams(url);
                            Intent intent = new Intent();

                            if (query != null) {
                                for (String key : query.keySet()) {
                                    intent.putExtra(key, query.get(key));
                                }
                            }

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        break;
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.logError(failingUrl);

                boolean shouldIgnore = false;
                switch (type) {
                    case 0:
                        // This is a substring test on the whole failing URL, unlike the host-only
                        // test in isCallbackUrl. Matching failures return without a toast.
                        shouldIgnore = failingUrl.contains("callback.app.example");
                        break;
                }

                if (shouldIgnore) return;

                Toast.makeText(AuthorizeWebViewActivity.this, "로드하는데 실패하였습니다.",
                        Toast.LENGTH_SHORT).show();
                Logger.logWarning("failed to load: " + failingUrl);
                // Blanking the page and then clearing the history leaves no entry for the failed
                // page to go back to.
                webView.loadUrl("about:blank");
                webView.clearHistory();
            }
        };
    }

    /**
     * Returns null when the URL is malformed or has no query, and the callers then add no extras.
     * Pairs are split on '&' and then on '=', so "a=1&b" gives {a="1", b=""}. A repeated key keeps
     * its last value.
     */
    private Map<String, String> parseQueryParams(String url) {
        Map<String, String> queryParams = null;
        String query = null;

        try {
            URL u = new URL(url);
            query = u.getQuery();
        } catch (MalformedURLException e) {
            Logger.logError(e);
        }

        if (query != null) {
            queryParams = new HashMap<String, String>();
            String[] params = query.split("&");
            for (String param : params) {
                String[] keyValue = param.split("=");
                queryParams.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return queryParams;
    }

    private boolean isCallbackUrl(String url) {
        try {
            // Only the host is compared, ignoring case. A malformed URL counts as not a callback.
            return "callback.app.example".equalsIgnoreCase(new URL(url).getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
