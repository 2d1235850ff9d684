/*
 * Shows subway arrival information for a bus stop passed in as JSON in the "EBS" intent extra.
 * onInitCreated parses the stop, binds the back, subway-app and map buttons, then creates an
 * ArrivalController, attaches a status listener that toggles the loading view, and starts it.
 * Pause and resume are forwarded to the controller. Both the map and subway-app buttons read the
 * place id from the controller at click time.
 */
package com.zalrotix.seoulbus.busstop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import com.zalrotix.seoulbus.common.StatusListener;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.fasterxml.jackson.core.type.TypeReference;
import com.kakao.tiara.data.Click;

import util.JsonUtil;
import util.PackageUtils;

import arrival.ArrivalController;

public class SubwayArrivalActivity extends BaseActivity {
    private BusStop busStop = null;
    private ArrivalController arrivalController = null;
    private ViewGroup loadingView = null;
    private View kakaoMapButton = null;

    /**
     * Any failure, such as a missing extras bundle or unparsable JSON, finishes the activity.
     * finish only schedules closing, so onInitCreated keeps running afterwards.
     */
    private void loadBusStop() {
        try {
            Bundle extras = getIntent().getExtras();
            String busStopString = extras.getString("EBS");
            busStop = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, busStopString, new TypeReference<BusStop>() {});
        } catch (Exception e) {
            finish(); // bus stop is not provided or invalid
        }
    }

    /**
     * Does nothing while the controller has no place id, so no click is tracked either. Otherwise
     * it logs the click with the stop's id and name and opens the map app's subway place page for
     * that id.
     */
    private void onKakaoMapClicked(View view) {
        String subwayId = arrivalController.getPlaceId();

        if (TextUtils.isEmpty(subwayId)) {
            return;
        }

        AnalyticsTracker.trackClick(
                "busstop",
                "subway",
                "\uc815\ub958\uc7a5_\ud074\ub9ad",
                new Click.Builder()
                        .layer1("\uc0c1\ub2e8\ubc14")
                        .layer2("\uce74\ub9f5_\uc5f0\uacb0")
                        .copy("\uc9c0\ud558\ucca0\uc5ed")
                        .build(),
                new AnalyticsTracker.ParamBuilder()
                        .put("screen_id", "busstop_list")
                        .put("busstop_id", busStop.getId())
                        .put("busstop_name", busStop.getName())
                        .build());

        PackageUtils.openUrl(
                "kakaomap://place?id=" + subwayId + "&infoLevel=2&type=subway&referrer=kakaobus",
                "KAKAOMAO_SUBWAY_ARRIVAL");
    }

    private void bindListeners() {
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the subway app at the current place when the app is installed and a place id is
        // known. Otherwise, or when anything throws, it opens the app's store listing.
        findViewById(R.id.kakao_metro_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean isInstalled = PackageUtils.isPackageInstalled("net.orizinal.subway");
                    String subwayId = arrivalController.getPlaceId();

                    if (isInstalled && !TextUtils.isEmpty(subwayId)) {
                        final String scheme = "kakaometro";
                        final String uri = String.format("%s://launch?id=%s&referrer=%s", scheme, subwayId, "kakaobus");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                    } else {
                        final String uri = "market://details?id=" + "net.orizinal.subway";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    final String uri = "market://details?id=" + "net.orizinal.subway";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            }
        });

        // kakaoMapButton is assigned in registerView, so registerView must have run before
        // bindListeners.
        kakaoMapButton.setOnClickListener(view -> onKakaoMapClicked(view));
    }

    @Override
    protected void onInitCreated(Bundle state) {
        setDefaultToolbarTitle(getString(R.string.subway_time_table));

        // The stop is parsed before the listeners are bound; the listeners use arrivalController
        // only when clicked, after it is created below.
        loadBusStop();
        bindListeners();

        arrivalController = new ArrivalController(this);
        // The loading view is hidden on error or on completion, not on the first fetch.
        arrivalController.setStatusListener(new StatusListener() {
            @Override
            public void onError(String message) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onRefreshStarted() {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFirstFetched() {
            }

            @Override
            public void onRefreshCompleted() {
                loadingView.setVisibility(View.GONE);
            }
        });

        arrivalController.onInitCreated();
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_subway_arrival;
    }

    @Override
    protected void onPause() {
        // The controller is paused before the base class callback and resumed after it.
        arrivalController.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        arrivalController.onResume();
    }

    @Override
    protected void registerView() {
        loadingView = (ViewGroup) findViewById(R.id.loading);
        kakaoMapButton = (View) findViewById(R.id.kakao_map_button);
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    public String getScreenName() {
        return null;
    }

    public BusStop getBusStop() {
        return busStop;
    }
}
