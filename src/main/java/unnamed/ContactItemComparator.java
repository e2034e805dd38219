/*
 * Orders contact items for display, using the first character of each display name to choose a
 * group before comparing names.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Comparator;

final class ContactItemComparator
implements Comparator
{

	// Names starting with a letter come first, then names starting with a dial character, then by name
	@Override
	public final int compare(Object lhs, Object rhs)
	{
		int i = 1;
		ContactItem firstItem = (ContactItem)lhs;
		ContactItem secondItem = (ContactItem)rhs;
		String firstName = firstItem.contact.getDisplayName();
		String secondName = secondItem.contact.getDisplayName();
		// An empty or null name keeps '\0' and is not treated as a letter.
		char firstChar = '\0';
		boolean firstIsLetter = false;
		if (!TextUtils.isEmpty(firstName))
		{
			firstChar = firstName.charAt(0);
			// Only ASCII letters count, so a name starting with '7' or 'É' is ranked by the
			// dial-character check instead.
			if (firstChar >= 'a' && firstChar <= 'z' || firstChar >= 'A' && firstChar <= 'Z')
				firstIsLetter = true;
		}
		char secondChar = '\0';
		boolean secondIsLetter = false;
		if (!TextUtils.isEmpty(secondName))
		{
			secondChar = secondName.charAt(0);
			if (secondChar >= 'a' && secondChar <= 'z' || secondChar >= 'A' && secondChar <= 'Z')
				secondIsLetter = true;
		}
		if (firstIsLetter && !secondIsLetter)
			i = -1;
		else
			if (secondIsLetter && !firstIsLetter)
				i = 1;
			else
			{
				boolean firstIsDial = ClientUtils.isDialCharacter(firstChar);
				boolean secondIsDial = ClientUtils.isDialCharacter(secondChar);
				if (firstIsDial && !secondIsDial)
					i = -1;
				else
					if (secondIsDial && !firstIsDial)
						i = 1;
					else
						i = firstName.compareToIgnoreCase(secondName);
			}
		return i;
	}

	private ContactItemComparator()
	{
	}

	/**
	 * The byte argument is ignored; this package-private constructor only gives other classes in
	 * the package access to the private one.
	 */
	ContactItemComparator(byte marker)
	{
		this();
	}
}
