package com.zalrotix.seoulbus.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.bus.BusInfoActivity;
import com.zalrotix.seoulbus.busstop.BusStopDetailActivity;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.common.DensityUtil;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import com.zalrotix.seoulbus.common.widget.CompassButton;
import com.zalrotix.seoulbus.home.KakaoMapRouteFindingButton;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.FirstLastTime;
import com.zalrotix.seoulbus.model.domain.Interval;
import com.zalrotix.seoulbus.model.domain.Region;
import com.zalrotix.seoulbus.model.domain.RoadViewInfo;
import com.zalrotix.seoulbus.suggestion.nearby_busstop.SuggestionNearbyBusStopsActivity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.tiara.data.Click;
import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.LatLng;
import com.kakao.vectormap.MapView;
import com.kakao.vectormap.label.Label;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import util.JsonUtil;
import util.PackageUtils;
import util.ResourceUtils;
import util.ToastUtils;

import api.BusStopApi;

import callback.ArrivalCallback;

import java.util.List;

import mapview.MapViewCallback;

import prefs.AppPreferences;

public class MapActivity extends BaseActivity implements MapViewCallback {

    /**
     * Floating route-finding button; showRouteFindingButton decides per call whether it expands
     * with animation or collapses, and road-view mode hides it.
     */
    private KakaoMapRouteFindingButton routeFindingButton = null;
    /**
     * Selects what the screen was opened for; the int code is what travels through the intent
     * extra read in restoreState.
     */
    public enum MapMode {
        NO_MODE(0),
        BUS_ROUTE(1),
        BUSSTOP(2),
        NEARBY(3);

        public final int code;

        MapMode(int code) {
            this.code = code;
        }

        /**
         * Linear scan over the constants; any code with no match falls back to NO_MODE, e.g.
         * fromCode(7) yields NO_MODE rather than throwing.
         */
        public static MapMode fromCode(int code) {
            for(MapMode m : MapMode.values()) {
                if(m.code == code) {
                    return m;
                }
            }
            return NO_MODE;
        }
    }

    /**
     * Tracks the location button's state; updateLocationIcon maps each value to a distinct icon.
     */
    public enum LocationState {
        OFF(0),
        ON_WAIT_FOR_LOCATION_FIX(1),
        ON_LOCATION_AVAILABLE(2);

        public final int code;

        LocationState(int code) {
            this.code = code;
        }
    }

    /**
     * Set first from the intent and then possibly overwritten by saved state; NO_MODE leaves every
     * mode-specific toolbar branch in onInitCreated untaken.
     */
    private MapMode mode = MapMode.NO_MODE;
    /**
     * Reset to OFF on pause and only redrawn on the next resume or location callback.
     */
    private LocationState locationState = LocationState.OFF;

    private ViewGroup toolbar = null;
    private ViewGroup roadviewToolbar = null;
    private ViewGroup panelWrap = null;
    private TextView addressText = null;
    private ViewGroup currentLocationButton = null;
    private ImageView roadviewImage = null;
    private CompassButton compassButton = null;
    private MapView mapView = null;
    /**
     * Read by onConfigurationChanged to choose the bottom map padding and checked first in
     * showInfoPanel; set to true again when the panel's slide-in ends.
     */
    private boolean infoPanelShown = true;

    /**
     * Created first in onInitCreated because restoreState already calls setSavedState on it.
     */
    private MapController mapController = null;

    /**
     * Filled in BUSSTOP and NEARBY modes; in NEARBY it is the first stop of the list passed in the
     * extras.
     */
    private BusStop selectedBusStop = null;
    private Bus selectedBus = null;
    private List<BusStop> routeStops = null;

    /**
     * Whole extras bundle of a NEARBY launch, forwarded unchanged when the nearby-list button
     * opens the list screen.
     */
    private Bundle nearbyExtras = null;
    private ViewGroup jejuBusWrap = null;

    /**
     * 카카오맵 길찾기 버튼을 노출하고, 특정 값일 때는 지연 후 애니메이션을 동작한다.
     */
    private void showRouteFindingButton(){
        // The launch count, not an app version, is what selects the animated path below.
        int currentVersion = AppPreferences.getLaunchCount();

        routeFindingButton.setVisibility(View.VISIBLE);
        // Only these four exact values take the animated path. Every other value calls
        // collapse() directly.
        if(currentVersion == 1 || currentVersion == 5|| currentVersion == 10 || currentVersion == 20){
            routeFindingButton.expand(2000L);
        } else {
            routeFindingButton.collapse();
        }

    }

    /**
     * Builds one separator image sized from the divider dimensions; the info-panel builders insert
     * it between text items.
     */
    private ImageView createDividerView() {
        ImageView dividerView = new ImageView(this);
        dividerView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.divider_width),
                        getResources().getDimensionPixelSize(R.dimen.divider_height)));
        dividerView.setScaleType(ImageView.ScaleType.FIT_XY);
        dividerView.setImageResource(R.drawable.ico_conbar);
        return dividerView;
    }

    /**
     * Builds a single-line text item that ends with an ellipsis when too long, using the given sp
     * size and color resource.
     */
    private TextView createInfoTextView(String text, int textSizeSp, int colorId) {
        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setTextColor(ResourceUtils.getColor(colorId));
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        return textView;
    }

    /**
     * Builds the interval label from peak and off-peak strings; both must parse as integers when
     * non-empty. Example: peak "5", off-peak "10" gives "5~" plus the minutes plural for 10; peak
     * "" and off-peak "8" copies 8 into both and gives the plural for 8 alone.
     */
    private String formatIntervalText(String peakInterval, String nonPeakInterval) {
        if (TextUtils.isEmpty(peakInterval) && TextUtils.isEmpty(nonPeakInterval)) {
            return "";
        }

        // When only one side is present it is copied to the other, so the equality test below
        // picks the single-value form.
        if (TextUtils.isEmpty(peakInterval) && !TextUtils.isEmpty(nonPeakInterval)) {
            peakInterval = nonPeakInterval;
        } else if (TextUtils.isEmpty(nonPeakInterval) && !TextUtils.isEmpty(peakInterval)) {
            nonPeakInterval = peakInterval;
        }

        // This is a string comparison, so "05" and "5" count as different and take the range form.
        if (TextUtils.equals(peakInterval, nonPeakInterval)) {
            return ResourceUtils.getQuantityString(R.plurals.minutes, Integer.valueOf(nonPeakInterval), Integer.valueOf(nonPeakInterval));
        } else {
            return peakInterval + "~" + ResourceUtils.getQuantityString(R.plurals.minutes, Integer.valueOf(nonPeakInterval), Integer.valueOf(nonPeakInterval));
        }

    }

    /**
     * Reads mode and selection from the intent, then lets a saved instance state override the mode
     * and seed the controller. Any exception while reading the intent clears the selection and
     * finishes the activity.
     */
    private void restoreState(Bundle savedInstanceState) {
        try {
            Intent intent = getIntent();
            // A missing "EMM" extra defaults to NO_MODE's code.
            mode = MapMode.fromCode(intent.getIntExtra("EMM", MapMode.NO_MODE.code));

            switch (mode) {
                case BUS_ROUTE:
                    selectedBus = JsonUtil.fromJson(intent.getStringExtra("EB"), Bus.class);
                    routeStops = JsonUtil.fromJsonList(JsonUtil.JsonMode.COMMON,
                            intent.getStringExtra("ESBL"),
                            new TypeReference<List<BusStop>>(){});
                    break;
                case BUSSTOP:
                    selectedBusStop = JsonUtil.fromJson(intent.getStringExtra("EBS"), BusStop.class);
                    break;
                case NEARBY:
                    // A NEARBY launch without extras or with an empty stop list throws here and
                    // ends in the outer catch, which finishes the screen.
                    nearbyExtras = intent.getExtras();
                    selectedBusStop = JsonUtil.fromJsonList(
                            JsonUtil.JsonMode.COMMON,
                            nearbyExtras.getString("EPNS", null), new TypeReference<List<BusStop>>(){}).get(0);
                    break;
                default:
                    break;
            }

            // A fresh launch stops here, so only a recreated activity uses the saved map state.
            if(savedInstanceState == null) {
                return;
            }

            SavedMapState savedState = null;
            // A malformed saved string is swallowed so the activity continues with the intent's
            // values instead of finishing.
            try {
                savedState = JsonUtil.fromJson(
                        savedInstanceState.getString("ESMS", null),
                        SavedMapState.class);
            } catch (Exception e) {
            }
            if(savedState != null) {
                // The saved mode wins over the intent's mode.
                mode = savedState.getMode();
                mapController.setSavedState(savedState);
            }
        } catch(Exception e) {
            // The selection is cleared before finishing, so later callbacks see null rather than a
            // partly parsed object.
            selectedBusStop = null;
            selectedBus = null;
            finish();
        }
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_map;
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // Must be built before restoreState, which passes any saved state to it.
        mapController = new MapController(this);
        restoreState(savedInstanceState);
        // Map init runs after restoreState, so any saved state has already been given to the
        // controller.
        mapController.initMap();
        mapController.setCompassButton(compassButton);
        bindClickListeners();

        // BUSSTOP and BUS_ROUTE hide the nearby-list button and use the map-button filler, while
        // NEARBY shows the button and uses the option filler instead.
        if(mode == MapMode.BUSSTOP) {
            setBusStopTitle(selectedBusStop);
            mapController.setInitialStop(selectedBusStop);
            toolbar.findViewById(R.id.nearby_button).setVisibility(View.GONE);
            toolbar.findViewById(R.id.kakao_map_button_right_padding).setVisibility(View.VISIBLE);

            toolbar.findViewById(R.id.dummy_option_and_kakaomap_button_filler).setVisibility(View.GONE);
            toolbar.findViewById(R.id.dummy_kakaomap_button_filler).setVisibility(View.VISIBLE);
        } else if(mode == MapMode.BUS_ROUTE) {
            setBusTitle(selectedBus);

            toolbar.findViewById(R.id.nearby_button).setVisibility(View.GONE);
            toolbar.findViewById(R.id.kakao_map_button_right_padding).setVisibility(View.VISIBLE);

            toolbar.findViewById(R.id.dummy_option_and_kakaomap_button_filler).setVisibility(View.GONE);
            toolbar.findViewById(R.id.dummy_kakaomap_button_filler).setVisibility(View.VISIBLE);

            mapController.setBusRoute(selectedBus, routeStops);
        } else if(mode == MapMode.NEARBY) {
            toolbar.findViewById(R.id.nearby_button).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.kakao_map_button_right_padding).setVisibility(View.GONE);

            toolbar.findViewById(R.id.dummy_option_and_kakaomap_button_filler).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.dummy_kakaomap_button_filler).setVisibility(View.GONE);

            setTitleText(ResourceUtils.getString(R.string.nearby_stops_card_title));
            mapController.setInitialStop(selectedBusStop);
            mapController.setNearbyMode(true);
        }

        // Runs after the mode branches because it reads the mode and the selection that
        // restoreState set.
        updateJejuBusButtonVisibility();
    }

    @Override
    protected void registerView() {
        toolbar = findViewById(R.id.toolbar);
        roadviewToolbar = findViewById(R.id.roadview_toolbar);
        panelWrap = findViewById(R.id.panel_wrap);
        addressText = findViewById(R.id.address);
        currentLocationButton = findViewById(R.id.current_location_button);
        roadviewImage = findViewById(R.id.roadview);
        compassButton = findViewById(R.id.compass_button);
        mapView = findViewById(R.id.map_layout);
        jejuBusWrap = findViewById(R.id.jeju_bus_location_wrap);
        routeFindingButton = findViewById(R.id.route_finding_button);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Opens the street-level view of the controller's selected stop in the map app. The stop's own
     * road-view data is preferred over the controller's, and a toast is shown when neither exists.
     */
    private void onRoadviewButtonClick(View v) {
        BusStop busStop = mapController.getSelectedBusStop();

        if(busStop == null){
            return;
        }

        // Only the analytics page and screen id differ between NEARBY and the other modes; the URL
        // built below is the same.
        if(mode == MapMode.NEARBY){
            AnalyticsTracker.track(
                    "main",
                    "nearbystops",
                    "주변정류장_클릭",
                    new Click.Builder().layer1("상단바").layer2("카맵_연결").copy("로드뷰").build(),
                    new AnalyticsTracker.ParamBuilder()
                            .put("screen_id", "nearbystops")
                            .put("busstop_id", busStop.getId())
                            .put("busstop_name", busStop.getName())
                            .build());
        } else {
            AnalyticsTracker.track(
                    "busstop",
                    "map",
                    "정류장지도_클릭",
                    new Click.Builder().layer1("상단바").layer2("카맵_연결").copy("로드뷰").build(),
                    new AnalyticsTracker.ParamBuilder()
                            .put("screen_id", "busstop_map")
                            .put("busstop_id", busStop.getId())
                            .put("busstop_name", busStop.getName())
                            .build());
        }

        RoadViewInfo roadViewInfo = busStop.getRoadView();
        // busStop의 roadViewInfo가 없는 경우 지도 컨트롤러가 가진 로드뷰 정보를 사용한다.
        if(roadViewInfo == null) {
            roadViewInfo = mapController.getRoadViewInfo();
        }

        // Reached when neither the stop nor the controller has road-view data.
        if(roadViewInfo == null){
            ToastUtils.showToast(R.string.please_retry_later);
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("kakaomap://roadview?id=");
        sb.append(roadViewInfo.panoId);

        // pan and tilt are added only as a pair, and a minus sign is written before tilt.
        if(roadViewInfo.pan != null && roadViewInfo.tilt != null) {
            sb.append("&pan=");
            sb.append(roadViewInfo.pan);
            sb.append("&tilt=-");
            sb.append(roadViewInfo.tilt);
        }

        // The photo point coordinates are sent with ctype=wcong, the same coordinate type tag used
        // in onRouteButtonClick.
        if(roadViewInfo.photoPoint != null) {
            sb.append("&urlX=");
            sb.append(roadViewInfo.photoPoint.getX());
            sb.append("&urlY=");
            sb.append(roadViewInfo.photoPoint.getY());
            sb.append("&ctype=wcong");
        }

        sb.append("&referrer=kakaobus");

        // The second argument is a label string passed along with the URL to PackageUtils.openUrl.
        PackageUtils.openUrl(sb.toString(), "KAKAOMAO_ROAD_VIEW");
    }

    /**
     * Picks the map-app target from the mode: the route for BUS_ROUTE, the launch stop for
     * BUSSTOP, and the controller's current selection for NEARBY. Anything else, including a null
     * selection, only shows a retry toast.
     */
    private void onKakaoMapButtonClick(View v) {
        if (mode == MapMode.BUS_ROUTE && selectedBus != null) {
            AnalyticsTracker.track(
                    "busline",
                    "map",
                    "노선도지도_클릭",
                    new Click.Builder().layer1("상단바").layer2("카맵_연결").copy("버스노선").build(),
                    new AnalyticsTracker.ParamBuilder()
                            .put("screen_id", "bus_map")
                            .put("bus_id", selectedBus.getId())
                            .put("bus_num", selectedBus.getSimpleName())
                            .build());
            PackageUtils.openUrl("kakaomap://transitInfo?id=" + selectedBus.getId() + "&type=busline&viewtype=map&referrer=kakaobus",
                    "KAKAOMAO_BUS_ROUTE_MAP");
        } else if (mode == MapMode.BUSSTOP && selectedBusStop != null) {
            AnalyticsTracker.track(
                    "busstop",
                    "map",
                    "정류장지도_클릭",
                    new Click.Builder().layer1("상단바").layer2("카맵_연결").copy("버스정류장").build(),
                    new AnalyticsTracker.ParamBuilder()
                            .put("screen_id", "busstop_map")
                            .put("busstop_id", selectedBusStop.getId())
                            .put("busstop_name", selectedBusStop.getName())
                            .build());
            PackageUtils.openUrl("kakaomap://transitInfo?id=" + selectedBusStop.getId() + "&type=busstop&referrer=kakaobus",
                    "KAKAOMAO_BUS_STOP_MAP");

        } else if (mode == MapMode.NEARBY) {
            // In NEARBY the user can pick other stops on the map, so the controller's selection is
            // used rather than selectedBusStop.
            BusStop busStop = mapController.getSelectedBusStop();
            if (busStop == null) {
                ToastUtils.showToast(R.string.please_retry_later);
                return;
            }

            AnalyticsTracker.track(
                    "main",
                    "nearbystops",
                    "주변정류장_클릭",
                    new Click.Builder().layer1("상단바").layer2("카맵_연결").copy("버스정류장").build(),
                    new AnalyticsTracker.ParamBuilder()
                            .put("screen_id", "nearbystops")
                            .put("busstop_id", busStop.getId())
                            .put("busstop_name", busStop.getName())
                            .build());

            PackageUtils.openUrl("kakaomap://transitInfo?id=" + busStop.getId() + "&type=busstop&referrer=kakaobus",
                    "KAKAOMAO_BUS_STOP_MAP");
        } else {
            ToastUtils.showToast(R.string.please_retry_later);
        }
    }

    private void onRouteButtonClick(View v){
        AnalyticsTracker.track(
                "main",
                "nearbystops",
                "주변정류장_클릭",
                new Click.Builder().layer1("플로팅_버튼").layer2("카맵_연결").copy("길찾기").build(),
                new AnalyticsTracker.ParamBuilder()
                        .put("screen_id", "nearbystops")
                        .build());

        StringBuilder sb = new StringBuilder();
        // The analytics event above is logged even when no stop is selected.
        BusStop busStop = mapController.getSelectedBusStop();
        sb.append("kakaomap://route?by=publictransit");

        // The start point is sent as "x,y" from the stop's point, e.g. x 100 and y 200 give
        // "&sp=100,200".
        if(busStop != null) {
            sb.append("&stype=busstop");
            sb.append("&sid=" + busStop.getId());
            sb.append("&sp=");
            sb.append(busStop.getPoint().getX());
            sb.append(",");
            sb.append(busStop.getPoint().getY());
            sb.append("&sctype=wcong");
        }

        sb.append("&referrer=kakaobus");
        PackageUtils.openUrl(sb.toString(), "KAKAOMAO_ROUTE_FROM_NEARBY_BUSSTOP");
    }

    /**
     * True only for a non-null region whose code equals "N"; a null region or a null code gives
     * false.
     */
    private boolean isSeoulRegion(Region region) {
        return region != null && TextUtils.equals(region.getCode(), "N");
    }

    /**
     * Wires every button once, after the mode and selection are known; several handlers read the
     * controller's live selection when clicked rather than a captured value.
     */
    private void bindClickListeners() {
        toolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        roadviewToolbar.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRoadviewMode(false);
                mapController.closeRoadView();
            }
        });

        // The location button logs an event in NEARBY mode and then delegates to the controller's
        // onBackPressed.
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == MapMode.NEARBY) {
                    AnalyticsLogger.logEvent("KBE-NearbyStops-CurrentLocation");
                }
                mapController.onBackPressed();
            }
        });

        // Enters road-view mode on the controller's selected stop; the stop's point is converted
        // from WTM coordinates to LatLng before it is handed to the controller.
        roadviewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusStop stop = mapController.getSelectedBusStop();
                if (stop == null) {
                    ToastUtils.showToast(R.string.api_error);
                    return;
                }
                setRoadviewMode(true);

                LatLng busStopLatLng = CoordConverter.toLatLngFromWTM(stop.getPoint().getX(), stop.getPoint().getY());
                mapController.showRoadView(busStopLatLng, true);
            }
        });

        // Does nothing outside NEARBY mode, where nearbyExtras stays null.
        toolbar.findViewById(R.id.nearby_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nearbyExtras != null) {
                    AnalyticsLogger.logEvent("KBE-NearbyStops-List");
                    Intent intentToNearbyStops = new Intent(MapActivity.this, SuggestionNearbyBusStopsActivity.class);
                    intentToNearbyStops.putExtras(nearbyExtras);
                    startActivity(intentToNearbyStops);
                }
            }
        });

        // A selected stop takes precedence over the route's bus. Stops without real-time data only
        // show a toast instead of opening the detail screen.
        panelWrap.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusStop busStop = mapController.getSelectedBusStop();

                if (busStop != null) {
                    if (mode == MapMode.NEARBY) {
                        AnalyticsLogger.logEvent("KBE-NearbyStops-Stop", "Stop-Id", busStop.getId());
                    }

                    if (!busStop.isRealTime()) {
                        ToastUtils.showToast(R.string.busline_detail_no_realtime_busstop);
                        return;
                    }

                    openBusStopDetail(busStop);
                } else if (selectedBus != null) {
                    openBusInfo(selectedBus);
                }
            }
        });

        findViewById(R.id.kakaomap_roadview_button).setOnClickListener(v -> {
            onRoadviewButtonClick(v);
        });


        findViewById(R.id.kakao_map_button).setOnClickListener(v -> {
            onKakaoMapButtonClick(v);
        });

        // Each branch passes layer=jejubus in the URL; BUS_ROUTE uses the route's bus, while
        // BUSSTOP and NEARBY both use the controller's current stop.
        jejuBusWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once before the branches, so BUSSTOP also uses the controller's selection
                // rather than selectedBusStop.
                BusStop busStop = mapController.getSelectedBusStop();
                if (mode == MapMode.BUS_ROUTE && selectedBus != null) {
                    AnalyticsTracker.track(
                            "busline",
                            "map",
                            "노선도지도_클릭",
                            new Click.Builder().layer1("플로팅_버튼").layer2("카맵_연결").copy("제주실시간").build(),
                            new AnalyticsTracker.ParamBuilder()
                                    .put("screen_id", "bus_map")
                                    .put("bus_id", selectedBus.getId())
                                    .put("bus_num", selectedBus.getSimpleName())
                                    .build());
                    PackageUtils.openUrl("kakaomap://transitInfo?id=" + selectedBus.getId() + "&type=busline&layer=jejubus&viewtype=map&referrer=kakaobus",
                            "KAKAOMAP_JEJU_BUS_REAL_TIME");
                } else if (mode == MapMode.BUSSTOP && busStop != null) {
                    AnalyticsTracker.track(
                            "busstop",
                            "map",
                            "정류장지도_클릭",
                            new Click.Builder().layer1("플로팅_버튼").layer2("카맵_연결").copy("제주실시간").build(),
                            new AnalyticsTracker.ParamBuilder()
                                    .put("screen_id", "busstop_map")
                                    .put("busstop_id", busStop.getId())
                                    .put("busstop_name", busStop.getName())
                                    .build());

                    PackageUtils.openUrl("kakaomap://transitInfo?id=" + busStop.getId() + "&type=busstop&layer=jejubus&referrer=kakaobus",
                        "KAKAOMAP_JEJU_BUS_REAL_TIME");
                } else if (mode == MapMode.NEARBY && busStop != null) {
                    AnalyticsTracker.track(
                            "main",
                            "nearbystops",
                            "주변정류장_클릭",
                            new Click.Builder().layer1("플로팅_버튼").layer2("카맵_연결").copy("제주실시간").build(),
                            new AnalyticsTracker.ParamBuilder()
                                    .put("screen_id", "nearbystops")
                                    .put("busstop_id", busStop.getId())
                                    .put("busstop_name", busStop.getName())
                                    .build());
                    PackageUtils.openUrl("kakaomap://transitInfo?id=" + busStop.getId() + "&type=busstop&layer=jejubus&referrer=kakaobus",
                        "KAKAOMAP_JEJU_BUS_REAL_TIME");
                } else {
                    ToastUtils.showToast(R.string.please_retry_later);
                }
            }
        });

        routeFindingButton.setOnClickListener(v -> {
            onRouteButtonClick(v);
        });
    }

    @Override
    public void openBusStopDetail(BusStop busStop) {
        // Silently ignores a null stop or a closing activity.
        if (isFinishing() || busStop == null) {
            return;
        }

        // Fetches the stop again by id and forwards the response's data instead of the map's copy.
        new BusStopApi(busStop.getId(), new ArrivalCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // Re-checked because the response can arrive after the activity has begun
                    // finishing.
                    if(isFinishing()) {
                        return;
                    }
                    // On a parse or launch error nothing opens and an error toast is shown.
                    BusStop busStop = JsonUtil.fromJson(response, BusStop.class);
                    Intent intent = new Intent(MapActivity.this, BusStopDetailActivity.class);
                    intent.putExtra("EBS", busStop.serialize());
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.showToast(R.string.api_error);
                }
            }
        }).execute();
    }

    /**
     * Opens the bus info screen with the bus serialized under "EB", the same key restoreState
     * reads for a route.
     */
    public void openBusInfo(Bus bus) {
        if (isFinishing() || bus == null) {
            return;
        }

        Intent intentToBusInfo = new Intent(this, BusInfoActivity.class);
        intentToBusInfo.putExtra("EB", bus.serialize());

        startActivity(intentToBusInfo);
    }

    /**
     * Switches between the road-view chrome and the normal map chrome; both toolbars share the
     * title, so only their visibility changes here.
     */
    private void setRoadviewMode(boolean isRoadviewMode) {
        if(isRoadviewMode) {
            AnalyticsLogger.logEvent("KBE-Roadview");

            toolbar.setVisibility(View.GONE);
            roadviewToolbar.setVisibility(View.VISIBLE);
            jejuBusWrap.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
            panelWrap.setVisibility(View.GONE);
            currentLocationButton.setVisibility(View.GONE);
            // The route button uses its own hide call; leaving road view does not show it directly
            // but goes through onScreenImpression.
            routeFindingButton.hide();

        } else {
            toolbar.setVisibility(View.VISIBLE);
            roadviewToolbar.setVisibility(View.GONE);
            // The Jeju button is not forced VISIBLE on exit; it comes back only when the mode and
            // region rules allow it.
            updateJejuBusButtonVisibility();
            addressText.setVisibility(View.VISIBLE);
            panelWrap.setVisibility(View.VISIBLE);
            currentLocationButton.setVisibility(View.VISIBLE);

            // Reapplies screen-entry behavior, which in NEARBY mode shows the route-finding button
            // again.
            onScreenImpression();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits for the map view's next layout so the padding is applied against the new size.
        DensityUtil.runWhenLaidOut(mapView, new Runnable() {
            @Override
            public void run() {
                if(isFinishing()) {
                    return;
                }
                // Top padding equals the toolbar height; bottom padding is the info-panel height
                // only while the panel counts as shown, otherwise 0.
                mapController.setMapPadding(
                        0,
                        ResourceUtils.getDimensionPixelSize(R.dimen.common_toolbar_height),
                        0,
                        infoPanelShown ?
                                ResourceUtils.getDimensionPixelSize(R.dimen.map_info_panel_height) : 0);
            }
        });
    }

    @Override
    public void onMapReady() {
    }

    /**
     * Each location callback stores the new state and redraws the icon immediately.
     */
    @Override
    public void onLocationAvailable() {
        locationState = LocationState.ON_LOCATION_AVAILABLE;
        updateLocationIcon();
    }

    @Override
    public void onLocationWaiting() {
        locationState = LocationState.ON_WAIT_FOR_LOCATION_FIX;
        updateLocationIcon();
    }

    @Override
    public void onLocationOff() {
        locationState = LocationState.OFF;
        updateLocationIcon();
    }

    @Override
    public void setTitleText(final String title) {
        // Skipped while finishing; otherwise the text is posted to the UI thread so the controller
        // may call this from another thread.
        if (isFinishing()) {
            return;
        }

        // Both toolbars get the same title so the road-view toolbar matches when it is switched
        // in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)toolbar.findViewById(R.id.title)).setText(title);
                ((TextView)toolbar.findViewById(R.id.title)).setTextColor(ResourceUtils.getColor(R.color.black_02));
                ((TextView)roadviewToolbar.findViewById(R.id.title)).setText(title);
                ((TextView)roadviewToolbar.findViewById(R.id.title)).setTextColor(ResourceUtils.getColor(R.color.black_02));
            }
        });
    }

    @Override
    public void setAddressText(final String address) {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addressText.setText(address);
            }
        });
    }

    @Override
    public void setBusStopTitle(final BusStop busStop) {
        if (isFinishing()) {
            return;
        }

        // The name is read on the calling thread before posting, so a null stop fails here rather
        // than inside the runnable.
        final String title = busStop.getName();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)toolbar.findViewById(R.id.title)).setText(title);
                ((TextView)toolbar.findViewById(R.id.title)).setTextColor(ResourceUtils.getColor(R.color.black_02));
                ((TextView)roadviewToolbar.findViewById(R.id.title)).setText(title);
                ((TextView)roadviewToolbar.findViewById(R.id.title)).setTextColor(ResourceUtils.getColor(R.color.black_02));
            }
        });
    }

    @Override
    public void setBusTitle(final Bus bus) {
        if (isFinishing()) {
            return;
        }

        // Unlike the stop title, the color comes from the bus type through
        // ResourceUtils.getBusTypeColor.
        final String title = bus.getName();
        final String busType = bus.getType();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)toolbar.findViewById(R.id.title)).setText(title);
                ((TextView)toolbar.findViewById(R.id.title)).setTextColor(ResourceUtils.getBusTypeColor(busType));
                ((TextView)roadviewToolbar.findViewById(R.id.title)).setText(title);
                ((TextView)roadviewToolbar.findViewById(R.id.title)).setTextColor(ResourceUtils.getBusTypeColor(busType));
            }
        });
    }

    @Override
    public void fadeInAddress() {
        // Fades the address in over 200 ms; the start listener makes it visible at alpha 0 so a
        // previously hidden label does not flash at full opacity.
        ViewPropertyAnimator.animate(addressText).setDuration(200L).setInterpolator(new AccelerateInterpolator()).alpha(1f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                addressText.setVisibility(View.VISIBLE);
                addressText.setAlpha(0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).start();
    }

    @Override
    public void fadeOutAddress() {
        // An already hidden address is left alone so it is not cleared or animated again.
        if(addressText.getVisibility() == View.GONE) {
            return;
        }
        // The text is cleared before the fade, so the label fades out empty.
        addressText.setText("");
        ViewPropertyAnimator.animate(addressText).setDuration(200L).setInterpolator(new AccelerateInterpolator()).alpha(0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                addressText.setVisibility(View.VISIBLE);
                addressText.setAlpha(1f);
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                // Only the end of the fade sets GONE; a cancelled fade leaves the view visible.
                addressText.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }).start();
    }

    @Override
    public void showBusStopInfo(BusStop busStop) {
        // Fills the bottom panel for a stop: name as title, plus an optional row of id list and
        // direction separated by a divider.
        if(isFinishing()) {
            return;
        }

        // The stop is captured into a final local so the UI-thread runnable can read it.
        final BusStop stop = busStop;
        final ImageView roadviewIcon = panelWrap.findViewById(R.id.roadview);
        final ViewGroup mainInfoWrap = panelWrap.findViewById(R.id.main_info_wrap);
        final ViewGroup additionalInfoWrap = panelWrap.findViewById(R.id.additional_info_wrap);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                roadviewIcon.setVisibility(View.VISIBLE);
                mainInfoWrap.findViewById(R.id.title).setVisibility(View.VISIBLE);
                mainInfoWrap.findViewById(R.id.start_and_end_point_wrap).setVisibility(View.GONE);
                ((TextView) mainInfoWrap.findViewById(R.id.title)).setText(stop.getName());

                boolean infoShown = false;

                // The additional row is cleared and hidden first, so items from a previous stop or
                // route never remain.
                additionalInfoWrap.removeAllViews();
                additionalInfoWrap.setVisibility(View.GONE);

                stop.getItsId();
                String itsId = stop.getItsId();
                StringBuilder sb = new StringBuilder();
                // The comma-separated id list is rejoined with ", ", e.g. "12,34" becomes "12,
                // 34". A non-empty string always splits into at least one element, so this branch
                // always sets infoShown.
                if(!TextUtils.isEmpty(itsId)) {
                    String[] ids = itsId.split(",");
                    if (ids.length > 0) {
                    	for (int i = 0; i < ids.length; i++) {
							sb.append(ids[i]);
							if (i != ids.length - 1) {
								sb.append(", ");
							}
							infoShown = true;
						}
                    }
                    TextView textView = createInfoTextView(sb.toString(), 13, R.color.gray_07);
                    additionalInfoWrap.addView(textView);
                }

                String direction = stop.getDirection();
                StringBuilder busStopDirectionBuilder = new StringBuilder();
                if(!TextUtils.isEmpty(direction)) {
                	// A divider goes in only when an id item is already present, so the direction
                	// never begins with a divider.
                	if(additionalInfoWrap.getChildCount() > 0) {
                		additionalInfoWrap.addView(createDividerView());
                	}
                    busStopDirectionBuilder.append(getString(R.string.busstop_direction_prefix))
                            .append(stop.getDirection())
                            .append(getString(R.string.busstop_direction_postfix));
                    TextView textView = createInfoTextView(busStopDirectionBuilder.toString(), 13, R.color.gray_07);
                    additionalInfoWrap.addView(textView);
                    infoShown = true;
                }

                // The row is shown only if at least one item was added; otherwise it stays hidden
                // from the reset above.
                if(infoShown) {
                    additionalInfoWrap.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void showBusRouteInfo(Bus bus) {
        // Fills the bottom panel for a route: start and end names in place of a title, then first
        // and last times and the interval, joined by dividers.
        final Bus busInfo = bus;
        final ImageView roadviewIcon = panelWrap.findViewById(R.id.roadview);
        final ViewGroup mainInfoWrap = panelWrap.findViewById(R.id.main_info_wrap);
        final ViewGroup additionalInfoWrap = panelWrap.findViewById(R.id.additional_info_wrap);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                roadviewIcon.setVisibility(View.GONE);
                mainInfoWrap.findViewById(R.id.title).setVisibility(View.GONE);
                mainInfoWrap.findViewById(R.id.start_and_end_point_wrap).setVisibility(View.VISIBLE);

                String busStartPointName = busInfo.getStartPoint();
                String busEndPointName = busInfo.getEndPoint();
                // If either endpoint is missing, only the start field is shown, holding the
                // "unknown" string.
                if (TextUtils.isEmpty(busStartPointName) || TextUtils.isEmpty(busEndPointName)) {
                    mainInfoWrap.findViewById(R.id.arrow).setVisibility(View.GONE);
                    mainInfoWrap.findViewById(R.id.end_point).setVisibility(View.GONE);
                    ((TextView) mainInfoWrap.findViewById(R.id.start_point)).setText(R.string.unknown);
                } else {
                    mainInfoWrap.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                    mainInfoWrap.findViewById(R.id.end_point).setVisibility(View.VISIBLE);
                    ((TextView)mainInfoWrap.findViewById(R.id.start_point)).setText(busStartPointName);
                    ((TextView)mainInfoWrap.findViewById(R.id.end_point)).setText(busEndPointName);
                }

                boolean infoShown = false;

                roadviewIcon.setVisibility(View.GONE);
                additionalInfoWrap.removeAllViews();

                // The per-day-type times take precedence; the plain first and last fields are used
                // only when that list is null or empty.
                if (busInfo.getFirstLastTimes() != null && busInfo.getFirstLastTimes().size() > 0) {
                    String dayTypeName = null;
                    FirstLastTime firstLastTimeItem = null;
                    for (int i = 0; i < busInfo.getFirstLastTimes().size(); i++) {
                        FirstLastTime item = busInfo.getFirstLastTimes().get(i);
                        // Keeps the entry with the smallest day type; the strict comparison keeps
                        // the earlier entry on ties. Example: day types 2, 1, 1 select the second
                        // entry.
                        if (firstLastTimeItem == null || firstLastTimeItem.getDayType() > item.getDayType()) {
                            firstLastTimeItem = item;
                            dayTypeName = ResourceUtils.getDayTypeName(item.getDayType());
                        }
                    }

                    if (firstLastTimeItem != null) {
                        // Start-point times are preferred; turning-point times are used only when
                        // the start-point pair is incomplete. If both pairs are incomplete nothing
                        // is added.
                        if (!TextUtils.isEmpty(firstLastTimeItem.getStartPointFirstTime())
                                && !TextUtils.isEmpty(firstLastTimeItem.getStartPointLastTime())) {
                            TextView dayTypeTextView = createInfoTextView(dayTypeName + " " + ResourceUtils.getString(R.string.bus_info_start_point) + "  ", 12, R.color.gray_09);
                            additionalInfoWrap.addView(dayTypeTextView);

                            TextView firstLastTimeTextView = createInfoTextView(firstLastTimeItem.getStartPointFirstTime() + "~" + firstLastTimeItem.getStartPointLastTime(), 13, R.color.gray_07);
                            additionalInfoWrap.addView(firstLastTimeTextView);
                            infoShown = true;
                        } else if (!TextUtils.isEmpty(firstLastTimeItem.getTurningPointFirstTime())
                                && !TextUtils.isEmpty(firstLastTimeItem.getTurningPointLastTime())) {
                            TextView dayTypeTextView = createInfoTextView(dayTypeName + " " + ResourceUtils.getString(R.string.bus_info_turning_point) + "  ", 12, R.color.gray_09);
                            additionalInfoWrap.addView(dayTypeTextView);

                            TextView firstLastTimeTextView = createInfoTextView(firstLastTimeItem.getTurningPointFirstTime() + "~" + firstLastTimeItem.getTurningPointLastTime(), 13, R.color.gray_07);
                            additionalInfoWrap.addView(firstLastTimeTextView);
                            infoShown = true;
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(busInfo.getFirst()) && !TextUtils.isEmpty(busInfo.getLast())) {
                        TextView firstLastTimeTextView = createInfoTextView(busInfo.getFirst() + "~" + busInfo.getLast(), 13, R.color.gray_07);
                        additionalInfoWrap.addView(firstLastTimeTextView);
                        infoShown = true;
                    }
                }

                // Interval text that contains neither of the two checked substrings is shown as
                // is. Otherwise the structured interval list is tried, and if that is empty the
                // raw text is shown.
                if ((!TextUtils.isEmpty(busInfo.getInterval()) && !busInfo.getInterval().contains("시간") && !busInfo.getInterval().contains("분"))) {
                    if (additionalInfoWrap.getChildCount() > 0) {
                        additionalInfoWrap.addView(createDividerView());
                    }

                    TextView intervalTextView = createInfoTextView(busInfo.getInterval(), 13, R.color.gray_07);
                    additionalInfoWrap.addView(intervalTextView);
                    infoShown = true;
                } else {
                    if (busInfo.getIntervals() != null && busInfo.getIntervals().size() > 0) {
                        String dayTypeName = null;
                        Interval intervalItem = null;
                        for (int i = 0; i < busInfo.getIntervals().size(); i++) {
                            Interval item = busInfo.getIntervals().get(i);
                            // Same smallest-day-type selection as for the first and last times.
                            if (intervalItem == null || intervalItem.getDayType() > item.getDayType()) {
                                intervalItem = item;
                                dayTypeName = ResourceUtils.getDayTypeName(item.getDayType());
                            }
                        }

                        if (intervalItem != null) {
                            // An empty result from formatIntervalText adds nothing to the row.
                            String intervalText = formatIntervalText(intervalItem.getPeakInterval(), intervalItem.getNonPeakInterval());
                            if (!TextUtils.isEmpty(intervalText)) {
                                // A divider follows earlier items; when the interval is the first
                                // item, a day-type label goes in front instead.
                                if (additionalInfoWrap.getChildCount() > 0) {
                                    additionalInfoWrap.addView(createDividerView());
                                } else {
                                    TextView dayTypeTextView = createInfoTextView(dayTypeName + " ", 12, R.color.gray_09);
                                    additionalInfoWrap.addView(dayTypeTextView);
                                }

                                TextView intervalTextView = createInfoTextView(intervalText, 13, R.color.gray_07);
                                additionalInfoWrap.addView(intervalTextView);
                                infoShown = true;
                            }
                        }
                    } else if (!TextUtils.isEmpty(busInfo.getInterval())) {
                        // Reached only when the raw interval contains one of the checked
                        // substrings and no structured interval list exists.
                        if (additionalInfoWrap.getChildCount() > 0) {
                            additionalInfoWrap.addView(createDividerView());
                        }

                        TextView intervalTextView = createInfoTextView(busInfo.getInterval(), 13, R.color.gray_07);
                        additionalInfoWrap.addView(intervalTextView);
                        infoShown = true;
                    }
                }

                // Unlike the stop version, this sets the row's visibility in both cases.
                if (infoShown) {
                    additionalInfoWrap.setVisibility(View.VISIBLE);
                } else {
                    additionalInfoWrap.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Slides the info panel back to its resting position and restores the bottom map padding. It
     * returns at once if the panel already counts as shown or its info view is missing or visible.
     */
    private synchronized void showInfoPanel() {
        ViewGroup infoView = panelWrap.findViewById(R.id.info);
        if(infoPanelShown || infoView == null || infoView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Padding is set before the animation starts, so the map insets change at once while the
        // panel is still moving.
        mapController.setMapPadding(
                0,
                ResourceUtils.getDimensionPixelSize(R.dimen.common_toolbar_height),
                0,
                ResourceUtils.getDimensionPixelSize(R.dimen.map_info_panel_height));
        ViewPropertyAnimator.animate(panelWrap).translationY(0.0f).setDuration(300L).setInterpolator(new DecelerateInterpolator()).setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        infoView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The flag flips only when the slide ends; a cancelled slide leaves it
                        // unchanged.
                        infoPanelShown = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
    }

    @Override
    public void onLabelClicked(Label label) {
        // Any label click on the map tries to bring the info panel back.
        showInfoPanel();
    }

    @Override
    public void onBackPressed() {
        // While road view is open, Back closes it and restores the normal chrome instead of
        // leaving the screen.
        if(mapController.isRoadViewActive()) {
            setRoadviewMode(false);
            mapController.closeRoadView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public MapView getMapView() {
        return mapView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The icon is redrawn on resume because onPause resets the state without redrawing it.
        mapController.resumeMap();
        updateLocationIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapController.pauseMap();
        // Set after pausing the map; the icon keeps its old image until the next redraw.
        locationState = LocationState.OFF;
    }

    @Override
    protected void onDestroy() {
        // The map is released before the base class tears down the activity.
        mapController.releaseMap();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mode is saved together with the controller's state as one JSON string under "ESMS", the
        // key that restoreState reads back.
        SavedMapState savedState = new SavedMapState();
        savedState.setMode(mode);
        mapController.saveState(savedState);

        outState.putString("ESMS", savedState.serialize());
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
    }

    @Override
    protected void onScreenImpression() {
        // 주변 정류장 모드에서만 길찾기 버튼을 노출한다.
        if( mode == MapMode.NEARBY ){
            showRouteFindingButton();
        }
    }

    /**
     * Only ever sets the Jeju button to VISIBLE and never hides it; the road-view toggle relies on
     * this to restore it. BUS_ROUTE checks the bus's region, while NEARBY and BUSSTOP check the
     * launch stop's region.
     */
    private void updateJejuBusButtonVisibility() {
        if(mode == MapMode.BUS_ROUTE  && selectedBus != null) {
        	if(isSeoulRegion(selectedBus.getRegion())) {
                jejuBusWrap.setVisibility(View.VISIBLE);
        	}
        } else if(mode == MapMode.NEARBY || mode == MapMode.BUSSTOP) {
            if(selectedBusStop != null && isSeoulRegion(selectedBusStop.getRegion())) {
                jejuBusWrap.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateLocationIcon() {
        // The icon is looked up on each call instead of being kept in a field.
        ImageView icon = findViewById(R.id.location_icon);
        switch(locationState) {
            case OFF:
                ResourceUtils.setImageResource(icon, R.drawable.map_ico_current_off);
                break;
            case ON_WAIT_FOR_LOCATION_FIX:
                ResourceUtils.setImageResource(icon, R.drawable.map_ico_current_off_blue);
                break;
            case ON_LOCATION_AVAILABLE:
                ResourceUtils.setImageResource(icon, R.drawable.view_ico_current_on);
                break;
        }
    }

    @Override
    public String getScreenName() {
        // Returns null as the screen name.
        return null;
    }

}
