package keyboard;

/**
 * Told when the soft keyboard appears or goes away.
 */
public interface KeyboardListener {
    void onKeyboardShown();

    void onKeyboardHidden();
}
