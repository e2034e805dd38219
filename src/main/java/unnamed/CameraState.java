package unnamed;

/**
 * States of CameraController: CLOSED until a camera is asked for, OPENING while CameraOpenTask
 * opens it, LIVE_VIEW once the preview runs.
 */
public final class CameraState {
    public static final int CLOSED = 0;
    public static final int OPENING = 1;
    public static final int LIVE_VIEW = 2;

    private CameraState() {
    }
}
