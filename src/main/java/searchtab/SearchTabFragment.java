/*
 * Base for a search tab that sends each trimmed query as an HTTP request, parses the JSON answer
 * into a list of T and shows it in a RecyclerView. Building URLs, binding rows and deciding what a
 * click opens are left to subclasses. The search screen drives it through onQueryChanged and
 * clearQuery and supplies a SearchTabCallback for hiding the keyboard and switching tabs. Only the
 * answer for the latest query is shown. An empty answer shows a message whose button moves to the
 * other tab.
 */
package searchtab;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.StopBusLoader;
import com.zalrotix.seoulbus.common.base.BaseFragment;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

import callback.ArrivalCallback;
import util.JsonUtil;
import util.ToastUtils;

/**
 * One tab of the search screen: sends each query to the server, lists the answers, and shows a
 * message with a link to the other tab when nothing was found. Scrolling the list hides the
 * keyboard.
 */
public abstract class SearchTabFragment<T> extends BaseFragment implements FavoriteRouteChecker, FavoriteSyncListener {
    /**
     * Set by the host through setCallback and possibly never set, so every use checks it for null.
     */
    private SearchTabCallback callback = null;
    private RecyclerView recyclerView = null;
    private View emptyView = null;
    /**
     * The adapter reads this list directly, and show replaces its content in place, so the adapter
     * always sees the latest results.
     */
    private final List<T> results = new ArrayList<>();
    /**
     * The latest trimmed query; an answer sent for any other text is ignored.
     */
    private String query = "";

    /** The search URL for a non-empty query. */
    protected abstract String buildUrl(String query);

    protected abstract TypeReference<List<T>> getResultType();

    protected abstract void bindResult(T result, View row);

    protected abstract void openResult(T result);

    /** The screen of the stop or line that the look-up found, or null when it found none. */
    protected abstract Intent screenFor(BusStop stop, Bus bus);

    /** Looks the stop or line up on the server and opens its screen; a failed look-up asks to retry later. */
    protected void open(String busStopId, String busId) {
        StopBusLoader.load(busStopId, busId, new StopBusLoader.BusLookupListener() {
            @Override
            public void onLoaded(BusStop stop, Bus bus) {
                // When the fragment has no activity, screenFor is not called and the user gets the
                // same retry message as when nothing was found.
                Intent intent = getActivity() == null ? null : screenFor(stop, bus);
                if (intent == null) {
                    ToastUtils.showToast(R.string.please_retry_later);
                    return;
                }
                startActivity(intent);
            }

            @Override
            public void onFailed() {
                ToastUtils.showToast(R.string.please_retry_later);
            }
        });
    }

    /** The mode given to SearchTabCallback.switchToOtherTab from the empty state. */
    protected abstract int getOtherTabMode();

    public void setCallback(SearchTabCallback callback) {
        this.callback = callback;
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.search_tab;
    }

    @Override
    protected void initOnCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void registerView(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_wrap);
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // Runs after registerView has found the views, so recyclerView and emptyView are set by
        // now.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ResultAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                // Only a drag by the user hides the keyboard, not the settling that follows a
                // fling.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && callback != null) {
                    callback.hideKeyboard(0);
                }
            }
        });
        emptyView.findViewById(R.id.switch_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.switchToOtherTab(getOtherTabMode());
                }
            }
        });
    }

    @Override
    public void onQueryChanged(String newQuery) {
        // Null or blank text clears the list and hides the empty message without sending a
        // request.
        query = newQuery == null ? "" : newQuery.trim();
        if (TextUtils.isEmpty(query)) {
            show(null);
            return;
        }
        // The text is captured so the answer can be checked against the query at arrival. Typing
        // 'ab' then 'abc' sends two requests, and if the 'ab' answer comes last it is dropped
        // because query is now 'abc'.
        final String sent = query;
        new HttpTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                if (sent.equals(query)) {
                    show(JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, body, getResultType()));
                }
            }
        }) {
            @Override
            protected String buildUrl() {
                // The URL is built from the captured text rather than the field, so it matches the
                // query that the answer is checked against.
                return SearchTabFragment.this.buildUrl(sent);
            }
        }.execute();
    }

    @Override
    public void clearQuery() {
        // Resetting query also makes any answer still in flight fail the comparison in onSuccess,
        // so it cannot refill the cleared list.
        query = "";
        show(null);
    }

    @Override
    public void onFavoriteSyncCompleted() {
        // Rebinding every row lets subclasses redraw their favorite marks; before the view exists
        // there is nothing to redraw.
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void show(List<T> found) {
        // An answer may arrive before the view is set up or after the fragment is destroyed; both
        // cases are skipped.
        if (recyclerView == null || mIsFragmentDestroy) {
            return;
        }
        results.clear();
        if (found != null) {
            results.addAll(found);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        // The empty message shows only for an answer that is an empty list. A null list, as from a
        // cleared query, hides it.
        emptyView.setVisibility(found != null && found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return results.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The item is captured at bind time, so a click opens the item that the row shows.
            final T result = results.get(position);
            bindResult(result, holder.itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.hideKeyboard(0);
                    }
                    openResult(result);
                }
            });
        }
    }

    /** Sets the two text lines of a result row. */
    protected static void setTexts(View row, CharSequence title, CharSequence subtitle) {
        ((TextView) row.findViewById(R.id.title)).setText(title);
        ((TextView) row.findViewById(R.id.subtitle)).setText(subtitle);
    }
}
