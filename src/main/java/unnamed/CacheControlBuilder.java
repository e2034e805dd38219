/*
 * Holds cache directive settings in package-visible fields and turns them into an okhttp
 * CacheControl when build is called, applying only the directives that are set.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;

/**
 * Builds {@link CacheControl} instances.
 */
public final class CacheControlBuilder {
  boolean noCache;
  boolean noStore;
  /**
   * -1 means unset, so that directive is skipped; any other value, including 0, is passed on as
   * seconds, e.g. 60 gives max-age of 60 seconds.
   */
  int maxAgeSeconds = -1;
  int maxStaleSeconds = -1;
  int minFreshSeconds = -1;

  public CacheControlBuilder() {
  }

  /** Returns a cache control instance that matches this builder's configuration. */
  public CacheControl build() {
    CacheControl.Builder builder = new CacheControl.Builder();
    if (noCache) {
      builder.noCache();
    }
    if (noStore) {
      builder.noStore();
    }
    if (maxAgeSeconds != -1) {
      builder.maxAge(maxAgeSeconds, TimeUnit.SECONDS);
    }
    if (maxStaleSeconds != -1) {
      builder.maxStale(maxStaleSeconds, TimeUnit.SECONDS);
    }
    if (minFreshSeconds != -1) {
      builder.minFresh(minFreshSeconds, TimeUnit.SECONDS);
    }
    return builder.build();
  }
}
