/*
 * Orders Camera.Size objects by width, then by height when widths tie, smallest first; for example
 * 640x480 sorts before 640x720, which sorts before 800x600.
 */
package unnamed;

import android.hardware.Camera;

import java.util.Comparator;

public final class CameraSizeComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object other) {
        int i;
        // As a raw Comparator, any argument that is not a Camera.Size throws ClassCastException
        // here.
        Camera.Size size = (Camera.Size) obj;
        Camera.Size otherSize = (Camera.Size) other;
        if (size.width < otherSize.width) {
            i = -1;
        } else if (size.width > otherSize.width) {
            i = 1;
        } else if (size.height < otherSize.height) {
            i = -1;
        } else {
            i = size.height > otherSize.height ? 1 : 0;
        }
        return i;
    }
}
