/*
 * Builds the settings screen: each row opens a sub-setting screen, an in-app web page, the login
 * popup or the store page. onInitCreated sets the title, attaches every click listener and shows
 * the location-agreement block. onResume calls updateViews and then updateContentDescriptions.
 * Both read AppPreferences, UserSession and LatestVersionInfo, so the interval, login state and
 * version text are current after returning from any screen opened here. The login popup is started
 * for a result with request code 2, and onActivityResult matches that same code. Both version
 * texts and the version-row click rely on compareVersions for ordering.
 */
package com.zalrotix.seoulbus.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.WebViewActivity;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.inquery.InquiryWebView;
import com.zalrotix.seoulbus.login.KakaoLoginPopupActivity;

import util.NetworkUtils;
import util.ResourceUtils;

import api.ApiUrls;

import prefs.AppPreferences;
import prefs.LatestVersionInfo;

import inquiry.InquiryUrls;
import util.ToastUtils;

public class SettingActivity extends BaseActivity {

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_setting;
    }

    @Override
    public String getScreenName() {
        // Fixed name reported for this screen through the BaseActivity override.
        return "KBS-Setting";
    }

    @Override
    protected void registerView() {

    }

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }


    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // Listeners are attached once here, while the values they show are refreshed on each
        // resume.
        setDefaultToolbarTitle(getString(R.string.setting_title));
        setupClickListeners();
        showLocationAgreement();
    }

    private void setupClickListeners() {
        // The refresh-interval screen saves its choice to AppPreferences, and updateViews reads it
        // back when this screen resumes.
        findViewById(R.id.auto_refresh_interval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, RefreshIntervalSettingActivity.class);
                startActivity(intent);
            }
        });


        findViewById(R.id.account_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user goes straight to account details, and anyone else gets the
                // login popup instead.
                if (UserSession.instance.isLoggedIn()) {
                    startActivity(new Intent(SettingActivity.this, AccountInfoActivity.class));
                } else {
                    // The 2 here must equal the request code checked in onActivityResult, or a
                    // successful login is ignored.
                    startActivityForResult(new Intent(SettingActivity.this, KakaoLoginPopupActivity.class), 2);
                }
            }
        });

        // The method references take the clicked View only to match the listener signature.
        findViewById(R.id.tts).setOnClickListener(this::openVoiceGuidanceSetting);

        findViewById(R.id.busStopSortingRule).setOnClickListener(this::openBusStopSortingRuleSetting);

        findViewById(R.id.use_of_location_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApplication.getInstance().openLocationTerms();
            }
        });

        findViewById(R.id.service_term).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApplication.getLanguage();
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                // The title and url extras carry the page heading and address to WebViewActivity,
                // and every web row below uses the same pair.
                intent.putExtra("title", ResourceUtils.getString(R.string.service_term));
                intent.putExtra("url", ApiUrls.TERMS_URL);
                startActivity(intent);
            }
        });

        findViewById(R.id.location_service_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApplication.getLanguage();
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("title", ResourceUtils.getString(R.string.location_service_plicy));
                intent.putExtra("url", ApiUrls.LOCATION_TERMS_URL);
                startActivity(intent);
            }
        });

        findViewById(R.id.personal_info_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources resources = GlobalApplication.getInstance().getResources();
                new Configuration(resources.getConfiguration()).locale.getLanguage();
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("title", ResourceUtils.getString(R.string.personal_info_policy));
                intent.putExtra("url", ApiUrls.PRIVACY_URL);
                startActivity(intent);
            }
        });

        findViewById(R.id.info_provider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, ServiceProviderActivity.class));
            }
        });

        findViewById(R.id.kakao_customized_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = null;
                // NetworkUtils.isAdsAllowed picks which of the two ads pages opens, and both go
                // through the same WebViewActivity launch.
                if (NetworkUtils.isAdsAllowed()) {
                    url = Uri.parse(ApiUrls.CUSTOMIZED_ADS_URL).toString();
                } else {
                    url = Uri.parse(ApiUrls.CUSTOMIZED_ADS_FALLBACK_URL).toString();
                }

                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("title", ResourceUtils.getString(R.string.kakao_customized_ads));
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        findViewById(R.id.oss_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = Uri.parse(ApiUrls.OSS_LICENSE_URL).toString();

                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("title", ResourceUtils.getString(R.string.oss_license));
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        findViewById(R.id.view_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources resources = GlobalApplication.getInstance().getResources();
                new Configuration(resources.getConfiguration()).locale.getLanguage();
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("title", ResourceUtils.getString(R.string.view_help));
                intent.putExtra("url", ApiUrls.HELP_URL);
                startActivity(intent);
            }
        });

        findViewById(R.id.send_inquiry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inquiries open in InquiryWebView, not WebViewActivity, and take their address
                // from InquiryUrls instead of ApiUrls.
                String url = InquiryUrls.getInquiryUrl();
                Intent intent = new Intent(SettingActivity.this, InquiryWebView.class);
                intent.putExtra("title", ResourceUtils.getString(R.string.send_inquiry));
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        findViewById(R.id.version_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no latest version is recorded, the else branch opens the store page without
                // comparing.
                String latestVersion = LatestVersionInfo.getLatestVersion();

                if (!TextUtils.isEmpty("4.11.1.331109") && !TextUtils.isEmpty(latestVersion)) {
                    int compareVersion = compareVersions("4.11.1.331109", latestVersion);
                    // A negative result means the build is older than the latest, for example
                    // 4.11.1.331109 against 4.12.0 gives 11 < 12. That case opens the store
                    // listing, while an equal or newer build only shows a toast.
                    if (compareVersion < 0) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalrotix.seoulbus")));
                    } else {
                        ToastUtils.showToast(R.string.lastest_app);
                    }

                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalrotix.seoulbus")));
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is handled only when the login popup returned RESULT_OK, and a cancelled
        // login leaves the screen unchanged.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            showLocationAgreement();
        }
    }

    private void showLocationAgreement() {
        // Sets both views visible and has no path that hides them again.
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        findViewById(R.id.user_location_agree_wrapper).setVisibility(View.VISIBLE);
    }

    private void updateViews() {
        int refreshIntervalMs = AppPreferences.getRefreshIntervalMs();

        // A negative stored interval means auto refresh is off, so the label is text, not a
        // seconds count.
        if (refreshIntervalMs < 0) {
            TextView intervalView = findViewById(R.id.interval);
            intervalView.setText(getString(R.string.no_refresh));
        } else {
            TextView intervalView = findViewById(R.id.interval);
            // Integer division drops the remainder, so 15500 ms shows as 15 seconds. The count
            // both picks the plural form and fills the number.
            int seconds = refreshIntervalMs / 1000;
            intervalView.setText(ResourceUtils.getQuantityString(R.plurals.seconds, seconds, seconds));
        }

        String language = GlobalApplication.getLanguage();


        // The voice guidance row is visible only when the app language is exactly "ko" and is
        // removed from layout otherwise.
        if (TextUtils.equals(language, "ko")) {
            findViewById(R.id.tts).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tts).setVisibility(View.GONE);
        }

        UserSession instance = UserSession.instance;

        // The login prompt and the name-plus-arrow pair are toggled as opposites, so exactly one
        // of them shows.
        if (instance.isLoggedIn()) {
            findViewById(R.id.login_please).setVisibility(View.GONE);
            findViewById(R.id.user_name).setVisibility(View.VISIBLE);
            findViewById(R.id.account_more_arr).setVisibility(View.VISIBLE);

            TextView textView = findViewById(R.id.user_name);
            textView.setText(instance.getDisplayName());

        } else {
            findViewById(R.id.login_please).setVisibility(View.VISIBLE);
            findViewById(R.id.user_name).setVisibility(View.GONE);
            findViewById(R.id.account_more_arr).setVisibility(View.GONE);
        }

        StringBuilder versionString = new StringBuilder();
        String latestVersion = LatestVersionInfo.getLatestVersion();
        String currentVersion;

        // The real server shows the three-part version, and any other server shows the longer
        // four-part build string.
        if (GlobalApplication.getInstance().isRealServer()) {
            currentVersion = "4.11.1";
        } else {
            currentVersion = "4.11.1.331109";
        }

        versionString.append(getString(R.string.version_current));
        versionString.append(": ");
        versionString.append(currentVersion);

        // With no known latest version, only the current version is shown. Otherwise whichever of
        // the two orders later, part by number, is shown as the latest.
        if (!TextUtils.isEmpty(latestVersion)) {
            int compareVersion = compareVersions(currentVersion, latestVersion);
            // Example: current 4.11.1 and latest 4.11.1.331109 compare 0 against 331109 in the
            // fourth part, giving a negative result, so the latest is shown. On a tie the latest
            // is also shown, since only a strictly greater current wins.
            String showVersion = compareVersion > 0 ? currentVersion : latestVersion;

            versionString.append(" / ");
            versionString.append(getString(R.string.version_latest));
            versionString.append(": ");
            versionString.append(showVersion);
        }

        TextView versionTextView = findViewById(R.id.version_text);
        versionTextView.setText(versionString.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so changes made in screens opened from here show on return.
        updateViews();
        updateContentDescriptions();
    }

    /**
     * Mirrors updateViews for accessibility, building the same interval, account and version text
     * as spoken descriptions.
     */
    private void updateContentDescriptions() {
        // Auto refresh interval button
        int refreshIntervalMs = AppPreferences.getRefreshIntervalMs();
        if (refreshIntervalMs < 0) {
            findViewById(R.id.auto_refresh_interval).setContentDescription(
                ResourceUtils.getFormattedString(R.string.cd_setting_auto_refresh_button, 
                    ResourceUtils.getString(R.string.no_refresh)));
        } else {
            // The same integer division as updateViews, for example 30000 ms becomes "30", passed
            // as plain digits instead of a plural phrase.
            int seconds = refreshIntervalMs / 1000;
            findViewById(R.id.auto_refresh_interval).setContentDescription(
                ResourceUtils.getFormattedString(R.string.cd_setting_auto_refresh_button, 
                    String.valueOf(seconds)));
        }

        // Account info button - show current login status
        UserSession userSession = UserSession.instance;
        // Logged-in and logged-out states use different description strings, and each gets the
        // display name as its argument.
        if (userSession.isLoggedIn()) {
            findViewById(R.id.account_info).setContentDescription(
                ResourceUtils.getFormattedString(R.string.cd_setting_account_info_button,
                    userSession.getDisplayName()));
        } else {
            findViewById(R.id.account_info).setContentDescription(
                ResourceUtils.getFormattedString(R.string.cd_setting_account_sign_in_button,
                    userSession.getDisplayName()));
        }

        // Static buttons
        findViewById(R.id.tts).setContentDescription(ResourceUtils.getString(R.string.cd_setting_voice_guidance_button));
        // These descriptions never depend on state but are still reset on each resume along with
        // the rest.
        findViewById(R.id.use_of_location_info).setContentDescription(ResourceUtils.getString(R.string.cd_setting_location_policy_button));
        findViewById(R.id.service_term).setContentDescription(ResourceUtils.getString(R.string.cd_setting_service_terms_button));
        findViewById(R.id.location_service_policy).setContentDescription(ResourceUtils.getString(R.string.cd_setting_location_service_terms_button));
        findViewById(R.id.personal_info_policy).setContentDescription(ResourceUtils.getString(R.string.cd_setting_privacy_policy_button));
        findViewById(R.id.info_provider).setContentDescription(ResourceUtils.getString(R.string.cd_setting_information_provider_button));
        findViewById(R.id.oss_license).setContentDescription(ResourceUtils.getString(R.string.cd_setting_oss_button));
        findViewById(R.id.view_help).setContentDescription(ResourceUtils.getString(R.string.cd_setting_help_button));
        findViewById(R.id.send_inquiry).setContentDescription(ResourceUtils.getString(R.string.cd_setting_inquery_button));

        // Version info button
        StringBuilder versionString = new StringBuilder();
        String latestVersion = LatestVersionInfo.getLatestVersion();
        String currentVersion;

        // This version text repeats the one in updateViews, so the two must be changed together to
        // keep spoken and shown versions the same.
        if (GlobalApplication.getInstance().isRealServer()) {
            currentVersion = "4.11.1";
        } else {
            currentVersion = "4.11.1.331109";
        }

        versionString.append(getString(R.string.version_current));
        versionString.append(": ");
        versionString.append(currentVersion);

        if (!TextUtils.isEmpty(latestVersion)) {
            // The tie rule matches updateViews, so equal versions announce the latest value.
            int compareVersion = compareVersions(currentVersion, latestVersion);
            String showVersion = compareVersion > 0 ? currentVersion : latestVersion;

            versionString.append(" / ");
            versionString.append(getString(R.string.version_latest));
            versionString.append(": ");
            versionString.append(showVersion);
        }

        findViewById(R.id.version_info).setContentDescription(
                ResourceUtils.getFormattedString(R.string.cd_setting_version_button, 
                    versionString.toString()));
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    private void openVoiceGuidanceSetting(View view) {
        Intent intent = new Intent(this, VoiceGuidanceSettingActivity.class);
        startActivity(intent);
    }

    private void openBusStopSortingRuleSetting(View view) {
        Intent intent = new Intent(this, BusStopArrivalSortingRuleSettingActivity.class);
        startActivity(intent);
    }

    /** Compares dotted versions part by part as numbers, so 4.9 orders before 4.11. */
    private static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regular expression, and a bare dot would match
        // every character.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Non-digits are stripped and "0" is prepended, so "1-beta" reads as 1 and an empty
            // part reads as 0. A part missing on one side also counts as 0, so 4.11 equals 4.11.0.
            long p = i < x.length ? Long.parseLong("0" + x[i].replaceAll("\\D", "")) : 0;
            long q = i < y.length ? Long.parseLong("0" + y[i].replaceAll("\\D", "")) : 0;
            // The first part that differs decides the order, and later parts are not read.
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}
