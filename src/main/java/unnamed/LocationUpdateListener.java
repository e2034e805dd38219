package unnamed;

/**
 * Told by LocationTracker whenever it has a new location.
 */
public interface LocationUpdateListener {
    void onLocationUpdated();
}
