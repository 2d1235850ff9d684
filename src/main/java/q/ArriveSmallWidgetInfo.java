package q;

import com.zalrotix.seoulbus.R;

/** The preview of the 1x1 arrival widget on its configuration screen. */
public final class ArriveSmallWidgetInfo {
    public static final String TAG = "ArriveSmallWidgetInfo";

    private ArriveSmallWidgetInfo() {
    }

    public static StationPreview newInstance() {
        return StationPreview.newInstance(R.layout.appwidget_arrive_small);
    }
}
