/*
 * Maps the history cursor's columns for the shared adapter logic, using the same names as the
 * Facebook adapter for everything but the row type.
 */
package com.lanrodex.bobsled.contactaction.adapter;

import android.content.Context;

import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;

public class HistoryContactInfoAdapter extends
		AbstractBobsledContactInfoAdapter {
	public HistoryContactInfoAdapter (Context context, ContactPhotoLoader photoLoader)
	{
		super(context, photoLoader);
	}

	@Override
	protected String getContactIdColumnName() {
		return "uid";
	}

	@Override
	protected String getContactTypeColumnName() {
		// This column name is the only one that differs from FacebookContactInfoAdapter.
		return "info_type";
	}

	@Override
	protected String getContactIsFavoriteColumnName() {
		return "isFavorite";
	}

	@Override
	protected String getContactNameColumnName() {
		return "name";
	}

	@Override
	protected String getContactImageUrlColumnName() {
		return "imageurl";
	}
}
