/*
 * Builds the remote views for the station widget and serves the widget's arrival list through this
 * RemoteViewsService. createAppWidgetViews gives an idle layout with the refresh controls shown
 * and the list area hidden. createRemoteViews instead loads the saved WidgetConfig for one widget
 * id and shows the list area. It also binds this service as the list's remote adapter, and the
 * factory returned by onGetViewFactory then fills the rows. Both paths share bindViews, which sets
 * the title, the background styling and the click targets. Its refresh clicks start
 * StationAppWidgetUpdateService, which calls createRemoteViews again with inProgress set.
 */
package com.zalrotix.seoulbus.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.favorites.FavoriteItemData;
import com.zalrotix.seoulbus.models.BusStop;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StationAppWidgetListService extends RemoteViewsService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating this service after its process is
        // killed unless start requests are pending; the list itself is served through binding.
        return START_NOT_STICKY;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each bind builds a new factory from the bind intent, which carries the widget id put
        // there by createRemoteViews.
        return new StationRemoteViewsFactory(this, this, intent);
    }

    /**
     * The caller supplies the layout and config here, whereas createRemoteViews looks both up by
     * widget id; the arrival list container is left gone.
     */
    public static RemoteViews createAppWidgetViews(Context context, int appWidgetId, int widgetLayoutId, WidgetConfig config) {
        final RemoteViews rv = new RemoteViews(context.getPackageName(), widgetLayoutId);
        bindViews(context, appWidgetId, rv, config);
        rv.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
        rv.setViewVisibility(R.id.title_progress, View.INVISIBLE);
        rv.setViewVisibility(R.id.refresh, View.VISIBLE);
        rv.setViewVisibility(R.id.progress, View.GONE);
        rv.setViewVisibility(R.id.arriveinfo_wrap, View.GONE);
        return rv;
    }

    // Builds the widget views with the arrival list bound to this service.
    static RemoteViews createRemoteViews(Context context, int appWidgetId, boolean inProgress) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The layout is the one registered as the initial layout in this widget's provider info.
        final RemoteViews rv = new RemoteViews(
                context.getPackageName(),
                appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout);
        final WidgetConfig config = WidgetConfigSaver.load(context, appWidgetId);
        bindViews(context, appWidgetId, rv, config);
        // inProgress swaps the refresh button for the title spinner; the update service passes
        // true, so a refresh shows the spinner.
        rv.setViewVisibility(R.id.btn_refresh, inProgress ? View.INVISIBLE : View.VISIBLE);
        rv.setViewVisibility(R.id.title_progress, inProgress ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.refresh, View.GONE);
        rv.setViewVisibility(R.id.progress, View.GONE);
        rv.setViewVisibility(R.id.arriveinfo_wrap, View.VISIBLE);
        Intent bindIntent = new Intent(context, StationAppWidgetListService.class);
        bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so putting the intent's own URI form in its data
        // makes each widget id's intent distinct; without it, every widget would get the same
        // bound factory.
        bindIntent.setData(Uri.parse(bindIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(appWidgetId, android.R.id.list, bindIntent);
        // Although progress was just set to gone, as the list's empty view it shows whenever the
        // adapter has no rows.
        rv.setEmptyView(android.R.id.list, R.id.progress);
        return rv;
    }

    private static void bindViews(Context context, int appWidgetId, RemoteViews rv, final WidgetConfig config) {
        // The title is only set when a stop with a name is configured; otherwise the layout's own
        // text stays.
        if (config.stop() != null && config.stop().getName() != null) {
            rv.setTextViewText(R.id.title, formatStopTitle(config.stop()));
        }
        // Title color with the widget's alpha applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) // Froyo, or 2.2
            rv.setInt(R.id.title_wrap, "setBackgroundColor",
                    (config.alpha() << 24 | 0x00FFFFFF) & config.backgroundColor());
        // The background drawable comes from the theme, then gets tinted and given the widget
        // alpha using whichever method the running API level offers.
        rv.setImageViewResource(R.id.appwidget_bg, config.theme().backgroundResId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            rv.setInt(R.id.appwidget_bg, "setColorFilter", config.colorFilter());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            rv.setInt(R.id.appwidget_bg, "setImageAlpha", config.alpha());
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            rv.setInt(R.id.appwidget_bg, "setAlpha", config.alpha());


        if (config.stop() != null) {
            String uriString = String.format("%s://%s",
                    context.getString(R.string.scheme),
                    context.getString(R.string.host_favorites));
            Uri uri = Uri.parse(uriString);
            Intent launchActivityIntent = new Intent(Intent.ACTION_VIEW, uri);
            launchActivityIntent.putExtra("initialintent",
                    new FavoriteItemData(config.stop(), null, 0).serialize());
            launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using appWidgetId as the request code keeps each widget's PendingIntent separate,
            // and FLAG_UPDATE_CURRENT swaps in the new extras when a matching one already exists.
            PendingIntent launchActivityPendingIntent =
                    PendingIntent.getActivity(context,
                            appWidgetId,
                            launchActivityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.title_wrap, launchActivityPendingIntent);
        }

        // Click refresh icon to refresh content.
        Intent intent = new Intent(context, StationAppWidgetUpdateService.class);
        intent.putExtra("appwidget_id", appWidgetId);
        // Same request-code rule as the title intent, so each widget's refresh carries its own id
        // under "appwidget_id".
        PendingIntent refreshIntent = PendingIntent.getService(context,
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The refresh icon, the refresh button and the arrival area all share this one refresh
        // intent.
        rv.setOnClickPendingIntent(R.id.refresh, refreshIntent);
        rv.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent);
        rv.setOnClickPendingIntent(R.id.arriveinfo_wrap, refreshIntent);
    }

    public static SpannableStringBuilder formatStopTitle(BusStop stop) {
        final String s = stop.getName() + " " + stop.getItsIdWithRegionName();
        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
        if (stop != null && stop.getName() != null) {
            // The span starts at the name's length, so it shrinks the separating space and the id
            // text to 62%; for a name of length 9 it covers index 9 to the end.
            int start = stop.getName().length();
            ssb.setSpan(
                    new RelativeSizeSpan(0.62f), start, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }
}
