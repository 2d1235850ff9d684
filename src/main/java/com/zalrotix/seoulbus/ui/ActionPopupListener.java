package com.zalrotix.seoulbus.ui;

/** Told which item of an ActionPopup was chosen, by the string resource id that labels it. */
public interface ActionPopupListener {
    void onItemSelected(int resourceId);
}
