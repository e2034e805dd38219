package unnamed;

/**
 * Where the finger is while recording on AudioNoteRecorderLayout: DEFAULT before it has moved,
 * ON_BUTTON over send or cancel (the buttons are enlarged), FREE anywhere else.
 */
public final class RecorderMode {
    public static final int DEFAULT = 0;
    public static final int ON_BUTTON = 1;
    public static final int FREE = 2;

    private RecorderMode() {
    }
}
