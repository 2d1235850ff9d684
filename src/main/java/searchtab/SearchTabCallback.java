package searchtab;

import host.HostCallback;

/**
 * Given to the search tab fragments by the search screen.
 */
public interface SearchTabCallback extends HostCallback {
    /** Mode 0 moves to the bus stop tab, any other mode to the bus line tab. */
    void switchToOtherTab(int mode);
}
