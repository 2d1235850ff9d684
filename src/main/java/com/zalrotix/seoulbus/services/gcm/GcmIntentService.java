/*
 * Turns incoming GCM push intents into status-bar notifications about one bus line at one stop,
 * running on the IntentService worker thread. A message goes on only if its extras are non-empty,
 * push is both enabled and registered in AppSession, its type is a regular message and its "u"
 * value matches the session user. Type "s" carries only ids and names, so live arrival data is
 * requested through MiddleWareLoader and JsCallbackSender and the notification is built in the
 * callback. Type "c" already carries stop count and seconds left, so it notifies at once. Tapping
 * either notification opens the favorites screen through createFavoriteIntent.
 */
package com.zalrotix.seoulbus.services.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.an;
import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.AppSession;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.favorites.FavoriteItemData;
import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.middle.MiddleWareLoader;
import com.zalrotix.seoulbus.models.BusArrival;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.arrival.ArrivalFormatter;
import com.zalrotix.seoulbus.models.arrival.BusStopParser;
import com.zalrotix.seoulbus.models.middleware.params.BusLineParam;
import com.zalrotix.seoulbus.models.middleware.params.BusStopParam;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.HashMap;

public class GcmIntentService extends IntentService
{

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{

		final Bundle extras = intent.getExtras();
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		final String messageType = gcm.getMessageType(intent);

		// With no extras there is nothing to show, so the intent is completed at once and nothing
		// is posted.
		if (extras.isEmpty())
		{
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}

		if (!AppSession.INSTANCE.isPushEnabled() || !AppSession.INSTANCE.isPushRegistered())
		{
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
		{
			/*
			 * Filter messages based on message type.
			 */

			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
		else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
		{
			/*
			 * Deleted messages are not handled.
			 */
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
		else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
		{

			final String gcmType = extras.getString("t"); // t = type

			// only messages addressed to the current user are shown
			if (!org.a.a.b.e.a(extras.getString("u"), // u = userId
				AppSession.INSTANCE.getUserId()))
			{
				GcmBroadcastReceiver.completeWakefulIntent(intent);
				return;
			}

			// For "s", onHandleIntent returns before any arrival data exists, so
			// completeWakefulIntent is called later from the callback rather than here.
			if (gcmType != null && "s".equals(gcmType))
			{

				if (AppSession.INSTANCE.isPushEnabled())
				{
					// The Runnable runs on the thread behind the application handler. The
					// no-argument Handler created inside it binds to that thread's looper, so
					// loader messages arrive there rather than on the service worker thread, which
					// IntentService may stop once onHandleIntent returns.
					GlobalApplication.getInstance().getHandler().post(new Runnable()
					{

						@Override
						public void run()
						{

							MiddleWareLoader.load(new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									switch (msg.what)
									{

									// Only message code 10002 from the loader starts the arrival
									// lookup; any other code is ignored.
									case 10002:
										final String busId = extras.getString("i");
										final String stopId = extras.getString("d");
										extras.getString("n");
										final String busName = extras.getString("a");
										final String stopName = extras.getString("b");
										extras.getString("c");
										// Order falls back to 0 when "o" is absent. The same value
										// goes into the query, the parser, the PendingIntent
										// request code and the notification id.
										final Integer order = extras.containsKey("o") ? Integer.parseInt(extras.getString("o")) : 0;

										final HashMap<String, Object> params = new HashMap<String, Object>();
										final BusStopParam stop = new BusStopParam(stopId, order);
										params.put("bus", new BusLineParam(busId));
										params.put("busStop", stop);

										// The request name "getStationRouteItem" is passed again
										// to BusStopParser.parseArrivals in the callback, so the
										// two must stay equal for the reply to be parsed the right
										// way.
										final MiddleWareArg arrivalParams = new MiddleWareArg("getStationRouteItem", params);

										JsCallbackSender.INSTANCE.send(arrivalParams, new MiddleWareCallback()
										{

											@Override
											public void onArrivalFound(String arrivalData)
											{

												final ArrayList<BusArrival> arrivals = BusStopParser.parseArrivals("getStationRouteItem", arrivalData, order);

												// The title is built from both names. If either is
												// missing, the arrival data is not used and the
												// generic failure text is posted instead, under an
												// empty title.
												if (TextUtils.isEmpty(busName) || TextUtils.isEmpty(stopName))
												{
													/*
													 * The message lacks the line
													 * or stop name.
													 */
													final Notification notification = new an(GcmIntentService.this).a(R.drawable.stat_notify_bus)
														.a("")
														.a(
															PendingIntent.getActivity(GcmIntentService.this, Long.valueOf(System.nanoTime()).hashCode(),
																createFavoriteIntent(stopId, busId, order), PendingIntent.FLAG_UPDATE_CURRENT)).b(Notification.DEFAULT_ALL)
														.c(getString(R.string.failed_getting_realtime_info))
														.b(getString(R.string.failed_getting_realtime_info))
														.a();
													notification.flags |= Notification.FLAG_AUTO_CANCEL;
													final NotificationManager manager = (NotificationManager)GcmIntentService.this.getSystemService(NOTIFICATION_SERVICE);
													// The id is hashed from the current time, so each
													// such notification stands alone and never replaces
													// an earlier one.
													manager.notify(Long.valueOf(System.currentTimeMillis()).hashCode(), notification);
													GcmBroadcastReceiver.completeWakefulIntent(intent);

												}
												else
												{
													// Only the first parsed arrival is shown.
													final BusArrival arrival = arrivals.get(0);
													// The PendingIntent request code hashes
													// stopId+busId+order with no separators. With
													// FLAG_UPDATE_CURRENT, a later notification for the
													// same stop, line and order reuses that
													// PendingIntent and refreshes its extras.
													final an builder = new an(GcmIntentService.this).a(R.drawable.stat_notify_bus)
														.a(stopName + " - " + busName)
														.a(
															PendingIntent.getActivity(GcmIntentService.this, (stopId + busId + order).hashCode(), createFavoriteIntent(
																stopId, busId, order), PendingIntent.FLAG_UPDATE_CURRENT)).b(Notification.DEFAULT_ALL)
														.a(System.currentTimeMillis());

													if (ArrivalFormatter.hasArrivalInfo(arrival, false) || ArrivalFormatter.isArrivingSoon(arrival))
													{
														// A zero-minute estimate, or an arriving-soon state,
														// shows the soon message with only the stop count.
														// Otherwise both minutes and stops are filled in.
														if (arrival.getMinuatesToArrival() == 0 || ArrivalFormatter.isArrivingSoon(arrival))
														{
															builder.c(getString(R.string.notification_arrives_soon_message, String.valueOf(arrival.busStopCount)));
															builder.b(getString(R.string.notification_arrives_soon_message, String.valueOf(arrival.busStopCount)));
														}
														else
														{
															builder.c(getString(R.string.notification_message, arrival.getMinuatesToArrival(), arrival.busStopCount));
															builder.b(getString(R.string.notification_message, arrival.getMinuatesToArrival(), arrival.busStopCount));
														}
													}
													else
													{
														// With no usable arrival info, the formatter's
														// status text becomes both the content and the
														// ticker text.
														final String name = ArrivalFormatter.getStatusText(arrival);
														builder.c(name);
														builder.b(name);
													}
													final Notification notification = builder.a();
													notification.flags |= Notification.FLAG_AUTO_CANCEL;
													final NotificationManager manager = (NotificationManager)GcmIntentService.this.getSystemService(NOTIFICATION_SERVICE);
													// Keyed on "stop-line-order", for example "100-7-3",
													// so a new update for the same trip replaces the
													// previous notification instead of stacking.
													manager.notify((stopId + "-" + busId + "-" + order).hashCode(), notification);
													GcmBroadcastReceiver.completeWakefulIntent(intent);
												}

											}

											@Override
											public void onArrivalError(String arrivalData)
											{
												// The middleware failed, so only the failure text
												// can be shown. The nanoTime request code and
												// timestamp id keep each failure separate.
												final Notification notification = new an(GcmIntentService.this).a(R.drawable.stat_notify_bus).a("")
													.a(
														PendingIntent.getActivity(GcmIntentService.this, Long.valueOf(System.nanoTime()).hashCode(),
															createFavoriteIntent(stopId, busId, order), PendingIntent.FLAG_UPDATE_CURRENT)).b(Notification.DEFAULT_ALL)
													.c(getString(R.string.failed_getting_realtime_info))
													.b(getString(R.string.failed_getting_realtime_info))
													.a();
												notification.flags |= Notification.FLAG_AUTO_CANCEL;
												final NotificationManager manager = (NotificationManager)GcmIntentService.this.getSystemService(NOTIFICATION_SERVICE);
												manager.notify(Long.valueOf(System.currentTimeMillis()).hashCode(), notification);
												GcmBroadcastReceiver.completeWakefulIntent(intent);
											}

										});
										break;
									}
								}
							});
						}
					});
				}
			}
			else if (gcmType != null && "c".equals(gcmType))
			{
				final String busId = extras.getString("i");
				final String stopId = extras.getString("d");
				final Integer order = extras.containsKey("o") ? Integer.parseInt(extras.getString("o")) : 0;
				final String busName = extras.getString("a");
				final String stopName = extras.getString("b");
				extras.getString("c");

				if (extras.containsKey("th"))
				{
					Integer.parseInt(extras.getString("th"));
				}
				// -1 marks a field that is absent from the payload.
				final Integer stopCount = extras.containsKey("sc") ? Integer.parseInt(extras.getString("sc")) : -1;
				extras.getString("sn");
				final Integer secondsLeft = extras.containsKey("at") ? Integer.parseInt(extras.getString("at")) : -1;
				extras.getString("vn");

				final StringBuilder builder = new StringBuilder();

				// Both stop count and seconds left are needed. If either is absent, the no-arrival
				// text is used.
				if (stopCount != -1 && secondsLeft != -1)
				{
					builder.append(getResources().getQuantityString(R.plurals.stops_left_verbose, stopCount, stopCount));

					StringBuilder etaBuilder = new StringBuilder();
					// Example: 135 seconds gives 2 minutes and 15 seconds, which renders as the
					// minutes plural, a space, then the seconds plural.
					int minutes = secondsLeft / 60;
					int seconds = secondsLeft % 60;
					// Under a minute, for example 45 seconds, the minutes part is left out and
					// only seconds are shown. With 0 seconds left, the seconds plural is still
					// shown, with 0.
					if (secondsLeft / 60 > 0)
					{
						etaBuilder.append(getResources().getQuantityString(R.plurals.minutes, minutes, minutes));
						etaBuilder.append(" ");
					}
					etaBuilder.append(getResources().getQuantityString(R.plurals.seconds, seconds, seconds));

					builder.append(getString(R.string.notification_arrives_in, etaBuilder.toString()));
				}
				else
				{
					builder.append(getString(R.string.notification_no_arrival_information));
				}

				final Intent initialIntent = createFavoriteIntent(stopId, busId, order);
				PendingIntent pIntent = PendingIntent.getActivity(this, Long.valueOf(System.nanoTime()).hashCode(), initialIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				an builder2 = new an(this).a(R.drawable.stat_notify_bus).a(stopName + " - " + busName).a(pIntent).b(Notification.DEFAULT_ALL);
				builder2.b(builder.toString());
				builder2.c(builder.toString());

				// The trailing dash keeps this id apart from the "s" notification for the same
				// trip ("100-7-3-" against "100-7-3"), so the two do not replace each other.
				final int uniqueId = (stopId + "-" + busId + "-" + order + "-").hashCode();
				final Notification notification = builder2.a();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				manager.notify(uniqueId, notification);
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			} 
			else
			{
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			}
		}
	}

	/**
	 * Create the intent that opens the favorites screen for the given stop and line.
	 */
	final Intent createFavoriteIntent(final String stopId, final String busId, final Integer order)
	{
		// The URI is built from the scheme and favorites-host string resources, so it routes to
		// whichever activity claims that scheme and host for ACTION_VIEW.
		final Uri uri = Uri.parse(String.format("%s://%s", getString(R.string.scheme), getString(R.string.host_favorites)));
		Intent initialIntent = new Intent(Intent.ACTION_VIEW, uri);
		BusStop stop = new BusStop();
		BusLine bus = new BusLine();
		stop.setId(stopId);
		bus.setId(busId);
		// Only the ids are set on the stop and line, so the receiving screen gets ids and order
		// without names or other details.
		initialIntent.putExtra("initialintent", new FavoriteItemData(stop, bus, order).serialize());
		initialIntent.putExtra("initialintentfromgcmnotificiation", true);
		// CLEAR_TOP reuses an existing instance of the target activity in its task and closes the
		// activities above it, instead of stacking another copy.
		initialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return initialIntent;

	}
}
