package unnamed;

/**
 * Told by OrientationTracker when the device turns, with the rotation in degrees (0, 90, 180 or
 * 270).
 */
public interface OrientationListener {
    void onOrientationChanged(int orientation);
}
