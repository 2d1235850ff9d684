/*
 * Builds the RemoteViews for the bus-stop arrival widget and supplies the RemoteViewsFactory that
 * fills its arrival list. createWidgetViews and createDefaultViews each set which of the title,
 * refresh, progress and arrival areas are visible, then call bindStationInfo. bindStationInfo
 * reads the stored widget configuration to fill the stop name and direction line, apply background
 * transparency and attach click intents to the title, refresh controls and settings button.
 * createWidgetViews also points the arrival list at this service through setRemoteAdapter, so the
 * system later calls onGetViewFactory for the rows. formatStopTitle is a separate helper for
 * styled stop titles.
 */
package com.zalrotix.seoulbus.appwidget.update;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.appwidget.configuration.StationAppWidgetConfigActivity;
import com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigData;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;

import remoteviews.StationArrivalViewFactory;
import util.ResourceUtils;
import repository.AppWidgetConfigRepository;

public class StationAppWidgetListService extends RemoteViewsService {

	/**
	 * 도착정보를 업데이트 하는데 필요한 처리 중 UI layout과 관련된 작업을 수행
	 *
	 * @param progressMode 도착정보가 로딩중인지 표시. true일 경우 도착정보 항목 대신 진행바를 표시함.
	 */
	public static RemoteViews createWidgetViews(Context context, int appWidgetId, boolean progressMode) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		AppWidgetConfigHolder configHolder = AppWidgetConfigRepository.getConfig(appWidgetId);

		// The provider info supplies the layout to inflate; getAppWidgetInfo returns null when the
		// id is not bound to a provider, and the caller then receives null instead of views.
		AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		if (providerInfo == null) {
			return null;
		}

		// The provider's declared initialLayout is used, so every view id touched below must exist
		// in that layout.
		RemoteViews rv = new RemoteViews(context.getPackageName(), providerInfo.initialLayout);

		rv.setViewVisibility(R.id.title_wrap, View.VISIBLE);
		rv.setViewVisibility(R.id.setting_btn, View.VISIBLE);

		bindStationInfo(context, appWidgetId, rv, configHolder);

		// progressMode swaps the arrival area for the progress bar; here the refresh view is
		// hidden in both states, while createDefaultViews shows it.
		if (progressMode) {
			rv.setViewVisibility(R.id.refresh, View.GONE);
			rv.setViewVisibility(R.id.progress, View.VISIBLE);
			rv.setViewVisibility(R.id.arriveinfo_wrap, View.GONE);
		} else {
			rv.setViewVisibility(R.id.refresh, View.GONE);
			rv.setViewVisibility(R.id.progress, View.GONE);
			rv.setViewVisibility(R.id.arriveinfo_wrap, View.VISIBLE);
		}

		Intent templateIntent = new Intent(context, StationAppWidgetProvider.class);
		templateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Turning the intent into its own URI and storing it as data makes intents for different
		// widgets differ under Intent.filterEquals, so each widget keeps its own PendingIntent and
		// extras even though the request code is 0 for all.
		templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));

		// From Android 12 a PendingIntent must declare its mutability; the list template has to be
		// mutable because each row fills in its own extras through a fill-in intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			rv.setPendingIntentTemplate(R.id.arrival_list,
					PendingIntent.getBroadcast(context, 0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
		} else {
			rv.setPendingIntentTemplate(R.id.arrival_list,
					PendingIntent.getBroadcast(context, 0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		Intent svcIntent = new Intent(context, StationAppWidgetListService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The same data trick makes the adapter intent unique per widget, so the system binds a
		// separate factory for each widget instead of sharing one.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

		rv.setRemoteAdapter(R.id.arrival_list, svcIntent);
		// While the adapter has no rows, the progress view is shown in the list's place.
		rv.setEmptyView(R.id.arrival_list, R.id.progress);

		return rv;
	}

	/**
	 * 정류장 위젯의 기본 layout을 생성해서 반환합니다.
	 */
	public static RemoteViews createDefaultViews(Context context, int appWidgetId, int layoutId) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);

		AppWidgetConfigHolder configHolder = AppWidgetConfigRepository.getConfig(appWidgetId);

		rv.setViewVisibility(R.id.title_wrap, View.VISIBLE);
		rv.setViewVisibility(R.id.setting_btn, View.VISIBLE);
		rv.setViewVisibility(R.id.refresh, View.VISIBLE);
		rv.setViewVisibility(R.id.progress, View.GONE);
		rv.setViewVisibility(R.id.arriveinfo_wrap, View.GONE);

		bindStationInfo(context, appWidgetId, rv, configHolder);
		return rv;
	}

	/**
	 * Without a configuration or a stored stop only the title and direction texts are cleared; the
	 * refresh and settings click intents further down are attached in every case.
	 */
	private static void bindStationInfo(Context context, int appWidgetId, RemoteViews rv, AppWidgetConfigHolder configHolder) {
		if (configHolder == null || configHolder.getConfigData() == null || configHolder.getConfigData().getBusStop() == null) {
			rv.setTextViewText(R.id.title, "");
			rv.setTextViewText(R.id.direction, "");
		} else {
			rv.setImageViewResource(R.id.bg, R.drawable.wg_bg);
			rv.setImageViewResource(R.id.title_bg, R.drawable.wg_bg_title);
			rv.setInt(R.id.title_bg, "setColorFilter", ResourceUtils.getColor(R.color.white_02));

			// transparency is a percentage; convert to an opaque alpha value
			int alpha = (int) ((100.0 - configHolder.getTransparency()) * 255.0 / 100.0);
			// Example: transparency 30 gives (100 - 30) * 255 / 100 = 178.5, truncated to 178;
			// transparency 0 gives fully opaque 255.
			rv.setInt(R.id.bg, "setImageAlpha", alpha);
			rv.setInt(R.id.title_bg, "setImageAlpha", alpha);

			AppWidgetConfigData config = configHolder.getConfigData();
			FavoriteBusStopItem stopItem = config.getBusStop();
			rv.setTextViewText(R.id.title, stopItem.getName());
			// A non-empty memo replaces the direction text; otherwise the direction is wrapped in
			// the prefix and postfix strings, or the direction view is hidden when the stop has
			// none.
			if (!TextUtils.isEmpty(config.getMemo())) {
				rv.setTextViewText(R.id.direction, config.getMemo());
			} else {
				if (!TextUtils.isEmpty(stopItem.getDirection())) {
					String direction = context.getString(R.string.direction_prefix) + stopItem.getDirection() + context.getString(R.string.direction_postfix);
					rv.setViewVisibility(R.id.direction, View.VISIBLE);
					rv.setTextViewText(R.id.direction, direction);
				} else {
					rv.setViewVisibility(R.id.direction, View.GONE);
				}
			}

			String uriString = String.format(
					"%s://%s",
					context.getString(R.string.kakaobus_scheme),
					context.getString(R.string.kakaobus_host_busstop));

			Uri.Builder uriBuilder = Uri.parse(uriString).buildUpon();
			uriBuilder.appendQueryParameter("stopid", stopItem.getId());

			if (TextUtils.isEmpty(stopItem.getDirection())) {
				uriBuilder.appendQueryParameter("app_widget_id", String.valueOf(appWidgetId));
				uriBuilder.appendQueryParameter("update_type", "busstop");
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Using appWidgetId as the request code keeps the title PendingIntents of two widgets
			// on the same stop from overwriting each other under FLAG_UPDATE_CURRENT.
			PendingIntent titlePendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			rv.setOnClickPendingIntent(R.id.title_wrap, titlePendingIntent);
		}

		// Refresh broadcast for this widget, kept distinct per widget by both the URI data and the
		// request code; the refresh icon, its button and the whole arrival area all send it.
		Intent intent = new Intent(context, StationAppWidgetProvider.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		intent.setAction("com.zalrotix.seoulbus.UPDATE_STATION_ARRIVAL");
		PendingIntent pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.refresh, pi);
		rv.setOnClickPendingIntent(R.id.refresh_btn, pi);
		rv.setOnClickPendingIntent(R.id.arriveinfo_wrap, pi);

		// The settings button reopens the configuration activity for this widget, kept out of
		// history and recent apps.
		intent = new Intent(context, StationAppWidgetConfigActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("EWEM", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		pi = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.setting_btn, pi);

		// The indicator is only ever made visible here, so on the real server it keeps the
		// layout's default visibility.
		if (!GlobalApplication.getInstance().isRealServer()) {
			rv.setViewVisibility(R.id.inhouse_indicator, View.VISIBLE);
		}
	}

	/**
	 * Title of the older station widget and its configuration preview: the stop name, a space and
	 * the region-qualified id, the part after the name shrunk to 62%.
	 */
	public static android.text.SpannableStringBuilder formatStopTitle(com.zalrotix.seoulbus.models.BusStop stop) {
		android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder(stop.getName() + " " + stop.getItsIdWithRegionName());
		// The span starts at the name's length, so it covers the separating space and the id; a
		// 9-character name with id "X" spans indices 9 to 11.
		ssb.setSpan(new android.text.style.RelativeSizeSpan(0.62f), stop.getName().length(), ssb.length(),
				android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Called by the system for the adapter intent set in createWidgetViews; that intent
		// carries EXTRA_APPWIDGET_ID for the factory.
		return new StationArrivalViewFactory(this, intent);
	}
}
