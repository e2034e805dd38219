package unnamed;

/**
 * Singleton holding the name of the session preferences file.
 */
public class SessionPrefs {

  private static SessionPrefs instance = null;
  public String prefsName;

  private SessionPrefs() { }

  public static final SessionPrefs getInstance() {
    if (instance != null) return instance;

    // The check is repeated under the lock, so threads racing on first use create only one
    // instance.
    synchronized (SessionPrefs.class) {
      if (instance == null) {
        instance = new SessionPrefs();
      }
    }
    return instance;
  }
}
