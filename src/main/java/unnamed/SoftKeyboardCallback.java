package unnamed;

/**
 * Call-back from soft keyboard
 */
public interface SoftKeyboardCallback {
    /**
     * Called after a measured keyboard height has been saved.
     */
    void onKeyboardSizeSaved();

    void onKeyboardHidden();
}
