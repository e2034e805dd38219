/*
 * Holds a country row's two text views so binding skips repeated lookups.
 */
package unnamed;

import android.widget.TextView;

final class CountryViewHolder {
	TextView codeView;
	TextView nameView;
}
