package unnamed;

/**
 * A pager adapter whose pages have icons; TabSliderBar shows them on its tabs.
 */
public interface PagerCallbacks {
    /**
     * @return the drawable resource of the page's tab icon, or -1 when the page has none
     */
    int getPageIcon(int position);
}
