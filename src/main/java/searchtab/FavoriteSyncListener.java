package searchtab;

/**
 * A search tab that redraws its favorite marks after a favorite sync.
 */
public interface FavoriteSyncListener {
    void onFavoriteSyncCompleted();
}
