package unnamed;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Representation of a contact address book entity. A contact consists of name fields
 * (first, middle, last) and a flexible number of telecommunication fields (phone, e-mail, ...).
 */
public final class AddressBookContact {
	/** The lookup key given by the platform for this contact. */
	public String lookupKey;
	/** The contact ID of this contact. */
	public long contactId;
	/** The given (known first) name. */
	public String givenName;
	/** The middle name. */
	public String middleName;
	/** The last (family) name. */
	public String familyName;
	/** The entire name, just presented as an alternative. */
	public String displayName;
	/** The revision of this contact. */
	public long revision;
	
	/** The list of fields attached to this contact. */
	public ArrayList<AddressBookField> fields = new ArrayList<AddressBookField>();
	
	public Uri photoUri;
	/** The cached display name. */
	private String cachedDisplayName;
	/** The cached sort key, generated from cachedDisplayName. */
	private String cachedSortKey;
	
	/**
	 * Constructor. Creates the minimum required object.
	 * @param newLookupKey The lookup key of the contact.
	 * @param newContactId The system assigned ID.
	 * @param newRevision The revision of the contact.
	 */
	public AddressBookContact(String newLookupKey, long newContactId, long newRevision) {
		lookupKey = newLookupKey;
		contactId = newContactId;
		revision = newRevision;
		
		givenName = null;
		middleName = null;
		familyName = null;
		displayName = null;
	}
	
	/**
	 * Appends without any duplicate check; call containsField first if a repeat must be avoided.
	 * The cached display name and sort key are not reset, so they can stay stale after this.
	 */
	public void addField(AddressBookField f) {
		fields.add(f);
	}
	
	/**
	 * Checks whether the contact has the given phone number.
	 * @param number The phone number to check for.
	 * @return Does the contact have this number?
	 */
	public boolean hasPhoneNumber(String number) {
		// This is a substring match on both values, so "123" matches "+49123456", and an empty
		// number matches any phone field. firstValue must not be null for phone fields.
		boolean found = false;
		for (AddressBookField f : fields) {
			if (f.matchesMimeType(AddressBookField.MIMETYPE_PHONE)
				&& (f.firstValue.indexOf(number) != -1
				|| (f.secondValue != null && f.secondValue.indexOf(number) != -1))) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AddressBookContact[lookupKey=");
		sb.append(lookupKey);
		sb.append(", contactId=");
		sb.append(contactId);
		sb.append(", givenName=");
		sb.append(givenName);
		sb.append(", middleName=");
		sb.append(middleName);
		sb.append(", familyName=");
		sb.append(familyName);
		sb.append(", displayName=");
		sb.append(displayName);
		sb.append(", fields[");
		
		for (AddressBookField f : fields) {
			sb.append(f.toString());
		}
		
		sb.append("]]");
		return sb.toString();
	}
	
	/**
	 * Gets the sort key derived from the display name.
	 * This is cached for better performance.
	 * @return The sort key.
	 */
	public String getSortKey() {
		// The key is computed once and then reused, so later edits to displayName or fields never
		// change it.
		String key = null;
		if (cachedSortKey != null) {
			key = cachedSortKey;
		} else {
			key = ClientUtils.initials(getDisplayName());
			cachedSortKey = key;
		}
		
		return key;
	}
	
	/**
	 * @return The display name of the contact, falling back to the phone number.
	 */
	public String getDisplayName() {
		// Falls back to the primary number and then to "". The "" is cached as well, so a number
		// added later is not picked up.
		String name = null;
		if (cachedDisplayName != null) {
			name = cachedDisplayName;
		} else {
			if (displayName != null && displayName.length() > 0) {
				cachedDisplayName = displayName;
			} else {
				cachedDisplayName = getPrimaryNumber();
			}
			
			if (cachedDisplayName != null) {
				name = cachedDisplayName;
			} else {
				name = "";
			}
			
			cachedDisplayName = name;
		}
		
		return name;
	}
	
	@Override
	public boolean equals(Object other) {
		boolean equal = false;
		// Equality rests on lookupKey alone; contactId and revision are ignored. The other
		// contact's lookupKey must be non-null.
		if (other != null && other instanceof AddressBookContact) {
			AddressBookContact otherContact = (AddressBookContact)other;
			equal = otherContact.lookupKey.equals(lookupKey);
		} else {
			equal = super.equals(other);
		}
		
		return equal;
	}
	
	@Override
	public int hashCode() {
		// Throws if lookupKey is null. It agrees with equals because both use only lookupKey.
		return lookupKey.hashCode();
	}
	
	/**
	 * @return The primary phone number, if set. The first number is returned otherwise.
	 */
	public String getPrimaryNumber() {
		// The first phone field marked primary wins. Otherwise the first phone field in list order
		// is used. Returns null if there is no phone field. This reads firstValue, while
		// collectPhoneNumbers gathers secondValue.
		AddressBookField primaryField = null;
		AddressBookField fallbackField = null;
		String number = null;
		
		for (AddressBookField field : fields) {
			if (field.matchesMimeType(AddressBookField.MIMETYPE_PHONE)) {
				if (field.primary) {
					primaryField = field;
					break;
				} else if (fallbackField == null) {
					// we need a fallback value, in case none is explicitely marked as such
					fallbackField = field;
				}
			}
		}
		
		// prefer the explicit primary setting. fall back to the first number
		AddressBookField choosenField = (primaryField != null ? primaryField : fallbackField);
		if (choosenField != null) {
			number = choosenField.firstValue;
		}
		
		return number;
	}
	
	/**
	 * Collects all fields matching the requested mimetype.
	 * @param mimetype The mimetype to look for.
	 * @param destination Container to receive the found matches. Must not be null.
	 * @return The container containing all fields belonging to the type.
	 */
	public ArrayList<AddressBookField> collectFields(String mimetype, ArrayList<AddressBookField> destination) {
		// Appends to destination without clearing it and returns the same instance.
		for (AddressBookField field : fields) {
			if (field.matchesMimeType(mimetype)) {
				destination.add(field);
			}
		}
		
		return destination;
	}
	
	/**
	 * Creates a list of phone numbers attached to this contact.
	 * @param destination The destination container to receive the numbers.
	 * @return The container holding the collected numbers.
	 */
	public ArrayList<String> collectPhoneNumbers(ArrayList<String> destination) {
		// Only non-empty secondValue entries are added. Entries already in destination, including
		// earlier contents, are skipped by String.equals.
		for (AddressBookField field : fields) {
			if (field.matchesMimeType(AddressBookField.MIMETYPE_PHONE)) {
				// is the number set?
				boolean hasNumber = (field.matchesMimeType(AddressBookField.MIMETYPE_PHONE)
									&& field.secondValue != null && field.secondValue.length() > 0);
				if (hasNumber) {
					// does the number already exist in the list?
					if (!destination.contains(field.secondValue)) {
						destination.add(field.secondValue);
					}
				}
			}
		}
		
		return destination;
	}
	
	/**
	 * Matches on mimeType, type and firstValue only; secondValue, label and primary are ignored. A
	 * field whose firstValue is null never matches.
	 */
	public boolean containsField(AddressBookField target) {
		boolean found = false;
		for (AddressBookField field : fields) {
			if (field.mimeType.equals(target.mimeType) && field.type == target.type
					&& field.firstValue != null && field.firstValue.equals(target.firstValue)) {
				found = true;
				break;
			}
		}
		
		return found;
	}
}
