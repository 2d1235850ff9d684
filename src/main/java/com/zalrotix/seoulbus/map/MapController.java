/*
 * Drives a Kakao vector map screen that shows either one bus stop or a whole bus route with its
 * stops, lets the user select stops, follows the device location and swaps to a road view. The
 * host passes in a MapViewCallback, sets the route, initial stop and saved state, and then calls
 * initMap. When the map is ready, its callback assigns kakaoMap and runs onKakaoMapReady, which
 * draws labels and the route and restores the saved selection and camera. Labels carry MarkerData
 * tags, and selectedLabel and previousLabel track which label is enlarged so switchSelectedLabel
 * can restore it later. Region-name and tapped-stop lookups run on BackgroundExecutor and report
 * back through the callback or the UI thread.
 */
package com.zalrotix.seoulbus.map;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.DensityUtil;
import com.zalrotix.seoulbus.common.JSONSerializable;
import com.zalrotix.seoulbus.common.widget.CompassButton;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusPathPolyline;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.Point;
import com.zalrotix.seoulbus.model.domain.Region;
import com.zalrotix.seoulbus.model.domain.RoadViewInfo;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.vectormap.CoordConverter;
import com.kakao.vectormap.Coordinate;
import com.kakao.vectormap.GestureType;
import com.kakao.vectormap.KakaoMap;
import com.kakao.vectormap.KakaoMapReadyCallback;
import com.kakao.vectormap.LatLng;
import com.kakao.vectormap.MapLifeCycleCallback;
import com.kakao.vectormap.MapView;
import com.kakao.vectormap.MapViewInfo;
import com.kakao.vectormap.RoadView;
import com.kakao.vectormap.RoadViewByDate;
import com.kakao.vectormap.RoadViewReadyCallback;
import com.kakao.vectormap.RoadViewRequest;
import com.kakao.vectormap.camera.CameraAnimation;
import com.kakao.vectormap.camera.CameraPosition;
import com.kakao.vectormap.camera.CameraUpdate;
import com.kakao.vectormap.camera.CameraUpdateFactory;
import com.kakao.vectormap.label.Label;
import com.kakao.vectormap.label.LabelLayer;
import com.kakao.vectormap.label.LabelManager;
import com.kakao.vectormap.label.LabelOptions;
import com.kakao.vectormap.label.LabelStyle;
import com.kakao.vectormap.label.LabelStyles;
import com.kakao.vectormap.route.RouteLineLayer;
import com.kakao.vectormap.route.RouteLineOptions;
import com.kakao.vectormap.route.RouteLinePattern;
import com.kakao.vectormap.route.RouteLineSegment;
import com.kakao.vectormap.route.RouteLineStyle;
import com.kakao.vectormap.route.RouteLineStyles;
import com.kakao.vectormap.route.RouteLineStylesSet;

import dialog.Dialog2;
import com.afollestad.materialdialogs.DialogAction;

import util.JsonUtil;
import util.LocationMarker;
import util.LocationMarkerStyle;
import util.Logger;
import util.ResourceUtils;
import util.ToastUtils;
import util.WaveAnimationType;

import executor.BackgroundExecutor;

import api.BusRouteApi;
import api.BusStopApi;
import api.RegionApi;

import callback.ArrivalCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import location.GetOffTracker;
import location.LocationCallback;
import location.LocationError;

import mapview.MapViewCallback;

import arrival.ArrivalListUtils;

public class MapController implements LocationCallback, KakaoMap.OnCameraMoveStartListener, KakaoMap.OnCameraMoveEndListener, KakaoMap.OnPoiClickListener, KakaoMap.OnLabelClickListener, KakaoMap.OnTerrainClickListener {
    /**
     * A shared 200 ms camera animation used by both branches of moveCamera; both boolean flags are
     * passed as false.
     */
    private static final CameraAnimation cameraAnimation = CameraAnimation.from(200, false, false);
    /**
     * The tag attached to each label that addStopLabels and showStopLabel create. It can be
     * serialized to JSON, so a selected stop can be stored in SavedMapState and rebuilt on
     * restore. mType decides how the label is drawn and what a click does, and mPointType marks a
     * route start, end or middle stop.
     */
    public static class MarkerData implements JSONSerializable {

        /**
         * Point types set the zoom level at which an on-route stop label appears: 1 for start and
         * end stops and 14 for general ones. This holds both when the label is first added and
         * when switchSelectedLabel restores it.
         */
        public static final int POINT_TYPE_GENERAL = 100;
        public static final int POINT_TYPE_START = 101;
        public static final int POINT_TYPE_END = 102;
        @JsonProperty("busstop")
        public BusStop mBusStop = null;
        @JsonProperty("type")
        public int mType = 0;

        @JsonProperty("point_type")
        public int mPointType = 0;

        /**
         * Marker types: 1001 is a small on-route stop that enlarges on click, and 1002 is that
         * stop while selected. 1003 is a large pin for a stop off the route or shown alone. A
         * click on a 1002 or 1003 label opens the stop detail.
         */
        public static final int MARKER_ON_ROUTE_SMALL_BUSSTOP = 1001;
        public static final int MARKER_ON_ROUTE_BIG_BUSSTOP = 1002;
        public static final int MARKER_BIG_BUSSTOP = 1003;

        /**
         * Empty constructor that Jackson uses when it rebuilds the tag from JSON. It leaves
         * mBusStop null and both types 0, and 0 matches no marker constant.
         */
        public MarkerData() {
        }

        /**
         * Marks the stop as a general point; showStopLabel uses it for the off-route pin, whose
         * point type has no effect on styling.
         */
        public MarkerData(BusStop bs, int type) {
            this.mBusStop = bs;
            this.mType = type;
            this.mPointType = POINT_TYPE_GENERAL;
        }

        public MarkerData(BusStop bs, int type, int pointType) {
            this.mBusStop = bs;
            this.mType = type;
            this.mPointType = pointType;
        }

        public BusStop getBusStop() {
            return mBusStop;
        }

        public int getPointType() {
            return mPointType;
        }

        public int getType() {
            return mType;
        }

        /**
         * Uses the COMMON JSON mode, so the keys busstop, type and point_type are what the saved
         * state carries.
         */
        @Override
        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }
    }

    private Activity activity = null;
    private MapView mapView = null;
    /**
     * Null until the map-ready callback fires, and null again after onMapDestroy or releaseMap;
     * most public methods return early while it is null.
     */
    private KakaoMap kakaoMap = null;

    /**
     * Created on the first location fix and reused for later fixes; when tracking stops it is
     * hidden, not removed.
     */
    private LocationMarker locationMarker;

    private RoadViewRequest roadViewRequest;

    private RoadView roadView = null;
    private CompassButton compassButton;
    /**
     * The pending region-name lookup; it is cancelled whenever a new camera stop starts another
     * lookup.
     */
    private Future regionTask = null;
    /**
     * Incremented on each updateRegionName call and read from the background callback, hence
     * volatile. A response is applied only if its captured number still equals this value.
     */
    private volatile int regionRequestSeq = 0;
    private Future stopTask = null;
    /**
     * Stop details fetched by POI id and keyed by that id. It is created in initMap, so
     * selectBusStopById must not run before initMap.
     */
    private Map<String, BusStop> stopCache = null;

    private MapViewCallback viewCallback;
    private BusStop initialStop = null;
    private Bus bus = null;
    private List<BusStop> busStops = null;

    /**
     * The label currently drawn in the selected style; saveState stores its tag and
     * getSelectedBusStop reads it.
     */
    private Label selectedLabel = null;
    /**
     * The label that switchSelectedLabel restores next. showStopLabel sets it to the new
     * selection, and switchSelectedLabel replaces it with its own argument.
     */
    private Label previousLabel = null;

    // 로드뷰 모드 여부
    private boolean roadViewActive = false;
    /**
     * Records whether the compass was visible when road view opened, so closeRoadView shows it
     * again only in that case.
     */
    private boolean compassWasVisible = false;

    /**
     * The location tracker, which reports back through this class's LocationCallback methods. It
     * is created in initMap, and pauseMap, clearLocationState and onBackPressed all need it.
     */
    private GetOffTracker overlayManager = null;

    // 직전에 받은 자신의 위치
    private Location lastLocation = null;

    // 주변 정류장 모드
    private boolean nearbyMode = false;

    /**
     * Set before the map is ready; onKakaoMapReady consumes it to restore the selection and the
     * camera.
     */
    private SavedMapState savedState = null;

    /**
     * The last road view result. Each received result replaces it, and closing road view does not
     * clear it.
     */
    private RoadViewInfo roadViewInfo = null;

    private final MapLifeCycleCallback lifeCycleCallback = new MapLifeCycleCallback() {
        // The compass is detached before kakaoMap is dropped, so the button no longer refers to a
        // destroyed map.
        @Override
        public void onMapDestroy() {
            // 지도 API가 정상적으로 종료될 때 호출됨

            // 나침반 버튼 리소스 해제
            if (compassButton != null) {
                compassButton.setMap(null);
            }

            kakaoMap = null;
        }

        @Override
        public void onMapError(Exception e) {
            // 인증 실패 및 지도 사용 중 에러가 발생할 때 호출됨
            // e.getLocalizedMessage()로 오류내용 확인
            Logger.log(e.getLocalizedMessage());
        }
    };

    private final KakaoMapReadyCallback mapReadyCallback = new KakaoMapReadyCallback() {
        @Override
        public void onMapReady(@NonNull KakaoMap map) {
            // 인증 후 API가 정상적으로 실행될 때 호출됨

            kakaoMap = map;

            // Must run after kakaoMap is assigned, because every step in onKakaoMapReady uses that
            // field.
            onKakaoMapReady();
        }

        @NonNull
        @Override
        public MapViewInfo getMapViewInfo() {
            return MapViewInfo.from("kakao_mobility");
        }
    };

    private final RoadViewReadyCallback roadViewReadyCallback = new RoadViewReadyCallback() {
        @Override
        public void onRoadViewReady(@NonNull RoadView view) {
            // The road view stays hidden until showRoadView; onKakaoMapReady hides it only if the
            // road view is already ready by then.
            roadView = view;

            roadView.setOnRoadViewRequestListener(new RoadView.OnRoadViewRequestListener() {
                @Override
                public void onRoadViewRequestFailed(String pos) {
                }

                @Override
                public void onRoadViewResultReceived(String panoId, LatLng lookAtPoint, List<RoadViewByDate> availableDates) {
                    roadViewInfo = new RoadViewInfo();
                    roadViewInfo.panoId = panoId;

                    // The photo point stores longitude as x and latitude as y.
                    roadViewInfo.photoPoint = new Point();
                    roadViewInfo.photoPoint.setX(lookAtPoint.getLongitude());
                    roadViewInfo.photoPoint.setY(lookAtPoint.getLatitude());
                }
            });
        }
    };

    /**
     * Adds one small label per non-virtual stop, using the stop id as the label id so
     * showStopLabel can find it later with getLabel. The index still counts virtual stops, so a
     * virtual first stop gets no START label. Example: for stops A, B, C (turning point), D, E, A
     * is START, C is END and E stays GENERAL because the turning point was passed; without a
     * turning point E would be END. It needs kakaoMap, bus and busStops; onKakaoMapReady checks
     * bus and busStops before calling it.
     */
    private void addStopLabels() {
        LabelManager labelManager = kakaoMap.getLabelManager();
        LabelLayer labelLayer = labelManager.getLayer();
        boolean turningPointPassed = false;

        for (int i = 0; i < busStops.size(); ++i) {
            BusStop busStop = busStops.get(i);
            // Stop points are in WTM coordinates and are converted to latitude and longitude for
            // the map.
            LatLng point = CoordConverter.toLatLngFromWTM(busStop.getPoint().getX(), busStop.getPoint().getY());

            // skip if virtual
            if (busStop.isVirtual()) {
                continue;
            }

            // A fresh style is built for each stop because the zoom level set below depends on the
            // point type.
            LabelStyle labelStyle = LabelStyle.from(ResourceUtils.getStopMarkerRes(bus.getType()));
            int pointType;
            if (i == 0) {
                pointType = MarkerData.POINT_TYPE_START;

                labelStyle.setZoomLevel(1);
            } else if (busStop.isTurningPoint()) {
                // 회차 노드

                pointType = MarkerData.POINT_TYPE_END;
                labelStyle.setZoomLevel(1);
                turningPointPassed = true;
            } else if (!turningPointPassed && i == busStops.size() - 1) {
                // 전체 노선 중 마지막 노드

                pointType = MarkerData.POINT_TYPE_END;
                labelStyle.setZoomLevel(1);
            } else {
                // 일반 중간 노드

                pointType = MarkerData.POINT_TYPE_GENERAL;
                labelStyle.setZoomLevel(14);
            }

            // The style is registered with the manager before the label uses it.
            LabelStyles labelStyles = labelManager.addLabelStyles(LabelStyles.from(labelStyle));

            Label label = labelLayer.addLabel(LabelOptions.from(busStop.getId(), point)
                    .setStyles(labelStyles)
                    .setRank(1));

            label.setTag(new MarkerData(busStop, MarkerData.MARKER_ON_ROUTE_SMALL_BUSSTOP, pointType));
        }
    }

    /**
     * Enlarges a stop. If a route label with the stop's id exists, it is restyled in place and
     * re-tagged as the selected on-route marker, keeping its point type. Otherwise a new rank 2
     * label is added with the given marker type. Either way the label becomes both selectedLabel
     * and previousLabel, the camera centers on it and the callback is told. Callers run
     * switchSelectedLabel first, so the earlier selection is restored before these fields are
     * overwritten.
     */
    private void showStopLabel(BusStop stop, int styleRes, int markerType) {
        if (kakaoMap == null) {
            return;
        }

        LatLng latLng = CoordConverter.toLatLngFromWTM(stop.getPoint().getX(), stop.getPoint().getY());
        LabelManager manager = kakaoMap.getLabelManager();
        LabelLayer labelLayer = manager.getLayer();

        Label label = labelLayer.getLabel(stop.getId());
        if (label != null) {
            // 경로상의 정류장 선택
            // 원래 선택된 label 이 작은 정류장 마커였을 수 있다. 따라서 선택 된 label 스타일을 되 찾기 위해 정류장의 정보가 필요하다.
            MarkerData mr = (MarkerData) label.getTag();
            selectedLabel = label;
            LabelStyles labelStyles = LabelStyles.from(LabelStyle.from(styleRes));
            selectedLabel.changeStyles(labelStyles, true);
            // Rank 2 draws the selected label above the rank 1 route labels.
            selectedLabel.changeRank(2);

            MarkerData newTagData = new MarkerData(stop, MarkerData.MARKER_ON_ROUTE_BIG_BUSSTOP, mr.getPointType());
            selectedLabel.setTag(newTagData);

        } else {
            // 경로 외부의 정류장 선택

            MarkerData newTagData = new MarkerData(stop, markerType);
            LabelStyles labelStyles = manager.addLabelStyles(LabelStyles.from(LabelStyle.from(styleRes)));
            // This label has no id, so later lookups by stop id will not find it;
            // switchSelectedLabel removes it through selectedLabel instead.
            selectedLabel = labelLayer.addLabel(LabelOptions.from(latLng)
                    .setStyles(labelStyles)
                    .setRank(2));

            selectedLabel.setTag(newTagData);
        }

        previousLabel = selectedLabel;
        moveCameraTo(latLng);

        viewCallback.onLabelClicked(selectedLabel);

        // show toast if bus stop is not realtime
        if (!stop.isRealTime()) {
            // The toast is shown after the stop is already selected, whereas onLabelClicked
            // rejects such stops before selecting them.
            ToastUtils.show(R.string.busline_detail_no_realtime_busstop);
        }
    }

    /**
     * Undoes the selected look of previousLabel and then records newLabel as the label to undo
     * next time. An on-route stop gets back its small style, rank 1 and the zoom level of its
     * point type; for example, a START stop reappears from zoom 1 and a middle stop from zoom 14.
     * For an off-route pin, the label in selectedLabel is removed. Every caller runs this before
     * showStopLabel reassigns selectedLabel, so that field still holds the last pin shown.
     */
    private void switchSelectedLabel(Label newLabel) {
        if (previousLabel != null) {
            MarkerData previousLabelTagData = (MarkerData) this.previousLabel.getTag();

            // previous label의 스타일과 tag 데이터 업데이트
            switch (previousLabelTagData.getType()) {
                case MarkerData.MARKER_ON_ROUTE_BIG_BUSSTOP:
                    // 경로 상의 정류장 스타일 되 돌림
                    LabelManager manager = kakaoMap.getLabelManager();
                    int styleRes = ResourceUtils.getStopMarkerRes(bus.getType());
                    int pointType = previousLabelTagData.getPointType();
                    int zoomLevel = pointType == MarkerData.POINT_TYPE_START || pointType == MarkerData.POINT_TYPE_END ? 1 : 14;
                    LabelStyles styles = manager.addLabelStyles(LabelStyles.from(LabelStyle.from(styleRes).setZoomLevel(zoomLevel)));

                    previousLabel.changeStyles(styles);
                    previousLabel.changeRank(1);

                    // 다시 경로상의 작은 정류장임을 표시
                    MarkerData newTagData = new MarkerData(previousLabelTagData.getBusStop(), MarkerData.MARKER_ON_ROUTE_SMALL_BUSSTOP, pointType);
                    previousLabel.setTag(newTagData);
                    break;
                case MarkerData.MARKER_BIG_BUSSTOP:
                    if (selectedLabel != null) {
                        selectedLabel.remove();
                    }
                    break;
                default:
                    break;
            }
        }

        previousLabel = newLabel;
    }

    /**
     * Cancels the previous lookup and increments the sequence number before anything else, so even
     * when the address is hidden, responses from older lookups are discarded. Above zoom 17, or
     * while road view is shown, the address fades out and no request is made.
     */
    private void updateRegionName(LatLng center) {
        if (regionTask != null) {
            regionTask.cancel(true);
        }
        final int requestSeq = ++regionRequestSeq;

        if (kakaoMap.getZoomLevel() > 17 || roadViewActive) {
            // hide region info if zoom level > 17 or road view is shown
            viewCallback.fadeOutAddress();
            return;
        }

        viewCallback.fadeInAddress();

        // The background task sends the request and waits on a latch until one of the three
        // callbacks counts it down. The Future therefore stays pending while the request runs, and
        // cancel(true) can interrupt the wait.
        regionTask = BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                CountDownLatch latch = new CountDownLatch(1);
                Coordinate coordinate = CoordConverter.toWTMFromLatLng(center.getLongitude(), center.getLatitude());

                RegionApi regionApi = new RegionApi(new ArrivalCallback() {
                    @Override
                    public void onSuccess(String body) {
                        // response post processing
                        if (requestSeq != regionRequestSeq) {
                            latch.countDown();
                            return;
                        }
                        Region region = JsonUtil.fromJson(body, Region.class);

                        // A missing region, or either empty name part, shows the unknown text
                        // instead of a partial address.
                        if (region == null || TextUtils.isEmpty(region.getName1()) || TextUtils.isEmpty(region.getName2And3())) {
                            viewCallback.setAddressText(ResourceUtils.getString(R.string.unknown));
                        } else {
                            String loc = region.getName1() + " " + region.getName2And3();
                            viewCallback.setAddressText(loc);
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onFailure() {
                        // Failures and errors leave the current address text unchanged.
                        latch.countDown();
                    }

                    @Override
                    public void onError(ApiError error) {
                        latch.countDown();
                    }
                }, coordinate.getX(), coordinate.getY());
                regionApi.execute();

                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
            }
        });
    }

    /**
     * Places the scale bar using fractions of the viewport, 78 dp inside the right padding and 24
     * dp inside the bottom padding. Example: with viewport right at 1080, right padding 0 and
     * dpToPx(78) giving 234, x is (1080 - 0 - 234) / 1080, about 0.78.
     */
    private void updateScaleBarPosition(int left, int top, int right, int bottom) {
        final Rect viewport = kakaoMap.getViewport();

        final float x = (float) (viewport.right - right - DensityUtil.dpToPx(78)) / viewport.right;
        final float y = (float) (viewport.bottom - bottom - DensityUtil.dpToPx(24)) / viewport.bottom;
        kakaoMap.getScaleBar().setPosition(10, x, y);
    }

    /**
     * Draws the fetched path as one route line of width 18 in the bus type's color, with the arrow
     * pattern drawable applied. Nothing is drawn when no bus is set.
     */
    private void drawBusRoute(ArrayList<LatLng> path) {
        if (bus == null) {
            return;
        }

        RouteLineLayer layer = kakaoMap.getRouteLineManager().getLayer();
        // The nested from calls build a set holding a single style list, and the segment takes
        // list 0 of that set.
        RouteLineStylesSet stylesSet = RouteLineStylesSet.from(
                RouteLineStyles.from(
                        RouteLineStyles.from(
                                RouteLineStyle.from(18.f, ResourceUtils.getRouteColor(bus.getType())).setPattern(RouteLinePattern.from(R.drawable.route_pattern_arrow, 30.f))
                        ).getStyles()
                )
        );

        RouteLineOptions options = RouteLineOptions.from(RouteLineSegment.from(path).setStyles(stylesSet.getStyles(0))).setStylesSet(stylesSet);
        layer.addRouteLine(options);
    }

    /**
     * Fetches the route geometry for the current bus and draws it if parsing succeeds. It needs
     * bus to be set, which onKakaoMapReady checks before calling it.
     */
    private void requestBusRoute() {
        BusRouteApi api = new BusRouteApi(bus.getId(), new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    BusPathPolyline busPathPolyline = JsonUtil.readValue(JsonUtil.JsonMode.COMMON, body, new TypeReference<BusPathPolyline>() {
                    });
                    // The coordinates are converted into map LatLng points before drawing.
                    ArrayList<LatLng> path = ArrivalListUtils.toLatLngList(busPathPolyline.getCoordinates());

                    drawBusRoute(path);
                } catch(Exception e) {
                    onError(null);
                }
            }
        });
        api.execute();
    }

    /**
     * Handles a tap on a bus stop POI. The stop is looked up in stopCache and fetched only on a
     * miss; then, on the UI thread, the previous selection is restored, the stop is pinned and its
     * info is shown. A newer tap cancels the older task and interrupts its wait on the latch. If
     * the fetch or parse fails, nothing is cached and no stop is shown, so the next tap on that
     * stop fetches again.
     */
    private void selectBusStopById(final String busStopId) {
        if (stopTask != null) {
            stopTask.cancel(true);
        }

        stopTask = BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (!stopCache.containsKey(busStopId)) {
                    CountDownLatch latch = new CountDownLatch(1);

                    BusStopApi api = new BusStopApi(busStopId, new ArrivalCallback() {
                        @Override
                        public void onFailure() {
                            ToastUtils.show(R.string.api_error);
                            latch.countDown();
                        }

                        @Override
                        public void onError(ApiError error) {
                            ToastUtils.show(R.string.api_error);
                            latch.countDown();
                        }

                        @Override
                        public void onSuccess(String body) {
                            try {
                                BusStop stop = JsonUtil.fromJson(body, BusStop.class);
                                stopCache.put(busStopId, stop);
                                latch.countDown();
                            } catch(Exception e) {
                                latch.countDown();
                            }
                        }
                    });
                    api.execute();

                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                    }
                }

                // Read after the latch so that a fresh fetch is visible here. After a failed fetch
                // this is null and the task ends without showing anything.
                final BusStop stop = stopCache.get(busStopId);
                if (stop != null) {
                    // Label and view changes are posted to the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switchSelectedLabel(null);
                            showStop(stop, MarkerData.MARKER_BIG_BUSSTOP);
                            viewCallback.showBusStopInfo(stop);
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes the activity and map view from the callback; the map itself does not start until
     * initMap.
     */
    public MapController(MapViewCallback cb) {
        viewCallback = cb;
        activity = viewCallback.getActivity();
        mapView = viewCallback.getMapView();
    }

    /**
     * Starts the map and creates the stop cache and the location tracker. It must run before
     * pauseMap, clearLocationState, onBackPressed or a POI tap, since all of them use these
     * objects. Set the route, initial stop and saved state before this call, because
     * onKakaoMapReady reads them when the map becomes ready.
     */
    public void initMap() {
        mapView.start(lifeCycleCallback, roadViewReadyCallback, mapReadyCallback);

        stopCache = new HashMap<>();

        overlayManager = new GetOffTracker(this);
    }

    /**
     * Runs the setup that needs a live map. It registers the listeners and sets padding that keeps
     * content clear of the toolbar and info panel. It then shows either the single initial stop or
     * the whole route; when both are set, the initial stop wins and no route labels are drawn.
     * Saved state is applied last, so the restored selection and camera replace the defaults just
     * shown.
     */
    public void onKakaoMapReady() {
        // 지도가 준비되었다. 이후 준비 사항을 진행한다.
        kakaoMap.setVisible(true);

        // 이벤트 등록
        kakaoMap.setOnCameraMoveStartListener(MapController.this);
        kakaoMap.setOnCameraMoveEndListener(MapController.this);
        kakaoMap.setOnPoiClickListener(MapController.this);
        kakaoMap.setOnTerrainClickListener(MapController.this);
        kakaoMap.setOnLabelClickListener(MapController.this);

        // 상하단 padding
        int viewTopPadding = ResourceUtils.getDimensionPixelSize(R.dimen.common_toolbar_height);
        int viewBottomPadding = ResourceUtils.getDimensionPixelSize(R.dimen.map_info_panel_height);
        setMapPadding(0, viewTopPadding, 0, viewBottomPadding);

        // 로드뷰 초기에는 안 보이게
        if (roadView != null) {
            roadView.setVisible(false);
        }

        if (initialStop != null) {
            // 처음 시작은 부분 노선내 특정 정류장을 보고 있는 경우
            showStop(initialStop, MarkerData.MARKER_BIG_BUSSTOP);
            viewCallback.showBusStopInfo(initialStop);
        } else if (bus != null && busStops != null && !busStops.isEmpty()) {
            // 전체 노선 버스 정류장 지도 라벨 표시
            List<LatLng> allPoints = new ArrayList<>();
            for (int i = 0; i < busStops.size(); ++i){
                BusStop stop = busStops.get(i);
                LatLng minPos = CoordConverter.toLatLngFromWTM(stop.getPoint().getX(), stop.getPoint().getY());
                allPoints.add(minPos);
            }
            viewCallback.showBusRouteInfo(bus);
            fitCameraToPoints(allPoints);
            addStopLabels();
            requestBusRoute();
        }

        // 나침반 버튼 리소스
        if (compassButton != null) {
            compassButton.setMap(kakaoMap);
        }

        if (savedState != null) {
            MarkerData markerData = savedState.getSelectedBusStopMarkerData();
            if (markerData != null) {
                BusStop stop = markerData.getBusStop();
                switchSelectedLabel(null);
                // An on-route selection is restored by finding the route label by stop id, so it
                // depends on addStopLabels having run above for the same route. Any other saved
                // tag comes back as a big pin.
                if (markerData.getType() == MarkerData.MARKER_ON_ROUTE_BIG_BUSSTOP) {
                    showStopLabel(stop, ResourceUtils.getSelectedStopMarkerRes(bus.getType()), MarkerData.MARKER_ON_ROUTE_BIG_BUSSTOP);
                    viewCallback.showBusStopInfo(stop);
                } else {
                    showStop(markerData.getBusStop(), MarkerData.MARKER_BIG_BUSSTOP);
                    viewCallback.showBusStopInfo(stop);
                }
            }

            // saveState leaves the camera out when the map was not ready.
            if (savedState.getCenterPoint() != null) {
            // The saved x is latitude and y is longitude, as saveState wrote them.
            CameraPosition cameraPosition = CameraPosition.from(
                    new CameraPosition.Builder()
                            .setPosition(LatLng.from(savedState.getCenterPoint().getX(), savedState.getCenterPoint().getY()))
                            .setZoomLevel(savedState.getZoomLevel())
                            .setRotationAngle(savedState.getRotation()));
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
            kakaoMap.moveCamera(update);
            }
        }
    }

    /**
     * Stops location tracking and hides the marker before pausing the map view.
     */
    public void pauseMap() {
        clearLocationState();

        mapView.pause();
    }

    public void resumeMap() {
        mapView.resume();
    }

    /**
     * Only drops the map reference; later calls that check kakaoMap return without doing anything.
     */
    public void releaseMap() {
        kakaoMap = null;
    }

    /**
     * overlayManager must already exist, so this must run after initMap. The marker is hidden only
     * while the map is still present.
     */
    public void clearLocationState() {
        overlayManager.stop();
        lastLocation = null;

        if (kakaoMap != null) {
            if (locationMarker != null) {
                locationMarker.hide();
            }
        }
    }

    /**
     * Writes nothing while the map is not ready, which is why onKakaoMapReady checks for a missing
     * center. The center is read from the middle of the view and stored with latitude as x and
     * longitude as y.
     */
    public void saveState(SavedMapState state) {
        if (kakaoMap == null) {
            return;
        }

        if (selectedLabel != null) {
            state.setSelectedBusStopMarkerData((MarkerData) selectedLabel.getTag());
        }

        LatLng center = kakaoMap.fromScreenPoint(mapView.getWidth() / 2, mapView.getHeight() / 2);
        if (center != null) {
            CameraPosition cameraPosition = kakaoMap.getCameraPosition();
            state.setZoomLevel(cameraPosition.getZoomLevel());
            state.setRotation(kakaoMap.getCameraPosition().getRotationAngle());
            state.setCenterPoint(new Point(center.getLatitude(), center.getLongitude()));
        }
    }

    /**
     * Returns the stop of the selected label, or null when no label is selected or its tag is not
     * a MarkerData.
     */
    public BusStop getSelectedBusStop() {
        if (selectedLabel == null) {
            return null;
        }

        Object tagObj = selectedLabel.getTag();
        if (tagObj == null || !(tagObj instanceof MapController.MarkerData)) {
            return null;
        }

        MarkerData markerData = (MarkerData) tagObj;
        return markerData.getBusStop();
    }

    public void setInitialStop(BusStop stop) {
        this.initialStop = stop;
    }

    /**
     * Only stores the values; onKakaoMapReady reads both, so set them before the map becomes
     * ready.
     */
    public void setBusRoute(Bus bus, List<BusStop> busStopList) {
        this.bus = bus;
        this.busStops = busStopList;
    }

    public void setCompassButton(CompassButton btn) {
        compassButton = btn;
    }

    /**
     * Only affects which title closeRoadView restores.
     */
    public void setNearbyMode(boolean isNearby) {
        nearbyMode = isNearby;
    }

    public void setSavedState(SavedMapState state) {
        savedState = state;
    }

    /**
     * Ignored before the map is ready, since onKakaoMapReady applies its own padding at that
     * point. The scale bar is moved to follow the new padding.
     */
    public void setMapPadding(int left, int top, int right, int bottom) {
        if (kakaoMap == null) {
            return;
        }

        applyMapPadding(left, top, right, bottom);
        updateScaleBarPosition(left, top, right, bottom);
    }

    /**
     * A level of -9999 keeps the current zoom and only recenters; any other value also sets that
     * zoom level. Both branches use the shared 200 ms animation.
     */
    public void moveCamera(LatLng pos, int level) {
        if (kakaoMap == null) {
            return;
        }

        if (level == -9999) {
            kakaoMap.moveCamera(CameraUpdateFactory.newCenterPosition(pos), cameraAnimation);
        } else {
            kakaoMap.moveCamera(CameraUpdateFactory.newCenterPosition(pos, level), cameraAnimation);
        }
    }

    public void moveCameraTo(LatLng pos) {
        moveCamera(pos, -9999);
    }

    /**
     * Fits all the points inside a 40 dp margin, without animation.
     */
    public void fitCameraToPoints(List<LatLng> points) {
        if (kakaoMap == null) {
            return;
        }

        kakaoMap.moveCamera(CameraUpdateFactory.fitMapPoints(points.toArray(new LatLng[0]), (int) DensityUtil.dpToPx(40)));
    }

    /**
     * Restores the title for the screen's mode, checking nearby mode first, then the route, then
     * the initial stop. It reverses showRoadView: the map gets back the full view size and the
     * road view shrinks to zero.
     */
    public void closeRoadView() {
        if (roadView == null) {
            // road view hasn't been initialized
            return;
        }

        roadViewActive = false;

        if (nearbyMode) {
            viewCallback.setTitleText(ResourceUtils.getString(R.string.nearby_stops_card_title));
        } else if (bus != null) {
            viewCallback.setBusTitle(bus);
        } else if (initialStop != null) {
            viewCallback.setBusStopTitle(initialStop);
        }

        // road view를 닫고, 지도를 표시한다.
        roadView.setVisible(false);
        roadView.setViewport(0, 0);
        kakaoMap.setVisible(true);
        kakaoMap.setViewport(mapView.getWidth(), mapView.getHeight());

        if (compassWasVisible) {
            compassButton.fadeIn();
        }
    }

    /**
     * Hides the map and gives the road view the full view size, then requests the panorama at pos
     * looking at pos, with a marker there if asked. The result arrives in the road view listener,
     * which fills roadViewInfo. Compass visibility is recorded before the compass fades out, so
     * closeRoadView can restore it.
     */
    public void showRoadView(LatLng pos, boolean showMarker) {
        if (roadView == null) {
            return;
        }

        // Set first so that updateRegionName hides the address while road view is shown.
        roadViewActive = true;

        final BusStop currentSelectedStop = getSelectedBusStop();
        if (currentSelectedStop != null) {
            viewCallback.setBusStopTitle(currentSelectedStop);
        }

        kakaoMap.setVisible(false);
        kakaoMap.setViewport(0, 0);
        roadView.setVisible(true);
        roadView.setViewport(mapView.getWidth(), mapView.getHeight());

        compassWasVisible = compassButton.getVisibility() == View.VISIBLE;
        compassButton.fadeOut(false);

        roadViewRequest = new RoadViewRequest(pos).setLookAtPosition(pos);
        if (showMarker) {
            roadViewRequest.addMarker(pos);
        }

        roadView.requestRoadView(roadViewRequest);
    }

    public void onBackPressed() {
        if (kakaoMap == null) {
            return;
        }

        // The location button: a press clears the shown own location; while a fix is awaited it is
        // passed on as a tracking back press, and otherwise it starts following the location, whose
        // first fix moves the map there.
        if (lastLocation != null) {
            lastLocation = null;

            overlayManager.stop();

            // hide location marker
            if (locationMarker != null) {
                locationMarker.hide();
            }

            viewCallback.onLocationOff();
        } else if (overlayManager.isActive()) {
            viewCallback.onTrackingBackPressed();
        } else {
            overlayManager.start();
            // If start() leaves the tracker inactive, the waiting state is not shown.
            if (overlayManager.isActive()) {
                viewCallback.onLocationWaiting();
            }
        }
    }

    @Override
    public void onLocationError(LocationError error) {
        // Maps each tracker error to a user action: a toast for missing Play services or a
        // one-time denial, a dialog offering the app settings for a permanent denial, and opening
        // the location settings or the terms for the last two cases.
        switch (error) {
            case NO_GOOGLE_PLAY_SERVICE: {
                ToastUtils.showLong(R.string.google_play_service_update_required, true);
                break;
            }
            case PERMISSION_DENIED: {
                ToastUtils.show(R.string.permission_denied_error);
                break;
            }
            case PERMISSION_NEVER_ASK_DENIED: {
                final Dialog2.DialogBuilder builder = new Dialog2.DialogBuilder(activity);
                builder.content(R.string.location_permission_content);
                builder.positiveText(R.string.yes);
                // Only the positive button is given an action, which opens the app settings.
                builder.onPositive(new Dialog2.DialogClickListener() {
                    @Override
                    public void onClick(@NonNull Dialog2 dialog, @NonNull DialogAction action) {
                        GlobalApplication.getInstance().openAppSettings();
                    }
                });
                builder.negativeText(R.string.no);
                builder.positiveColorRes(R.color.red_02);
                builder.negativeColorRes(R.color.red_02);
                builder.contentColorRes(R.color.gray_07);
                builder.show();
                break;
            }
            case LOCATION_SERVICE_DISABLED: {
                GlobalApplication.getInstance().openLocationSettings();
                ToastUtils.show(R.string.suggest_turn_on_location_service);
                break;
            }
            case LOCATION_TERMS_DECLINED: {
                GlobalApplication.getInstance().openLocationTerms();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onLocationRequestStarted() {
    }

    @Override
    public void onLocationRequestStopped() {
    }

    @Override
    public void onLocationTimeout() {
    }

    @Override
    public void onLastKnownLocationReceived(Location location) {
    }

    @Override
    public void onFirstLocationReceived(Location location) {
        // Creates the marker on the first fix only, shows it with a repeating wave and centers the
        // camera there. lastLocation stays null until onLocationUpdated runs, so a back press
        // before then is treated as still waiting.
        LatLng position = LatLng.from(location.getLatitude(), location.getLongitude());
        if (locationMarker == null) {
            locationMarker = new LocationMarker(kakaoMap, position, LocationMarkerStyle.DEFAULT);
        }

        locationMarker.show(position, WaveAnimationType.ShowWaveInfinite, null);
        moveCameraTo(position);

        viewCallback.onLocationAvailable();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Ignored until the first fix has created the marker; later fixes only move the marker and
        // do not recenter the camera.
        if (kakaoMap == null || locationMarker == null) {
            return;
        }

        LatLng position = LatLng.from(location.getLatitude(), location.getLongitude());
        locationMarker.moveTo(position);
        lastLocation = location;

        viewCallback.onLocationAvailable();
    }

    @Override
    public void onCameraMoveEnd(@NonNull KakaoMap kakaoMap, @NonNull CameraPosition cameraPosition, @NonNull GestureType gestureType) {
        // The kakaoMap parameter shadows the field and is the map that moved. Each camera stop
        // syncs the compass and looks up the region name at the view center.
        if (mapView == null) {
            return;
        }

        if (compassButton != null) {
            compassButton.syncRotation();
        }

        // update region info
        LatLng center = kakaoMap.fromScreenPoint(mapView.getWidth() / 2, mapView.getHeight() / 2);
        updateRegionName(center);
    }

    @Override
    public void onCameraMoveStart(@NonNull KakaoMap kakaoMap, @NonNull GestureType gestureType) {
        if (compassButton != null) {
            compassButton.syncWithMap();
        }
    }

    @Override
    public void onLabelClicked(KakaoMap kakaoMap, LabelLayer labelLayer, Label label) {
        // A stop without real-time data is rejected with a toast before any selection change. A
        // first tap on a small route stop restores the earlier selection and enlarges this one; a
        // tap on an enlarged route stop or an off-route pin opens the stop detail.
        Object tagObj = label.getTag();
        if (tagObj instanceof MarkerData) {
            MarkerData tagData = (MarkerData) tagObj;
            BusStop stop = tagData.getBusStop();
            if (stop == null) {
                return;
            }

            if (!stop.isRealTime()) {
                ToastUtils.show(R.string.busline_detail_no_realtime_busstop);
                return;
            }

            switch (tagData.getType()) {
                case MarkerData.MARKER_ON_ROUTE_SMALL_BUSSTOP: {
                    // 이전 label으 스타일과 tag 데이터 업데이트

                    // 경로상의 작은 정류장을 큰 정류장으로
                    switchSelectedLabel(label);
                    // bus is non-null here, because small route labels are only added when a route
                    // is set.
                    showStopLabel(stop, ResourceUtils.getSelectedStopMarkerRes(bus.getType()), MarkerData.MARKER_ON_ROUTE_BIG_BUSSTOP);
                    viewCallback.showBusStopInfo(stop);
                    break;
                }
                case MarkerData.MARKER_ON_ROUTE_BIG_BUSSTOP: {
                    viewCallback.openBusStopDetail(stop);
                    break;
                }
                case MarkerData.MARKER_BIG_BUSSTOP: {
                    viewCallback.openBusStopDetail(stop);
                    break;
                }
            }
        }
    }

    @Override
    public void onPoiClicked(KakaoMap kakaoMap, LatLng latLng, String category, String pid) {
        // Only POIs whose category is BUS_STOP, ignoring case, are handled; the POI id is used as
        // the stop id for the lookup.
        if (category.equalsIgnoreCase("BUS_STOP")) {
            // 버스 정류장 클릭
            selectBusStopById(pid);
        }
    }

    @Override
    public void onTerrainClicked(KakaoMap kakaoMap, LatLng latLng, PointF pointF) {
        // Taps on open terrain are passed on to the screen.
        viewCallback.onMapTerrainClicked();
    }

    /**
     * Null until a road view result has arrived; after road view closes it still holds the last
     * result.
     */
    public RoadViewInfo getRoadViewInfo() {
        return roadViewInfo;
    }

    public boolean isRoadViewActive() {
        return roadViewActive;
    }

    // region private methods
    private void applyMapPadding(int left, int top, int right, int bottom) {
        kakaoMap.setPadding(left, top, right, bottom);
    }

    private void showStop(BusStop stop, int markerType) {
        // Shows a stop with the large pin style; an on-route label found by the stop id also takes
        // this style.
        showStopLabel(stop, R.drawable.view_ico_pin_big, markerType);
    }
    // endregion
}
