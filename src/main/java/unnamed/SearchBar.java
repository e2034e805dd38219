/*
 * Wires a search EditText and a clear button to a SearchBarListener. Each edit reports the query
 * and shows or hides the clear button, the search or Enter key triggers a search, and the clear
 * button empties the field and asks for a full reload.
 */
package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

public final class SearchBar {
    SearchBarListener listener;
    EditText searchEdit;
    ImageButton clearButton;

    public SearchBar(View view,
               SearchBarListener searchListener,
               String initialQuery) {
        this.listener = searchListener;
        searchEdit = (EditText) view.findViewById(R.id.search_edit);
        // The initial query is set before the TextWatcher is added. It is therefore not reported
        // to the listener and does not touch clearButton, which is assigned only later in this
        // constructor.
        if (!TextUtils.isEmpty(initialQuery)) {
            searchEdit.setText((CharSequence)initialQuery);
        }
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onQueryChanged(s);
                }
                // Empty text hides the button with GONE, while the constructor starts it as
                // INVISIBLE.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means an IME action. A hardware key fires both down and up, and
                // only the down is handled, so onSearch runs once.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_NULL) {
                        if (listener != null) {
                            listener.onSearch();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        this.clearButton = (ImageButton) view.findViewById(R.id.clear_button);
        this.clearButton.setVisibility(View.INVISIBLE);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires the watcher, so the listener sees an empty query
                // and the button is hidden before reloadAll runs.
                searchEdit.setText("");
                if (listener != null) {
                    listener.reloadAll();
                }
            }
        });
    }

    public final String getQuery() {
        return this.searchEdit.getText().toString();
    }

    public final void resetHint() {
        this.searchEdit.setHint(R.string.app_search_conversations_hint);
    }
}
