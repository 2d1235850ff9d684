package host;

/**
 * The activity hosting the search tabs.
 */
public interface HostCallback {
    void hideKeyboard(int delayMs);
}
