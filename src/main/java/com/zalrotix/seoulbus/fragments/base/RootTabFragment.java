package com.zalrotix.seoulbus.fragments.base;

import androidx.fragment.app.Fragment;

/**
 * A fragment that can be the first screen of a tab in TabContentActivity. It is the tab's root
 * while no other fragment has been pushed over it (the back stack is empty).
 */
public abstract class RootTabFragment extends Fragment implements RootTabMarker {

    public boolean isRootTab() {
        return isAdded() && getParentFragmentManager().getBackStackEntryCount() == 0;
    }
}
