/*
 * Tells video content from music for YoutubeSearchFragment, which defaults to VIDEO.
 */
package unnamed;

public enum VideoType {
  VIDEO, MUSIC
}
