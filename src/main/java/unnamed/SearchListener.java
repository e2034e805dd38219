package unnamed;

import com.obnezo.app.MainActivity;

/**
 * Search bar listener implementation.
 */
final class SearchListener implements SearchBarListener {
    private SelectedContactsPanel owner;

    SearchListener(SelectedContactsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onQueryChanged(CharSequence query) {
        // Each query change filters the activity's adapter again, starting from the full contact
        // list.
        owner.activity.adapter.filterContacts(query);
    }

    @Override
    public void onSearch() {
        // hide the keyboard so that user can view the results
        MainActivity.hideKeyboard(owner.activity);
    }

    @Override
    public void reloadAll() {
        // Here, reloading only hides the keyboard.
        MainActivity.hideKeyboard(owner.activity);
    }
}
