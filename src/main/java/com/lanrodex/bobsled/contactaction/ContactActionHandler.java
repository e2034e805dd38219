/*
 * Callback that receives a chosen action id and the list row position it applies to.
 */
package com.lanrodex.bobsled.contactaction;

public interface ContactActionHandler {
	void onHandleItemAction(int actionId, int itemPosition);
}
