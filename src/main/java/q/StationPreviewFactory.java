package q;

import com.zalrotix.seoulbus.R;

/** The preview of the 3x2 bus-stop widget. */
public final class StationPreviewFactory {

    private StationPreviewFactory() {
    }

    public static StationPreview create() {
        return StationPreview.newInstance(R.layout.appwidget_station);
    }
}
