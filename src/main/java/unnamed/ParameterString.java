package unnamed;

import android.text.TextUtils;

public final class ParameterString {
	/** The String this was built from. */
	public String source;
	private String[][] pairs;
	
	/**
	 * Constructor.
	 * @param input The string to parse.
	 */
	public ParameterString(String input) {
		source = input;
		// A null input leaves pairs null, so getFirstKey and lookup both return null.
		if (input != null) {
			pairs = ClientUtils.splitTwoLevels(input, ";", "=");
		}
	}
	
	public String getFirstKey() {
		String key = null;
		if (pairs != null && pairs.length > 0 && pairs[0].length > 0) {
			key = pairs[0][0];
		}
		
		return key;
	}
	
	/**
	 * Looks up the value if the first column contains the lookup string.
	 * @param lookupString The key to lookup.
	 * @return The found value, or null.
	 */
	public String lookup(String lookupString) {
		if (TextUtils.isEmpty(lookupString) || pairs == null) {
			return null;
		}
		
		String value = null;
		// The first matching key wins; later duplicates are never reached.
		for (int y = 0; y < pairs.length; y++) {
			// Rows with fewer than two entries have no value and are skipped.
			if (pairs[y].length > 1) {
				if (lookupString.equals(pairs[y][0])) {
					value =pairs[y][1];
					break;
				}
			}
		}
		
		return value;
	}
	
	@Override
	public String toString() {
		return this.source;
	}
}
