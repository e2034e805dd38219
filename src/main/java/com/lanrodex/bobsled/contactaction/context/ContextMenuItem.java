package com.lanrodex.bobsled.contactaction.context;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanrodex.bobsled.contactaction.ContactActionMenuItem;

/**
 * This class is a data holder for every item in the context menu
 */
public class ContextMenuItem implements ContactActionMenuItem
{
	/**
	 * The id is fixed and is the key the menus store items under. Items start out visible.
	 */
	private String mText;
	private Drawable mIcon;
	private final int mId;
	private boolean mVisible;
	/**
	 * Create an item with an already inflated drawable 
	 * @param id the id of the item
	 * @param drawable the drawable to use as the icon
	 * @param text the text to use as the dialog
	 */
	public ContextMenuItem(int id, Drawable drawable, String text)
	{
		mVisible = true;
		mId = id;
		mIcon = drawable;
		mText = text;
	}
	
	/**
	 * Create an item with resource ids for the drawable and the text
	 * @param context the context
	 * @param id  the id of the item
	 * @param iconRes the id of the drawable
	 * @param textRes the id of the string
	 */
	public ContextMenuItem(Context context, int id, int iconRes, int textRes)
	{
		mVisible = true;
		mId = id;
		// Resources are resolved once here. Later changes to the resources do not reach this item.
		mIcon = context.getResources().getDrawable(iconRes);
		mText = context.getString(textRes);
	}
	
	/**
	 * Package-private, so visibility is changed through the menu's setItemVisibility. It only
	 * affects the list built on the next show.
	 */
	void setVisible(boolean visible)
	{
		mVisible = visible;
	}
	
	boolean isVisible()
	{
		return mVisible;
	}
	
	@Override
	public int getId()
	{
		return mId;
	}
	
	@Override
	public Drawable getIcon()
	{
		return mIcon;
	}
	
	@Override
	public void setIcon(Drawable drawable)
	{
		mIcon = drawable;
	}
	
	@Override
	public String getText()
	{
		return mText;
	}
	
	@Override
	public void setText(String text)
	{
		mText = text;
	}
}
