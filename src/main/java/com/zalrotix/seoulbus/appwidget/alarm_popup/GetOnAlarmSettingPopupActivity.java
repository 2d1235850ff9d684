/*
 * Shows a bottom-anchored popup with the next two arrivals of one bus at one stop and lets the
 * user start a boarding alarm for either vehicle. Creation reads the bus and stop extras and shows
 * the title. It then resolves the stop and bus through StopBusLoader and chains into an
 * ArrivalRequest. Each arrival response renders the rows and asks for the current alarm status.
 * That status comes back through onEvent while the activity is resumed, fills alarmState and
 * re-renders so the matching button is selected. Tapping a button restarts GetOnAlarmService in
 * the foreground with the chosen vehicle and closes the popup.
 */
package com.zalrotix.seoulbus.appwidget.alarm_popup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import com.zalrotix.seoulbus.common.AlarmState;
import com.zalrotix.seoulbus.common.base.BaseDialogActivity;
import com.zalrotix.seoulbus.common.StopBusLoader;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.event.GetOnAlarmStatusResponseEvent;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.BusVehicleArrival;
import com.zalrotix.seoulbus.model.domain.VehicleArrival;
import com.fasterxml.jackson.core.type.TypeReference;

import arrival.ArrivalListUtils;

import com.afollestad.materialdialogs.DialogAction;
import dialog.Dialog2;

import alarmrequest.AlarmRequests;
import eventbus.EventBus;

import util.PermissionHelper;
import util.ArrivalUtils;
import util.JsonUtil;
import util.DialogHelper;
import util.NotificationHelper;
import util.ArrivalChecker;
import util.ResourceUtils;
import util.ToastUtils;

import kotlin.Unit;

import request.ArrivalRequest;

import callback.ArrivalCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import subscriber.EventSubscriber;

public class GetOnAlarmSettingPopupActivity extends BaseDialogActivity implements EventSubscriber {

  /**
   * Filled from the launching intent by readIntentExtras; order becomes -1 when the EO extra is
   * missing, and the same value is sent with the arrival request.
   */
  private String busId;
  private String busName;
  private String busType;
  private int order;
  private String stopId;
  private String stopName;

  /**
   * bus and busStop are set only after StopBusLoader returns both non-null. busArrival is replaced
   * only when a response holds an arrival for order, and alarmState stays null until the first
   * status event.
   */
  private BusStop busStop;
  private Bus bus;
  private BusArrival busArrival;
  private AlarmState alarmState;

  private ViewGroup titleWrap;
  private ViewGroup progressWrap;
  private ViewGroup stateMsgWrap;
  private TextView firstArrivalTime;
  private TextView firstStopsCount;
  private ImageView firstAlarmButton;
  private View divider;
  private ViewGroup secondArrivalWrap;
  private TextView secondArrivalTime;
  private TextView secondStopsCount;
  private ImageView secondAlarmButton;

  /**
   * Sends the analytics event with an empty region code whenever the bus or stop has no region.
   * Both callers in this class pass false, so Alarm-Type is always "false" here.
   */
  private void sendAlarmTypeLog(boolean isEditAlarm) {
    Map<String, String> param = new HashMap<>();
    param.put("Bus-ID", bus.getId());
    param.put("BusRegion-Code", (bus.getRegion() != null) ? bus.getRegion().getCode() : "");
    param.put("Stop-ID", busStop.getId());
    param.put("StopRegion-Code", (busStop.getRegion() != null) ? busStop.getRegion().getCode() : "");
    param.put("Method", "Widget");

    if (isEditAlarm) {
      param.put("Alarm-Type", "true");
    } else {
      param.put("Alarm-Type", "false");
    }
    AnalyticsLogger.logEvent("KBE-DepartureAlarm-Alarm", param);
  }

  /**
   * Does nothing when either id is empty. View work and finish are posted with runOnUiThread
   * because the callbacks are not assumed to run on the main thread.
   */
  private void loadArrivals() {
    if (TextUtils.isEmpty(busId) || TextUtils.isEmpty(stopId)) {
      return;
    }
    new ArrivalRequest(stopId, busId, order, new ArrivalCallback() {
      @Override
      public void onCachedResponse(String bodyString, long elapsedRealtimeCreated) {
        // Picks the arrival for this order out of the parsed list before the list is passed to
        // recycle.
        List<BusVehicleArrival> busArrivals = JsonUtil.parse(JsonUtil.JsonMode.COMMON,
            bodyString, new TypeReference<List<BusVehicleArrival>>() {
            });
        BusArrival newArrival = ArrivalListUtils.findArrival(busArrivals, order);
        // Integer division truncates to whole seconds, so 2500 becomes 2 and is passed to
        // deductArrivalTime. Any value below 1000 gives 0 and leaves the times unchanged.
        int deductTime = (int) (elapsedRealtimeCreated / 1000);
        ArrivalListUtils.recycle(busArrivals);
        if (newArrival != null) {
          busArrival = newArrival;
          if (deductTime > 0) {
            busArrival.deductArrivalTime(deductTime);
          }
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The status request is sent after every response, and its answer re-renders the rows
            // again through onEvent with the alarm state filled in.
            AlarmRequests.requestGetOnStatus();
            refreshArrivals();
          }
        });
      }

      @Override
      public void onResponse(String bodyString) {
        // Same as the cached path, but the arrival times are used without any deduction.
        List<BusVehicleArrival> busArrivals = JsonUtil.parse(JsonUtil.JsonMode.COMMON,
            bodyString, new TypeReference<List<BusVehicleArrival>>() {
            });
        BusArrival newArrival = ArrivalListUtils.findArrival(busArrivals, order);
        ArrivalListUtils.recycle(busArrivals);
        if (newArrival != null) {
          busArrival = newArrival;
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            AlarmRequests.requestGetOnStatus();
            refreshArrivals();
          }
        });
      }

      @Override
      public void onCancelled() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        });
      }

      @Override
      public void onError(@Nullable ApiError error) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ToastUtils.show(R.string.please_retry_later);
            finish();
          }
        });
      }
    }).execute();
  }

  /**
   * Must finish before loadArrivals, since rendering and startAlarm dereference bus and busStop. A
   * missing stop or bus shows its own message and closes the popup; only when both are present are
   * they stored and the arrivals requested.
   */
  private void loadStopAndBus() {
    if (TextUtils.isEmpty(busId) || TextUtils.isEmpty(stopId)) {
      return;
    }
    StopBusLoader.load(stopId, busId, new StopBusLoader.BusLookupListener() {
      @Override
      public void onFailed() {
        ToastUtils.show(R.string.please_retry_later);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        });
      }

      @Override
      public void onLoaded(BusStop stop, Bus loadedBus) {
        if (stop == null) {
          ToastUtils.show(R.string.favorite_no_bus_at_stop);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              finish();
            }
          });
          return;
        }
        if (loadedBus == null) {
          ToastUtils.show(R.string.favorite_route_is_no_longer_in_service);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              finish();
            }
          });
          return;
        }
        busStop = stop;
        bus = loadedBus;
        loadArrivals();
      }
    });
  }

  /**
   * Splits seconds into minutes and seconds; for example, 125 gives 2 and 5. Each part is rendered
   * through its plurals resource, and a space is added whenever the minutes text is non-empty.
   * That happens even for 0 minutes if the resource yields text for zero.
   */
  private String formatArrivalTime(int arrivalTime) {
    StringBuilder arrivalTimeText = new StringBuilder();
    int minutes = arrivalTime / 60;
    int seconds = arrivalTime % 60;
    arrivalTimeText.append(ResourceUtils.getQuantityString(R.plurals.minutes, minutes, minutes));
    if (arrivalTimeText.length() > 0) {
      arrivalTimeText.append(" ");
    }
    arrivalTimeText.append(ResourceUtils.getQuantityString(R.plurals.seconds, seconds, seconds));
    return arrivalTimeText.toString();
  }

  /**
   * A failure while reading finishes the activity. Fields not yet read stay null, and showTitle
   * then also finishes on the empty values.
   */
  private void readIntentExtras() {
    Intent intent = getIntent();
    try {
      busId = intent.getStringExtra("EBID");
      busName = intent.getStringExtra("EBN");
      busType = intent.getStringExtra("EBT");
      order = intent.getIntExtra("EO", -1);
      stopId = intent.getStringExtra("EBSID");
      stopName = intent.getStringExtra("EBSN");
    } catch (Exception e) {
      finish();
    }
  }

  /**
   * Returns Unit.INSTANCE so it can serve as the callback for checkBackgroundRestricted.
   */
  private Unit openAppSettings() {
    // Tells the user why, then opens this package's system app-details page, where the background
    // restriction can be changed.
    Toast.makeText(this, getString(R.string.alarm_bg_restricted_toast), Toast.LENGTH_SHORT).show();
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.parse("package:" + getPackageName());
    intent.setData(uri);
    startActivity(intent);
    return Unit.INSTANCE;
  }

  /**
   * The close button and both alarm buttons are wired here, so the views from registerView must
   * already be bound.
   */
  private void bindClickListeners() {
    findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
        overridePendingTransition(0, 0);
      }
    });

    firstAlarmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Context context = getApplicationContext();
        // A non-null alarmState means a status has been received, so the user must confirm before
        // the existing alarm service is stopped and replaced. If the builder is null, nothing
        // happens. Without a state, the alarm starts directly and no analytics event is sent.
        if (alarmState != null) {
          Dialog2.DialogBuilder dialog2Builder = DialogHelper.createConfirmDialog(0,
              R.string.get_on_alarm_reset_dialog_message, R.string.reset, R.string.cancel,
              new Dialog2.DialogClickListener() {
                @Override
                public void onClick(Dialog2 dialog2, DialogAction dialogAction) {
                  sendAlarmTypeLog(false);
                  Intent intent = new Intent(context, GetOnAlarmService.class);
                  stopService(intent);
                  // Index 0 is the first vehicle in busArrival's vehicle list.
                  startAlarm(0);
                }
              }, null, null);
          if (dialog2Builder != null) {
            dialog2Builder.show();
          }
        } else {
          startAlarm(0);
        }
      }
    });

    secondAlarmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Context context = getApplicationContext();
        if (alarmState != null) {
          Dialog2.DialogBuilder dialog2Builder = DialogHelper.createConfirmDialog(0,
              R.string.get_on_alarm_reset_dialog_message, R.string.reset, R.string.cancel,
              new Dialog2.DialogClickListener() {
                @Override
                public void onClick(Dialog2 dialog2, DialogAction dialogAction) {
                  sendAlarmTypeLog(false);
                  Intent intent = new Intent(context, GetOnAlarmService.class);
                  stopService(intent);
                  // Index 1 targets the second vehicle, which is the row shown only when the list
                  // has more than one entry.
                  startAlarm(1);
                }
              }, null, null);
          if (dialog2Builder != null) {
            dialog2Builder.show();
          }
        } else {
          startAlarm(1);
        }
      }
    });
  }

  /**
   * Selects the button only when bus id, positive order and vehicle number all match the stored
   * alarm. For example, with an alarm for order 3 and vehicle X, only the row whose vehicle is X
   * is selected. This needs bus and busArrival to be non-null, which holds when it is called from
   * refreshArrivals.
   */
  private void updateAlarmButton(ImageView alarmButton, VehicleArrival vehicleArrival) {
    if (alarmState != null
        && TextUtils.equals(bus.getId(), alarmState.getBusId())
        && (busArrival.getOrder() != null && busArrival.getOrder() > 0)
        && (alarmState.getOrder() != null && alarmState.getOrder() > 0)
        && busArrival.getOrder().equals(alarmState.getOrder())
        && TextUtils.equals(vehicleArrival.getVehicleNumber(), alarmState.getVehicleNumber())) {
      alarmButton.setSelected(true);
    } else {
      alarmButton.setSelected(false);
    }
  }

  private void configureWindow() {
    // bottom-anchored, full width, immersive
    Window window = getWindow();

    // The changes to the attributes take effect only when setAttributes is called below.
    WindowManager.LayoutParams attributes = window.getAttributes();
    attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
    attributes.gravity = Gravity.BOTTOM;
    attributes.horizontalMargin = 0;
    attributes.verticalMargin = 0;
    attributes.windowAnimations = R.style.GetOnAlarmPopupAnimation;

    window.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    window.setAttributes(attributes);

    // Touching outside the popup does not close it; only the close button, a completed alarm start
    // or a failure does.
    setFinishOnTouchOutside(false);
  }

  /**
   * Closes the popup when any bus value is empty. The stop check runs after the bus name is
   * already set, so an empty stop name or id also closes the popup.
   */
  private void showTitle() {
    TextView busNameView = (TextView) titleWrap.findViewById(R.id.bus_name);
    TextView busStopNameView = (TextView) titleWrap.findViewById(R.id.busstop_name);

    if (TextUtils.isEmpty(busId) || TextUtils.isEmpty(busName) || TextUtils.isEmpty(busType)) {
      finish();
      return;
    }
    busNameView.setText(busName);
    busNameView.setTextColor(ResourceUtils.getBusTypeColor(busType));
    busNameView.setSelected(true);
    if (TextUtils.isEmpty(stopName) || TextUtils.isEmpty(stopId)) {
      finish();
      return;
    }
    busStopNameView.setText(stopName);
    busStopNameView.setSelected(true);
  }

  /**
   * Safe to call with busArrival still null, for example when a status event arrives first. It
   * then shows the state message. The progress view is hidden on every path.
   */
  private void refreshArrivals() {
    List<VehicleArrival> vehicleArrivals = null;
    if (busArrival != null) {
      vehicleArrivals = busArrival.getVehicleArrivals();
    }

    // The state message is used when the empty check fires, the list is null or empty, or the
    // first vehicle lacks arrival info.
    if (ArrivalChecker.shouldShowEmptyCheck(busArrival)
        || vehicleArrivals == null
        || vehicleArrivals.size() < 1
        || !ArrivalUtils.hasArrivalInfo(vehicleArrivals.get(0), true)) {
      // Show state message when there is no arrival info.
      stateMsgWrap.setVisibility(View.VISIBLE);
    } else {
      // Render first arrival
      VehicleArrival firstVa = vehicleArrivals.get(0);
      // A time of zero or less is shown as arriving soon instead of as a formatted time.
      if (ArrivalUtils.isArrivingSoon(firstVa)
          || firstVa.getArrivalTime() <= 0) {
        firstArrivalTime.setText(R.string.state_msg_arriving_soon);
      } else {
        firstArrivalTime.setText(formatArrivalTime(firstVa.getArrivalTime()));
      }

      firstStopsCount.setText(ArrivalUtils.getStopsCountText(firstVa));
      updateAlarmButton(firstAlarmButton, firstVa);

      // Render second arrival
      if (vehicleArrivals.size() > 1) {
        divider.setVisibility(View.VISIBLE);
        secondArrivalWrap.setVisibility(View.VISIBLE);
        VehicleArrival secondVa = vehicleArrivals.get(1);
        // A second vehicle without arrival info shows only its state message in gray and cannot be
        // chosen for an alarm.
        if (!ArrivalUtils.hasArrivalInfo(secondVa, true)) {
          // no arrival info: hide stops count and alarm button, show the message instead.
          secondAlarmButton.setVisibility(View.GONE);
          secondStopsCount.setVisibility(View.GONE);
          secondArrivalTime.setText(ArrivalUtils.getStateMessage(secondVa));
          secondArrivalTime.setTextColor(ResourceUtils.getColor(R.color.gray_10));
        } else {
          if (ArrivalUtils.isArrivingSoon(secondVa)
              || secondVa.getArrivalTime() <= 0) {
            secondArrivalTime.setText(R.string.state_msg_arriving_soon);
          } else {
            secondArrivalTime.setText(formatArrivalTime(secondVa.getArrivalTime()));
          }
          secondStopsCount.setText(ArrivalUtils.getStopsCountText(secondVa));
          updateAlarmButton(secondAlarmButton, secondVa);
        }
      }
    }
    progressWrap.setVisibility(View.GONE);
  }

  /**
   * Any exception while reading the chosen vehicle counts as having no arrival. That includes a
   * null busArrival, a missing index or a null order during unboxing. A vehicle that is arriving
   * soon is refused as well.
   */
  private void startAlarm(int arrivalIndex) {
    VehicleArrival arrival;
    int order;

    try {
      arrival = busArrival.getVehicleArrivals().get(arrivalIndex);
      if (!ArrivalUtils.hasArrivalInfo(arrival, true)) {
        ToastUtils.show(R.string.get_on_alarm_cannot_start_alarm_no_arrival);
        return;
      } else if (ArrivalUtils.isArrivingSoon(arrival)) {
        ToastUtils.show(R.string.get_on_alarm_canceled_arriving_soon);
        return;
      }
      order = busArrival.getOrder();
    } catch (Exception e) {
      ToastUtils.show(R.string.get_on_alarm_cannot_start_alarm_no_arrival);
      return;
    }

    // The alarm is not started when notifications cannot be enabled, or when background use is
    // restricted; in that case openAppSettings runs as the callback.
    if (!NotificationHelper.INSTANCE.ensureEnabled(true)) {
      return;
    }

    if (PermissionHelper.checkBackgroundRestricted(this, () -> openAppSettings())) {
      return;
    }

    Intent intent = new Intent(this, GetOnAlarmService.class);
    BusStop stop = new BusStop();
    stop.setId(stopId);
    stop.setName(stopName);
    // The service receives the serialized bus and stop, the order, and the vehicle number as a
    // string. String.valueOf turns a null vehicle number into "null".
    intent.putExtra("EB", bus.serialize());
    intent.putExtra("EBS", busStop.serialize());
    intent.putExtra("EO", order);
    intent.putExtra("EVPLN", String.valueOf(arrival.getVehicleNumber()));

    // Stops any running alarm service first, so the new extras start a fresh alarm instead of
    // going to the old one.
    stopService(intent);
    ContextCompat.startForegroundService(this, intent);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    });
  }

  @Override
  @Nullable
  public String getScreenName() {
    return null;
  }

  /**
   * Every close path, including the callbacks and startAlarm, goes through here, so the exit
   * animation is always suppressed.
   */
  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(0, 0);
  }

  @Override
  protected int getContentViewResource() {
    return R.layout.activity_get_on_alarm_setting_popup;
  }

  @Override
  protected void preSetContentView() {
  }

  @Override
  protected void onNewIntentDelivered(Intent intent) {
  }

  /**
   * Binds the views used by refreshArrivals and bindClickListeners; they must be assigned before
   * either runs.
   */
  @Override
  protected void registerView() {
    titleWrap = (ViewGroup) findViewById(R.id.title_wrap);
    progressWrap = (ViewGroup) findViewById(R.id.progress_wrap);
    stateMsgWrap = (ViewGroup) findViewById(R.id.state_msg_wrap);
    firstArrivalTime = (TextView) findViewById(R.id.first_arrival_time);
    firstStopsCount = (TextView) findViewById(R.id.first_stops_count);
    firstAlarmButton = (ImageView) findViewById(R.id.first_alarm_button);
    divider = findViewById(R.id.divider);
    secondArrivalWrap = (ViewGroup) findViewById(R.id.second_arrival_wrap);
    secondArrivalTime = (TextView) findViewById(R.id.second_arrival_time);
    secondStopsCount = (TextView) findViewById(R.id.second_stops_count);
    secondAlarmButton = (ImageView) findViewById(R.id.second_alarm_button);
  }

  /**
   * The order matters: the extras must be read before showTitle checks them, and loading starts
   * last so the responses find listeners and views in place.
   */
  @Override
  protected void onInitCreated(Bundle savedState) {
    configureWindow();
    readIntentExtras();
    showTitle();
    bindClickListeners();
    loadStopAndBus();
  }

  /**
   * The status request is sent after every arrival response, so the alarm state is fetched again
   * after the next arrival response following onResume.
   */
  @Override
  protected void onPause() {
    // Events arriving while paused are dropped. After onResume, the next requestGetOnStatus
    // fetches the state again.
    EventBus.unregister(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    EventBus.register(this);
  }

  /**
   * Replaces any earlier state with the latest status and redraws so the button selection matches
   * it.
   */
  @Override
  public void onEvent(GetOnAlarmStatusResponseEvent event) {
    alarmState = new AlarmState(event);
    refreshArrivals();
  }
}
