package com.zalrotix.seoulbus.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import api.ApiUrls;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.login.LocationTermsPopupActivity;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import prefs.AppPreferences;
import stubserver.ApiServer;

/** A bus line from its deep link: stops, buses, info, search in the line, nearby stops. */
@Config(qualifiers = "ko-h1600dp")
public class BusDetailTest extends AppTest {

    /** ApiUrls reads the server's address once per JVM; this class has a server of its own (see report). */
    @BeforeClass
    public static void urlsOfThisServer() {
        ApiUrls.init();
    }

    /** The server's clock at that time of Monday 2 June 2025 in Seoul. */
    private static void at(String time) {
        // A fixed Clock makes every server answer repeatable. The Seoul wall time is turned into
        // an instant first; reading it in UTC leaves that instant unchanged.
        ApiServer.setClock(Clock.fixed(LocalDateTime.parse("2025-06-02T" + time)
                .atZone(ZoneId.of("Asia/Seoul")).toInstant(), ZoneOffset.UTC));
    }

    /** Lets the app's clock run a second, the server's answers come back, and the screen settle. */
    private static void settle(AppHost host) throws Exception {
        // Each round gives the app one second and then about 800 ms of real waiting. The sleeps
        // give the server's threads time to answer, and each idle delivers whatever has reached
        // the main looper, which Robolectric does not run on its own.
        for (int n = 0; n < 2; n++) {
            host.run(1);
            for (int i = 0; i < 8; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        host.run(1);
    }

    private static Activity open(AppHost host, String query) throws Exception {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("seoulbus://bus?" + query)));
        settle(host);
        // Fails early, before any view lookups, if the link was routed to another screen.
        assertEquals(BusDetailActivity.class, host.front().getClass());
        return host.front();
    }

    private static int[] span(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // Gives the view's vertical extent in window coordinates as [top, bottom); vertical
        // position is the only axis needed to match bus icons to stop rows.
        return new int[] {xy[1], xy[1] + v.getHeight()};
    }

    /** The shown text of a bus's info. */
    private static String info(View bus) {
        TextView big = bus.findViewById(R.id.vehicle_info_big);
        // Whichever of the two info views is shown supplies the text; the small one is used
        // whenever the big one is not shown.
        return (big.isShown() ? big : (TextView) bus.findViewById(R.id.vehicle_info_small)).getText().toString();
    }

    private static String row(View r) {
        return ((TextView) r.findViewById(R.id.busstop_name)).getText() + " | " + ((TextView) r.findViewById(R.id.busstop_info)).getText();
    }

    /** The stop names top to bottom; each bus as "stop of the row its icon sits on: its info" into buses. */
    private static List<String> stops(Activity a, List<String> buses) {
        RecyclerView list = a.findViewById(R.id.busstop_recyclerview);
        ViewGroup vehicles = a.findViewById(R.id.location_view);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) { // row 0: the blank header
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.busstop_name)).getText().toString();
            out.add(name);
            int[] row = span(list.getChildAt(i));
            // Only rows currently laid out by the RecyclerView take part, so a bus beside an
            // off-screen stop is not reported.
            for (int b = 0; b < vehicles.getChildCount(); b++) {
                int[] icon = span(vehicles.getChildAt(b).findViewById(R.id.bus_image));
                // The icon's vertical midpoint is tested against a half-open row range, so an icon
                // straddling two adjacent rows counts for at most one. For example, a row spanning
                // 200 to 300 and an icon from 280 to 310 give a midpoint of 295, which places the
                // bus on that row.
                int mid = (icon[0] + icon[1]) / 2;
                if (mid >= row[0] && mid < row[1]) buses.add(name + ": " + info(vehicles.getChildAt(b)));
            }
        }
        return out;
    }

    /** The rows highlighted as found, top to bottom; the current one marked "> ". */
    private static List<String> found(Activity a) {
        RecyclerView list = a.findViewById(R.id.busstop_recyclerview);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Rows whose background is not a plain ColorDrawable are read as colour 0 and treated
            // as not highlighted.
            int color = r.getBackground() instanceof ColorDrawable ? ((ColorDrawable) r.getBackground()).getColor() : 0;
            // The current colour is checked first, so the current result gets the marker and is
            // not also listed as an ordinary match.
            if (color == a.getColor(R.color.bus_detail_search_current)) out.add("> " + row(r));
            else if (color == a.getColor(R.color.bus_detail_search_match)) out.add(row(r));
        }
        return out;
    }

    /** "n of m" of the result navigator, with its previous/next buttons' states. */
    private static String navigator(Activity a) {
        // For example, "1 of 2 >" means the first of two results, with previous disabled and next
        // enabled.
        return ((TextView) a.findViewById(R.id.current_occurrence)).getText() + " of "
                + ((TextView) a.findViewById(R.id.total_occurrence)).getText()
                + (a.findViewById(R.id.previous_search_result_button).isEnabled() ? " <" : "")
                + (a.findViewById(R.id.next_search_result_button).isEnabled() ? " >" : "");
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void deepLinkShowsTheStopsTheBusesTheServerPlacedAndTheLineInfo() throws Exception {
        at("04:38:11"); // the day's first 472 waits at its 4th stop; the next leaves at 04:39
        AppHost host = new AppHost();
        // The region list that an earlier start fetched, which names the line's region.
        GlobalApplication.getInstance().fetchAppCheck();
        // Opening the line before this value is stored would race the fetch that supplies the
        // region name asserted below.
        host.await(() -> AppPreferences.getRegionInfo() != null);
        Activity line = open(host, "lineid=1100001&stopid=11010001&order=6");
        assertEquals("472", text(line, R.id.expanded_large_bus_name));
        assertEquals("서울 서대문구 간선버스", text(line, R.id.expanded_bus_type));
        assertEquals("신촌오거리.현대백화점", text(line, R.id.start_point));
        assertEquals("종각", text(line, R.id.end_point));
        List<String> buses = new ArrayList<>();
        assertEquals(Arrays.asList("신촌오거리.현대백화점", "이대역", "아현역", "충정로역", "서대문역", "광화문", "종로1가", "종각",
                "시청앞", "숭례문", "서울역버스환승센터"), stops(line, buses));
        // Only the first bus is running at this time, so exactly one icon overlaps a row; its info
        // text spans two lines.
        assertEquals(Arrays.asList("충정로역: 1001 보통\n저상"), buses);
        // An unchanged line must not raise the route-change toast.
        assertFalse(ShadowToast.showedToast(line.getString(R.string.route_changed)));

        // Moving the clock past the 04:39 departure and tapping the refresh button should bring in
        // the second bus and move the first one on.
        at("04:41:00");
        assertTrue(host.tap(R.id.fab_background));
        settle(host);
        buses.clear();
        stops(line, buses);
        // The first bus has moved on from 충정로역 to 서대문역, and the second bus now shows at 이대역.
        assertEquals(Arrays.asList("이대역: 1002 보통", "서대문역: 1001 보통\n저상"), buses);

        assertTrue(host.tap(R.id.expanded_info_button_wrap));
        // Tapping the info button brings BusInfoActivity to the front, and its fields are read
        // directly from that activity.
        Activity info = host.front();
        assertEquals(BusInfoActivity.class, info.getClass());
        assertEquals("평일 04:30~23:00, 토요일 04:40~22:50, 일요일·공휴일 05:00~22:30", text(info, R.id.service_hours_at_start_point));
        assertEquals("평일 04:46~23:16, 토요일 04:56~23:06, 일요일·공휴일 05:16~22:46", text(info, R.id.service_hours_at_turning_point));
        assertEquals("평일 6~9분, 토요일 8~10분, 일요일·공휴일 10~12분", text(info, R.id.intervals));
        assertEquals("신촌오거리.현대백화점 - 충정로역 - 종각 - 시청앞", text(info, R.id.main_stops));
    }

    @Test
    public void theBusesKeepTheirHeightWhenTheyAreFetchedAgain() throws Exception {
        at("04:41:00");
        AppHost host = new AppHost();
        Activity line = open(host, "lineid=1100001");
        View buses = line.findViewById(R.id.location_view);
        // The height is read from the layout params, not the measured size, so a refetch that
        // rewrote those params would change the compared value.
        int height = buses.getLayoutParams().height;
        assertTrue(host.tap(R.id.fab_background));
        settle(host);
        assertEquals(height, buses.getLayoutParams().height);
    }

    @Test
    public void searchInTheLineStepsThroughItsMatchesAndToastsWhenNoneIsOnTheLine() throws Exception {
        AppHost host = new AppHost();
        Activity line = open(host, "lineid=1100003");
        // The dummy bar is tapped first so that the real search field is shown before text goes
        // into it.
        assertTrue(host.tap(R.id.dummy_search_query));
        EditText query = line.findViewById(R.id.search_query);
        query.setText("효자");
        // Firing IME_ACTION_SEARCH stands in for the keyboard's search key; run(1) then lets the
        // navigator update.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(1);
        // Two stops share the name 효자동 and number 01-006 but face opposite directions. The first
        // is current, so only next is enabled.
        assertEquals("1 of 2 >", navigator(line));
        assertEquals(Arrays.asList("> 효자동 | 01-006 | 청운동 방면", "효자동 | 01-006 | 경복궁 방면"), found(line));
        assertTrue(host.tap(R.id.next_search_result_button));
        assertEquals("2 of 2 <", navigator(line));
        assertEquals(Arrays.asList("효자동 | 01-006 | 청운동 방면", "> 효자동 | 01-006 | 경복궁 방면"), found(line));
        // Previous returns to the first result and restores the starting navigator state.
        assertTrue(host.tap(R.id.previous_search_result_button));
        assertEquals("1 of 2 >", navigator(line));

        query.setText("종각");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(line.getString(R.string.busline_detail_no_search_result), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearbyShowsAtMostFourStopsOfTheFirstRadiusThatHasAnyNearestFirst() throws Exception {
        // Terms and fine-location permission are set up front so that the nearby button goes
        // straight to a location lookup.
        UserSession.instance.setLocationTermsAccepted(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = new AppHost();
        Activity line = open(host, "lineid=1100003");

        // Both 광화문 stops are within 500 m; 시청앞 and 경복궁 at about 590 m are left out.
        assertTrue(host.tap(R.id.nearby_stop_button));
        // The fix is given after the tap; settle then lets the stop lookup and the address answer
        // arrive.
        AppHost.fix(37.5710, 126.9765);
        settle(host);
        // The address is split across two views, which are read together.
        assertEquals("종로구 세종로 주변", text(line, R.id.address) + text(line, R.id.address_postfix));
        assertEquals("1 of 2 >", navigator(line));
        // found lists rows in line order, so the nearest stop, marked current, can sit below
        // another match.
        assertEquals(Arrays.asList("광화문 | 01-001 | 경복궁 방면", "> 광화문 | 01-002 | 시청앞 방면"), found(line));

        // Nothing within 700 m: the six stops within 1000 m, cut to the nearest four.
        assertTrue(host.tap(R.id.cancel_nearby));
        assertTrue(host.tap(R.id.nearby_stop_button));
        AppHost.fix(37.5748, 126.9666);
        settle(host);
        // The current marker sits on the first row here because that 경복궁 stop is the nearest of
        // the four.
        assertEquals("1 of 4 >", navigator(line));
        assertEquals(Arrays.asList("> 경복궁 | 01-005 | 효자동 방면", "효자동 | 01-006 | 청운동 방면", "경복궁 | 01-005 | 광화문 방면",
                "광화문 | 01-002 | 시청앞 방면"), found(line));

        assertTrue(host.tap(R.id.cancel_nearby));
        assertTrue(host.tap(R.id.nearby_stop_button));
        // A position with no stop of this line within the largest radius gives the no-nearby
        // toast, and the dummy_wrap view is expected to be shown.
        AppHost.fix(37.5701, 127.0100);
        settle(host);
        assertEquals(line.getString(R.string.busline_detail_no_nearby_result), ShadowToast.getTextOfLatestToast());
        assertTrue(line.findViewById(R.id.dummy_wrap).isShown());
    }

    @Test
    public void nearbyWithoutTermsPermissionOrLocationServiceSaysWhatIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        Activity line = open(host, "lineid=1100003");
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // -1 is PackageManager.PERMISSION_DENIED, given for both requested permissions.
        int[] denied = {-1, -1};

        assertTrue(host.tap(R.id.nearby_stop_button));
        // Without accepted location terms, the button opens the terms popup instead of asking for
        // permissions; finishing the popup returns to the line screen.
        assertEquals(LocationTermsPopupActivity.class, host.front().getClass());
        host.front().finish();
        host.run(1);

        UserSession.instance.setLocationTermsAccepted(true);
        assertTrue(host.tap(R.id.nearby_stop_button));
        // Once the terms are accepted, the tap asks for coarse and fine location together, in that
        // order.
        assertEquals(Arrays.asList(location), Arrays.asList(shadowOf(line).getLastRequestedPermission().requestedPermissions));
        // With no rationale flag set, the denial leads to the settings dialog checked next.
        line.onRequestPermissionsResult(18, location, denied); // denied for good
        host.run(1);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(line.getString(R.string.location_permission_content), dialog.getContentView().getText().toString());
        // The dialog's positive button sends the user to this app's details page in system
        // settings.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Setting the rationale flag for both permissions makes the next denial show the
        // permission-denied toast instead of the dialog.
        for (String p : location) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        assertTrue(host.tap(R.id.nearby_stop_button));
        line.onRequestPermissionsResult(18, location, denied); // denied this time
        host.run(1);
        assertEquals(line.getString(R.string.permission_denied_error), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(location);
        // With permissions granted but location switched off, the tap suggests turning location on
        // and opens the location settings screen.
        shadowOf(locationManager()).setLocationEnabled(false);
        assertTrue(host.tap(R.id.nearby_stop_button));
        assertEquals(line.getString(R.string.suggest_turn_on_location_service), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
