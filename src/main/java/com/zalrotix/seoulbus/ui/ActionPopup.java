package com.zalrotix.seoulbus.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A small menu that drops from an anchor view. Each item is labelled by a string resource, and that
 * resource id is what the listener gets when the item is chosen.
 */
public class ActionPopup {
    private final Activity activity;
    private final View anchor;
    private int[] items = new int[0];
    private ActionPopupListener listener;

    public ActionPopup(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public ActionPopup setItems(int[] stringResourceIds) {
        this.items = stringResourceIds;
        return this;
    }

    public ActionPopup setListener(ActionPopupListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        PopupMenu popup = new PopupMenu(activity, anchor);
        for (int i = 0; i < items.length; i++) {
            popup.getMenu().add(Menu.NONE, items[i], i, items[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (listener != null) {
                    listener.onItemSelected(item.getItemId());
                }
                return true;
            }
        });
        popup.show();
    }
}
