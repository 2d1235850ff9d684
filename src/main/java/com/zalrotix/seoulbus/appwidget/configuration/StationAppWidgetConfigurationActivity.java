/*
 * Configuration screen for the station widget: the user picks only a stop, which opens
 * WidgetStyleFragment at once, and rootView previews the title and style. It tracks the same
 * inherited color, theme, bgColor and alpha fields as the arrival screen, but keeps only the stop
 * and no line or index. The Done item appears only with the style fragment on screen. Done saves
 * the stop and style through WidgetConfigSaver, draws the widget's default views, returns
 * RESULT_OK with the widget id and starts the station update service. The picked stop is kept
 * across re-creation through the saved bundle.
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
import com.zalrotix.seoulbus.appwidget.WidgetConfig;
import com.zalrotix.seoulbus.appwidget.WidgetConfigSaver;
import com.zalrotix.seoulbus.appwidget.WidgetTheme;
import com.zalrotix.seoulbus.appwidget.providers.StationAppWidgetProvider;
import com.zalrotix.seoulbus.appwidget.update.StationAppWidgetListService;
import com.zalrotix.seoulbus.appwidget.update.StationAppWidgetUpdateService;
import com.zalrotix.seoulbus.fragments.selection.DashboardStep;
import com.zalrotix.seoulbus.fragments.selection.RouteStationFragment;
import com.zalrotix.seoulbus.fragments.selection.SelectionListener;
import com.zalrotix.seoulbus.fragments.style.WidgetStyleFragment;
import com.zalrotix.seoulbus.models.BusLine;
import com.zalrotix.seoulbus.models.BusStop;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.DensityUtil;
import com.zalrotix.util.ViewEffects;

public class StationAppWidgetConfigurationActivity extends BaseWidgetConfigurationActivity
        implements FragmentManager.OnBackStackChangedListener, SelectionListener {
    private BusStop selectedStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWidgetLayout();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The fragment is only added on first creation, because the fragment manager restores it
        // after re-creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            RouteStationFragment.newInstance(DashboardStep.STATION))
                    .commit();
        } else {
            // The picked stop and the style are kept across re-creation, so Done saves what was
            // chosen.
            String stop = savedInstanceState.getString("stop");
            // The title is only restored when a stop was saved; otherwise setupWidgetLayout's
            // empty title stays.
            if (stop != null) {
                selectedStop = new BusStop(stop);
                ((TextView) rootView.findViewById(R.id.title))
                        .setText(StationAppWidgetListService.formatStopTitle(selectedStop));
            }
            restoreStyle(savedInstanceState);
        }
        getSupportActionBar().setTitle(R.string.select_station);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedStop != null) {
            outState.putString("stop", selectedStop.serialize());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.logScreen("/AppWidget/Station/Configuration");
    }

    private void setupWidgetLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        // This widget previews at a fixed 200 × 150 dp, plus widget_margin on each side.
        params.width = DensityUtil.dpToPx(this, 200);
        params.height = DensityUtil.dpToPx(this, 150);
        params.width += getResources().getDimensionPixelSize(R.dimen.widget_margin) * 2;
        params.height += getResources().getDimensionPixelSize(R.dimen.widget_margin) * 2;
        rootView.findViewById(R.id.arriveinfo_wrap).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.title)).setText("");
        // Same defaults as the arrival screen: opaque blue, the default theme, a white background
        // and alpha 242.
        onStyleChanged(0xFF1F87CE, WidgetConfig.DEFAULT_THEME, 0xFFFFFFFF, 242);
    }

    @Override
    public void onStopSelected(BusStop stop) {
        ((TextView) rootView.findViewById(R.id.title))
                .setText(StationAppWidgetListService.formatStopTitle(stop));
        selectedStop = stop;
        // Picking a stop goes straight to styling, and the back stack entry lets Back return to
        // stop selection.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WidgetStyleFragment.newInstance(color, theme, bgColor, alpha))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Only the stop matters to this widget, so a picked line changes nothing.
     */
    @Override
    public void onLineSelected(BusLine line) {
    }

    /**
     * The line and index are dropped; the flow is the same as onStopSelected.
     */
    @Override
    public void onStopAndLineSelected(BusStop stop, BusLine line, int index) {
        ((TextView) rootView.findViewById(R.id.title))
                .setText(StationAppWidgetListService.formatStopTitle(stop));
        selectedStop = stop;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WidgetStyleFragment.newInstance(color, theme, bgColor, alpha))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackStackChanged() {
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof RouteStationFragment) {
            getSupportActionBar().setTitle(R.string.select_station);
        } else if (currentFragment instanceof WidgetStyleFragment) {
            getSupportActionBar().setTitle(R.string.widget_style);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Unlike the arrival preview, this layout's divider is not recolored.
     */
    @Override
    public void onStyleChanged(int color, WidgetTheme theme, int bgColor, int alpha) {
        this.color = color;
        this.theme = theme;
        this.bgColor = bgColor;
        this.alpha = alpha;
        rootView.findViewById(R.id.title_wrap)
                .setBackgroundColor((alpha << 24 | 0x00FFFFFF) & color);
        ImageView bg = (ImageView) rootView.findViewById(R.id.appwidget_bg);
        bg.setImageResource(theme.backgroundResId);
        ViewEffects.tint(bg, bgColor);
        ViewEffects.setAlpha(bg, alpha);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof WidgetStyleFragment) {
            final MenuItem item = menu.add(0, 1, 1, R.string.done);
            MenuItemCompat.setActionView(item, R.layout.action_button_done);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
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
                    .saveStop(selectedStop, null, 0) // line and index are not needed
                    .saveStyle(color, theme, bgColor, alpha);
            // The widget is drawn with its default views from the saved config before the screen
            // closes.
            StationAppWidgetProvider.updateWithDefaultViews(this, appWidgetManager, appWidgetId);

            Intent data = new Intent();
            data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, data);
            // finish does not end this method, so the update service below still starts and loads
            // the first arrivals.
            finish();

            Intent intent = new Intent(this, StationAppWidgetUpdateService.class);
            intent.putExtra("appwidget_id", appWidgetId);
            startService(intent);
            AnalyticsLogger.logEvent("Widget", "AddBusStop", "AddBusStop", 0);
            return true;
        }
        // Only Done is handled here; false leaves other items to normal menu processing.
        return false;
    }
}
