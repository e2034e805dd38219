/*
 * Answers contact questions for rows of a cursor that mixes phone-book and Facebook entries, with
 * subclasses naming only the columns. Every lookup first reads the row's type: phone-book rows are
 * resolved through FriendsData or the photo loader using the id column, Facebook rows are read
 * straight from the cursor, and any other type gets the defaults. Each call repositions the shared
 * cursor through getCursor.
 */
package com.lanrodex.bobsled.contactaction.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.ImageLoader;

public abstract class AbstractBobsledContactInfoAdapter extends AbstractContactInfoAdapter {

	private final Context mContext;
	private ContactPhotoLoader mPhotoLoader;
	
	public AbstractBobsledContactInfoAdapter (Context context, ContactPhotoLoader photoLoader) {
		mContext = context;
		mPhotoLoader = photoLoader;
	}
	
	protected abstract String getContactIdColumnName(); 
	protected abstract String getContactTypeColumnName(); 
	protected abstract String getContactIsFavoriteColumnName(); 
	protected abstract String getContactNameColumnName(); 
	protected abstract String getContactImageUrlColumnName();

	/**
	 * Returns -1 when no cursor is set; callers treat a negative id as missing.
	 */
	private long getContactId(int position) {
		Cursor cursor = getCursor(position);
		long contactId = -1;
		if (cursor != null) {
			String columnName = getContactIdColumnName();
			contactId = cursor.getLong(cursor.getColumnIndex(columnName));
		}
		return contactId;
	}
	
	@Override
	public int getContactType(int position) {
		Cursor cursor = getCursor(position);
		// Stays -1 when no cursor is set, and every caller below then returns its default.
		int infoType = -1;
		if (cursor != null) {
			String columnName = getContactTypeColumnName(); 
			infoType = cursor.getShort(cursor.getColumnIndex(columnName));
		}
		return infoType;
	}
	
	@Override
	public boolean isFavorite(int position) {
		// Stays false for a missing cursor, a negative type or id, or a type other than contact
		// and Facebook.
		boolean result = false;
		int type = getContactType(position);
		if (type >= 0) {
			if (type == BobsledConst.CONTACT_TYPE_CONTACT) {
				long id = getContactId(position);
				if (id >= 0)
					result = FriendsData.isPhoneContactFavorited(mContext, id);
			} else if (type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
				Cursor cursor = getCursor(position);
				if (cursor != null) {
					String columnName = getContactIsFavoriteColumnName();
					// Any nonzero stored value counts as favorite.
					result = (cursor.getShort(cursor.getColumnIndex(columnName)) != 0);
				}
			}
		}
		return result;
	}
	
	@Override
	public String getContactName(int position) {
		// Stays null in the same cases where isFavorite stays false, and also when FriendsData
		// returns no entry for the id.
		String result = null;
		int type = getContactType(position);
		if (type >= 0) {
			if (type == BobsledConst.CONTACT_TYPE_CONTACT) {
				long id = getContactId(position);
				FriendsData data = null;
				if (id >= 0)
					data = FriendsData.fromPhoneContactId(mContext, id);
				if (data != null)
					result = data.name;
			} else if (type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
				Cursor cursor = getCursor(position);
				if (cursor != null) {
					String columnName = getContactNameColumnName();
					result = cursor.getString(cursor.getColumnIndex(columnName));
				}
			}
		}
		return result;
	}
	
	@Override
	public void loadContactIcon(int position, ImageView imageView) {
		int type = getContactType(position);
		if (type >= 0) {
			// The default avatar is set first, so the view keeps it unless a loader replaces it,
			// including when there is no id, loader or URL, or the type is neither contact nor
			// Facebook.
			imageView.setImageResource(R.drawable.prof_avatar);
			if (type == BobsledConst.CONTACT_TYPE_CONTACT) {
				long id = getContactId(position);
				if (id >= 0 && mPhotoLoader != null)
					mPhotoLoader.loadPhoto(imageView, id);
			} else if (type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
				Cursor cursor = getCursor(position);
				String imageUrl = null;
				if (cursor != null) {
					String columnName = getContactImageUrlColumnName();
					imageUrl = cursor.getString(cursor.getColumnIndex(columnName));
				}
				if (imageUrl != null)
					ImageLoader.getInstance().DisplayImage(imageUrl, mContext, imageView, null); 
			}
		}
	}
}
