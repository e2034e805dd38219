package unnamed;

/**
 * States of AudioNotePlayer. StateMaps indexes its arrays with state - 1, so every value starts
 * at 1; the player's initial 0 is no state at all.
 */
public final class PlayerState {
    public static final int IDLE = 1;
    public static final int PREPARING = 2;
    public static final int PLAYING = 3;
    public static final int PAUSED = 4;
    public static final int STOPPED = 5;

    private PlayerState() {
    }

    /**
     * All states in order; StateMaps sizes its table from the length.
     */
    public static int[] values() {
        return new int[] {IDLE, PREPARING, PLAYING, PAUSED, STOPPED};
    }
}
