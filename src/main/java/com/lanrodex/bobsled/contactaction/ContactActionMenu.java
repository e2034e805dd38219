/*
 * Menu of action items, reached and shown or hidden by position.
 */
package com.lanrodex.bobsled.contactaction;

public interface ContactActionMenu<T extends ContactActionMenuItem> {
	T getItem(int position);
	void addItem(T item);
	void setItemVisibility(int position, boolean visible);
}
