package searchtab;

/**
 * A search tab that filters by the query typed on the search screen.
 */
public interface FavoriteRouteChecker {
    void onQueryChanged(String query);

    void clearQuery();
}
