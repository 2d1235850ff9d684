package s;

/**
 * Progress of s.BusStopPresenter: onLoaded once the stops are in, onRefreshed after each refresh.
 */
public interface PresenterListener {
    void onLoading();

    void onLoaded();

    void onRefreshed();

    void onEmpty();

    void onError(String message);
}
