/*
 * Adapts a list of Sche objects to a RecyclerView with one header row, one row per schedule and a
 * spacer footer. Position 0 is the header, positions 1 to n are schedules (the item at position
 * minus one), and n + 1 is the footer. The switch sends an update to the server and reverts on
 * failure. Delete sends a DELETE after confirmation and asks the activity to reload. setItems and
 * setFooterHeight only store values, so the caller must notify the adapter itself.
 */
package m;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.sche.ScheEditActivity;
import com.zalrotix.seoulbus.alarm.sche.ScheListActivity;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.http.task.ScheUpdateTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.Sche;

import java.util.List;
import java.util.Locale;

import api.ApiUrls;
import callback.ArrivalCallback;
import dialog.Dialog2;
import util.DialogHelper;
import util.ResourceUtils;
import util.ToastUtils;

/**
 * The schedule list: a header, one row per schedule (time, days, bus and stop, an on/off switch
 * and a delete button that asks first; a tap opens the editor) and a footer of settable height.
 */
public class ScheAdapter extends RecyclerView.Adapter<ScheAdapter.Holder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    /**
     * Day labels indexed like the weekday bit array, from Sunday at 0 to Saturday at 6.
     */
    private static final int[] DAYS = {R.string.sun, R.string.mon, R.string.tue, R.string.wed,
            R.string.thu, R.string.fri, R.string.sat};

    private final ScheListActivity activity;
    /**
     * May be null; every count goes through getScheCount, which treats null as empty.
     */
    private List<Sche> items;
    private int footerHeight;

    public ScheAdapter(List<Sche> items, ScheListActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    public void setItems(List<Sche> items) {
        this.items = items;
    }

    public int getScheCount() {
        return items == null ? 0 : items.size();
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    /** Header and footer alone count as no rows, so the list shows its empty state. */
    @Override
    public int getItemCount() {
        // Example: 3 schedules give 5 rows (header, three items, footer), while 0 schedules or a
        // null list give 0.
        return getScheCount() == 0 ? 0 : getScheCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 schedules, position 0 is the header, 1 to 3 are items, and 4 (greater than 3) is
        // the footer.
        return position == 0 ? TYPE_HEADER : position > getScheCount() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // The footer is a bare View; its height is applied in onBindViewHolder from the
            // current footerHeight, so a new height shows on the next bind.
            return new Holder(new View(parent.getContext()));
        }
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(
                viewType == TYPE_HEADER ? R.layout.sche_list_header_item : R.layout.sche_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_FOOTER) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
        } else if (type == TYPE_ITEM) {
            bind(holder, items.get(position - 1));
        }
    }

    private void bind(Holder holder, final Sche sche) {
        // getTime() holds hours × 100 + minutes. For 1305, hour 13 gives PM and 13 % 12 = 1, shown
        // as 01:05; for 0, hour 0 gives AM and becomes 12, shown as 12:00.
        int hours = sche.getTime() / 100;
        holder.time.setText(String.format(Locale.getDefault(), "%s %02d:%02d",
                ResourceUtils.getString(hours < 12 ? R.string.am : R.string.pm),
                hours % 12 == 0 ? 12 : hours % 12, sche.getTime() % 100));
        holder.days.setText(formatDays(sche));
        holder.busName.setText(sche.getBusName());
        holder.busName.setTextColor(ResourceUtils.getBusTypeColor(sche.getBusType()));
        holder.busStopName.setText(sche.getBusStopName());
        // The listener is cleared before setChecked so that binding a recycled row does not fire
        // the previous row's listener and send an update.
        holder.enabled.setOnCheckedChangeListener(null);
        holder.enabled.setChecked(sche.isEnabled());
        holder.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, final boolean checked) {
                // The model is changed before the request; on failure it is set back and the whole
                // list rebound, so the switch shows the old state again.
                sche.setEnabled(checked);
                new ScheUpdateTask(new ArrivalCallback() {
                    @Override
                    public void onFailure(ApiError error) {
                        sche.setEnabled(!checked);
                        notifyDataSetChanged();
                        ToastUtils.show(R.string.request_failed);
                    }
                }, sche).execute();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor gets the schedule in serialized form under the extra key "ES".
                activity.startActivity(new Intent(activity, ScheEditActivity.class).putExtra("ES", sche.serialize()));
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog2.DialogBuilder builder = DialogHelper.createConfirmDialog(0, R.string.sche_delete_confirm_message,
                        R.string.delete, R.string.cancel, new Dialog2.DialogClickListener() {
                            @Override
                            public void onClick(Dialog2 dialog, DialogAction action) {
                                delete(sche);
                            }
                        }, null, null);
                // The dialog helper may return no builder, in which case the tap does nothing.
                if (builder != null) {
                    builder.show();
                }
            }
        });
    }

    private String formatDays(Sche sche) {
        // A weekday value of 0 means no repeat days and is shown as a one-time alarm. Otherwise
        // each set bit adds its day label, space separated and Sunday first, so Monday and Friday
        // bits give those two labels in that order.
        if (sche.getWeekday() == 0) {
            return ResourceUtils.getString(R.string.sche_alarm_edit_once);
        }
        StringBuilder days = new StringBuilder();
        boolean[] bits = sche.getWeekdayBitArray();
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                days.append(days.length() > 0 ? " " : "").append(ResourceUtils.getString(DAYS[i]));
            }
        }
        return days.toString();
    }

    private void delete(final Sche sche) {
        HttpTask task = new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String json) {
                // On success the activity reloads the list from the server rather than this
                // adapter removing the row locally.
                activity.loadSches();
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.show(R.string.request_failed);
            }
        }) {
            @Override
            protected String buildUrl() {
                // The schedule id goes into the SCHES URL under "_id"; the request also carries
                // the session auth token and shows a loading indicator.
                return url(ApiUrls.SCHES, "_id", sche.getId());
            }
        };
        task.setMethod(HttpTask.Method.DELETE);
        task.addHeader(ApiUrls.AUTH_HEADER, UserSession.instance.getAuthToken());
        task.setShowLoading(true);
        task.execute();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView time;
        TextView days;
        TextView busName;
        TextView busStopName;
        SwitchCompat enabled;
        View delete;

        Holder(View view) {
            super(view);
            time = view.findViewById(R.id.time);
            days = view.findViewById(R.id.repeat_text);
            busName = view.findViewById(R.id.bus_name);
            busStopName = view.findViewById(R.id.busstop_name);
            enabled = view.findViewById(R.id.enabled);
            delete = view.findViewById(R.id.delete);
        }
    }
}
