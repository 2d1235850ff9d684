/*
 * Adapter for the home editor list, with one row per favourite. It copies the given list and
 * renders a title and a subtitle, falling back to the bus stop or bus line names. Delete removes a
 * row from both the list and the repository at once. Drag moves only reorder the in-memory list,
 * and the full order is written to the repository when the decorator reports a drop.
 */
package favoriteeditor;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.home_editor.HomeEditorActivity;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemData;

import java.util.ArrayList;
import java.util.List;

import decorator.ListShadowDecorator;
import x0.FavoriteRepository;

/**
 * Rows of the home editor: each favourite with a delete button. Rows are reordered by dragging
 * (ListShadowDecorator); the new order is stored when a row is dropped.
 */
public class FavoriteItemAdapter extends RecyclerView.Adapter<FavoriteItemAdapter.Holder> implements ListShadowDecorator.MoveListener {

    private final List<FavoriteItem> items;
    private final HomeEditorActivity activity;

    public FavoriteItemAdapter(List<FavoriteItem> items, HomeEditorActivity activity) {
        // Copies the list, so removing or reordering here never changes the caller's list; null
        // becomes an empty list.
        this.items = items == null ? new ArrayList<FavoriteItem>() : new ArrayList<>(items);
        this.activity = activity;
    }

    public List<FavoriteItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_editor, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        FavoriteItem item = items.get(position);
        FavoriteItemData data = item.getData();
        String title = item.getTitle();
        String subtitle = item.getSubtitle();
        if (data != null && data.getBusStop() != null) {
            title = TextUtils.isEmpty(title) ? data.getBusStop().getName() : title;
            if (TextUtils.isEmpty(subtitle) && data.getBusLines() != null) {
                List<String> names = new ArrayList<>();
                for (FavoriteBusItem line : data.getBusLines()) {
                    names.add(line.getName());
                }
                subtitle = TextUtils.join(", ", names);
            }
        } else if (data != null && data.getBusLines() != null && !data.getBusLines().isEmpty() && TextUtils.isEmpty(title)) {
            // Line-only favourites without a title use the first line's name; their subtitle stays
            // as stored.
            title = data.getBusLines().get(0).getName();
        }
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than capturing the bound position, so
                // earlier moves or deletes do not misdirect it.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The row is deleted from storage immediately, unlike reordering, which waits for
                // a drop.
                FavoriteRepository.removeByRowId(items.remove(pos).getRowId());
                notifyItemRemoved(pos);
                // Lets the activity show its empty view when the last row goes.
                activity.updateEmptyState();
            }
        });
    }

    @Override
    public void onItemMove(int from, int to) {
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return;
        }
        // Removing first then inserting shifts the others, e.g. [A, B, C] moving 0 to 2 becomes
        // [B, C, A].
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public void onItemDropped() {
        // Saves the whole current order in one call after the drag, not each intermediate swap.
        FavoriteRepository.saveOrder(items);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final View delete;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            delete = view.findViewById(R.id.delete_button);
        }
    }
}
