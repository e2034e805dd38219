package unnamed;

/**
 * Where a record press ended: over the send button, over the cancel button, or elsewhere, which
 * locks the recording. StateMaps indexes its arrays with value - 1, so every value starts at 1.
 */
public final class TouchResult {
    public static final int SEND = 1;
    public static final int CANCEL = 2;
    public static final int LOCK = 3;

    private TouchResult() {
    }

    /**
     * All results in order; StateMaps sizes its table from the length.
     */
    public static int[] values() {
        return new int[] {SEND, CANCEL, LOCK};
    }
}
