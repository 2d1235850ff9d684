/*
 * Shows the app's version and links to the terms, location terms, privacy policy and support
 * email. All four tappable views share one onClick, which tells them apart by view id. The policy
 * links open WebViewActivity with a "title" and a "url" extra. The email link builds a chooser for
 * a mail app, with the message prefilled with device, app and login details.
 */
package com.zalrotix.seoulbus.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.activities.base.BaseActivity;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.WebViewActivity;
import api.ApiUrls;
import com.zalrotix.seoulbus.common.DensityUtil;

/**
 *
 * 앱 정보보기 화면
 *
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.about);

        // A toast with the server enum's name appears only when ApiUrls reports a server that is
        // not the real one.
        if (!ApiUrls.isRealServer()) {
            Toast.makeText(this, ApiUrls.server.name(), Toast.LENGTH_SHORT).show();
        }

        GlobalApplication context = GlobalApplication.getInstance();

        String versionName = context.getVersionName();
        TextView infoVersion = (TextView) findViewById(R.id.info_version);
        infoVersion.setText(versionName);

        View supportEmailView = findViewById(R.id.info_support_email);
        supportEmailView.setOnClickListener(this);

        // Each of the three policy links is underlined by DensityUtil and uses this activity as
        // its click listener.
        TextView termsView = (TextView)findViewById(R.id.view_terms);
        DensityUtil.underline(termsView);
        termsView.setOnClickListener(this);

        TextView locationTermsView = (TextView)findViewById(R.id.view_location_terms);
        DensityUtil.underline(locationTermsView);
        locationTermsView.setOnClickListener(this);

        TextView privacyView = (TextView)findViewById(R.id.view_privacy);
        DensityUtil.underline(privacyView);
        privacyView.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so coming back to this screen reports it to analytics again.
        AnalyticsLogger.sendScreen("/About");
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        String url;

        // Each policy case builds the same kind of intent. The terms and privacy cases take their
        // url from ApiUrls, while the location terms url is written inline.
        switch (view.getId()) {
            case R.id.view_terms:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.service_terms));
                url = ApiUrls.TERMS_URL;
                intent.putExtra("url", url);
                startActivity(intent);
                break;
            case R.id.view_location_terms:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.agree_location_terms_short_title));
                url = "http://www.terms.example/policy/location";

                intent.putExtra("url", url);
                startActivity(intent);
                break;
            case R.id.view_privacy:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.privacy_policy));
                url = ApiUrls.PRIVACY_URL;
                intent.putExtra("url", url);
                startActivity(intent);
                break;
            case R.id.info_support_email:
                GlobalApplication context = GlobalApplication.getInstance();
                int sdkVersion = Build.VERSION.SDK_INT;
                String device = Build.MODEL;
                // The body gives the SDK level, the device model and the version with its code,
                // for example "v1.2 (12)". It adds a User line only when UserSession reports a
                // login, and ends with a blank line.
                String message = "Android SDK Version: " + sdkVersion + "\n" +
                        "Device: " + device + "\n" +
                        "\n" +
                        "v" + context.getVersionName() + " (" + context.getVersionCode() + ")" + "\n" +
                        (UserSession.instance.isLoggedIn() ? "User: " + UserSession.instance.getUserName() + "\n" : "") +
                        "\n";

                intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type together with createChooser asks the user to pick a mail
                // app rather than going straight to a default handler.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "[SeoulBus - Android] 문의 / 개선 사항");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(intent, "Send mail.."));
                break;
        }
    }
}
