package com.zalrotix.seoulbus.home;

import com.zalrotix.seoulbus.storage.model.FavoriteItem;

/** One row of the home favourites list, made from one stored favourite. */
public abstract class ListItem {

    protected final FavoriteItem favorite;

    protected ListItem(FavoriteItem favorite) {
        this.favorite = favorite;
    }

    public FavoriteItem favorite() {
        return favorite;
    }

    public abstract int viewType();
}
