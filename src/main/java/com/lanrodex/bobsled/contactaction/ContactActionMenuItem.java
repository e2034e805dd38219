/*
 * One menu entry with a fixed id plus a text and icon that can be changed.
 */
package com.lanrodex.bobsled.contactaction;

import android.graphics.drawable.Drawable;

public interface ContactActionMenuItem {
	int getId();
	String getText();
	void setText(String text);
	Drawable getIcon();
	void setIcon(Drawable icon);
}
