/*
 * Answers contact questions for a cursor of phone-book phone rows, treating every row as a plain
 * contact. The name comes from the cursor's display name, the favorite state from FriendsData and
 * the photo from ContactPhotoLoader, each of the last two keyed by the row's _ID.
 */
package com.lanrodex.bobsled.contactaction.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.BobsledConst;

public class PhoneContactInfoAdapter extends AbstractContactInfoAdapter {

	private final Context mContext;
	private ContactPhotoLoader mPhotoLoader;

	public PhoneContactInfoAdapter(Context context,
			ContactPhotoLoader photoLoader) {
		mContext = context;
		mPhotoLoader = photoLoader;
	}

	/**
	 * Returns -1 only when no cursor is set.
	 */
	private long getContactId(int position) {
		Cursor cursor = getCursor(position);
		long result = -1;
		if (cursor != null) {
			result = cursor.getLong(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
		}
		return result;
	}

	@Override
	public int getContactType(int position) {
		// This is fixed, so ContactActionSource hides the Facebook-only positions 1, 4 and 5 for
		// every row here.
		return BobsledConst.CONTACT_TYPE_CONTACT;
	}

	@Override
	public String getContactName(int position) {
		String result = null;
		Cursor cursor = getCursor(position);
		if (cursor != null) {
			result = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		return result;
	}

	@Override
	public boolean isFavorite(int position) {
		boolean result = false;
		long id = getContactId(position);
		if (id >= 0)
			result = FriendsData.isPhoneContactFavorited(mContext,
					getContactId(position));
		return result;
	}

	@Override
	public void loadContactIcon(int position, ImageView imageView) {
		long id = getContactId(position);
		if (id >= 0) {
			// No placeholder image is set and the loader is used without a null check, so this
			// adapter needs a non-null photo loader.
			mPhotoLoader.loadPhoto(imageView, id);
		}
	}
}
