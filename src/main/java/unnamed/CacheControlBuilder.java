package unnamed;

/**
 * Builds {@link CachePolicy} instances.
 */
public final class CacheControlBuilder {
  boolean noCache;
  boolean noStore;
  /**
   * -1 is the unset default for each of the seconds limits.
   */
  int maxAgeSeconds = -1;
  int maxStaleSeconds = -1;
  int minFreshSeconds = -1;

  public CacheControlBuilder() {
  }

  /** Returns a cache control instance that matches this builder's configuration. */
  public CachePolicy build() {
    return new CachePolicy(this, (byte) 0);
  }
}
