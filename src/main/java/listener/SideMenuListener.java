package listener;

/** Follows the side menu: reset, opened, closed and refreshed. */
public interface SideMenuListener {
    void onMenuReset();

    void onMenuClosed();

    void onMenuOpened();

    void onMenuRefresh();
}
