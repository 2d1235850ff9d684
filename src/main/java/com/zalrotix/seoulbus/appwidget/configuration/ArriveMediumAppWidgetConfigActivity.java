/*
 * Supplies the medium arrival widget's parts to the shared configuration screen: a fresh preview,
 * a new info fragment with its tag, and the ARRIVAL_MEDIUM widget type.
 */
package com.zalrotix.seoulbus.appwidget.configuration;

import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;

import q.ArriveMediumPreview;
import q.ArriveMediumWidgetInfo;
import q.BaseWidgetConfigActivity;
import q.StationPreview;
import q.WidgetPreview;

public class ArriveMediumAppWidgetConfigActivity extends BaseWidgetConfigActivity {

    @Override
    protected WidgetPreview createPreview() {
        return new ArriveMediumPreview();
    }

    /**
     * Each call returns a new fragment instance.
     */
    @Override
    protected StationPreview createInfoFragment() {
        return ArriveMediumWidgetInfo.newInstance();
    }

    @Override
    protected String getWidgetTag() {
        return ArriveMediumWidgetInfo.TAG;
    }

    @Override
    protected AppWidgetConfigHolder.WidgetType getWidgetType() {
        return AppWidgetConfigHolder.WidgetType.ARRIVAL_MEDIUM;
    }
}
