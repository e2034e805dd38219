/*
 * Receives query edits, search requests and clear-button reloads from SearchBar.
 */
package unnamed;

public interface SearchBarListener {
    void onQueryChanged(CharSequence query);

    void reloadAll();

    void onSearch();
}
