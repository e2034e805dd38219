package com.lanrodex.bobsled.contactaction.context;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.ContactActionMenu;
import com.lanrodex.bobsled.datastore.DataMngr;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * This class is used Context menu ala long click
 *
 */
public class ContextMenu implements ContactActionMenu<ContextMenuItem>, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, OnItemLongClickListener {
	/**
	 * A listener for listening to the life cycle events of the context menu
	 */
	public interface ContextMenuListener
	{
		/**
		 * Called when the context menu is created
		 * @param menu the menu
		 */
		public void onContextMenuCreate(ContextMenu menu);
		/**
		 * Called every time the context menu is shown
		 * @param menu the menu
		 * @param view the view that holds the request to activate the menu
		 * @param position the position of the item in the list
		 */
		public void onContextMenuUpdate(ContextMenu menu, View view, int position);
		/**
		 * Called when an item in the context menu is clicked
		 * @param menu the menu
		 * @param item the item clicked
		 * @param view the view that holds the request to activate the menu
		 * @param position the position of the item in the list
		 */
		public void onContextMenuClicked(ContextMenu menu, ContextMenuItem item, View view, int position);
	}
	
	/**
	 * This interface is used to translate position when using the long click in a list view
	 */
	public interface ListViewPositionConverter
	{
		/**
		 * Given an positon, convert it an appropriate setting
		 * @param position the opsition to convert
		 * @return the re-adjusted position
		 */
		public int covertPosition(int position);
	}
	
	/**
	 * Wraps another long-click listener and rewrites only the position before forwarding; the list
	 * view, clicked view and row id are passed through unchanged.
	 */
	private static class ListViewLongClickRedirector implements OnItemLongClickListener
	{
		private final OnItemLongClickListener mReceiver;
		private final ListViewPositionConverter mPositionCoverter;
		
		public ListViewLongClickRedirector(OnItemLongClickListener receiver, ListViewPositionConverter positionCoverter)
		{
			mReceiver = receiver;
			mPositionCoverter = positionCoverter;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> listView, View view, int pos, long id)
		{
			pos = mPositionCoverter.covertPosition(pos);
			return mReceiver.onItemLongClick(listView, view, pos, id);
		}
	}
	
	private final Context mContext;
	
	private boolean mCreated = false;
	
	private ContextMenuAdapter mMenuAdapter;

	private ListView mListView;
	private Dialog mDialog;
	/**
	 * Insertion-ordered, so the menu lists items in the order they were added. Re-adding an id
	 * replaces the item but keeps its original slot.
	 */
	private LinkedHashMap<Integer, ContextMenuItem> mItems = new LinkedHashMap<Integer, ContextMenuItem>();
	private ContextMenuListener mListener;

	private ImageView mTitleIcon;
	private TextView mTitleText;
	
	private Typeface mTitleTypeFace;

	private View mActivatorView;
	/**
	 * Not cleared on dismiss, unlike mActivatorView, so it keeps the last long-clicked position.
	 */
	private int mActivatorPosition;

	/**
	 * The constructor
	 * @param context the context
	 */
	public ContextMenu(Context context)
	{
		// mTitleTypeFace and mMenuAdapter must be set before createDialog(), which reads both. The
		// title views only exist once createDialog() has run.
		mContext = context;
		mTitleTypeFace = DataMngr.getMngr().getTitleTextType();
		mMenuAdapter = new ContextMenuAdapter(mContext);
		mDialog = createDialog();
	}

	@Override
	public void addItem(ContextMenuItem item)
	{
		mItems.put(item.getId(), item);
	}

	@Override
	public ContextMenuItem getItem(int id)
	{
		return mItems.get(id);
	}
	
	@Override
	public void setItemVisibility(int itemId, boolean visible)
	{
		ContextMenuItem item = mItems.get(itemId);
		if (item != null)
		{
			item.setVisible(visible);
		}
	}

	/**
	 * Set the listener for the menu
	 * @param listener the listener
	 */
	public void setContextMenuListener(ContextMenuListener listener)
	{
		mListener = listener;
	}

	/**
	 * Set the title text
	 * @param text the text
	 */
	public void setTitleText(String text)
	{
		mTitleText.setText(text);
	}
	
	/**
	 * Set the drawable for the icon
	 * @param drawable the drawable
	 */
	public void setTitleIcon(Drawable drawable)
	{
		mTitleIcon.setImageDrawable(drawable);
	}
	
	/**
	 * @return The image view storing the icon
	 */
	public ImageView getTitleIconView()
	{
		return mTitleIcon;
	}

	/**
	 * Force showing the context menu
	 */
	public void showContextMenu()
	{
		if (mListener != null)
		{
			// onContextMenuCreate runs at most once, on the first show that has a listener. If the
			// listener is set after an earlier show, creation happens on the next show. Update
			// runs on every show, after create.
			if (!mCreated)
			{
				// we will create the data stuff
				mListener.onContextMenuCreate(this);
				mCreated = true;
			}
			// update the items in the list
			mListener.onContextMenuUpdate(this, mActivatorView, mActivatorPosition);
		}

		// Hidden items are filtered out on every show, so setItemVisibility takes effect the next
		// time the menu opens. The adapter's positions index this filtered list, not mItems.
		ArrayList<ContextMenuItem> items = new ArrayList<ContextMenuItem>(mItems.size());
		for (ContextMenuItem item : mItems.values())
		{
			if (item.isVisible())
			{
				items.add(item);
			}
		}
		mMenuAdapter.swapList(items);
		mDialog.show();
	}
	
	/**
	 * Set this context menu up to listen for long clicks on this particular list
	 * @param listview the list view
	 */
	public void setContextMenuForList(final ListView listview)
	{
		// A null converter installs this menu directly as the long-click listener.
		setContextMenuForList(listview, null);
	}

	/**
	 * Set this context menu up to listen for long clicks on this particular list, 
	 * and will re-adjust the position
	 * @param listview the list view
	 */
	public void setContextMenuForList(ListView listview, ListViewPositionConverter positionConverter)
	{
		if (positionConverter == null)
		{
			listview.setOnItemLongClickListener(this);
		}
		else
		{
			OnItemLongClickListener wrappedListener = new ListViewLongClickRedirector(this, positionConverter);
			listview.setOnItemLongClickListener(wrappedListener);
		}
	}

	/*
	 * Creates the dialog
	 */
	public Dialog createDialog() 
	{
		final Dialog dialog = new Dialog(mContext, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.context_menu_dialog);
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		
		mTitleText = (TextView) dialog.findViewById(R.id.context_title_text);
		mTitleIcon = (ImageView) dialog.findViewById(R.id.context_title_img);
		mListView = (ListView) dialog.findViewById(R.id.context_list);
		
		mListView.setAdapter(mMenuAdapter);
		
		if (mTitleTypeFace != null)
		{
			mTitleText.setTypeface(mTitleTypeFace);
		}
		
		// Set up listener for clicking on the menu and notifying the listener
		mListView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) 
			{
				// The position is looked up in the adapter, so it refers to the visible items
				// passed to swapList, not to ids.
				dialog.dismiss();
				final ContextMenuItem item = mMenuAdapter.getItem(position);
				if (mListener != null)
				{
					mListener.onContextMenuClicked(ContextMenu.this, item, mActivatorView, mActivatorPosition);
				}
			}
		});
		
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling goes through dismiss, so onDismiss also runs for back-press or outside-touch
		// cancels.
		dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		mActivatorView = null;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		mActivatorPosition = position;
		mActivatorView = view;
		showContextMenu();
		// Returning true consumes the long click, so the list does not also deliver a normal item
		// click.
		return true;
	}
}
