package q;

/** Told when the user ticks or unticks a bus. */
public interface SelectionChangeListener {
    void updateButtonStates();
}
