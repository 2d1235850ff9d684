/*
 * Checks the navigation drawer, the settings screen and the screens they open, in the Korean
 * locale so text asserts compare Korean strings. Each test starts on home after the start button,
 * with the server clock pinned at 08:00 Seoul time. The helpers opens, back and confirmDialog
 * chain tap, check and return steps on the shared host, and opens also checks the server page a
 * web screen loads. The tests cover settings read back where they are used, sign-in, sign-out and
 * termination against the server, the developer screen, the notice banner and notification
 * channels.
 */
package com.zalrotix.seoulbus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.sche.ScheListActivity;
import com.zalrotix.seoulbus.common.MessageUtil;
import com.zalrotix.seoulbus.common.NoticeWebViewActivity;
import com.zalrotix.seoulbus.common.SeasonManager;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.WebViewActivity;
import com.zalrotix.seoulbus.home_editor.HomeEditorActivity;
import com.zalrotix.seoulbus.inquery.InquiryWebView;
import com.zalrotix.seoulbus.login.KakaoLoginPopupActivity;
import com.zalrotix.seoulbus.login.LocationTermsPopupActivity;
import com.zalrotix.seoulbus.main.DevActivity;
import com.zalrotix.seoulbus.main.MainActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

/** The drawer and the settings from home, in Korean. */
@Config(qualifiers = "ko")
public class SettingTest extends AppTest {
    private AppHost host;

    @Before
    public void home() throws Exception {
        // The clock is pinned before launch so server answers that depend on time are the same on
        // every run.
        ApiServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 6, 2, 8, 0, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneOffset.UTC));
        host = AppHost.launch();
        host.tap(R.id.start_button);
    }

    private String text(int id) {
        return ((TextView) host.front().findViewById(id)).getText().toString();
    }

    private void back() throws Exception {
        // Back goes to whatever activity is in front, so callers must know which screen that is.
        host.front().onBackPressed();
        host.run(2);
    }

    /** Taps the row, checks the screen it opens, goes back; the page a web screen loads starts with page. */
    private void opens(int row, Class<? extends Activity> screen, String page) throws Exception {
        Activity from = host.front();
        assertTrue(host.tap(row));
        assertEquals(screen, host.front().getClass());
        if (page != null) {
            // Only the last URL the WebView loaded is read. startsWith allows anything after the
            // page path, and the URL becomes the failure message.
            String loaded = shadowOf((WebView) host.front().findViewById(R.id.webview)).getLastLoadedUrl();
            assertTrue(loaded, loaded.startsWith(server.baseUrl() + page));
        }
        back();
        // This is an identity check: back must return to the very activity the row was tapped on,
        // not a new one.
        assertEquals(from, host.front());
    }

    private void confirmDialog() throws Exception {
        // Takes the most recently shown dialog, taken to be a MaterialDialog, and confirms it with
        // its positive button; settle then lets the outcome take effect.
        Dialog d = ShadowDialog.getLatestDialog();
        ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void drawerAndSettingRowsOpenTheirScreensAndBackTwiceEndsTheApp() throws Exception {
        // No one is signed in at the start, so rows that need an account open the login popup.
        opens(R.id.login_button, KakaoLoginPopupActivity.class, null);
        // The schedule alarm list opens without an account, but its add button asks for login; the
        // back that follows returns to home.
        assertTrue(host.tap(R.id.sche_alarm));
        assertEquals(ScheListActivity.class, host.front().getClass());
        opens(R.id.add_button, KakaoLoginPopupActivity.class, null);
        back();
        opens(R.id.region_setting, RegionSettingActivity.class, null);
        opens(R.id.edit_favorite, HomeEditorActivity.class, null);
        opens(R.id.notice, NoticeWebViewActivity.class, "web/notice/ko");
        opens(R.id.account_info_wrap, KakaoLoginPopupActivity.class, null);

        // From here the settings screen stays in front, and each opens returns to it.
        assertTrue(host.tap(R.id.setting));
        opens(R.id.auto_refresh_interval, RefreshIntervalSettingActivity.class, null);
        opens(R.id.account_info, KakaoLoginPopupActivity.class, null);
        opens(R.id.tts, VoiceGuidanceSettingActivity.class, null);
        opens(R.id.busStopSortingRule, BusStopArrivalSortingRuleSettingActivity.class, null);
        opens(R.id.use_of_location_info, LocationTermsPopupActivity.class, null);
        opens(R.id.service_term, WebViewActivity.class, "web/terms/service");
        opens(R.id.location_service_policy, WebViewActivity.class, "web/terms/location");
        opens(R.id.personal_info_policy, WebViewActivity.class, "web/terms/privacy");
        opens(R.id.info_provider, ServiceProviderActivity.class, null);
        opens(R.id.kakao_customized_ads, WebViewActivity.class, "web/ads");
        opens(R.id.oss_license, WebViewActivity.class, "web/licenses");
        opens(R.id.view_help, WebViewActivity.class, "web/help");
        opens(R.id.send_inquiry, InquiryWebView.class, "web/inquiry");
        // The version row must name the latest version the server reports; its full text is the
        // failure message.
        assertTrue(text(R.id.version_text), text(R.id.version_text).contains("최신 버전: 5.12.0"));
        back();

        // An out-link opens the other app, or its store page when it is missing.
        host.front().findViewById(R.id.kakao_metro_link).performClick();
        assertEquals(Uri.parse("market://details?id=net.orizinal.subway"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        MainActivity main = (MainActivity) host.front();
        // With the drawer open, the first back only closes it.
        main.getDrawerFragment().openDrawer();
        host.run(1);
        back();
        assertFalse(main.getDrawerFragment().isDrawerOpen());
        // On home with the drawer shut, a first back shows the exit toast and keeps the activity.
        main.onBackPressed();
        host.run(1);
        assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press follows with no looper run in between and finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void choicesAreReadBackWhereTheyAreUsed() throws Exception {
        assertTrue(host.tap(R.id.setting));
        assertTrue(host.tap(R.id.auto_refresh_interval));
        // Each choice is made on its own screen and read later where it is used: the interval on
        // the settings row, the sorting rule in the stop list at the end.
        assertTrue(host.tap(R.id.thirty_secs));
        back();
        assertEquals("30초", text(R.id.interval));
        assertTrue(host.tap(R.id.busStopSortingRule));
        assertTrue(host.tap(R.id.byArrivalAndTypeAndName));
        back();
        assertTrue(host.tap(R.id.tts));
        assertTrue(host.tap(R.id.enabled));
        back();
        assertTrue(host.tap(R.id.use_of_location_info));
        // Agreeing to location terms takes a confirmed dialog, after which UserSession records the
        // agreement.
        confirmDialog();
        assertTrue(UserSession.instance.isAcceptedLocationTerms());
        back();

        assertTrue(host.tap(R.id.region_setting));
        RecyclerView regions = host.front().findViewById(R.id.region_recycler_view);
        // Only drawn region rows are checked, so 인천 must be among the rows laid out.
        for (int i = 0; i < regions.getChildCount(); i++) {
            if (((TextView) regions.getChildAt(i)).getText().toString().equals("인천")) regions.getChildAt(i).performClick();
        }
        back();
        assertEquals("인천", text(R.id.current_region));

        MessageUtil.announce("도착");
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // A deep link with a stop id opens that stop's arrival screen directly.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://busstop?stopid=11010001")));
        host.settle();
        // Sorted by arrival first, then by type: the village bus that comes first leads.
        RecyclerView list = host.front().findViewById(R.id.recycler_view);
        StringBuilder names = new StringBuilder();
        // Each row's shown texts are joined and only the first space-split word, the bus name, is
        // kept. A row with no shown text gives an empty first word, which is why the expected
        // string starts with a space.
        for (int i = 0; i < list.getChildCount(); i++) names.append(texts(list.getChildAt(i), new StringBuilder()).toString().split(" ")[0]).append(' ');
        assertEquals(" 종로09 472 7016 ", names.toString());
    }

    /**
     * Walks the view tree depth first, adding each shown TextView's text and a space. Children of
     * hidden views are visited too, but isShown is false for them as well.
     */
    private static StringBuilder texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append(' ');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb;
    }

    @Test
    public void signInSignOutAndTerminationChangeSettingsAndDrawer() throws Exception {
        assertTrue(host.tap(R.id.setting));
        assertTrue(host.tap(R.id.account_info));
        // Signing in through the login button takes the name the server returns, which starts with
        // 사용자. The name shows on the account screen and, after back, on the drawer profile.
        assertTrue(host.tap(R.id.kakao_account_login_button));
        host.settle();
        String name = UserSession.instance.getName();
        assertTrue(name, name.startsWith("사용자"));
        assertEquals(name, text(R.id.user_name));
        back();
        assertEquals(name, text(R.id.profile_name));

        assertTrue(host.tap(R.id.setting));
        assertTrue(host.tap(R.id.account_info));
        assertTrue(host.tap(R.id.signout));
        confirmDialog();
        // Signing out returns the drawer profile to the sign-in prompt.
        assertEquals("로그인해 주세요", text(R.id.profile_name));

        assertTrue(host.tap(R.id.account_info_wrap));
        assertTrue(host.tap(R.id.kakao_account_login_button));
        host.settle();
        // The token of this second sign-in is kept to ask the server after termination.
        String token = UserSession.instance.getAuthToken();
        assertTrue(host.tap(R.id.setting));
        assertTrue(host.tap(R.id.account_info));
        assertTrue(host.tap(R.id.terminate_account));
        // After the first tap, the terminate button in front stays disabled until
        // confirm_terms_above is tapped.
        assertFalse(host.front().findViewById(R.id.terminate_account).isEnabled());
        assertTrue(host.tap(R.id.confirm_terms_above));
        assertTrue(host.tap(R.id.terminate_account));
        host.settle();
        assertEquals("로그인해 주세요", text(R.id.profile_name));
        // The old token is sent to api/user and must now get 400, which shows the account was
        // removed on the server, not only signed out in the app.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/user").openConnection();
        c.setRequestProperty("AuthToken", token);
        assertEquals(400, c.getResponseCode());
    }

    @Test
    public void devScreenOpensOnALongBackPressAndSetsTheTheme() throws Exception {
        assertTrue(host.tap(R.id.setting));
        // The preference is written before the long press, so the press opens the developer
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", 0).edit().putBoolean("dev_mode_on_long_press", true).apply();
        host.front().onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(2);
        assertEquals(DevActivity.class, host.front().getClass());
        assertTrue(host.tap(R.id.x_mas_wrap));
        assertTrue(host.tap(R.id.x_mas_wrap));
        assertEquals("크리스마스 테마: ON", text(R.id.x_mas));
        // The theme row's text and SeasonManager must both report the Christmas theme on.
        assertTrue(SeasonManager.getInstance().isXMasSeason());
    }

    @Test
    public void noticesShowTheServersPromoBanner() throws Exception {
        assertTrue(host.tap(R.id.notice));
        // The notice screen shows a banner from the server; tapping it starts a view intent for
        // the server's help page.
        host.settle();
        assertEquals(View.VISIBLE, host.front().findViewById(R.id.banner_wrap).getVisibility());
        host.front().findViewById(R.id.banner_wrap).performClick();
        assertEquals(Uri.parse(server.baseUrl() + "web/help"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void aLocaleChangeRenewsTheNotificationChannels() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // All channels are deleted first, so the assert can only pass if the locale-change
        // broadcast creates them again once the main looper runs it.
        for (NotificationChannel channel : manager.getNotificationChannels()) manager.deleteNotificationChannel(channel.getId());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.getNotificationChannels().isEmpty());
    }
}
