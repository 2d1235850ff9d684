/*
 * Base adapter for the configuration lists: it creates every row from one item layout, and its
 * holder looks up the title, subtitle and checkbox once per row. Counting rows and binding them is
 * left to subclasses.
 */
package q;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;

/** The lists of a widget's configuration: rows with a title, a line below it and a tick. */
public abstract class StationListAdapter extends RecyclerView.Adapter<StationListAdapter.Holder> {

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final CheckBox check;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            check = view.findViewById(R.id.check);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, so the RecyclerView itself adds the row to its parent.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.appwidget_config_item, parent, false));
    }
}
