/*
 * Looks up a list row's contact type, name, favorite state and icon by position.
 */
package com.lanrodex.bobsled.contactaction;

import android.widget.ImageView;

public interface ContactInfoAdapter {
	int getContactType(int itemPosition);
	String getContactName(int itemPosition);
	boolean isFavorite(int itemPosition);
	void loadContactIcon(int itemPosition, ImageView imageView);
}
