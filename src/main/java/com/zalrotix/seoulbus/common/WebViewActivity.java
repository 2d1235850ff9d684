/*
 * Hosts a web view that loads the URL passed in the intent's url extra, under the title from its
 * title extra. On creation the extras are read, the view is configured with JavaScript and DOM
 * storage enabled, and the page is loaded with extra headers. Those headers carry the logged-in
 * user id, a server marker when running on the real server, and the device id. The chrome client
 * turns page alerts into app dialogs, shows the page near the end of loading, and forwards file
 * choosers to another activity whose result comes back through onActivityResult. Subclasses can
 * change the layout or override loadPageUrl and createWebViewClient.
 */
package com.zalrotix.seoulbus.common;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.base.BaseActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import util.DialogHelper;
import util.Logger;
import util.ToastUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class WebViewActivity extends BaseActivity {

    protected WebView webView;
    private MaterialProgressBar progressBar;
    /**
     * Null when the url extra is missing or malformed, in which case loadPageUrl loads nothing.
     */
    private URL url;
    /**
     * Pending callback for the page's file chooser. Only one is held at a time, and it is cleared
     * once answered.
     */
    public ValueCallback<Uri[]> fileChooserCallback;

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_web_view;
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        loadIntentExtras();
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        if (!TextUtils.isEmpty(title)) {
            setDefaultToolbarTitle(title);
        }

        // A missing or malformed url is only logged, and the screen still opens, with no page.
        try {
            url = new URL(intent.getStringExtra("url"));
        } catch (MalformedURLException e) {
            Logger.logException(e);
        }

        configureWebView();
        loadPageUrl();
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // An app dialog replaces the page's alert. Confirming it resumes the script
                // through result.confirm, and returning true tells the web view the alert is
                // handled.
                DialogHelper.buildAlert("", message, getString(R.string.confirm),
                        new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                dialog.dismiss();
                                result.confirm();
                            }
                        }).show();

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The page is shown and the progress bar hidden at 90 percent rather than 100, so
                // the spinner goes away slightly before loading completes.
                if (newProgress >= 90) {
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                          WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier unanswered request is answered with null first, so the page's earlier
                // chooser does not wait forever.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }

                fileChooserCallback = filePathCallback;

                // Request code 100 links this launch to the matching branch in onActivityResult.
                Intent intent = fileChooserParams.createIntent();

                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // When no app can pick files, the callback is dropped, and returning false
                    // tells the web view the chooser was not shown.
                    fileChooserCallback = null;
                    return false;
                }

                return true;
            }
        });

        webView.setWebViewClient(createWebViewClient());
    }

    protected void loadPageUrl() {
        Map<String,String> customHeaders = new HashMap<>();
        UserSession session = UserSession.instance;
        // The user id header is added only when a user is logged in with an id, while the client
        // id header is always sent.
        if (session.isLoggedIn() && session.getUserId() != null) {
            customHeaders.put("X-KakaoBus-Id", session.getUserId().toString());
        }
        if (GlobalApplication.getInstance().isRealServer()) {
            customHeaders.put("X-KakaoBus-Server", "v1");
        }
        customHeaders.put("X-Kakaobus-Client-Id", GlobalApplication.getInstance().getDeviceUuid());
        // No page to load when the "url" extra was missing or malformed
        if (getUrl() == null) {
            return;
        }
        webView.loadUrl(getUrl().toString(), customHeaders);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 100) {
            if (fileChooserCallback == null) {
                return;
            }

            // parseResult covers a single returned file. When it yields null, multiple selections
            // are read from the intent's clip data instead, so three picked files give a
            // three-element array.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            if ((results == null) && (intent != null)) {
                ClipData clipData = intent.getClipData();

                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
            }

            // Null results, such as from a cancelled pick, are still delivered so the page's
            // pending request ends.
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void registerView() {
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (MaterialProgressBar) findViewById(R.id.progress);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    public URL getUrl() {
        return url;
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the page is replaced by a blank one and the history is cleared.
                super.onReceivedError(view, errorCode, description, failingUrl);

                ToastUtils.show(R.string.request_failed);
                webView.loadUrl("about:blank");
                webView.clearHistory();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("[GT]", "[GT] Url: " + url);

                Uri parsedUri = Uri.parse(url);

                if (parsedUri == null) {
                    return false;
                }

                // Links in the app's own scheme with authority view_web open a new instance of
                // this screen, using the link's url and title query values. Other authorities in
                // that scheme are consumed without loading anything.
                if (TextUtils.equals(parsedUri.getScheme(), "seoulbus")) {
                    if (TextUtils.equals(parsedUri.getAuthority(), "view_web")) {
                        String newUrl = parsedUri.getQueryParameter("url");
                        String newTitle = parsedUri.getQueryParameter("title");

                        Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                        intent.putExtra("title", newTitle);
                        intent.putExtra("url", newUrl);
                        startActivity(intent);
                    }
                } else {
                    // All other links are handed to an external app rather than loaded here. If
                    // that launch fails, this screen closes.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        finish();
                    }

                    return true;
                }

                return true;
            }
        };
    }
}
