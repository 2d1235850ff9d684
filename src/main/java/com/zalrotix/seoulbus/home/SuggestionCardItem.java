/*
 * Builds the suggestion rows that are turned on, each holding its target screen and two texts.
 * These rows bind themselves into the shared favourite row layout.
 */
package com.zalrotix.seoulbus.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.storage.model.FavoriteItem;
import com.zalrotix.seoulbus.suggestion.direct_route_to_home.SuggestionGoHomeDirectlyActivity;
import com.zalrotix.seoulbus.suggestion.nearby_busstop.SuggestionNearbyBusStopsActivity;
import com.zalrotix.seoulbus.suggestion.nearby_night_bus.SuggestionNearbyNightBusesActivity;

import java.util.ArrayList;
import java.util.List;

import prefs.AppPreferences;
import x0.FavoriteRepository;

/** A home row that opens a suggestion screen: nearby stops, nearby night buses or the direct bus home. */
public class SuggestionCardItem extends ListItem {

    public static final int VIEW_TYPE = 4534;

    private final Class<? extends Activity> screen;
    private final String title;
    private final String subtitle;

    private SuggestionCardItem(Class<? extends Activity> screen, String title, String subtitle) {
        // Cards have no favourite, so favorite() returns null for them.
        super(null);
        this.screen = screen;
        this.title = title;
        this.subtitle = subtitle;
    }

    /** The cards that the suggestion card setting leaves on; the home card names the home stop. */
    public static List<SuggestionCardItem> enabledCards(Context context) {
        // Gives zero to three cards, always in the order nearby stops, night buses, home.
        List<SuggestionCardItem> cards = new ArrayList<>();
        if (AppPreferences.isNearbyStopsEnabled()) {
            cards.add(new SuggestionCardItem(SuggestionNearbyBusStopsActivity.class,
                    context.getString(R.string.nearby_stops_card_title), context.getString(R.string.suggestion_card_nearby_stops)));
        }
        if (AppPreferences.isNearbyNightBusesEnabled()) {
            cards.add(new SuggestionCardItem(SuggestionNearbyNightBusesActivity.class,
                    context.getString(R.string.nearby_night_buses_card_title), context.getString(R.string.suggestion_card_night_buses)));
        }
        if (AppPreferences.isGoHomeDirectlyEnabled()) {
            FavoriteItem home = FavoriteRepository.getHomeItem();
            // The subtitle is the home stop's name. The no-home text is used when there is no home
            // item or it has no data.
            cards.add(new SuggestionCardItem(SuggestionGoHomeDirectlyActivity.class, context.getString(R.string.go_home_directly_card_title),
                    home == null || home.getData() == null ? context.getString(R.string.favorite_editor_suggestion_card_setting_no_home) : home.getData().getBusStop().getName()));
        }
        return cards;
    }

    @Override
    public int viewType() {
        return VIEW_TYPE;
    }

    /**
     * Hides arrivals and alarm because the holder may have been used by a stop row before.
     */
    void bind(FavoriteAdapter.Holder holder) {
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
        holder.arrivals.setVisibility(View.GONE);
        holder.alarm.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the tapped view's context, since a card keeps no context of its own.
                v.getContext().startActivity(new Intent(v.getContext(), screen));
            }
        });
    }
}
