/*
 * Keeps one search's results and a cursor that counts the results already stepped to. nextResult
 * returns the item at the cursor and then advances it. previousResult steps back one and returns
 * the item before the new cursor, so both return the result that is now current. setResults and
 * clear reset the cursor to 0.
 */
package s;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps through the results of one stop search. The current index is 1-based and 0 before the
 * first step.
 */
public class SearchNavigator {
    private final List<SearchResult> results = new ArrayList<>();
    private int currentIndex = 0;

    void setResults(List<SearchResult> found) {
        clear();
        results.addAll(found);
    }

    public SearchResult nextResult() {
        if (!hasNext()) {
            return null;
        }
        return results.get(currentIndex++);
    }

    public SearchResult previousResult() {
        if (!hasPrevious()) {
            return null;
        }
        currentIndex--;
        // Example: at cursor 3, showing the third result, the cursor drops to 2 and index 1, the
        // second result, is returned.
        return results.get(currentIndex - 1);
    }

    public void clear() {
        results.clear();
        currentIndex = 0;
    }

    public boolean hasNext() {
        return currentIndex < results.size();
    }

    public boolean hasPrevious() {
        return currentIndex > 1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getTotalCount() {
        return results.size();
    }

    /** The result shown now, or null. */
    SearchResult getCurrent() {
        return currentIndex > 0 ? results.get(currentIndex - 1) : null;
    }

    boolean contains(int position) {
        for (SearchResult result : results) {
            if (result.getPosition() == position) {
                return true;
            }
        }
        return false;
    }
}
