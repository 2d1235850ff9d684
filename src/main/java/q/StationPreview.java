/*
 * Shows a widget layout on its configuration screen. The fragment fills itself from the screen's
 * callbacks once its view exists, and the screen then pushes later changes through the update
 * methods. Each update returns early while there is no view. Views are looked up by id, and
 * setText skips any id the layout lacks, so one fragment can serve layouts with different parts.
 */
package q;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;

import java.util.ArrayList;
import java.util.List;

import util.ResourceUtils;

/**
 * A widget as it will look, shown on its configuration screen: the widget's own layout with the
 * chosen stop, buses and transparency.
 */
public class StationPreview extends Fragment {
    private StationConfigCallbacks callbacks;

    /**
     * The layout id goes in the fragment arguments, so the fragment can inflate the same layout
     * again when it is recreated.
     */
    static StationPreview newInstance(int widgetLayoutId) {
        StationPreview preview = new StationPreview();
        Bundle args = new Bundle();
        args.putInt("layout", widgetLayoutId);
        preview.setArguments(args);
        return preview;
    }

    public void setCallbacks(StationConfigCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(requireArguments().getInt("layout"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without callbacks, the layout is shown as inflated, with no data in it.
        if (callbacks != null) {
            updateBusStop(callbacks.getBusStop(), callbacks.getMemo());
            updateBuses(callbacks.getBuses());
            updateOpacity(callbacks.getOpacity());
        }
    }

    public void updateBusStop(FavoriteBusStopItem busStop, String memo) {
        if (getView() == null || busStop == null) {
            return;
        }
        setText(R.id.title, busStop.getName());
        setText(R.id.busstop_name, busStop.getName());
        // The stop name fills both the title and the stop-name view; a non-empty memo replaces the
        // stop's direction line.
        setText(R.id.direction, TextUtils.isEmpty(memo) ? busStop.getDirection() : memo);
    }

    public void updateBuses(List<FavoriteBusItem> buses) {
        if (getView() == null || buses == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (FavoriteBusItem bus : buses) {
            names.add(bus.getName());
        }
        ListView list = getView().findViewById(R.id.arrival_list);
        if (list != null) {
            list.setAdapter(new ArrayAdapter<>(getView().getContext(), android.R.layout.simple_list_item_1, names));
        }
        ImageView titleBg = getView().findViewById(R.id.title_bg);
        // Only layouts that have a bus_name view show the first bus on its own, with the title
        // background tinted in that bus's type colour.
        if (!buses.isEmpty() && getView().findViewById(R.id.bus_name) != null) {
            setText(R.id.bus_name, buses.get(0).getName());
            titleBg.setColorFilter(ResourceUtils.getBusTypeColor(buses.get(0).getTypeId()));
        }
    }

    /** Transparency in percent, drawn as the widgets draw it. */
    public void updateOpacity(int transparency) {
        if (getView() == null) {
            return;
        }
        // Example: transparency 30 gives 70 * 255 / 100 = 178.5, which the cast truncates to alpha
        // 178. Transparency 0 gives 255, fully opaque, and 100 gives 0.
        int alpha = (int) ((100.0 - transparency) * 255.0 / 100.0);
        ((ImageView) getView().findViewById(R.id.bg)).setImageAlpha(alpha);
        ((ImageView) getView().findViewById(R.id.title_bg)).setImageAlpha(alpha);
    }

    private void setText(int id, CharSequence text) {
        TextView view = getView().findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }
}
