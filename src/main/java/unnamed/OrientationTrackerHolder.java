/*
 * Holds the one OrientationTracker, created when this class is first loaded.
 */
package unnamed;

final class OrientationTrackerHolder {
    static volatile OrientationTracker instance = new OrientationTracker();
}
