/*
 * Describes one emoji as one or two Unicode code points plus the drawable resource that shows it.
 * Equality and hashing use only the resource id.
 */
package unnamed;

public final class Emoji {

	private int codePoint;
	/**
	 * -1 marks an emoji with a single code point.
	 */
	private int secondCodePoint;
	public int resourceId;

	public Emoji(int codePoint, int resourceId) {
		this.codePoint = codePoint;
		this.secondCodePoint = -1;
		this.resourceId = resourceId;
	}

	public Emoji(int first, int second, int resourceId) {
		this.codePoint = first;
		this.secondCodePoint = second;
		this.resourceId = resourceId;
	}

	/**
	 * Used for storage.
	 * 
	 * @return String representation of the codePoint(s) stored for this emoji.
	 */
	public final String getUnicode() {
		// Character.toChars gives two chars (a surrogate pair) for a code point above U+FFFF, so
		// each code point adds one or two chars.
		String result = codePointToString(codePoint);
		if (secondCodePoint != -1) {
			result += codePointToString(secondCodePoint);
		}
		return result;
	}

	private static String codePointToString(int codePoint) {
		return new String(Character.toChars(codePoint));
	}

	@Override
	public final boolean equals(Object obj) {
		return obj != null && obj instanceof Emoji && resourceId == ((Emoji) obj).resourceId;
	}

	@Override
	public final int hashCode() {
	    return resourceId;
	}
}
