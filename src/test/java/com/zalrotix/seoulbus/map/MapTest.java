/*
 * Tests the map screen in its route, stop and nearby modes. Route and stop modes are reached by
 * opening a deep link and tapping the map button through mapFrom; nearby mode is started directly
 * with its extras. Private state of the map objects is read through the reflective field helper:
 * labels with their styles, ranks and tags, the route lines and the POI listener. The links handed
 * to other apps are drained from the application's started-activity queue by lastLink. Each test
 * gets a new AppHost with the server's clock pinned.
 */
package com.zalrotix.seoulbus.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import api.ApiUrls;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.kakao.vectormap.KakaoMap;
import com.kakao.vectormap.LatLng;
import com.kakao.vectormap.MapView;
import com.kakao.vectormap.label.Label;
import com.kakao.vectormap.route.RouteLineStyles;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.bus.BusInfoActivity;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.suggestion.nearby_busstop.SuggestionNearbyBusStopsActivity;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.ApiServer;
import util.ResourceUtils;

/**
 * The map in its three modes from their starters, on the map stand-in (its labels, lines and camera are read from
 * its plain state), the label selection and the links the buttons start.
 */
public class MapTest extends AppTest {
    private AppHost host;

    @Before
    public void at8() throws Exception {
        // Pins the server's clock to a fixed morning instant in the Seoul zone, handed to the
        // server as UTC.
        ApiServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 6, 2, 8, 0, 0, 0, ZoneId.of("Asia/Seoul")).toInstant(), ZoneOffset.UTC));
        // ApiUrls reads the server's address once per class loader, which the test classes share.
        ApiUrls.init();
        // A new host with no activity started; each test opens its own screen.
        host = new AppHost();
    }

    /** The map screen that the map button starts on the screen the link opens (a line's once its stops are in). */
    private MapActivity mapFrom(String uri) throws Exception {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        // The stop screen has no stop list, so the null check lets it pass at once. On the line
        // screen the wait goes on until more than two stop rows are laid out.
        host.await(() -> host.front().findViewById(R.id.expanded_map_button_wrap) != null
                && (host.front().findViewById(R.id.busstop_recyclerview) == null
                || ((ViewGroup) host.front().findViewById(R.id.busstop_recyclerview)).getChildCount() > 2));
        assertTrue(host.tap(R.id.expanded_map_button_wrap));
        // The map screen counts as ready once its address text is filled.
        host.await(() -> text(host.front(), R.id.address).length() > 0);
        return (MapActivity) host.front();
    }

    /**
     * getDeclaredField sees only the runtime class's own fields, not inherited ones, and
     * setAccessible opens private ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static KakaoMap map(Activity a) throws Exception {
        return (KakaoMap) field(a.findViewById(R.id.map_layout), "map");
    }

    private static Label label(Activity a, String id) throws Exception {
        // Looks the label up by id in the manager's layer; the nearby test relies on this giving
        // null once the label is gone.
        return map(a).getLabelManager().getLayer().getLabel(id);
    }

    private static MapController.MarkerData tag(Activity a, String id) throws Exception {
        return (MapController.MarkerData) label(a, id).getTag();
    }

    /** The zoom level from which the label shows. */
    private static int zoom(Activity a, String id) throws Exception {
        // Follows the label's styles field, then that object's styles array, and reads zoomLevel
        // from the first entry only.
        return (int) field(((Object[]) field(field(label(a, id), "styles"), "styles"))[0], "zoomLevel");
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view covers the whole window.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The panel's ids and direction. */
    private static String info(Activity a) {
        ViewGroup row = a.findViewById(R.id.additional_info_wrap);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Only TextView children count, joined by single spaces; other children are skipped.
            if (row.getChildAt(i) instanceof TextView) sb.append(sb.length() > 0 ? " " : "").append(((TextView) row.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    /** The last link the app handed to another app. */
    private static String lastLink() {
        String link = null;
        // Drains the queue and keeps only the last VIEW intent's data, so each call sees just the
        // links started since the previous call.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) link = i.getDataString();
        }
        return link;
    }

    private static void assertAt(Activity a, double lat, double lng) throws Exception {
        LatLng c = map(a).getCameraPosition().getPosition();
        assertEquals(lat, c.getLatitude(), 0.001);
        assertEquals(lng, c.getLongitude(), 0.001);
    }

    @Test
    public void routeModeFromTheLineScreenShowsTheServersRoute() throws Exception {
        MapActivity map = mapFrom("seoulbus://bus?lineid=1100001");
        // The route is drawn after the server answers, so the test waits for the layer's line list
        // to fill.
        host.await(() -> !((List<?>) field(map(map).getRouteLineManager().getLayer(), "lines")).isEmpty());
        assertEquals("472", text(map.findViewById(R.id.toolbar), R.id.title));
        assertEquals("신촌오거리.현대백화점", text(map, R.id.start_point));
        assertEquals("종각", text(map, R.id.end_point));
        // A label per stop; the start and the turning stop show from zoom 1, the others from 14.
        for (String id : List.of("11010012", "11010011", "11010010", "11010009", "11010008", "11010001", "11010003",
                "11010005", "11010007", "11010006")) {
            // Each listed stop, the start included, carries the small route type before any
            // selection; 11010004 is left out here, and only its point type and zoom are checked.
            assertEquals(MapController.MarkerData.MARKER_ON_ROUTE_SMALL_BUSSTOP, tag(map, id).getType());
        }
        assertEquals(MapController.MarkerData.POINT_TYPE_START, tag(map, "11010012").getPointType());
        assertEquals(MapController.MarkerData.POINT_TYPE_END, tag(map, "11010004").getPointType());
        assertEquals(1, zoom(map, "11010004"));
        assertEquals(14, zoom(map, "11010006"));
        // The server's polyline through the 11 stops, in the trunk line colour.
        Object segment = ((Object[]) field(((List<?>) field(map(map).getRouteLineManager().getLayer(), "lines")).get(0), "segments"))[0];
        assertEquals(11, ((List<?>) field(segment, "points")).size());
        // The colour comes from the type code "0101", which ModelJsonTest checks as the type of
        // the bus named 472.
        assertEquals(ResourceUtils.getRouteColor("0101"), field(((RouteLineStyles) field(segment, "styles")).getStyles()[0], "color"));
        // The camera fits the stops; the address is the region of its centre.
        assertAt(map, 37.5634, 126.9598);
        assertEquals("서울특별시 마포구 아현동", text(map, R.id.address));

        assertTrue(host.tap(R.id.kakao_map_button));
        // lastLink consumes the queue, so this is the link the map-app button just started.
        assertEquals("kakaomap://transitInfo?id=1100001&type=busline&viewtype=map&referrer=kakaobus", lastLink());
        assertTrue(host.tap(R.id.info));
        assertEquals(BusInfoActivity.class, host.front().getClass());
    }

    @Test
    public void aRouteLabelIsSelectedByTheFirstTapAndOpensTheStopOnTheSecond() throws Exception {
        MapActivity map = mapFrom("seoulbus://bus?lineid=1100001");
        MapView view = map.findViewById(R.id.map_layout);
        // The first click selects: the label switches to the big type, its rank is raised to 2 and
        // the panel names the stop.
        assertTrue(view.performLabelClick("11010012"));
        assertEquals(MapController.MarkerData.MARKER_ON_ROUTE_BIG_BUSSTOP, tag(map, "11010012").getType());
        assertEquals(2L, field(label(map, "11010012"), "rank"));
        assertEquals("신촌오거리.현대백화점", text(map.findViewById(R.id.main_info_wrap), R.id.title));

        // Selecting another stop gives the start its own style back, also after its second selection.
        view.performLabelClick("11010001");
        assertEquals(1, zoom(map, "11010012"));
        view.performLabelClick("11010012");
        // Selecting and deselecting again checks that the restore also holds on the second round:
        // small type, zoom 1 and rank 1.
        view.performLabelClick("11010001");
        assertEquals(MapController.MarkerData.MARKER_ON_ROUTE_SMALL_BUSSTOP, tag(map, "11010012").getType());
        assertEquals(1, zoom(map, "11010012"));
        assertEquals(1L, field(label(map, "11010012"), "rank"));
        assertEquals("광화문", text(map.findViewById(R.id.main_info_wrap), R.id.title));
        // The camera follows the selected stop to the same point that stop mode shows.
        assertAt(map, 37.5715, 126.9769);

        // A click on the already selected label opens the stop screen.
        view.performLabelClick("11010001");
        host.await(() -> host.front() instanceof BusStopDetailActivity);
        assertEquals("광화문", text(host.front(), R.id.large_busstop_name));
    }

    @Test
    public void aRecreatedMapGetsBackItsSelectionAndCameraAndOpensWithoutThemWhenSavedEarly() throws Exception {
        MapActivity map = mapFrom("seoulbus://bus?lineid=1100001");
        MapView view = map.findViewById(R.id.map_layout);
        view.performLabelClick("11010001");
        // The visible centre is read from the map before saving, to compare with the recreated
        // camera.
        LatLng centre = map(map).fromScreenPoint(view.getWidth() / 2, view.getHeight() / 2);
        Bundle saved = new Bundle();
        map.onSaveInstanceState(saved);
        // setup(saved) runs the lifecycle up to resume with the bundle, as on recreation.
        MapActivity again = Robolectric.buildActivity(MapActivity.class, map.getIntent()).setup(saved).get();
        // The labels are rebuilt later, so the test waits for this stop's tag.
        host.await(() -> tag(again, "11010001") != null);
        assertEquals(MapController.MarkerData.MARKER_ON_ROUTE_BIG_BUSSTOP, tag(again, "11010001").getType());
        assertEquals("광화문", text(again.findViewById(R.id.main_info_wrap), R.id.title));
        assertAt(again, centre.getLatitude(), centre.getLongitude());

        // Saved before the map was ready: the route opens as new.
        Bundle early = new Bundle();
        // Only create runs before saving, so the state is saved before the map is ready.
        Robolectric.buildActivity(MapActivity.class, map.getIntent()).create().saveInstanceState(early);
        MapActivity fresh = Robolectric.buildActivity(MapActivity.class, map.getIntent()).setup(early).get();
        host.await(() -> map(fresh) != null);
        assertEquals("신촌오거리.현대백화점", text(fresh, R.id.start_point));
        // The camera is at the same centre the route fitted to in the first test, so nothing of
        // the selection came back.
        assertAt(fresh, 37.5634, 126.9598);
    }

    @Test
    public void stopModeFromTheStopScreenShowsThePinRoadviewAndMapAppLinks() throws Exception {
        MapActivity map = mapFrom("seoulbus://busstop?stopid=11010001");
        assertEquals("광화문", text(map.findViewById(R.id.toolbar), R.id.title));
        assertEquals("01001 (종로1가 방면)", info(map));
        assertAt(map, 37.5715, 126.9769);
        // This stop's region has no Jeju button; the last block of this test shows the opposite
        // case.
        assertEquals(View.GONE, map.findViewById(R.id.jeju_bus_location_wrap).getVisibility());

        assertTrue(host.tap(R.id.roadview));
        assertEquals(View.VISIBLE, map.findViewById(R.id.roadview_toolbar).getVisibility());
        assertTrue(host.tap(R.id.kakaomap_roadview_button));
        // Only the prefix is compared; the pan value is left unchecked.
        assertTrue(lastLink().startsWith("kakaomap://roadview?id=P11010001&pan="));
        // Back first leaves the roadview and brings the normal toolbar back, while the screen
        // itself stays.
        map.onBackPressed();
        assertEquals(View.VISIBLE, map.findViewById(R.id.toolbar).getVisibility());

        // The pin opens the stop at once.
        assertTrue(((MapView) map.findViewById(R.id.map_layout)).performLabelClick("label-1"));
        host.await(() -> host.front() instanceof BusStopDetailActivity);
        assertEquals("광화문", text(host.front(), R.id.large_busstop_name));

        // A stop in region "N" has the Jeju button.
        mapFrom("seoulbus://busstop?stopid=40010001");
        assertTrue(host.tap(R.id.jeju_bus_location_wrap));
        assertEquals("kakaomap://transitInfo?id=40010001&type=busstop&layer=jejubus&referrer=kakaobus", lastLink());
    }

    @Test
    public void theLocationButtonMovesTheMapToTheOwnLocation() throws Exception {
        // Terms and permission are set before the map opens, so the button can ask for the
        // position.
        UserSession.instance.setLocationTermsAccepted(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = mapFrom("seoulbus://busstop?stopid=11010001");
        assertTrue(host.tap(R.id.current_location_button));
        AppHost.fix(37.5665, 126.9780);
        // The stop sits at 37.5715, so a latitude below 37.57 shows the camera has moved toward
        // the supplied position at 37.5665.
        host.await(() -> map(map).getCameraPosition().getPosition().getLatitude() < 37.57);
        assertAt(map, 37.5665, 126.9780);
    }

    @Test
    public void nearbyModeShowsTheFirstStopAndSelectsABusStopPoi() throws Exception {
        // The stops within radius 300 of the first stop's coordinates are fetched straight from
        // the server and passed unchanged as the EPNS extra, with EMM 3.
        String stops = new String(new URL(server.baseUrl() + "api/nearby/stops?x=126.9769&y=37.5715&radius=300").openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        host.start(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("EMM", 3).putExtra("EPNS", stops));
        host.await(() -> text(host.front(), R.id.address).length() > 0);
        MapActivity map = (MapActivity) host.front();
        assertEquals("주변 정류장", text(map.findViewById(R.id.toolbar), R.id.title));
        // label-1 is the pin on the first stop of that answer.
        assertEquals("11010001", tag(map, "label-1").getBusStop().getId());
        assertEquals("서울특별시 종로구 세종로", text(map, R.id.address));

        // The map's bus-stop place across the road: fetched from the server, pinned and shown in the panel.
        KakaoMap km = map(map);
        ((KakaoMap.OnPoiClickListener) field(km, "poiClickListener")).onPoiClicked(km, LatLng.from(37.5712, 126.9765), "BUS_STOP", "11010002");
        host.await(() -> info(map).equals("01002 (서대문 방면)"));
        assertEquals("01002 (서대문 방면)", info(map));
        // Showing the new place removes the first stop's pin.
        assertNull(label(map, "label-1"));
        assertTrue(host.tap(R.id.route_finding_button));
        // The route link names the newly shown stop as sid.
        assertTrue(lastLink().startsWith("kakaomap://route?by=publictransit&stype=busstop&sid=11010002&sp="));

        assertTrue(host.tap(R.id.nearby_button));
        assertEquals(SuggestionNearbyBusStopsActivity.class, host.front().getClass());
    }
}
