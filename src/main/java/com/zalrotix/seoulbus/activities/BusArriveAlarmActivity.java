/*
 * Shows an arrival alarm for one bus line at one stop and drives it through BusArriveAlarmService.
 * The line, stop and bus arrive as serialized string extras. Unless the screen was opened from the
 * notification, any running service is stopped and started again with those values. In both cases
 * the activity binds to the service. Once bound, it registers a listener whose updates hide the
 * refresh spinner and post an ArrivalUiUpdater, and it shows the last arrival if the service has
 * already notified. The buttons refresh, cancel the service, or just close the screen, and
 * onDestroy clears the listener and unbinds.
 */
package com.zalrotix.seoulbus.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.models.BusArrival;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.services.ArrivalListener;
import com.zalrotix.seoulbus.services.BusArriveAlarmService;
import com.zalrotix.seoulbus.services.ServiceBinder;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import util.Logger;

public class BusArriveAlarmActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the bound service. It stays null until onServiceConnected and is reset to null on a
     * disconnect, which is why onClick and onDestroy check it.
     */
    BusArriveAlarmService service;

    // 서비스와의 연결부분
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {

            service = ((ServiceBinder) binder).getService();

            if (service != null) {
                Logger.logDebug("service binded");
            } else {
                Logger.logDebug("service binding failed");
            }

            // Every UI change from these callbacks goes through runOnUiThread, so it works
            // whichever thread the service calls them on.
            service.setArrivalListener(new ArrivalListener() {
                @Override
                public void onArrivalUpdated(BusArrival arrival) {
                    hideRefreshing();
                    runOnUiThread(new ArrivalUiUpdater(BusArriveAlarmActivity.this, arrival));
                }

                @Override
                public void onRefreshDone() {
                    hideRefreshing();
                }
            });

            // When the service has already notified, its last arrival is replayed on bind. This
            // lets a screen opened from the notification show the current state at once.
            BusArrival busArrival = service.getLastArrival();

            if (service.notified) {
                runOnUiThread(new ArrivalUiUpdater(BusArriveAlarmActivity.this, busArrival));
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.logDebug("service disconnected");
            // This is called when the connection with the service has
            // been unexpectedly disconnected -- that is, its process
            // crashed.
            service = null;
        }
    }; // serviceConnection

    // Activity가 처음 생성되었을 때 호출된다.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.busarrivealarm);

        // Bundle에 담겨져있는 파라미터 받기
        Intent intent = getIntent();
        // Each model is rebuilt from its serialized string extra. The same objects are serialized
        // again below when the service is restarted.
        BusLine line = new BusLine(intent.getStringExtra("route"));
        BusStop stop = new BusStop(intent.getStringExtra("station"));
        BusArrival arrivalBus = new BusArrival(intent.getStringExtra("bus"));

        // Both flags stay false when their extras are missing.
        boolean isFromNotification = false;

        if (intent.hasExtra("fromnotification")) {
            isFromNotification = intent.getBooleanExtra("fromnotification", false);
        }

        boolean hasArrivedNoBus = false;

        if (intent.hasExtra("hasArrived")) {
            hasArrivedNoBus = intent.getBooleanExtra("hasArrived", false);
        }

        final TextView arrivAlarmStationText = (TextView) findViewById(R.id.busarrivealarm_stationname);
        final TextView arrivAlarmStationIdText = (TextView) findViewById(R.id.busarrivealarm_stationid);
        arrivAlarmStationText.setText(stop.getName());
        arrivAlarmStationIdText.setText(stop.getItsIdWithRegionName());

        ImageView arrivAlarmBusTypeImageView = (ImageView) findViewById(R.id.busarrivealarm_bustype_image);
        TextView arrivAlarmBusNumberText = (TextView) findViewById(R.id.busarrivealarm_busnumber);
        TextView arrivAlarmBusTypeText = (TextView) findViewById(R.id.busarrivealarm_bustype);

        arrivAlarmBusTypeImageView.setVisibility(View.GONE);

        // The number text is the line name plus the vehicle number in parentheses when one is
        // known. For example, line "100" with vehicle "1234" gives "100 (1234)".
        StringBuffer busNameBuffer = new StringBuffer();
        busNameBuffer.append(line.getName());

        if (!TextUtils.isEmpty(arrivalBus.vehicleNumber)) {
            busNameBuffer.append(" (");
            busNameBuffer.append(arrivalBus.vehicleNumber);
            busNameBuffer.append(")");
        }

        arrivAlarmBusNumberText.setText(busNameBuffer.toString());
        // Selecting the view lets marquee ellipsizing scroll a long name if the layout enables it.
        // The text color follows the line type.
        arrivAlarmBusNumberText.setSelected(true);
        arrivAlarmBusNumberText.setTextColor(getResources().getColor(line.getTypeColorResId()));

        StringBuilder busTypeNameBuffer = new StringBuilder();
        // The region prefix is optional. When it is null, only the type name is shown.
        String regionName = line.getFirstLevelRegionName();

        if (regionName != null) {
            busTypeNameBuffer.append(regionName).append(" ");
        }

        busTypeNameBuffer.append(line.getTypeName());
        arrivAlarmBusTypeText.setText(busTypeNameBuffer.toString());

        View busarriveRefreshBtn = findViewById(R.id.busarrivealarm_refresh);

        busarriveRefreshBtn.setOnClickListener(this);
        findViewById(R.id.busarrivealarm_cancel_alram).setOnClickListener(this);
        findViewById(R.id.busarrivealarm_set_alram).setOnClickListener(this);

        // When no bus is left to arrive, the screen switches to the no-bus layout before any
        // service data comes in.
        if (hasArrivedNoBus) {
            showNoBusState();
        }

        // 서비스와의 연결 단계
        if (!isFromNotification) {
            Intent startIntent = new Intent(getApplicationContext(), BusArriveAlarmService.class);
            // 다른 service 하나를 종료 시키고
            stopService(startIntent);
            // 그 이후에 intent에 데이터를 추가하고
            startIntent.putExtra("station", stop.serialize());
            startIntent.putExtra("route", line.serialize());
            startIntent.putExtra("bus", arrivalBus.serialize());
            startIntent.putExtra("ord", arrivalBus.order);

            startService(startIntent);
            // Flags of 0 means the bind does not create the service itself. It attaches to the
            // instance just started above.
            bindService(startIntent, serviceConnection, 0);
        } else {
            Intent startIntent = new Intent(getApplicationContext(), BusArriveAlarmService.class);
            // With flags of 0 and no running service, the connection is not made and
            // onServiceConnected is not called until a service starts.
            bindService(startIntent, serviceConnection, 0);
        }
    } // onCreate

    //button.OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.busarrivealarm_refresh: {
                if (service != null) {
                    // The spinner is shown only while bound. The listener's onArrivalUpdated or
                    // onRefreshDone hides it again.
                    service.scheduleRefresh();
                    AnalyticsLogger.sendEvent("BusArrivalAlarm", "Refresh", "Refresh", 0);
                    showRefreshing();
                }
                break;
            }
            case R.id.busarrivealarm_cancel_alram: {    //취소
                AnalyticsLogger.sendEvent("BusArrivalAlarm", "Cancel", "Cancel", 0);
                // Cancel stops the service and so ends the alarm. The set button below only closes
                // the screen and leaves the service running.
                Intent stopIntent = new Intent(getApplicationContext(), BusArriveAlarmService.class);
                stopService(stopIntent);

                if (!isFinishing()) {
                    finish();
                }
                break;
            }
            case R.id.busarrivealarm_set_alram: {        //지정하기
                // The isFinishing check keeps a quick second tap from calling finish again.
                if (!isFinishing()) {
                    finish();
                }
                break;
            }
        }
    } // onClick

    // 시작
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.sendScreen("/BusArriveAlarm");
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before unbinding so that the service no longer calls back into
        // this activity once it is gone.
        if (service != null) {
            service.clearArrivalListener();
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    /**
     * Turns the set button into a close button and hides refresh and cancel. It also replaces the
     * waiting and arrival views with the no-bus message.
     */
    final void showNoBusState() {
        ((TextView) findViewById(R.id.busarrivealarm_set_alram)).setText(getString(R.string.close));
        findViewById(R.id.busarrivealarm_refresh).setVisibility(View.GONE);
        findViewById(R.id.busarrivealarm_cancel_alram).setVisibility(View.GONE);
        findViewById(R.id.busarrivealarm_set_alram).setVisibility(View.VISIBLE);
        findViewById(R.id.busarrivealarm_wait).setVisibility(View.GONE);
        findViewById(R.id.busarrivealarm_arriveinfo_layout).setVisibility(View.GONE);
        findViewById(R.id.busarrivealarm_no_bus).setVisibility(View.VISIBLE);
    }

    private void showRefreshing() {
        runOnUiThread(new Runnable() {
            public void run() {
                View refreshButton = findViewById(R.id.busarrivealarm_refresh);
                ImageView refreshImage = (ImageView) findViewById(R.id.busarrivealarm_refresh_img);
                ProgressBar progress = (ProgressBar) findViewById(R.id.busarrivealarm_refresh_progress);

                refreshButton.setEnabled(false);
                refreshImage.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Also hides the waiting view, so the first response from the service ends the initial waiting
     * state.
     */
    final void hideRefreshing() {
        runOnUiThread(new Runnable() {
            public void run() {
                View refreshButton = findViewById(R.id.busarrivealarm_refresh);
                ImageView refreshImage = (ImageView) findViewById(R.id.busarrivealarm_refresh_img);
                ProgressBar progress = (ProgressBar) findViewById(R.id.busarrivealarm_refresh_progress);

                refreshButton.setEnabled(true);
                progress.setVisibility(View.GONE);
                refreshImage.setVisibility(View.VISIBLE);

                findViewById(R.id.busarrivealarm_wait).setVisibility(View.GONE);
            }
        });
    }
}
