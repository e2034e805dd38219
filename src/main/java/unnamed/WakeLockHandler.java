/*
 * Lazily creates one shared handler that holds a single partial wake lock, creating it on first
 * use and acquiring it for one minute on each call.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHandler {
   private PowerManager.WakeLock wakeLock;
   private static WakeLockHandler instance;

   WakeLockHandler() {
   }

   public static final WakeLockHandler getInstance() {
      if (instance != null) {
         return instance;
      } else {
          // The second null check under the lock stops two threads that both saw null from each
          // creating an instance.
          synchronized(WakeLockHandler.class) {
              if (instance == null) {
                  instance = new WakeLockHandler();
              }
          }

          return instance;
      }
   }

   public final synchronized void acquireWakeLock(Context context) {
      if (this.wakeLock == null) {
         PowerManager powerManager = (PowerManager)context.getSystemService("power");
         this.wakeLock = powerManager.newWakeLock(1, "idtm_WakelockHandler");
      }

      if (this.wakeLock != null) {
         // The timed acquire is released by the system after 60000 ms, one minute, without any
         // explicit release call.
         this.wakeLock.acquire(60000L);
      }

   }
}
