/*
 * Lists device contacts from a contacts-provider cursor, showing each display name with a photo,
 * and exposes alphabetical sections for fast scrolling. Every cursor swap rebuilds an
 * AlphabetIndexer over the display-name column, and the three SectionIndexer methods delegate to
 * it. newView caches the name and avatar views in a ViewHolder tag that bindView reads back.
 */
package com.lanrodex.bobsled.databinders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.ContactActionSource;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;

public class PhoneContactsAdapter extends CursorAdapter implements SectionIndexer {

    private static class ViewHolder {
        private final TextView name;

        public final ImageView avatar;

        public ViewHolder(TextView name, ImageView avatar) {
            this.name = name;
            this.avatar = avatar;
        }
    }

    private final LayoutInflater mLayoutInflater;
    private final ContactPhotoLoader mPhotoLoader;

    private final ContactActionSource mActionSource;
    private SectionIndexer mSectionIndexer;
    private final String mSectionIndexerAlphabet;

    public PhoneContactsAdapter(Context ctx, ContactPhotoLoader photoLoader,
                          ContactActionSource actionSource) {
        super(ctx, null, 0);
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPhotoLoader = photoLoader;
        mActionSource = actionSource;
        // Assigned before the swapCursor call below, which reads it to build the indexer.
        mSectionIndexerAlphabet = ctx.getString(R.string.indexer_alphabet);
        // Gives mSectionIndexer an indexer from the start, so section queries work before any
        // cursor arrives.
        swapCursor(null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // The contact _ID selects the photo and DISPLAY_NAME supplies the text, so the cursor must
        // carry both columns.
        long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        holder.name.setText(name);

        mPhotoLoader.loadPhoto(holder.avatar, id);

        // Quick actions are optional here: a null action source leaves the avatar unbound.
        if (mActionSource != null) {
            mActionSource.bindQuickAction(holder.avatar, cursor.getPosition());
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.contacts_phone_item, parent, false);
        final TextView name = (TextView) view.findViewById(R.id.name);
        final ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        final ViewHolder viewHolder = new ViewHolder(name, avatar);

        view.setTag(viewHolder);

        // Dithering the item background, when there is one, reduces colour banding.
        Drawable background = view.getBackground();
        if (background != null) {
            background.setDither(true);
        }

        return view;
    }

	@Override
	public Cursor swapCursor(Cursor cursor) {
        // The indexer takes its section letters from DISPLAY_NAME. It is rebuilt before the cursor
        // reaches super.swapCursor, so sections and rows describe the same cursor. A null cursor
        // gets an indexer over no cursor with column -1.
        if (cursor != null) {
            int idx = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            mSectionIndexer = new AlphabetIndexer(cursor, idx, mSectionIndexerAlphabet);
        } else {
            mSectionIndexer = new AlphabetIndexer(null, -1, mSectionIndexerAlphabet);
        }
        // Returns the previous cursor without closing it, so the caller decides its fate.
        return super.swapCursor(cursor);
	}

    @Override
    public Object[] getSections() {
        // Section labels come from the indexer_alphabet string resource read in the constructor.
        return mSectionIndexer.getSections();
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexer.getSectionForPosition(position);
    }

    @Override
    public int getPositionForSection(int section) {
        return mSectionIndexer.getPositionForSection(section);
    }
    
}
