package com.zalrotix.seoulbus.fragments.base;

/**
 * A fragment shown in TabContentActivity that handles the back key itself. handleBackPressed
 * returns true when it used the press, so the activity does nothing more with it.
 */
public interface BackHandler {
    boolean handleBackPressed();
}
