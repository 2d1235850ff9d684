/*
 * Configuration screen for the arrival widget: the user picks a route and stop in
 * RouteStationFragment, then adjusts colors in WidgetStyleFragment while rootView shows a preview.
 * The selection callbacks store the chosen stop, line and index and update the preview.
 * onStyleChanged records the style into the inherited color, theme, bgColor and alpha fields. The
 * Done item exists only while the style fragment is on screen. Done saves everything through
 * WidgetConfigSaver, redraws the widget, returns RESULT_OK with the widget id and starts
 * ArriveAppWidgetUpdateService. Picks and style survive re-creation through onSaveInstanceState
 * and restoreStyle.
 */
package com.zalrotix.seoulbus.appwidget.configuration;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.appwidget.ArriveAppWidgetUpdateService;
import com.zalrotix.seoulbus.appwidget.WidgetConfig;
import com.zalrotix.seoulbus.appwidget.WidgetConfigSaver;
import com.zalrotix.seoulbus.appwidget.WidgetTheme;
import com.zalrotix.seoulbus.appwidget.providers.ArriveAppWidgetProvider;
import com.zalrotix.seoulbus.fragments.selection.DashboardStep;
import com.zalrotix.seoulbus.fragments.selection.RouteStationFragment;
import com.zalrotix.seoulbus.fragments.selection.SelectionListener;
import com.zalrotix.seoulbus.fragments.style.WidgetStyleFragment;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.DensityUtil;
import com.zalrotix.util.ViewEffects;

public class ArriveAppWidgetConfigurationActivity extends BaseWidgetConfigurationActivity
        implements FragmentManager.OnBackStackChangedListener, SelectionListener {
    private BusStop selectedStop;
    private BusLine selectedLine;
    /**
     * Boxed so that null means no index was picked; it is only saved to the bundle when set.
     */
    private Integer selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sizing the preview and applying the default style come first, so restored values below
        // can override them.
        setupWidgetLayout();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The fragment is only added on first creation; after re-creation the fragment manager
        // restores its own fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            RouteStationFragment.newInstance(DashboardStep.STATIONROUTE))
                    .commit();
        } else {
            // The picks and the style are kept across re-creation, so Done saves what was chosen.
            String stop = savedInstanceState.getString("stop");
            String line = savedInstanceState.getString("line");
            // Both are required because onSaveInstanceState only writes the stop and the line
            // together.
            if (stop != null && line != null) {
                selectedStop = new BusStop(stop);
                selectedLine = new BusLine(line);
                ((TextView) rootView.findViewById(R.id.title)).setText(selectedStop.getName() + " - " + selectedLine.getName());
                ((TextView) rootView.findViewById(R.id.title_route)).setText(selectedLine.getName());
                ((TextView) rootView.findViewById(R.id.title_station)).setText(selectedStop.getName());
            }
            if (savedInstanceState.containsKey("index")) {
                selectedIndex = savedInstanceState.getInt("index");
            }
            restoreStyle(savedInstanceState);
        }
        getSupportActionBar().setTitle(R.string.select_route_and_station);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedStop != null && selectedLine != null) {
            outState.putString("stop", selectedStop.serialize());
            outState.putString("line", selectedLine.serialize());
        }
        if (selectedIndex != null) {
            outState.putInt("index", selectedIndex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any layout other than the small one counts as "Medium".
        final String size = providerInfo.initialLayout == R.layout.appwidget_arrive_small ? "Small" : "Medium";
        AnalyticsLogger.logScreen("/AppWidget/Arrive/" + size + "/Configuration");
    }

    private void setupWidgetLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        // The small layout previews at 72 dp wide and any other at 146 dp, both 80 dp high; then
        // twice widget_margin is added to each side, e.g. width = dpToPx(72) + 2 × margin.
        if (providerInfo.initialLayout == R.layout.appwidget_arrive_small) {
            params.width = DensityUtil.dpToPx(this, 72);
        } else {
            params.width = DensityUtil.dpToPx(this, 146);
        }
        params.height = DensityUtil.dpToPx(this, 80);
        params.width += getResources().getDimensionPixelSize(R.dimen.widget_margin) * 2;
        params.height += getResources().getDimensionPixelSize(R.dimen.widget_margin) * 2;
        rootView.findViewById(R.id.arriveinfo_wrap).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.title)).setText("");
        ((TextView) rootView.findViewById(R.id.title_station)).setText("");
        ((TextView) rootView.findViewById(R.id.title_route)).setText("");
        ((TextView) rootView.findViewById(R.id.arriveinfo_first_time))
                .setText(ArriveAppWidgetUpdateService.formatArrivalTime(this, 4, 17));
        ((TextView) rootView.findViewById(R.id.arriveinfo_second_time))
                .setText(ArriveAppWidgetUpdateService.formatArrivalTime(this, 6, 27));
        // Default style: opaque blue title color, the default theme, a white background and alpha
        // 242 of 255.
        onStyleChanged(0xFF1F87CE, WidgetConfig.DEFAULT_THEME, 0xFFFFFFFF, 242);
    }

    @Override
    public void onStopSelected(BusStop stop) {
        ((TextView) rootView.findViewById(R.id.title)).setText(stop.getName());
        ((TextView) rootView.findViewById(R.id.title_station)).setText(stop.getName());
        selectedStop = stop;
    }

    @Override
    public void onLineSelected(BusLine line) {
        ((TextView) rootView.findViewById(R.id.title)).setText(line.getName());
        ((TextView) rootView.findViewById(R.id.title_route)).setText(line.getName());
        // Picking a line resets the title and background colors to that line's type colors but
        // keeps the current theme and alpha.
        color = getResources().getColor(line.getTypeColorResId());
        bgColor = getResources().getColor(line.getTypeWidgetBGColorResId());
        onStyleChanged(color, theme, bgColor, alpha);
        selectedLine = line;
    }

    @Override
    public void onStopAndLineSelected(BusStop stop, BusLine line, int index) {
        ((TextView) rootView.findViewById(R.id.title)).setText(stop.getName() + " - " + line.getName());
        ((TextView) rootView.findViewById(R.id.title_route)).setText(line.getName());
        ((TextView) rootView.findViewById(R.id.title_station)).setText(stop.getName());
        selectedStop = stop;
        selectedLine = line;
        selectedIndex = index;
        // Same type-color rule as onLineSelected, then the style fragment opens with these values;
        // adding it to the back stack lets Back return to the picker.
        color = getResources().getColor(selectedLine.getTypeColorResId());
        bgColor = getResources().getColor(selectedLine.getTypeWidgetBGColorResId());
        onStyleChanged(color, theme, bgColor, alpha);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WidgetStyleFragment.newInstance(color, theme, bgColor, alpha))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackStackChanged() {
        // The action bar title follows the fragment on screen, and invalidating the menu makes
        // onCreateOptionsMenu add or drop Done.
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof RouteStationFragment) {
            getSupportActionBar().setTitle(R.string.select_route_and_station);
        } else if (currentFragment instanceof WidgetStyleFragment) {
            getSupportActionBar().setTitle(R.string.widget_style);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onStyleChanged(int color, WidgetTheme theme, int bgColor, int alpha) {
        this.color = color;
        this.theme = theme;
        this.bgColor = bgColor;
        this.alpha = alpha;
        // The title strip takes the widget alpha as its top byte: alpha 242 (0xF2) gives
        // 0xF2FFFFFF, and ANDed with 0xFF1F87CE this yields 0xF21F87CE.
        rootView.findViewById(R.id.title_wrap)
                .setBackgroundColor((alpha << 24 | 0x00FFFFFF) & color);
        // The divider uses the color at its own full alpha, not the widget alpha.
        rootView.findViewById(R.id.arriveinfo_divider).setBackgroundColor(color);
        ImageView bg = (ImageView) rootView.findViewById(R.id.appwidget_bg);
        bg.setImageResource(theme.backgroundResId);
        ViewEffects.tint(bg, bgColor);
        ViewEffects.setAlpha(bg, alpha);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof WidgetStyleFragment) {
            // Item id 1 is the value onOptionsItemSelected checks for Done.
            final MenuItem item = menu.add(0, 1, 1, R.string.done);
            MenuItemCompat.setActionView(item, R.layout.action_button_done);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            // A custom action view takes the clicks itself, so they are passed on to the menu
            // item's handler.
            MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(item);
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            new WidgetConfigSaver(this, appWidgetId)
                    .saveStop(selectedStop, selectedLine, selectedIndex)
                    .saveStyle(color, theme, bgColor, alpha);
            // The widget is drawn from the just-saved config before the screen closes.
            ArriveAppWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId);

            Intent data = new Intent();
            data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget host needs RESULT_OK with the widget id to keep the new widget.
            setResult(RESULT_OK, data);
            finish();

            // finish only schedules closing, so this still runs and starts the first arrival
            // fetch.
            Intent intent = new Intent(this, ArriveAppWidgetUpdateService.class);
            intent.putExtra("appwidget_id", appWidgetId);
            startService(intent);
            AnalyticsLogger.logEvent("Widget", "AddArrival", "AddArrival", 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
