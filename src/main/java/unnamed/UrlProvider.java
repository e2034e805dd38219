package unnamed;

/**
 * An activity that hands a fragment the address it is to show (VideoActivity to VideoFragment).
 */
public interface UrlProvider {
    String getUrl();
}
