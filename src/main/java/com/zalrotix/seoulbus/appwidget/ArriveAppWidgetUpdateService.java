/*
 * Refreshes one bus-arrival home-screen widget each time it is started by a widget tap carrying an
 * appwidget_id extra. After checking the shutdown preference, the sign-in state and the saved
 * WidgetConfig, it shows a loading view. It then arms a 10 second fallback that restores the idle
 * view, and on the app's main handler it loads the middleware and calls getStationRouteItem
 * through JsCallbackSender. Success or failure cancels the fallback, stops the service and draws
 * the arrival view, but only if the widget still exists. The static builders create the idle,
 * loading and arrival RemoteViews. All of them share bindStationInfo, which applies the saved
 * colours and wires the click targets back to a favourites deep link and to this service.
 */
package com.zalrotix.seoulbus.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.favorites.FavoriteItemData;
import com.zalrotix.seoulbus.middle.JsCallbackSender;
import com.zalrotix.seoulbus.middle.MiddleWareArg;
import com.zalrotix.seoulbus.middle.MiddleWareCallback;
import com.zalrotix.seoulbus.middle.MiddleWareLoader;
import com.zalrotix.seoulbus.models.BusArrival;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.models.request.params.BusLineParam;
import com.zalrotix.seoulbus.models.request.params.BusStopParam;
import com.zalrotix.seoulbus.models.parser.BusStopParser;
import com.zalrotix.seoulbus.common.AnalyticsLogger;

import util.ArrivalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArriveAppWidgetUpdateService extends Service {

	/**
	 * Created on the thread that builds the service; it holds only the fallback runnable, which
	 * removeCallbacksAndMessages(null) discards.
	 */
	Handler handler = new Handler();

	/**
	 * Start-only service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getInstance());
		// Read on every start, so a deactivation takes effect on the next tap without restarting
		// the process.
		boolean serviceDeactivated = prefs.getBoolean("service_deactivated", false);

		// Without an intent there is no widget id to refresh, so the service stops and drops any
		// pending fallback.
		if (intent == null) {
			stopSelf();
			handler.removeCallbacksAndMessages(null);
		} else if(serviceDeactivated){
			Toast.makeText(this, R.string.seoulbus_ended, Toast.LENGTH_SHORT).show();
			stopSelf();
			handler.removeCallbacksAndMessages(null);			
		} else if (!UserSession.instance.isSignedIn()) {
			Toast.makeText(this, R.string.sign_in_msg, Toast.LENGTH_SHORT).show();
			stopSelf();
			handler.removeCallbacksAndMessages(null);
		} else {
			// A missing extra gives -1; in that branch only pending callbacks are cleared, and
			// stopSelf is not called.
			final int appWidgetId = intent.getIntExtra("appwidget_id", -1);

			if (appWidgetId == -1) {
				handler.removeCallbacksAndMessages(null);
			} else {
				// Null means no configuration was saved for this widget id.
				WidgetConfig conf = WidgetConfigSaver.load(this, appWidgetId);
				if (conf == null) {
					Toast.makeText(this, R.string.invalid_widget, Toast.LENGTH_SHORT).show();
					stopSelf();
				} else {
					AnalyticsLogger.sendEvent("Widget", "RefreshArrival", "RefreshArrival", 0);

					final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

					final AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
					// The loading view goes up before any request, so the progress indicator shows
					// while the lookup runs.
					appWidgetManager.updateAppWidget(appWidgetId, createLoadingViews(this, appWidgetId, info.initialLayout, conf));

					final Map<String, Object> map = new HashMap<String, Object>();
					BusStop busStop = conf.getBusStop();
					BusLine busLine = conf.getBusLine();
					int direction = conf.getDirection();
					// Without a stop or a line there is nothing to query, so the widget returns to
					// idle and an error toast is posted to the main thread.
					if (busLine == null || busStop == null) {
						appWidgetManager.updateAppWidget(appWidgetId, createIdleViews(this, appWidgetId, info.initialLayout, conf));

						GlobalApplication.getInstance().getMainHandler().post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ArriveAppWidgetUpdateService.this, R.string.widget_error_msg, Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						// The busStop parameter also carries the direction that onSuccess reads
						// back to parse the result.
						map.put("bus", new BusLineParam(busLine.getId()));
						map.put("busStop", new BusStopParam(busStop.getId(), direction));
						// Fallback run when no reply comes in time. It reloads the provider info
						// and config because the widget may have been removed during the wait,
						// restores the idle view only if both still exist, and stops the service.
						final Runnable runnable = new Runnable() {

							@Override
							public void run() {
								AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ArriveAppWidgetUpdateService.this);
								AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
								WidgetConfig conf = WidgetConfigSaver.load(ArriveAppWidgetUpdateService.this, appWidgetId);
								if (info != null && conf != null) {
									appWidgetManager.updateAppWidget(appWidgetId,
											createIdleViews(ArriveAppWidgetUpdateService.this, appWidgetId, info.initialLayout, conf));
								}
								stopSelf();
							}
						};
						// Delay in milliseconds; a reply within 10 seconds cancels this runnable
						// through removeCallbacks.
						handler.postDelayed(runnable, 10000);

						// Started after the fallback is posted, so either callback can always find
						// it to cancel.
						postArrivalRefresh(appWidgetId, map, runnable);
					}
				}
			}
		}
		// The system does not recreate the service after it is killed; only a new tap starts it
		// again.
		return START_NOT_STICKY;
	}

	/**
	 * Runs on the application's main handler. MiddleWareLoader reports back through a Handler, and
	 * only message code 10002 sends the getStationRouteItem request; every other message code is
	 * ignored.
	 */
	private void postArrivalRefresh(final int appWidgetId, final Map<String, Object> map, final Runnable runnable) {
		GlobalApplication.getInstance().getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				MiddleWareLoader.load(new Handler() {

					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 10002: {
								final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ArriveAppWidgetUpdateService.this);
								MiddleWareArg arg = new MiddleWareArg("getStationRouteItem", map);
								JsCallbackSender.instance.invoke(arg, new MiddleWareCallback() {

									@Override
									public void onSuccess(String result) {
										// Cancelling the fallback first keeps it from overwriting
										// the arrival view with the idle one later.
										handler.removeCallbacks(runnable);
										stopSelf();
										// The widget may have been deleted while the request ran;
										// without this check the provider info lookup inside
										// createArrivalViews would find nothing.
										if (!isWidgetPresent(appWidgetId)) {
											return;
										}
										ArrayList<BusArrival> arrivals = BusStopParser.parseArrivals("getStationRouteItem", result,
												((BusStopParam) map.get("busStop")).getDirection());
										appWidgetManager.updateAppWidget(appWidgetId, createArrivalViews(ArriveAppWidgetUpdateService.this, appWidgetId, arrivals));
									}

									@Override
									public void onFailure(String result) {
										handler.removeCallbacks(runnable);
										stopSelf();
										// Passing null arrivals renders the no-information text in
										// place of times.
										if (isWidgetPresent(appWidgetId)) {
											appWidgetManager.updateAppWidget(appWidgetId, createArrivalViews(ArriveAppWidgetUpdateService.this, appWidgetId, null));
										}
										// Posted to the main handler so the toast is shown from
										// the main thread whichever thread delivers this callback.
										GlobalApplication.getInstance().getMainHandler().post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(ArriveAppWidgetUpdateService.this, R.string.failed_getting_realtime_info, Toast.LENGTH_SHORT).show();
											}
										});
									}
								});
							}
							break;
						}
					}
				});
			}
		});
	}

	/**
	 * Present means both the system still knows the widget id and a saved config exists for it.
	 */
	private boolean isWidgetPresent(int appWidgetId) {
		return AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId) != null
				&& WidgetConfigSaver.load(this, appWidgetId) != null;
	}

	/**
	 * Idle state: the refresh button is shown, and the progress indicator and arrival area are
	 * hidden.
	 */
	public static RemoteViews createIdleViews(Context context, int appWidgetId, int layoutId, WidgetConfig conf) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
		bindStationInfo(context, appWidgetId, rv, conf);
		rv.setViewVisibility(R.id.refresh, View.VISIBLE);
		rv.setViewVisibility(R.id.progress, View.GONE);
		rv.setViewVisibility(R.id.arriveinfo_wrap, View.GONE);
		return rv;
	}

	/**
	 * Loading state: the progress indicator replaces the refresh button, and the arrival area
	 * stays hidden.
	 */
	static RemoteViews createLoadingViews(Context context, int appWidgetId, int layoutId, WidgetConfig conf) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
		bindStationInfo(context, appWidgetId, rv, conf);
		rv.setViewVisibility(R.id.refresh, View.GONE);
		rv.setViewVisibility(R.id.progress, View.VISIBLE);
		rv.setViewVisibility(R.id.arriveinfo_wrap, View.GONE);
		return rv;
	}

	/**
	 * The layout comes from the widget's provider info. Every arrival part is first reset to
	 * hidden or to no-information, so stale values from an earlier update never stay visible. Only
	 * the first element of result is used, split into the next two vehicles.
	 */
	static RemoteViews createArrivalViews(Context context, int appWidgetId, ArrayList<BusArrival> result) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		RemoteViews rv = new RemoteViews(context.getPackageName(), info.initialLayout);
		rv.setViewVisibility(R.id.refresh, View.GONE);
		rv.setViewVisibility(R.id.progress, View.GONE);
		rv.setViewVisibility(R.id.arriveinfo_divider, View.GONE);
		rv.setViewVisibility(R.id.arriveinfo_second_wrap, View.GONE);
		rv.setViewVisibility(R.id.arriveinfo_wrap, View.VISIBLE);
		// Default text, so an empty or null result still shows the no-information message.
		rv.setTextViewText(R.id.arriveinfo_first_time, formatNoInformation(context));

		WidgetConfig conf = WidgetConfigSaver.load(context, appWidgetId);
		bindStationInfo(context, appWidgetId, rv, conf);

		if (result != null && result.size() > 0) {
			BusArrival arrival = result.get(0);
			ArrayList<BusArrival> arrivals = arrival.splitIntoTwoSeparateArrivals();

			BusArrival firstArr = arrivals.get(0);
			BusArrival secondArr = arrivals.get(1);
			boolean showSecondView = false;

			// Three cases for the first vehicle. With a time that is not arriving soon, the
			// seconds are split into minutes and seconds, e.g. arrivalTime 135 gives 135/60 = 2
			// and 135%60 = 15. When it is arriving soon, the arriving-soon text is shown.
			// Otherwise the state message is shown and the second slot stays hidden.
			if (ArrivalUtils.hasArrivalInfo(firstArr, false) && !ArrivalUtils.isArrivingSoon(firstArr)) {
				rv.setTextViewText(R.id.arriveinfo_first_time, formatArrivalTime(context, firstArr.arrivalTime / 60, firstArr.arrivalTime % 60));
				rv.setViewVisibility(R.id.arriveinfo_first_last, firstArr.lastVehicle ? View.VISIBLE : View.GONE);
				showSecondView = true;
			} else if (ArrivalUtils.isArrivingSoon(firstArr)) {
				rv.setTextViewText(R.id.arriveinfo_first_time, formatStatusText(context, context.getString(R.string.state_msg_arriving_soon)));
				rv.setViewVisibility(R.id.arriveinfo_first_last, firstArr.lastVehicle ? View.VISIBLE : View.GONE);
				showSecondView = true;
			} else {
				rv.setTextViewText(R.id.arriveinfo_first_time, formatStatusText(context, ArrivalUtils.getStateMessage(firstArr)));
			}

			// The second slot is shown only when the first vehicle had a time or was arriving
			// soon; a second vehicle with neither shows "-".
			if (showSecondView) {
				rv.setViewVisibility(R.id.arriveinfo_divider, View.VISIBLE);
				rv.setViewVisibility(R.id.arriveinfo_second_wrap, View.VISIBLE);
				if (ArrivalUtils.hasArrivalInfo(secondArr, false) && !ArrivalUtils.isArrivingSoon(secondArr)) {
					rv.setTextViewText(R.id.arriveinfo_second_time, formatArrivalTime(context, secondArr.arrivalTime / 60, secondArr.arrivalTime % 60));
					rv.setViewVisibility(R.id.arriveinfo_second_last, secondArr.lastVehicle ? View.VISIBLE : View.GONE);
				} else {
					if (ArrivalUtils.isArrivingSoon(secondArr)) {
						rv.setTextViewText(R.id.arriveinfo_second_time, formatStatusText(context, context.getString(R.string.state_msg_arriving_soon)));
						rv.setViewVisibility(R.id.arriveinfo_second_last, secondArr.lastVehicle ? View.VISIBLE : View.GONE);
					} else {
						rv.setTextViewText(R.id.arriveinfo_second_time, formatStatusText(context, "-"));
					}
				}
			}
		} else {
			rv.setTextViewText(R.id.arriveinfo_first_time, formatNoInformation(context));
		}

		return rv;
	}

	/**
	 * The combined title is set only when both names are non-null; the separate station and route
	 * fields are always set.
	 */
	private static void bindStationInfo(Context context, int appWidgetId, RemoteViews rv, WidgetConfig conf) {
		if (conf.getStationName() != null && conf.getRouteName() != null) {
			rv.setTextViewText(R.id.title, conf.getStationName() + " - " + conf.getRouteName());
		}
		rv.setTextViewText(R.id.title_station, conf.getStationName());
		rv.setTextViewText(R.id.title_route, conf.getRouteName());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// OR-ing 16777215 with alpha<<24 leaves all low 24 bits set and puts the alpha in the
			// top byte, and AND-ing with the title colour keeps its RGB. For example, alpha 128
			// with an opaque title colour gives that colour at alpha 128.
			rv.setInt(R.id.title_wrap, "setBackgroundColor", (16777215 | (conf.getAlpha() << 24)) & conf.getTitleColor());
			rv.setInt(R.id.arriveinfo_divider, "setBackgroundColor", (16777215 | (conf.getAlpha() << 24)) & conf.getTitleColor());
		}

		// The background drawable is tinted with the background colour. Its alpha is set through
		// setImageAlpha on API 16 and later and through setAlpha on API 8 to 15; below API 8 no
		// tint or alpha is applied.
		rv.setImageViewResource(R.id.appwidget_bg, conf.getBackground().drawableResId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			rv.setInt(R.id.appwidget_bg, "setColorFilter", conf.getBackgroundColor());
		}

		int alpha = conf.getAlpha();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			rv.setInt(R.id.appwidget_bg, "setImageAlpha", alpha);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			rv.setInt(R.id.appwidget_bg, "setAlpha", alpha);
		}

		// The deep link is attached only when both stop and line are known. Using appWidgetId as
		// the request code keeps each widget's PendingIntent separate, and FLAG_UPDATE_CURRENT
		// replaces the serialized favourite extra on an existing one.
		if (conf.getBusStop() != null && conf.getBusLine() != null) {
			Uri stationdetailUri = Uri.parse(String.format("%s://%s", context.getString(R.string.scheme), context.getString(R.string.host_favorites)));
			Intent intent = new Intent(Intent.ACTION_VIEW, stationdetailUri);
			intent.putExtra("initialintent", new FavoriteItemData(conf.getBusStop(), conf.getBusLine(), conf.getDirection()).serialize());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			rv.setOnClickPendingIntent(R.id.title_wrap, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		// Both the refresh button and the arrival area restart this service for the same widget
		// id.
		Intent refreshIntent = new Intent(context, ArriveAppWidgetUpdateService.class);
		refreshIntent.putExtra("appwidget_id", appWidgetId);
		PendingIntent refreshClick = PendingIntent.getService(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.refresh, refreshClick);
		rv.setOnClickPendingIntent(R.id.arriveinfo_wrap, refreshClick);
	}

	/**
	 * Each unit string longer than one character is cut to its first character plus a dot. The
	 * label is the minute, its unit, the second and its unit, with no spaces between them.
	 */
	public static Spannable formatArrivalTime(Context context, int minute, int second) {
		String unit1 = context.getString(R.string.min);
		String unit2 = context.getString(R.string.sec);
		if (unit1.length() > 1) {
			unit1 = unit1.substring(0, 1) + ".";
		}
		if (unit2.length() > 1) {
			unit2 = unit2.substring(0, 1) + ".";
		}
		String label = minute + unit1 + second + unit2;

		SpannableStringBuilder ss = new SpannableStringBuilder(label);

		// Unit and bold spans are applied only outside API levels 11 to 13.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// indexOf finds the first occurrence of each unit. Each unit is shrunk to 60%, the
			// minute digits span from 0 to unitPos1 in bold, and the second digits run in bold
			// from the end of the minute unit to unitPos2.
			int unitPos1 = label.indexOf(unit1);
			ss.setSpan(new RelativeSizeSpan(0.6f), unitPos1, unitPos1 + unit1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new TextAppearanceSpan(context, R.style.Bold), 0, unitPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int unitPos2 = label.indexOf(unit2);
			ss.setSpan(new RelativeSizeSpan(0.6f), unitPos2, unitPos2 + unit2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new TextAppearanceSpan(context, R.style.Bold), unitPos1 + unit1.length(), unitPos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return ss;
	}

	/**
	 * The no-information message is drawn at 80% size in the no-bus colour across its whole
	 * length.
	 */
	public static Spannable formatNoInformation(Context context) {
		Resources res = context.getResources();
		SpannableStringBuilder ss = new SpannableStringBuilder(context.getString(R.string.state_msg_no_information));
		ss.setSpan(new RelativeSizeSpan(0.8f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(res.getColor(R.color.stationbusinfo_no_bus)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * Gives any status text the same 80% size and no-bus colour as the no-information message.
	 */
	public static Spannable formatStatusText(Context context, String text) {
		Resources res = context.getResources();
		SpannableStringBuilder ss = new SpannableStringBuilder(text);
		ss.setSpan(new RelativeSizeSpan(0.8f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(res.getColor(R.color.stationbusinfo_no_bus)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * Returns the arriving-soon text without any size or colour spans.
	 */
	public static Spannable formatArrivingSoon(Context context) {
		return new SpannableStringBuilder(context.getString(R.string.state_msg_arriving_soon));
	}
}
