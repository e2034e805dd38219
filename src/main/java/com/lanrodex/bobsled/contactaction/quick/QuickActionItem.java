/*
 * Holds one quick action's id and icon and builds its on-screen view on demand. inflateView
 * creates the view, applies the stored icon and visibility, and keeps references to them. setIcon
 * and setVisible store the new value and also update that view once it exists, so they work before
 * or after inflation. Text is not supported: getText returns null and setText does nothing.
 */
package com.lanrodex.bobsled.contactaction.quick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.ContactActionMenuItem;

public class QuickActionItem implements ContactActionMenuItem
{
	private final int mId;
	private Drawable mIcon;
	private View mView;
	private ImageView mIconView;
	private boolean mVisible = true;

	public QuickActionItem(int id, Drawable icon)
	{
		mId = id;
		mIcon = icon;
	}

	public QuickActionItem(Context context, int id, int resID)
	{
		this(id, context.getResources().getDrawable(resID));
	}

	@Override
	public int getId()
	{
		return mId;
	}

	@Override
	public void setIcon(Drawable drawable)
	{
		mIcon = drawable;
		if (mIconView != null)
		{
			mIconView.setImageDrawable(drawable);
			// A null icon hides the image view instead of leaving an empty slot.
			mIconView.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public Drawable getIcon()
	{
		return mIcon;
	}
	
	@Override
	public String getText()
	{
		return null;
	}
	
	@Override
	public void setText(String text)
	{}
	
	void setVisible(boolean visible)
	{
		mVisible = visible;
		if (mView != null)
		{
			mView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Each call inflates a new view and replaces the stored reference. Because attach is false,
	 * the caller must add the view to the parent itself.
	 */
	View inflateView(LayoutInflater inflater, ViewGroup parent)
	{
		mView = inflater.inflate(R.layout.quick_action_item, parent, false);

		mIconView = (ImageView) mView.findViewById(R.id.iv_icon);

		mIconView.setFocusable(true);
		mIconView.setClickable(true);

		if (mIcon != null)
		{
			mIconView.setImageDrawable(mIcon);
		}
		else
		{
			mIconView.setVisibility(View.GONE);
		}
		
		mView.setVisibility(mVisible ? View.VISIBLE : View.GONE);
			
		return mView;
	}
	
	View getView()
	{
		return mView;
	}
}
