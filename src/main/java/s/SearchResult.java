package s;

/**
 * One stop found by the bus line screen's stop search.
 */
public class SearchResult {
    private final int position;

    public SearchResult(int position) {
        this.position = position;
    }

    /** The stop's 1-based order on the line. */
    public int getPosition() {
        return position;
    }
}
