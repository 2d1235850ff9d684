package q;

import com.zalrotix.seoulbus.R;

/** The preview of the 2x1 arrival widget on its configuration screen. */
public final class ArriveMediumWidgetInfo {
    public static final String TAG = "ArriveMediumWidgetInfo";

    private ArriveMediumWidgetInfo() {
    }

    public static StationPreview newInstance() {
        return StationPreview.newInstance(R.layout.appwidget_arrive_medium);
    }
}
