package unnamed;

/**
 * States of the hold-to-record tray in AudioNoteRecorderPresenter. IDLE is set on a press,
 * STARTING when the delayed start task runs, RECORDING once the recorder runs, LOCKED when the
 * finger was lifted away from the buttons and STOPPED after send or cancel. StateMaps indexes its
 * arrays with state - 1, so every value starts at 1.
 */
public final class RecordState {
    public static final int IDLE = 1;
    public static final int STARTING = 2;
    public static final int RECORDING = 3;
    public static final int LOCKED = 4;
    public static final int STOPPED = 5;

    private RecordState() {
    }

    /**
     * All states in order; StateMaps sizes its table from the length.
     */
    public static int[] values() {
        return new int[] {IDLE, STARTING, RECORDING, LOCKED, STOPPED};
    }
}
