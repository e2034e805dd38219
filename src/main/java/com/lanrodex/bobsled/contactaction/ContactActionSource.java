/*
 * Builds the same six contact actions into a quick-action menu and a list context menu, adjusts
 * them for the chosen list row, and forwards clicks to a handler. Both menus call back into this
 * class: when a menu is created it adds the items, on update it asks the ContactInfoAdapter about
 * the row's type, favorite state and name and hides or relabels items, and on click it passes the
 * item id and row position to sendAction. For quick actions the row position travels as a tag on
 * the anchor view set by bindQuickAction; the context menu supplies the position itself.
 */
package com.lanrodex.bobsled.contactaction;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.context.ContextMenu;
import com.lanrodex.bobsled.contactaction.context.ContextMenuItem;
import com.lanrodex.bobsled.contactaction.quick.QuickAction;
import com.lanrodex.bobsled.contactaction.quick.QuickActionItem;
import com.lanrodex.bobsled.util.BobsledConst;

public class ContactActionSource implements QuickAction.QuickActionListener,
		ContextMenu.ContextMenuListener {

	private final Context mContext;
	private final QuickAction mQuickAction;
	private final ContextMenu mContextMenu;
	private final ContactInfoAdapter mContactInfoAdapter;
	/**
	 * Optional; while it is null, sendAction drops every action.
	 */
	private ContactActionHandler mActionHandler;

	public ContactActionSource(Context context,
			ContactInfoAdapter contactInfoAdapter) {
		mContext = context;
		mContactInfoAdapter = contactInfoAdapter;
		mQuickAction = new QuickAction(context);
		mQuickAction.setQuickActionListener(this);
		mContextMenu = new ContextMenu(context);
		mContextMenu.setContextMenuListener(this);
	}

	protected Context getContext() {
		return mContext;
	}

	public void setActionHandler(ContactActionHandler handler) {
		mActionHandler = handler;
	}

	public ContactActionHandler getActionHandler() {
		return mActionHandler;
	}

	/**
	 * Both click callbacks route here with the clicked item's id, so actionId is one of the ids 0
	 * to 5 given in the create callbacks.
	 */
	public void sendAction(int actionId, int itemPosition) {
		if (mActionHandler != null)
			mActionHandler.onHandleItemAction(actionId, itemPosition);
	}

	/**
	 * Must be called for each anchor view before its quick action opens: onQuickActionUpdate and
	 * onQuickActionClick read the position back from this tag and unbox it, so an untagged view
	 * fails there.
	 */
	public void bindQuickAction(View anchorView, int itemPosition) {
		anchorView.setTag(R.id.action_item_position_tag, Integer
				.valueOf(itemPosition));
		mQuickAction.setQuickActionForView(anchorView);
	}

	public void bindContextMenu(ListView contactList) {
		mContextMenu.setContextMenuForList(contactList);
	}

	public void bindContextMenu(ListView contactList,
			ContextMenu.ListViewPositionConverter converter) {
		mContextMenu.setContextMenuForList(contactList, converter);
	}

	/**
	 * Shared by both menus, so a position must mean the same item in each. Positions 1, 4 and 5
	 * are shown only for Facebook contacts, and position 3 is hidden only for PSTN contacts;
	 * positions 0 and 2 are never touched. For a PSTN row, positions 1, 3, 4 and 5 are all hidden;
	 * for a Facebook row all four are shown.
	 */
	private void onUpdateContactActionMenu(ContactActionMenu<?> menu,
			int itemPosition) {
		int type = mContactInfoAdapter.getContactType(itemPosition);
		boolean isFacebook = (type == BobsledConst.CONTACT_TYPE_FACEBOOK);
		menu.setItemVisibility(1, isFacebook);
		menu.setItemVisibility(4, isFacebook);
		menu.setItemVisibility(5, isFacebook);
		menu.setItemVisibility(3,
				type != BobsledConst.CONTACT_TYPE_PSTN);
	}

	// *********************************************************************
	// *********************************************************************
	// QuickAction listener interface implementation.
	// *********************************************************************
	// *********************************************************************

	@Override
	public void onQuickActionCreate(QuickAction quickAction) {
		// Items get ids 0 to 5 in this order, and the update code reaches items by positions 1, 3,
		// 4 and 5, so keep this list in step with onUpdateContactActionMenu and
		// onQuickActionUpdate.
		quickAction.addItem(new QuickActionItem(mContext,
				0, R.drawable.q_call_normal));
		quickAction.addItem(new QuickActionItem(mContext,
				1, R.drawable.q_voicemsg_normal));
		quickAction.addItem(new QuickActionItem(mContext,
				2, R.drawable.q_prof_normal));
		quickAction.addItem(new QuickActionItem(mContext,
				3, R.drawable.q_add_fav));
		quickAction.addItem(new QuickActionItem(mContext,
				4, R.drawable.q_invite_normal));
		quickAction.addItem(new QuickActionItem(mContext,
				5, R.drawable.q_chat_normal));
	}

	@Override
	public void onQuickActionUpdate(QuickAction quickAction, View anchorView) {
		// Reads the position stored by bindQuickAction, then delegates to the overload below.
		int itemPosition = ((Integer) anchorView
				.getTag(R.id.action_item_position_tag)).intValue();
		onQuickActionUpdate(quickAction, anchorView, itemPosition);
	}

	/**
	 * Can also be called directly with a known position, which skips the view tag. After the
	 * shared visibility rules it swaps the icon at position 3, e.g. a favorite row gets
	 * q_remove_fav and any other row gets q_add_fav.
	 */
	public void onQuickActionUpdate(QuickAction quickAction, View anchorView,
			int itemPosition) {
		onUpdateContactActionMenu(quickAction, itemPosition);
		boolean isFavorite = mContactInfoAdapter.isFavorite(itemPosition);
		int iconResId = isFavorite ? R.drawable.q_remove_fav
				: R.drawable.q_add_fav;
		Resources resources = mContext.getResources();
		QuickActionItem item = quickAction.getItem(3);
		item.setIcon(resources.getDrawable(iconResId));
	}

	@Override
	public void onQuickActionClick(QuickAction quickAction,
			QuickActionItem actionItem, View anchorView) {
		// Same tag lookup as in onQuickActionUpdate, so the anchor view must have been bound.
		int itemPosition = ((Integer) anchorView
				.getTag(R.id.action_item_position_tag)).intValue();
		sendAction(actionItem.getId(), itemPosition);
	}

	// *********************************************************************
	// *********************************************************************
	// Context Menu listener interface implementation.
	// *********************************************************************
	// *********************************************************************

	@Override
	public void onContextMenuCreate(ContextMenu contextMenu) {
		// Same ids and order as the quick-action items, but each also has a text label;
		// onContextMenuUpdate later replaces the label at position 3.
		contextMenu.addItem(new ContextMenuItem(mContext,
				0, R.drawable.c_call,
				R.string.ctx_call));
		contextMenu.addItem(new ContextMenuItem(mContext,
				1, R.drawable.c_voicemail,
				R.string.ctx_Msg));
		contextMenu.addItem(new ContextMenuItem(mContext,
				2, R.drawable.c_profile,
				R.string.ctx_Profile));
		contextMenu.addItem(new ContextMenuItem(mContext,
				3, R.drawable.c_addfav,
				R.string.ctx_add));
		contextMenu.addItem(new ContextMenuItem(mContext,
				4, R.drawable.c_invite,
				R.string.ctx_invite));
		contextMenu.addItem(new ContextMenuItem(mContext,
				5, R.drawable.c_chat, R.string.ctx_Chat));
	}

	@Override
	public void onContextMenuUpdate(ContextMenu contextMenu, View targetView,
			int itemPosition) {
		// Applies the shared visibility rules, then fills the title with the row's name and icon;
		// the adapter may return a null name.
		onUpdateContactActionMenu(contextMenu, itemPosition);
		boolean isFavorite = mContactInfoAdapter.isFavorite(itemPosition);
		String contactName = mContactInfoAdapter.getContactName(itemPosition);
		contextMenu.setTitleText(contactName);
		mContactInfoAdapter.loadContactIcon(itemPosition, contextMenu
				.getTitleIconView());
		// Where the quick action swaps an icon, the context menu swaps the label text at position
		// 3.
		int addFavStringResId = isFavorite ? R.string.remove_favorite
				: R.string.add_favorite;
		ContextMenuItem item = contextMenu
				.getItem(3);
		item.setText(mContext.getString(addFavStringResId));
	}

	@Override
	public void onContextMenuClicked(ContextMenu contextMenu,
			ContextMenuItem actionItem, View targetView, int itemPosition) {
		// The context menu hands over the row position, so no view tag is involved.
		sendAction(actionItem.getId(), itemPosition);
	}
}
