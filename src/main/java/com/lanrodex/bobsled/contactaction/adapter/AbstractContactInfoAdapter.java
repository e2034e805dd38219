/*
 * Holds the cursor shared by the adapters and moves it to a row before each read.
 */
package com.lanrodex.bobsled.contactaction.adapter;

import android.database.Cursor;

import com.lanrodex.bobsled.contactaction.ContactInfoAdapter;

public abstract class AbstractContactInfoAdapter implements ContactInfoAdapter {
	
	private Cursor mCursor;
	
	public void swapCursor(Cursor newCursor) {
		mCursor = newCursor;
	}
	
	/**
	 * A null cursor is returned as is so callers fall back to defaults; an unreachable position
	 * throws rather than leaving the cursor on another row.
	 */
	protected Cursor getCursor(int position) {
		if (mCursor != null) {
			boolean result = false;
			result = mCursor.moveToPosition(position);
			if (!result)
				throw new IllegalArgumentException("Unavailable cursor position: " + position);
		}
		return mCursor;
	}
}
