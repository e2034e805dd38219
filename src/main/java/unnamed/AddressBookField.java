package unnamed;

/**
 * Representation of a single field within a contact. Every field consists
 * of a mimetype, which defines a special meaning for the field type.
 * The actual data will be in one or two Strings. The value(s) are formatted
 * according to the mimetype.
 */
public final class AddressBookField {
	/** Defines phone/number combinations. Stored in first/second values. */
	public static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
	
	/** The mimetype to describe what kind of field it is. */
	public String mimeType;
	/** The type of the field. */
	public int type;
	/** The values to use. */
	public String firstValue;
	/**
	 * The optional second value, which may be null. For phone fields, hasPhoneNumber searches it
	 * and collectPhoneNumbers collects only this one.
	 */
	public String secondValue;
	/** The user's custom label assigned. */
	public String label;
	/** Flag whether the field is marked as primary. */
	public boolean primary;
	
	/**
	 * mimetype must not be null, since matchesMimeType calls equals on it.
	 */
	public AddressBookField(String mimetype, int newType, String newFirstValue, String newSecondValue, String newLabel, boolean newIsPrimary) {
		mimeType = mimetype;
		type = newType;
		firstValue = newFirstValue;
		secondValue = newSecondValue;
		primary = newIsPrimary;
		label = newLabel;
	}
	
	/**
	 * Exact, case-sensitive comparison; a null argument gives false.
	 */
	public boolean matchesMimeType(String mimetype) {
		return mimeType.equals(mimetype);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AddressBookField[");
		sb.append("mimeType=");
		sb.append(mimeType);
		sb.append(", type=");
		sb.append(type);
		sb.append(", value1=");
		sb.append(firstValue);
		sb.append(", value2=");
		sb.append(secondValue);
		sb.append(", label=");
		sb.append(label);
		sb.append(", primary=");
		sb.append(primary);
		sb.append("]");
		
		return sb.toString();
	}
}
