/*
 * Foreground service that tracks one bus vehicle approaching one stop, keeps a status notification
 * current and mirrors each update to connected wearables. onStartCommand takes a wake lock and
 * calls startTracking, which reads the stop, line and vehicle from the intent, goes foreground and
 * posts to pollHandler. pollHandler arms an 8-second timeout and registers requestHandler, which
 * asks for arrivals through JsCallbackSender. A successful reply finds the tracked vehicle,
 * chooses the next poll delay and hands the result to arrivalHandler, the optional listener and
 * the static external handler. A null result posts a passed notification and stops the service,
 * and onDestroy sends a final wear message before releasing everything.
 */
package com.zalrotix.seoulbus.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import util.Logger;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.activities.BusArriveAlarmActivity;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.middle.MiddleWareRegistry;
import com.zalrotix.seoulbus.models.BusArrival;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.request.params.BusLineParam;
import com.zalrotix.seoulbus.models.request.params.BusStopParam;
import util.ArrivalUtils;
import com.zalrotix.seoulbus.models.parser.BusStopParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class BusArriveAlarmService extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Every notification this service builds uses this channel.
	 */
	private static final String CHANNEL_ID = "1_GeToN";

	/**
	 * Static, so other components can ask through getRouteKey which stop, line and vehicle are
	 * tracked. It holds an empty string whenever nothing is tracked.
	 */
	private static String routeKey = "";
	/**
	 * Static receiver set through setExternalHandler. After each successful reply it gets the
	 * first parsed arrival, and when tracking stops it gets a null object.
	 */
	static Handler externalHandler = null;
	/**
	 * Set only in stopTracking. The handlers and callbacks check it first, so late replies or
	 * delayed messages do nothing after shutdown.
	 */
	boolean destroyed = false;
	/**
	 * Becomes true once arrivalHandler handles any update, null or not.
	 */
	public boolean notified = false;

	BusStop busStop;
	BusLine busLine;
	/**
	 * Position of the stop on the route, taken from the "ord" extra (0 when absent). It is passed
	 * both to the request and to the parser.
	 */
	int busOrder;
	/**
	 * The vehicle chosen at start; each reply is matched against its vehicleNumber.
	 */
	BusArrival trackedArrival;
	/**
	 * The previous non-null update, compared with the new one to detect a change in minutes. It is
	 * null until the first update and again after stopping.
	 */
	BusArrival lastArrival;
	ArrivalListener arrivalListener;

	/**
	 * Last status notification built by arrivalHandler. startTracking uses a local variable
	 * instead, so this stays null until the first update, and only that first update sets a
	 * ticker.
	 */
	Notification notification;
	NotificationManager notificationManager;
	Intent activityIntent;
	PendingIntent contentIntent;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private final ServiceBinder binder = new ServiceBinder(this);

	/**
	 * 구글 API 클라이언트
	 */
	GoogleApiClient apiClient;

	/**
	 * 도착 정보 요청이 진행 중인지 여부
	 */
	boolean requestPending = false;

	/**
	 * 버스 도착 예정정보를 요청한다.
	 */
	Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages whose what is 10002 start a request; any other code is ignored.
			switch (msg.what) {
				case 10002:
					if (destroyed) {
						return;
					}
					// The request is marked before sending so scheduleRefresh cannot start a
					// second request while this one is in flight.
					markRequestPending();

					HashMap<String, Object> params = new HashMap<String, Object>();
					BusStopParam station = new BusStopParam(busStop.getId(), busOrder);
					params.put("bus", new BusLineParam(busLine.getId()));
					params.put("busStop", station);
					// The same request name is passed to BusStopParser along with the reply.
					JsCallbackSender.sender.send(
						new MiddleWareArg("getStationRouteItem", params),
						new MiddleWareCallback() {
							
							@Override
							public void onSuccess(String result) {
								// The reply arrived, so the 8-second timeout runnable is cancelled
								// first, even when the service is already destroyed.
								timeoutHandler.removeCallbacksAndMessages(null);
								if (destroyed) {
									return;
								}
								ArrayList<BusArrival> arrivals = BusStopParser.parseArrivals("getStationRouteItem", result, busOrder);
								// An empty reply is treated like the vehicle being gone. A null
								// goes to arrivalHandler, which posts the passed notification and
								// stops the service.
								if (arrivals == null || arrivals.size() < 1) {
									arrivalHandler.sendMessage(Message.obtain(arrivalHandler, 0, null));
									return;
								}

								// Only the first arrival is used. It is split, and the part kept
								// is the one whose vehicle number matches the tracked vehicle and
								// that isTrackable accepts.
								ArrayList<BusArrival> splitArrivals = arrivals.get(0).splitIntoTwoSeparateArrivals();
								BusArrival arrival = null;
								int duration;
								for (int i=0; i<splitArrivals.size(); i++) {
									BusArrival anArrival = splitArrivals.get(i);
									if (anArrival.vehicleNumber.compareTo(trackedArrival.vehicleNumber) == 0 &&
										ArrivalUtils.isTrackable(anArrival, true)) {

										arrival = anArrival;
										break;
									}
								}

								// When the vehicle is found, the poll delay shrinks as it nears.
								// For example, at 4 minutes the checks for 1 and 3 fail and the
								// check for 5 holds, so the next poll is in 30 seconds; above 5
								// minutes it is one minute. When the vehicle is not found, no poll
								// is scheduled and the null sent below ends tracking.
								if (arrival != null) {
									// 남은 시간에 따라 다음 갱신 주기 결정
									if (arrival.getMinuatesToArrival() <= 1) {
										duration = 15 * 1000;
									} else if (arrival.getMinuatesToArrival() <= 3) {
										duration = 20 * 1000;
									} else if (arrival.getMinuatesToArrival() <= 5) {
										duration = 30 * 1000;
									} else {
										duration = 1 * 60 * 1000;
									}

									if (!destroyed) {
										// Any queued poll is dropped first so only one poll is
										// ever waiting.
										pollHandler.removeMessages(0);
										pollHandler.sendEmptyMessageDelayed(0, duration);
									}
								}

								// The listener and the external handler are told even when arrival
								// is null. The external handler gets the unsplit first arrival,
								// not the matched one.
								arrivalHandler.sendMessage(Message.obtain(arrivalHandler, 0, arrival));
								if (arrivalListener != null) {
									arrivalListener.onArrivalUpdated(arrival);
								}
								if (externalHandler != null) {
									externalHandler.sendMessage(externalHandler.obtainMessage(0, arrivals.get(0)));
								}
								markRequestDone();
							}

							@Override
							public void onFailure(String errorMessage) {
								Logger.error(errorMessage);
								// On failure the timeout is cancelled and the poll is retried
								// after a fixed 3 seconds instead of the adaptive delay.
								timeoutHandler.removeCallbacksAndMessages(null);
								pollHandler.removeMessages(0);
								pollHandler.sendEmptyMessageDelayed(0, 3 * 1000);
								markRequestDone();
							}
						});
					break;
			}
		}
	};

	/**
	 * 요청에 대한 응답이 8초 안에 도착하지 않는다면 타임아웃으로 간주한다.
	 */
	Handler timeoutHandler = new Handler();

	/**
	 * Each poll arms an 8-second timeout and then registers requestHandler. If no reply cancels
	 * the timeout, it clears requestPending, tells the listener the refresh ended and calls
	 * scheduleRefresh, so polling continues after a lost reply.
	 */
	Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}
			timeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (arrivalListener != null) {
						arrivalListener.onRefreshDone();
					}
					requestPending = false;
					scheduleRefresh();
				}
			}, 8000);
			MiddleWareRegistry.register(requestHandler);
		}
	};

	/**
	 * A non-null arrival updates the status notification, may raise an alert and sends a wear
	 * message. A null arrival means the bus has arrived or passed.
	 */
	Handler arrivalHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BusArrival arrival = (BusArrival) msg.obj;
			if (destroyed) {
				return;
			}
			// Set before the null check, so the end-of-tracking message counts too.
			notified = true;

			if (arrival != null) {
				String msgTitle = busLine.getName();
				String msgContent;
				String tickerText;
				// Zero minutes and isArrivingSoon both use the arrives-soon wording with only the
				// stop count; otherwise minutes and stops are shown.
				if (arrival.getMinuatesToArrival() == 0 || ArrivalUtils.isArrivingSoon(arrival)) {
					msgContent = getString(R.string.notification_arrives_soon_message, String.valueOf(arrival.busStopCount));
					// A ticker is given only while the notification field is still null, that is,
					// on the first update.
					tickerText = (notification == null) ?
						getString(R.string.arrives_soon) : null;
				} else {
					msgContent = getString(R.string.notification_message,
						String.valueOf(arrival.getMinuatesToArrival()),
						String.valueOf(arrival.busStopCount));
					tickerText = (notification == null) ?
						getString(R.string.arrives_in_minutes, arrival.getMinuatesToArrival()) : null;
				}

				// 차량번호 있으면 붙여줌
				if (!TextUtils.isEmpty(trackedArrival.vehicleNumber)) {
					msgTitle += " ("
						+ trackedArrival.vehicleNumber
						+ ")";
				}

				// Routine updates use defaults 0, unlike the alert below, which uses defaults 6.
				notification = new NotificationCompat.Builder(BusArriveAlarmService.this, CHANNEL_ID)
					.setSmallIcon(R.drawable.stat_notify_bus)
					.setTicker(tickerText)
					.setContentTitle(msgTitle)
					.setContentText(msgContent)
					.setContentIntent(contentIntent)
					.setDefaults(0)
					.setWhen(Calendar.getInstance().getTimeInMillis())
					.build();

				boolean alternatingAmbientMode = false;

				// An alert is raised only when the minutes changed since the last update and the
				// new value is 5, 3, 2, 1 or 0. For example, 6 then 5 alerts, 5 then 5 does not,
				// and the first update never alerts because lastArrival is null.
				if (lastArrival != null && lastArrival.getMinuatesToArrival() != arrival.getMinuatesToArrival()) {
					switch (arrival.getMinuatesToArrival()) {
						case 5:
						case 3:
						case 2:
						case 1:
						case 0:
							alternatingAmbientMode = true;
							String text;
							String ticker;
							if (arrival.getMinuatesToArrival() != 0 && !ArrivalUtils.isArrivingSoon(arrival)) {
								text = getString(R.string.notification_message,
									String.valueOf(arrival.getMinuatesToArrival()),
									String.valueOf(arrival.busStopCount));
								ticker = getString(R.string.arrives_in_minutes, arrival.getMinuatesToArrival());
							} else {
								text = getString(R.string.notification_arrives_soon_message, String.valueOf(arrival.busStopCount));
								ticker = getString(R.string.arrives_soon);
							}
							Notification alertNotification = new NotificationCompat.Builder(BusArriveAlarmService.this, CHANNEL_ID)
								.setSmallIcon(R.drawable.stat_notify_bus)
								.setContentTitle(msgTitle)
								.setTicker(ticker)
								.setContentText(text)
								.setContentIntent(contentIntent)
								.setDefaults(6)
								.setWhen(Calendar.getInstance().getTimeInMillis())
								.build();
							// The alert uses the same id 7171, so it replaces the status
							// notification rather than adding a second one; the next routine
							// update replaces it again.
							notificationManager.notify(7171, alertNotification);
							break;
						default:
							notificationManager.notify(7171, notification);
							break;
					}
				} else {
					notificationManager.notify(7171, notification);
				}

				// The wear payload joins key=value pairs with "||" in the order vs, at, bn, sc,
				// bp. It is encoded as UTF-8, falling back to the platform charset.
				StringBuilder bp = new StringBuilder();
				bp.append("vs=");
				bp.append(arrival.vehicleState);
				bp.append("||");
				bp.append("at=");
				bp.append(arrival.arrivalTime);
				bp.append("||");
				bp.append("bn=");
				bp.append(arrival.name);
				bp.append("||");
				bp.append("sc=");
				bp.append(arrival.busStopCount);
				bp.append("||");
				bp.append("bp=");
				bp.append(arrival.vehicleNumber);
				byte[] bpBytes;
				try {
					bpBytes = bp.toString().getBytes("UTF-8");
				} catch (Exception e) {
					bpBytes = bp.toString().getBytes();
				}
				// The first update and alert transitions send svn; every other update sends sn.
				if (lastArrival != null && !alternatingAmbientMode) {
					sendWearMessage("sn", bpBytes, null);
				} else {
					sendWearMessage("svn", bpBytes, null);
				}

				lastArrival = arrival;
			} else {
				// The activity intent is flagged hasArrived and wrapped in a fresh PendingIntent.
				// A separate auto-cancelling notification is posted under 7172 so it remains after
				// stopForeground removes 7171, and then the service stops itself.
				activityIntent.putExtra("hasArrived", true);
				// A request code taken from the hash of the current nanoTime gives each
				// PendingIntent its own code.
				contentIntent = PendingIntent.getActivity(BusArriveAlarmService.this, Long.valueOf(System.nanoTime())
					.hashCode(), activityIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Notification notification = new NotificationCompat.Builder(BusArriveAlarmService.this, CHANNEL_ID)
					.setSmallIcon(R.drawable.stat_notify_buspassed)
					.setTicker(getString(R.string.bus_has_arrived_or_already_passed))
					.setContentTitle(busLine.getName() + " (" + trackedArrival.vehicleNumber + ")")
					.setContentText(getString(R.string.bus_has_arrived_or_already_passed))
					.setContentIntent(contentIntent)
					.setDefaults(6)
					.setAutoCancel(true)
					.build();
				notificationManager.notify(7172, notification);
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The system services are fetched once here and reused for the service's lifetime.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		// The wearable client is built once, connected in onStartCommand and disconnected in
		// onDestroy. Its connection callbacks are empty, so sends are skipped while it is not
		// connected.
		apiClient = new GoogleApiClient.Builder(this)
			.addApi(Wearable.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A repeated start releases the previous wake lock before taking a new one, so no earlier
		// lock is left held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = powerManager.newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK,
			"BusArriveAlarmService");
		wakeLock.acquire();

		startTracking(intent);

		apiClient.connect();

		// After a sticky restart the intent may be null; startTracking then stops the service.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// stopTracking must run before the disconnect, because its final wear message is skipped
		// once the client is no longer connected.
		stopTracking();

		// 서비스가 끝날 때는 명시적으로 apiClient 연결을 종료한다.
		if (apiClient != null && apiClient.isConnected()) {
			apiClient.disconnect();
		}

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	private void startTracking(Intent intent) {
		Logger.info("service started");

		// The station extra is required; route, bus and ord are read alongside it.
		if (intent != null && intent.hasExtra("station")) {
			busLine = new BusLine(intent.getStringExtra("route"));
			busStop = new BusStop(intent.getStringExtra("station"));
			trackedArrival = new BusArrival(intent.getStringExtra("bus"));
			busOrder = intent.getIntExtra("ord", 0);

			// For example, stop S1, line L2 and vehicle V3 give the key S1/L2/V3.
			routeKey = busStop.getId() + "/" + busLine.getId() + "/" + trackedArrival.vehicleNumber;

			Bundle extras = intent.getExtras();
			activityIntent = new Intent(getApplicationContext(), BusArriveAlarmActivity.class);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The original extras are copied so the activity sees the same stop, line and bus;
			// fromnotification marks the launch path.
			activityIntent.putExtras(extras);
			activityIntent.putExtra("fromnotification", true);
			contentIntent = PendingIntent.getActivity(this, Long.valueOf(System.nanoTime()).hashCode(), activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// 차량번호 있으면 붙여줌
			String msgTitle = busLine.getName();
			if (!TextUtils.isEmpty(trackedArrival.vehicleNumber)) {
				msgTitle += " ("
					+ trackedArrival.vehicleNumber
					+ ")";
			}

			// This is the initial fetching notification. The service goes foreground with it under
			// id 7171, the same id that arrivalHandler later overwrites.
			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.stat_notify_bus)
				.setContentTitle(msgTitle)
				.setContentText(getString(R.string.fetching_realtime_info))
				.setContentIntent(contentIntent)
				.setDefaults(0)
				.build();
			startForeground(7171, notification);
			notificationManager.notify(7171, notification);
			// Starts the first poll immediately.
			pollHandler.sendEmptyMessage(0);

		} else {

			// 인텐트에 정류장 정보가 없는 경우
			routeKey = "";
			stopSelf();
		}
	}

	private void stopTracking() {

		// The calling thread blocks until the final ca message has been handed to every connected
		// node, or returns at once if the client is not connected, before teardown proceeds.
		CountDownLatch latch = new CountDownLatch(1);
		sendWearMessage("ca", null, latch);

		try {
			latch.await();
		} catch (InterruptedException e) {
		}

		stopForeground(true);
		destroyed = true;
		routeKey = "";
		pollHandler.removeMessages(0);
		timeoutHandler.removeCallbacksAndMessages(null);
		clearArrivalListener();
		lastArrival = null;
		trackedArrival = null;

	    if (wakeLock != null && wakeLock.isHeld()) {
		    wakeLock.release();
	    }

		if (externalHandler != null) {
			// A null object tells the external handler that tracking ended.
			externalHandler.sendMessage(externalHandler.obtainMessage(0, null));
		}

		Logger.info("service ended");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	public void setArrivalListener(ArrivalListener arrivalListener) {
		this.arrivalListener = arrivalListener;
	}

	public void clearArrivalListener() {
		this.arrivalListener = null;
	}

	/**
	 * Forces an immediate poll unless a request is in flight. The pending flag is cleared on
	 * reply, on failure or by the timeout.
	 */
	public void scheduleRefresh() {
		if (!requestPending) {
			pollHandler.removeMessages(0);
			pollHandler.sendEmptyMessage(0);
		}
	}

	public BusArrival getLastArrival() {
		return lastArrival;
	}

	final void markRequestPending() {
		requestPending = true;
	}

	final void markRequestDone() {
		requestPending = false;
	}

	final void sendWearMessage(final String message, final byte[] payload, final CountDownLatch latch) {
		// With no connected client or an empty message name, nothing is sent, but the latch is
		// still released so stopTracking does not wait forever.
		if (apiClient == null || !apiClient.isConnected() || TextUtils.isEmpty(message)) {
			if (latch != null) {
				latch.countDown();
			}
			return;
		}

		// Sending runs on a new thread because each await blocks until the wearable API answers.
		// Each message goes to every connected node on the path "/sb-wear." plus the message name.
		new Thread(new Runnable() {
			public void run() {
				String messagePath = "/sb-wear." + message;
				NodeApi.GetConnectedNodesResult connectedNodes =
					Wearable.NodeApi.getConnectedNodes(apiClient).await();
				for (Node node : connectedNodes.getNodes()) {
					MessageApi.SendMessageResult result =
						Wearable.MessageApi.sendMessage(apiClient, node.getId(), messagePath, payload).await();
					// A failed send only shows a toast on the main thread; the loop goes on to the
					// remaining nodes.
					if (!result.getStatus().isSuccess()) {
						// 전송 실패 시 메인 스레드에서 토스트 표시
						GlobalApplication.getInstance().getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BusArriveAlarmService.this.getApplicationContext(),
									BusArriveAlarmService.this.getString(R.string.failed_to_send_wear_message),
									Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				// The latch is released only after every node has been tried.
				if (latch != null) {
					latch.countDown();
				}
			}
		}).start();
	}

	public static String getRouteKey() {
		return routeKey;
	}

	public static void setExternalHandler(Handler handler) {
		externalHandler = handler;
	}

}
