package com.lanrodex.bobsled.contactaction.context;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.DataMngr;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the context menu's list: one row per visible item, showing its icon and text.
 */
public class ContextMenuAdapter extends BaseAdapter
{
	private final LayoutInflater mInflater;
	private final Typeface mTypeFace;
	private List<ContextMenuItem> mItems = new ArrayList<ContextMenuItem>();

	/**
	 * The constructor
	 * @param context the context
	 */
	public ContextMenuAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
		mTypeFace = DataMngr.getMngr().getSubTextType();
	}

	/**
	 * Replace the items shown, in the order given
	 * @param items the items, null for none
	 */
	public void swapList(List<ContextMenuItem> items)
	{
		mItems = items != null ? items : new ArrayList<ContextMenuItem>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public ContextMenuItem getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mItems.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			view = mInflater.inflate(R.layout.context_menu_item, parent, false);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.context_item_icon);
		TextView text = (TextView) view.findViewById(R.id.context_item_text);

		ContextMenuItem item = getItem(position);
		icon.setImageDrawable(item.getIcon());
		text.setText(item.getText());
		if (mTypeFace != null)
		{
			text.setTypeface(mTypeFace);
		}

		return view;
	}
}
