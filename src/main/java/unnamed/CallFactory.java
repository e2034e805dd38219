package unnamed;

/**
 * A single method through which callers obtain each CallTask.
 */
public interface CallFactory {
  CallTask newCall();
}
