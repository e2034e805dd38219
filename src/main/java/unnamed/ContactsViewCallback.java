package unnamed;

/**
 * Told by ContactFilter and ContactsFilter when a search over the contacts has published its
 * results, so the screen can show or hide its empty label.
 */
public interface ContactsViewCallback {
    /**
     * @param query the search text
     * @param count how many contacts matched it
     */
    void onResultsFiltered(String query, int count);
}
