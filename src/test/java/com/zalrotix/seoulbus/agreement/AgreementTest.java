/*
 * Tests the terms screen shown at start to a signed-in user. signedInStart signs in from the
 * drawer, posts an agreement to term 1 straight to the stub server and relaunches; terms and check
 * read and tick the list's rows by child index; serverTerms reads back what the server stored. The
 * test checks which terms are listed, that agree waits for the required term, what is stored
 * afterwards, and that a relaunch lists only the optional term that comes back, now with a close
 * button.
 */
package com.zalrotix.seoulbus.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.main.MainActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The terms of the server that a signed-in user agrees to when the app starts. */
@Config(qualifiers = "ko")
public class AgreementTest extends AppTest {

    /**
     * Signs in from the drawer as a user who agreed to the service terms only (on another device), then starts
     * the app again as its user would.
     */
    private static AppHost signedInStart() throws Exception {
        // Starts from a new process so nothing of an earlier session carries into the sign-in.
        newProcess();
        AppHost host = AppHost.launch();
        host.tap(R.id.start_button);
        host.tap(R.id.account_info_wrap);
        host.tap(R.id.kakao_account_login_button);
        host.settle();
        // The agreement is sent with the session's token behind the app's back, so only the next
        // launch sees it: term 1 is then already agreed and left out of the list.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/terms").openConnection();
        c.setRequestProperty("AuthToken", UserSession.instance.getAuthToken());
        c.setDoOutput(true);
        c.getOutputStream().write("[{\"termsMetaId\":1,\"agreeType\":\"AGREE\"}]".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        // A second launch in the same process stands for the user opening the app again; the terms
        // screen comes up then.
        AppHost again = AppHost.launch();
        again.settle();
        return again;
    }

    /** "[필수] 서비스 이용약관 x" per row, x when checked. */
    private static String terms(AppHost host) {
        // getChildCount counts only laid-out rows, so a list taller than the screen would be read
        // short.
        RecyclerView list = host.front().findViewById(R.id.recycler_view);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            sb.append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(((CheckBox) row.findViewById(R.id.check_box)).isChecked() ? " x" : "").append('\n');
        }
        return sb.toString();
    }

    /**
     * row is a child index from the top: 0 is the required term and 1 the location term in the
     * list checked above.
     */
    private static void check(AppHost host, int row) {
        RecyclerView list = host.front().findViewById(R.id.recycler_view);
        list.getChildAt(row).findViewById(R.id.check_box).performClick();
    }

    /** The server's record of the user's agreements. */
    private static String serverTerms() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/terms").openConnection();
        c.setRequestProperty("AuthToken", UserSession.instance.getAuthToken());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void requiredTermsAreAgreedOnTheServerAndAnOpenOptionalOneComesBackClosable() throws Exception {
        AppHost host = signedInStart();
        assertEquals(AgreementActivity.class, host.front().getClass());
        assertEquals("[필수] 개인정보 수집 및 이용\n[선택] 위치기반서비스 이용약관\n[선택] 이벤트 알림 수신\n", terms(host));
        View agree = host.front().findViewById(R.id.agree_button);
        assertFalse(agree.isEnabled());
        assertEquals(View.GONE, host.front().findViewById(R.id.close_button).getVisibility());

        // Ticking only the optional location term leaves agree disabled; ticking required row 0
        // enables it.
        check(host, 1);
        assertFalse(agree.isEnabled());
        check(host, 0);
        assertTrue(agree.isEnabled());
        assertTrue(host.tap(R.id.agree_button));
        host.settle();
        assertEquals(MainActivity.class, host.front().getClass());
        String stored = serverTerms();
        // Reads ids 1 to 4 in the order the server lists them: 1 to 3 stored as AGREE and 4 as
        // DISAGREE, so the event term left unticked is recorded as a refusal rather than left out.
        assertTrue(stored, stored.matches(".*\"id\":1,.*?\"userTerms\":\\{\"agreeType\":\"AGREE\".*\"id\":2,.*?\"userTerms\":\\{\"agreeType\":\"AGREE\""
                + ".*\"id\":3,.*?\"userTerms\":\\{\"agreeType\":\"AGREE\".*\"id\":4,.*?\"userTerms\":\\{\"agreeType\":\"DISAGREE\".*"));
        // The location term's agreement is also kept in the app's own preferences.
        assertTrue(prefs.Preferences.isLocationTermAgreed());

        // The optional term that is always shown again: only it is listed, and closing goes on to home.
        AppHost next = AppHost.launch();
        next.settle();
        // The event term is listed again though it was refused, and the close button that was
        // hidden while a required term was open now shows.
        assertEquals("[선택] 이벤트 알림 수신\n", terms(next));
        assertEquals(View.VISIBLE, next.front().findViewById(R.id.close_button).getVisibility());
        assertTrue(next.tap(R.id.close_button));
        assertEquals(MainActivity.class, next.front().getClass());
    }
}
