/*
 * Checks two widget rules under Robolectric, with WidgetHost shadowing the platform widget host.
 * The first test saves a config holder for widget id 7 through AppWidgetConfigRepository and reads
 * it back. It then renders the small widget's idle RemoteViews into a real view tree to read the
 * background alpha, and sends a deletion broadcast through each provider type. The second test
 * feeds parsed BusArrival JSON to ArriveSmallAppWidgetProvider.updateArrivalInfo and inflates the
 * result to read its two text lines.
 */
package com.zalrotix.seoulbus.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.zalrotix.seoulbus.AppTest;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.appwidget.providers.ArriveMediumAppWidgetProvider;
import com.zalrotix.seoulbus.appwidget.providers.ArriveSmallAppWidgetProvider;
import com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider;
import com.zalrotix.seoulbus.model.domain.BusArrival;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigData;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import repository.AppWidgetConfigRepository;
import util.JsonUtil;

/** The widgets' stored configuration and the arrival texts they show. */
@Config(shadows = WidgetHost.class)
public class WidgetRulesTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stored and read back; the slider's transparency is what the widget draws; removal drops it. */
    @Test
    public void configurationStore() {
        AppWidgetConfigHolder holder = new AppWidgetConfigHolder();
        holder.setAppWidgetId(7);
        // The bus's order of 4 is read back below through getFavorite(), while the stop name comes
        // through getConfigData(), so both accessors of the loaded holder are exercised.
        holder.setData(new AppWidgetConfigData(JsonUtil.fromJson("{\"id\":\"11010001\",\"name\":\"광화문\"}", FavoriteBusStopItem.class),
                JsonUtil.fromJson("{\"id\":\"1100003\",\"name\":\"7016\",\"typeid\":\"0102\",\"order\":4}", FavoriteBusItem.class)));
        holder.setOpacity(30);
        AppWidgetConfigRepository.save(holder);
        AppWidgetConfigHolder stored = AppWidgetConfigRepository.load(7);
        assertEquals("광화문", stored.getConfigData().getBusStop().getName());
        assertEquals(4, stored.getFavorite().getBuses().get(0).getOrder());
        // RemoteViews only record operations; apply inflates them into a throwaway FrameLayout
        // parent so that the ImageView's alpha can be read.
        View widget = ArriveSmallAppWidgetProvider.buildIdleViews(app, 7, R.layout.appwidget_arrive_small, stored)
                .apply(app, new FrameLayout(app));
        // 178 equals 255 × (100 − 30) / 100 with the fraction dropped, so the stored 30 acts as
        // percent transparency rather than opacity.
        assertEquals(178, ((ImageView) widget.findViewById(R.id.bg)).getImageAlpha());

        for (AppWidgetProvider provider : new AppWidgetProvider[]{new ArriveSmallAppWidgetProvider(),
                new ArriveMediumAppWidgetProvider(), new StationAppWidgetProvider()}) {
            // The holder is saved again on each pass because the previous provider's deletion
            // removed it; without this, the null check would pass trivially for the second and
            // third providers.
            AppWidgetConfigRepository.save(holder);
            provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
            assertNull(AppWidgetConfigRepository.get(7));
        }
    }

    /** The 1x1 widget: no answer, maintenance first, arriving soon and a time, a bus without a time. */
    @Test
    public void arrivalTexts() {
        // A null arrival stands for no server answer: it must show the short no-information text
        // and leave the second line hidden.
        assertArrival(null, app.getString(R.string.state_short_msg_no_information), null);
        // Maintenance is expected to win even though a bus with a 300 s arrival time is listed.
        assertArrival("{\"realtimeState\":\"MAINTENANCE\",\"vehicleArrivals\":[{\"arrivalTime\":300,\"vehicleState2\":0}]}",
                app.getString(R.string.state_short_msg_under_maintenance), null);
        // The first bus's vehicleState2 of 1 gives the arriving-soon text, and the second line
        // formats the next bus's 125 s as 2 minutes 5 seconds (125 = 2 × 60 + 5).
        assertArrival("{\"vehicleArrivals\":[{\"arrivalTime\":60,\"vehicleState2\":1},{\"arrivalTime\":125,\"vehicleState2\":0}]}",
                app.getString(R.string.state_short_msg_arriving_soon), "2분 5초");
        // An arrival time of -1 falls back to the long no-information string, not the short one
        // used for a null answer.
        assertArrival("{\"vehicleArrivals\":[{\"arrivalTime\":-1}]}", app.getString(R.string.state_msg_no_information), null);
    }

    private void assertArrival(String arrival, String first, String second) {
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.appwidget_arrive_small);
        new ArriveSmallAppWidgetProvider().updateArrivalInfo(app, views, 1,
                arrival == null ? null : JsonUtil.fromJson(arrival, BusArrival.class));
        View widget = views.apply(app, new FrameLayout(app));
        assertEquals(first, ((TextView) widget.findViewById(R.id.first)).getText().toString());
        TextView secondView = widget.findViewById(R.id.second);
        // A second line that is not VISIBLE counts as null, so an expected null means hidden
        // rather than empty text.
        assertEquals(second, secondView.getVisibility() == View.VISIBLE ? secondView.getText().toString() : null);
    }
}
