/*
 * Shows a looping progress ring on the watch while a message path and data, received as intent
 * extras, are handed to MessageSenderService, then closes once a local dismiss broadcast arrives.
 * onCreate reads the extras and builds the dismiss receiver. onStart registers that receiver and
 * starts the service only once, tracked by messageSent, and onStop unregisters it. The receiver
 * turns an integer result code from the broadcast into a toast and finishes the activity half a
 * second later.
 */
package com.zalrotix.seoulbus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.WatchViewStub;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrotix.seoulbus.service.MessageSenderService;

public class ProgressActivity extends Activity {
  /**
   * Must match the action MessageBroadcastReceiver sends, and the mp/md keys must match the extras
   * its notification actions put on the launch intent.
   */
  private static final String MESSAGE_DISMISS_ACTIVITY_ACTION = "com.zalrotix.seoulbus.DISMISS_ACTIVITY";
  private static final String MESSAGE_DATA_PATH_KEY = "mp";
  private static final String MESSAGE_DATA_KEY = "md";

  Handler handler;
  DelayedConfirmationView confirmationView;
  private String messagePath;
  private String messageData;
  private BroadcastReceiver dismissReceiver;
  private boolean messageSent;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_message_exchange_progress);
    WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
    stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
      @Override
      public void onLayoutInflated(WatchViewStub stub) {
        confirmationView = (DelayedConfirmationView) findViewById(R.id.progress);
        confirmationView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
          @Override
          public void onTimerFinished(View view) {
            // Restarting the 1000 ms timer each time it finishes keeps the ring cycling until the
            // activity is closed.
            confirmationView.setTotalTimeMs(1000);
            confirmationView.start();
          }

          @Override
          public void onTimerSelected(View view) {

          }
        });
        confirmationView.setTotalTimeMs(1000);
        confirmationView.start();
      }
    });
    handler = new Handler();
    dismissReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent != null && TextUtils.equals(MESSAGE_DISMISS_ACTIVITY_ACTION, intent.getAction())) {
          // A missing result code falls back to 100, which matches no branch below, so no toast is
          // shown but the screen still closes; for example, 1 shows the ten-minute notice.
          int resultCode = intent.getIntExtra("mr", 100);
          StringBuilder sb = new StringBuilder();
          if (resultCode == -100) {
            sb.append(getString(R.string.unknown_error));
          } else if (resultCode == -1) {
            sb.append(getString(R.string.already_set));
          } else if (resultCode == 1) {
            sb.append(getString(R.string.notify_in_ten_mins));
          } else if (resultCode == 2) {
            sb.append(getString(R.string.check_out_on_hand_held));
          } else if (resultCode == -32) {
            sb.append(getString(R.string.next_bus_arriving_soon));
          } else if (resultCode == -31) {
            sb.append(getString(R.string.no_next_bus_arrival_info));
          }
          final String msg = sb.toString();
          if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
          }
          // The 500 ms delay before finishing lets the toast appear while the screen is still up.
          handler.postDelayed(new Runnable() {
            public void run() {
              finish();
            }
          }, 500L);
        }
      }
    };
    // Missing extras make getExtras return null, and the call throws; the catch sets messagePath
    // to null, so the check below reports an error and finishes.
    try {
      Bundle extras = getIntent().getExtras();
      messagePath = extras.getString(MESSAGE_DATA_PATH_KEY, "");
      messageData = extras.getString(MESSAGE_DATA_KEY, "");
    } catch (Exception e) {
      messagePath = null;
      messageData = "";
    }
    if (TextUtils.isEmpty(messagePath)) {
      Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // This runs on every start, including a return from the background, but the message is sent
    // only on the first one.
    IntentFilter dismissFilter = new IntentFilter(MESSAGE_DISMISS_ACTIVITY_ACTION);
    // The receiver is registered only between onStart and onStop, so a dismiss sent while the
    // screen is stopped is not received.
    LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, dismissFilter);
    if (messageSent) {
      return;
    }
    messageSent = true;
    Intent intent = new Intent(this, MessageSenderService.class);
    intent.putExtra(MESSAGE_DATA_PATH_KEY, messagePath);
    intent.putExtra(MESSAGE_DATA_KEY, messageData);
    startService(intent);
  }

  @Override
  protected void onStop() {
    // Pairs with the registration in onStart; each start registers again, so each stop must
    // unregister.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
    super.onStop();
  }
}
