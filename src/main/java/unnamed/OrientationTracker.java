/*
 * Turns raw sensor angles into rotations snapped to 0, 90, 180 or 270 and passes them to
 * registered listeners with 90 and 270 swapped. The sensor listener is enabled when the first
 * listener is added and disabled when the last one is removed.
 */
package unnamed;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrientationTracker {
    public int orientation = -1;

    List<OrientationListener> listeners = new ArrayList<>();

    private OrientationEventListener eventListener = new OrientationEventListener(MessagingManager.getInstance().context, SensorManager.SENSOR_DELAY_UI) {
        @Override
        public void onOrientationChanged(int i) {
            int rotation;

            if (i == -1) {
                return;
            }
            // Rounds to the nearest quarter turn: 50 gives (95/90)*90 = 90, and 330 gives 360 %
            // 360 = 0.
            rotation = ((90 * ((i + 45) / 90)) % 360);
            // Listeners are called only when the snapped rotation changes and the raw angle is
            // more than 60 degrees from the stored rotation. While orientation is still -1, a
            // reading of 10 gives |-1-10| = 11 and is skipped.
            if (rotation != orientation && Math.abs(orientation - i) > 60) {
                orientation = rotation;
                new StringBuilder().append("orientation: ").append(orientation);
                synchronized (listeners) {
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        ((OrientationListener) it.next()).onOrientationChanged(mirrorRotation(orientation));
                    }
                }
            }
        }
    };

    static {
        new StringBuilder("app_").append(OrientationTracker.class.getSimpleName());
    }

    OrientationTracker() {
    }

    public static OrientationTracker getInstance() {
        return OrientationTrackerHolder.instance;
    }

    public final void addListener(OrientationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            // The first listener only turns the sensor on and waits for a reading; later listeners
            // get the current rotation right away if one is known.
            if (listeners.size() == 1) {
                eventListener.enable();
            } else if (orientation != -1) {
                listener.onOrientationChanged(mirrorRotation(orientation));
            }
        }
    }

    public final void removeListener(OrientationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                eventListener.disable();
            }
        }
    }

    /**
     * Maps -1 to 0 and swaps 90 and 270; 0 and 180 are returned unchanged.
     */
    public static int mirrorRotation(int orientation) {
        if (orientation == -1) {
            orientation = 0;
        } else if (orientation == 90) {
            orientation = 270;
        } else if (orientation == 270) {
            orientation = 90;
        }
        return orientation;
    }
}
