package com.zalrotix.seoulbus.appwidget.configuration;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.appwidget.WidgetConfig;
import com.zalrotix.seoulbus.appwidget.WidgetTheme;
import com.zalrotix.seoulbus.fragments.style.WidgetStyleFragment;

/**
 * Frame of the older widget configuration screens: the widget being placed (its id and provider
 * info from the host's intent), a preview of the older widget's face (R.layout.appwidget_old)
 * above the picker steps in {@code R.id.container}, and the style picked so far. Backing out leaves RESULT_CANCELED, so the
 * host drops the widget.
 */
public abstract class BaseWidgetConfigurationActivity extends AppCompatActivity
        implements WidgetStyleFragment.StyleListener {

    protected int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    protected AppWidgetProviderInfo providerInfo;
    /** The preview of the widget, in the preview frame. */
    protected View rootView;

    protected int color;
    protected WidgetTheme theme = WidgetConfig.DEFAULT_THEME;
    protected int bgColor;
    protected int alpha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        providerInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        setContentView(R.layout.activity_widget_configuration);
        FrameLayout preview = findViewById(R.id.widget_preview);
        rootView = LayoutInflater.from(this).inflate(R.layout.appwidget_old, preview, false);
        preview.addView(rootView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("color", color);
        outState.putSerializable("theme", theme);
        outState.putInt("bg_color", bgColor);
        outState.putInt("alpha", alpha);
    }

    /** Shows again the style that {@link #onSaveInstanceState} kept across re-creation. */
    protected void restoreStyle(Bundle savedInstanceState) {
        onStyleChanged(savedInstanceState.getInt("color"), (WidgetTheme) savedInstanceState.getSerializable("theme"),
                savedInstanceState.getInt("bg_color"), savedInstanceState.getInt("alpha"));
    }
}
