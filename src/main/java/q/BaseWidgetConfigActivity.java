/*
 * Base of the arrival-widget configuration screens; each subclass supplies the preview size, the
 * preview fragment, its tag and the widget type. Every choice is written into one
 * AppWidgetConfigHolder. A favourite's tap launches the bus picker, and its result fills the stop
 * and buses. The slider sets the opacity and the emoticon row sets the image, each also pushed to
 * the preview. done() checks for a stop and a bus, saves the holder, returns the widget id and
 * broadcasts an update to the widget's provider.
 */
package q;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.picasso.Picasso;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.DensityUtil;
import com.zalrotix.seoulbus.common.base.BaseFragmentActivity;
import com.zalrotix.seoulbus.model.api.AppWidgetEmoticon;
import com.zalrotix.seoulbus.model.api.AppWidgetEmoticonSet;
import com.zalrotix.seoulbus.storage.model.AppWidgetConfigHolder;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.storage.model.FavoriteItemType;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import java.util.ArrayList;
import java.util.List;

import prefs.LatestVersionInfo;
import repository.AppWidgetConfigRepository;
import util.JsonUtil;
import util.ToastUtils;
import x0.FavoriteRepository;

/**
 * Configuration screen of an arrival widget (1x1, 2x1). The user picks a stop-arrival favourite
 * and, in the bus picker, its bus; then the transparency and an emoticon from the server's sets,
 * watching the widget's preview. Done stores the configuration and has the widget load its
 * arrivals, as the bus-stop widget's configuration does.
 */
public abstract class BaseWidgetConfigActivity extends BaseFragmentActivity implements StationConfigCallbacks {
    /**
     * Shared by launchForResult and onActivityResult to recognise the bus picker's answer.
     */
    private static final int REQUEST_BUSES = 1801;

    /**
     * Stays with this activity and is saved only in done(); choices are not persisted before then.
     */
    private final AppWidgetConfigHolder config = new AppWidgetConfigHolder();
    /**
     * Stays INVALID_APPWIDGET_ID if the intent lacks the extra; done() then finds no provider info
     * and sends no update.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private StationPreview preview;
    private LinearLayout emoticons;

    protected abstract WidgetPreview createPreview();

    protected abstract StationPreview createInfoFragment();

    protected abstract String getWidgetTag();

    protected abstract AppWidgetConfigHolder.WidgetType getWidgetType();

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_station_app_widget_config;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected void preSetContentView() {
    }

    @Override
    protected void registerViewHandler() {
        emoticons = findViewById(R.id.emoticon_list);
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        ((TextView) findViewById(R.id.title)).setText(R.string.appwidget_arrive_conf);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        findViewById(R.id.done).setOnClickListener(v -> done());

        // Sizes the preview container from the subclass's WidgetPreview dimensions.
        createPreview().applyTo(findViewById(R.id.container));
        // Reuses a fragment the manager already holds under this tag rather than adding a second
        // one. The callbacks are set on both paths, so either fragment reports to this activity.
        preview = (StationPreview) getSupportFragmentManager().findFragmentByTag(getWidgetTag());
        if (preview == null) {
            preview = createInfoFragment();
            preview.setCallbacks(this);
            getSupportFragmentManager().beginTransaction().add(R.id.container, preview, getWidgetTag()).commit();
        } else {
            preview.setCallbacks(this);
        }

        ((DiscreteSeekBar) findViewById(R.id.opacity_slider)).setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Stores and previews every change, whether or not the user made it.
                config.setOpacity(value);
                preview.updateOpacity(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        showEmoticons();

        // Only favourites whose data is of type BUSSTOP_ARRIVAL can back an arrival widget.
        List<FavoriteItem> favorites = new ArrayList<>();
        for (FavoriteItem favorite : FavoriteRepository.getFavorites(true)) {
            if (favorite.getData() != null && favorite.getData().getType() == FavoriteItemType.BUSSTOP_ARRIVAL) {
                favorites.add(favorite);
            }
        }
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new FavoriteStopAdapter(favorites, this));
        // The empty layout shows when no favourite qualifies.
        findViewById(R.id.empty_layout).setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** No emoticon, then those of the server's default set and of its seasonal set while it runs. */
    private void showEmoticons() {
        List<String> urls = new ArrayList<>();
        // The null entry is the "no emoticon" choice and starts selected.
        urls.add(null);
        AppWidgetEmoticon sets = LatestVersionInfo.getAppWidgetEmoticon();
        long now = System.currentTimeMillis();
        if (sets != null) {
            // The seasonal set comes before the default set. A set counts when its end stamp is 0
            // or now lies within [start, end]. Example: start 100, end 200 and now 250 skip the
            // set.
            for (AppWidgetEmoticonSet set : new AppWidgetEmoticonSet[]{sets.getSeasonalSet(), sets.getDefaultSet()}) {
                if (set != null && set.getEmoticonImageUrls() != null
                        && (set.getEndTimeStamp() == 0 || (set.getStartTimeStamp() <= now && now <= set.getEndTimeStamp()))) {
                    urls.addAll(set.getEmoticonImageUrls());
                }
            }
        }
        // Each emoticon is a 44dp square.
        int size = (int) DensityUtil.dpToPx(44);
        emoticons.setVisibility(View.VISIBLE);
        for (final String url : urls) {
            ImageView image = new ImageView(this);
            image.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            image.setBackgroundResource(R.drawable.selectable_row_bg);
            image.setSelected(url == null);
            if (url == null) {
                image.setImageResource(R.drawable.wg_emoticon_none);
            } else {
                Picasso.get().load(url).into(image);
            }
            image.setOnClickListener(v -> {
                // Stores the tapped URL (null for none) and marks only the tapped view as
                // selected.
                config.setEmoticonUrl(url);
                for (int i = 0; i < emoticons.getChildCount(); i++) {
                    emoticons.getChildAt(i).setSelected(emoticons.getChildAt(i) == v);
                }
            });
            emoticons.addView(image);
        }
    }

    private void done() {
        // Needs a stop and at least one bus; otherwise the toast shows and the screen stays open.
        if (config.getData().getBusStop() == null || config.getData().getBuses() == null || config.getData().getBuses().isEmpty()) {
            ToastUtils.show(R.string.widget_please_select_favorite);
            return;
        }
        config.setAppWidgetId(appWidgetId);
        config.setType(getWidgetType());
        AppWidgetConfigRepository.save(config);
        // The widget host reads RESULT_OK with this id as a finished configuration.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        if (info != null) {
            // ARRIVAL_SMALL gets the small update action; any other type gets the medium one.
            String action = getWidgetType() == AppWidgetConfigHolder.WidgetType.ARRIVAL_SMALL
                    ? "com.zalrotix.seoulbus.UPDATE_SMALL_ARRIVAL" : "com.zalrotix.seoulbus.UPDATE_MEDIUM_ARRIVAL";
            // Sent straight to the widget's provider component with this widget id and EFKE set to
            // false.
            sendBroadcast(new Intent(action).setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).putExtra("EFKE", false));
        }
        finish();
    }

    @Override
    public void launchForResult(Intent intent) {
        startActivityForResult(intent, REQUEST_BUSES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request leaves the configuration unchanged.
        if (requestCode == REQUEST_BUSES && resultCode == RESULT_OK) {
            setBusStop(JsonUtil.fromJson(data.getStringExtra("EBS"), FavoriteBusStopItem.class));
            setBuses(JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, data.getStringExtra("EFBL"),
                    new TypeReference<List<FavoriteBusItem>>() {
                    }));
        }
    }

    @Override
    public void setBusStop(FavoriteBusStopItem busStop) {
        config.getData().setBusStop(busStop);
        // The preview is redrawn with the stop and the current memo.
        preview.updateBusStop(busStop, getMemo());
    }

    @Override
    public FavoriteBusStopItem getBusStop() {
        return config.getData().getBusStop();
    }

    /** The widget shows one bus: the first one picked. */
    @Override
    public void setBuses(List<FavoriteBusItem> buses) {
        // Example: picking [A, B] keeps [A]; a null or empty pick stores an empty list.
        List<FavoriteBusItem> first = new ArrayList<>();
        if (buses != null && !buses.isEmpty()) {
            first.add(buses.get(0));
        }
        config.getData().setBuses(first);
        preview.updateBuses(first);
        // Done looks active only when both a stop and a bus are set.
        findViewById(R.id.done).setSelected(!first.isEmpty() && getBusStop() != null);
    }

    @Override
    public List<FavoriteBusItem> getBuses() {
        return config.getData().getBuses();
    }

    @Override
    public String getMemo() {
        return config.getData().getMemo();
    }

    @Override
    public int getOpacity() {
        return config.getOpacity();
    }
}
