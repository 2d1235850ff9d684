package q;

import android.view.View;
import android.view.ViewGroup;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.DensityUtil;

import util.ResourceUtils;

/** A widget's size on the home screen, which its preview takes on the configuration screen. */
public class WidgetPreview {
    private final int widthDp;
    private final int heightDp;

    protected WidgetPreview(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** Sizes the preview's frame as the widget, with the widget's margin on each side. */
    public void applyTo(View frame) {
        int margin = ResourceUtils.getDimensionPixelSize(R.dimen.widget_margin);
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        params.width = (int) DensityUtil.dpToPx(widthDp) + 2 * margin;
        params.height = (int) DensityUtil.dpToPx(heightDp) + 2 * margin;
        frame.setLayoutParams(params);
    }
}
