package unnamed;

/**
 * Lets a screen handle the back press itself.
 */
public interface BackPressListener {
    /**
     * The return value tells the caller whether the press was handled.
     */
    boolean onBackPressed();
}
