/*
 * Orders MessageItem objects by their message creation time, oldest first.
 */
package unnamed;

import java.util.Comparator;

final class MessageTimeComparator implements Comparator
{
	@Override
	public final int compare(Object lhs, Object rhs)
	{
		final long a = ((MessageItem)lhs).message.createdOn, b = ((MessageItem)rhs).message.createdOn;
		// Compares the values instead of subtracting them, so a large gap between two long times
		// cannot overflow an int result.
		return a < b ? -1 : a == b ? 0 : 1;
	}
}
