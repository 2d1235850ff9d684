/*
 * Shows the signed-in user's bus alarms sorted by time, and reloads them from the server on every
 * onResume so changes made in ScheEditActivity appear on return. loadSches fetches and parses the
 * list, and updateList passes it to the adapter through the RecyclerView's message queue and sizes
 * a bottom footer. updateEmptyState switches between the fetching and empty layouts. Scrolling
 * drives updateToolbarAlpha, which fades the toolbar in as the header scrolls away, and the first
 * visible position is saved under "TII" and restored after each load.
 */
package com.zalrotix.seoulbus.alarm.sche;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.login.KakaoLoginPopupActivity;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.Sche;
import com.fasterxml.jackson.core.type.TypeReference;

import util.DialogHelper;
import util.JsonUtil;
import util.ResourceUtils;
import util.ToastUtils;

import i0.ScheFetchTask;

import callback.ArrivalCallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import m.ScheAdapter;

public class ScheListActivity extends BaseActivity {
    /**
     * Sorts by the HHMM time in ascending order, so 730 comes before 1505; the times fit in a
     * short, so the int subtraction cannot overflow.
     */
    private static final Comparator<Sche> TIME_COMPARATOR = new Comparator<Sche>() {
        @Override
        public int compare(Sche o1, Sche o2) {
            return o1.getTime() - o2.getTime();
        }
    };
    
    private RecyclerView recyclerView       = null;
    private ScheAdapter scheAdapter         = null;
    private ViewGroup toolbar               = null;
    private ViewGroup transparentToolbar    = null;
    private ViewGroup emptyLayout           = null;
    private ViewGroup fetchingLayout        = null;
    /**
     * Stays false until the user answers the notification prompt with true while the loaded list
     * is not empty; until then, each successful load can show the prompt again.
     */
    private boolean notifyPromptShown       = false;
    
    /**
     * A value of -1 means nothing to restore; once it is set from saved state it is never cleared,
     * so each later load scrolls back to it.
     */
    private int savedScrollPosition         = -1;

    /**
     * Colors the part of the message that matches the second string. That text must appear in the
     * message; otherwise indexOf returns -1 and setSpan gets an invalid range.
     */
    private void showEmptyMessage() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String message = getString(R.string.sche_alarm_empty_message);
        String colored = getString(R.string.sche_alarm_empty_message_colored);
        int coloredPos = message.indexOf(colored);
        builder.append(message);
        builder.setSpan(
                new ForegroundColorSpan(ResourceUtils.getColor(R.color.red_01)),
                coloredPos, coloredPos + colored.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        ((TextView) emptyLayout.findViewById(R.id.empty_message)).setText(builder);
    }

    private void setupToolbarButtons() {
        transparentToolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheListActivity.this.finish();
            }
        });
        transparentToolbar.findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // when not logged in.
                if (!UserSession.instance.isLoggedIn()) {
                    Intent intent = new Intent(ScheListActivity.this, KakaoLoginPopupActivity.class);
                    startActivity(intent);
                } else if (scheAdapter != null && scheAdapter.getScheCount() >= 15) {
                    ToastUtils.showToast(R.string.api_error_sche_limit_exceeded);
                } else {
                    Intent intent = new Intent(ScheListActivity.this, ScheEditActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Updates schedule list.
     * @param scheList schedules to show, may be null
     */
    private void updateList(final List<Sche> scheList) {
        // Posting to the RecyclerView runs the update on the main thread, queued ahead of the
        // toolbar update posted below.
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                scheAdapter.setItems(scheList);
                
                // 정기 알람이 화면보다 많은 경우, 하단에 footer 여백을 붙여준다.

                if (scheList != null) {
                    int scheHeaderHeight = ResourceUtils.getDimensionPixelSize(R.dimen.sche_list_header_item_height);
                    int scheItemHeight = ResourceUtils.getDimensionPixelSize(R.dimen.sche_list_item_height);
                    int scheItemMargin = ResourceUtils.getDimensionPixelSize(R.dimen.sche_list_item_bottom_margin);
                    int scheFooterHeight = ResourceUtils.getDimensionPixelSize(R.dimen.common_recyclerview_footer_with_no_mfiy_height);
                    // Estimates the content height without measuring rows. With a 100 px header,
                    // 80 px items, 10 px margins and 5 alarms it is 100 + 90 * 5 = 550, so a 500
                    // px list gets the footer and a 600 px list does not.
                    int contentHeight = scheHeaderHeight + (scheItemHeight + scheItemMargin) * scheList.size();
                    int visibleHeight = recyclerView.getHeight();
                    if (contentHeight > visibleHeight) {
                        scheAdapter.setFooterHeight(scheFooterHeight);
                    } else {
                        scheAdapter.setFooterHeight(0);
                    }
                } else {
                    scheAdapter.setFooterHeight(0);
                }
                
                scheAdapter.setItems(scheList);
                scheAdapter.notifyDataSetChanged();
                // Runs after setItems, so the empty check reads the new item count.
                updateEmptyState();
                
                // Restores previous scroll position.
                if (savedScrollPosition > -1) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .scrollToPositionWithOffset(savedScrollPosition, 0);
                }
            }
        });
        
        // We delay toolbar alpha stuff until scroll position is restored.
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateToolbarAlpha();
            }
        });
    }
    
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.scheAdapter = new ScheAdapter(null, this);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(scheAdapter);
    }

    /**
     * 정기 알람 개수가 0이면 빈 화면을 표시한다.
     */
    private void updateEmptyState() {
        // Hides the fetching placeholder on the first call, whether the load succeeded, failed or
        // was skipped for a logged-out user.
        if (this.isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchingLayout.setVisibility(View.GONE);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null && adapter.getItemCount() > 0) {
                    emptyLayout.setVisibility(View.INVISIBLE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 제목이 표시될 부분의 alpha를 계산한다.
     */
    private void updateToolbarAlpha() {
        // The distance over which the toolbar fades in: header height minus toolbar height.
        float opaqueHeight = ResourceUtils.getDimensionPixelSize(R.dimen.sche_list_header_item_height)
                - ResourceUtils.getDimensionPixelSize(R.dimen.common_toolbar_height);
        int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        View child;
        float alpha = 0.0f;
        if (firstVisibleItemPosition < 0) {
            // This means no items currently displayed.
            alpha = 0.0f;
        } else if (firstVisibleItemPosition == 0) {
            child = recyclerView.getChildAt(0);
            if (child != null) {
                // child.getTop() is zero or negative while the header scrolls up, so alpha grows
                // from 0; a top of -50 with an opaque height of 100 gives 0.5.
                alpha = -child.getTop() / opaqueHeight;
            } else {
                // This means no child has been added; scrolling has not happened.
                // In this case, we set alpha to 1.0.
                alpha = 1.0f;
            }
        } else {
            // First visible item position > 0, which means the entire app bar can be filled with toolbar->opaque.
            alpha = 1.0f;
        }
        this.toolbar.setAlpha(alpha);
    }

    public void loadSches() {
        // A logged-out user gets the empty screen and no request is made.
        if (!UserSession.instance.isLoggedIn()) {
            updateEmptyState();
            return;
        }
        ScheFetchTask task = new ScheFetchTask(new ArrivalCallback() {
            @Override
            public void onError(ApiError error) {
                updateEmptyState();
                // A null error comes from a parse failure in onSuccess, and no toast is shown for
                // it.
                if (error == null) return;
                ToastUtils.showToast(error.getApiErrorMessage());
            }

            @Override
            public void onSuccess(String json) {
                try {
                    @SuppressWarnings("unchecked")
                    List<Sche> sches = JsonUtil.mapper.readValue(JsonUtil.mapper.readTree(json)
                            .get("items").traverse(), new TypeReference<List<Sche>>() {});
                    Collections.sort(sches, TIME_COMPARATOR);
                    updateList(sches);
                    // The prompt is shown on each successful load until notifyPromptShown becomes
                    // true; an empty list never sets it.
                    if (!notifyPromptShown) {
                        DialogHelper.showNotificationPrompt(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean userResponse) {
                                if (!sches.isEmpty()) {
                                    // sche가 하나도 없는 경우에는 적용하지 않는다.
                                    notifyPromptShown = userResponse;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    onError(null);
                }
            }
        });
        task.execute();
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        // Before any items exist, the first visible position is -1, so the toolbar starts fully
        // transparent.
        updateToolbarAlpha();
        showEmptyMessage();
        
        if (savedInstanceState != null) {
            // Only the position is stored here; the next updateList applies it.
            restoreScrollPosition(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from the editor or the login popup.
        loadSches();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores -1 when no item is visible, which restoreScrollPosition reads as nothing to
        // restore.
        outState.putInt(
                "TII",
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition());
    }

    @Override
    protected void registerView() {
        this.toolbar = (ViewGroup) findViewById(R.id.toolbar);
        this.transparentToolbar = (ViewGroup) findViewById(R.id.transparent_toolbar);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.emptyLayout = (ViewGroup) findViewById(R.id.empty_layout);
        this.fetchingLayout = (ViewGroup) findViewById(R.id.fetching_layout);
        // The adapter, the scroll listener and the toolbar buttons need the views found above, so
        // they are set up last.
        setupRecyclerView();
        setupScrollListener();
        setupToolbarButtons();
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }
    
    private void restoreScrollPosition(Bundle savedInstanceState) {
        this.savedScrollPosition = savedInstanceState.getInt("TII", -1);
    }
    
    private void setupScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The toolbar alpha is computed again on every scroll step.
                updateToolbarAlpha();
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_sche_list;
    }

    @Override
    public String getScreenName() {
        return "KBS-Notifacation_list";
    }

    public void refreshToolbar() {
        updateToolbarAlpha();
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    protected void preSetContentView() {

    }
}
