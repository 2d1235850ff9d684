/*
 * Supplies the small arrival widget's parts to the shared configuration screen: a fresh preview, a
 * new info fragment with its tag, and the ARRIVAL_SMALL widget type.
 */
package com.zalrotix.seoulbus.appwidget.configuration;

import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;

import q.ArriveSmallPreview;
import q.ArriveSmallWidgetInfo;
import q.BaseWidgetConfigActivity;
import q.StationPreview;
import q.WidgetPreview;

public class ArriveSmallAppWidgetConfigActivity extends BaseWidgetConfigActivity {

    @Override
    protected WidgetPreview createPreview() {
        return new ArriveSmallPreview();
    }

    /**
     * Each call returns a new fragment instance.
     */
    @Override
    protected StationPreview createInfoFragment() {
        return ArriveSmallWidgetInfo.newInstance();
    }

    @Override
    protected String getWidgetTag() {
        return ArriveSmallWidgetInfo.TAG;
    }

    @Override
    protected AppWidgetConfigHolder.WidgetType getWidgetType() {
        return AppWidgetConfigHolder.WidgetType.ARRIVAL_SMALL;
    }
}
