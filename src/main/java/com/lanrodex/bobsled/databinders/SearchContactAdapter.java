/*
 * Binds search results from either of two cursor shapes. Rows with a "name" column hold a social
 * contact with status, online state and image URL; other rows are device contacts read through the
 * contacts-provider _ID and DISPLAY_NAME columns. bindView checks for the "name" column to tell
 * them apart, then fills the shared item layout to match. newView caches the child views in a
 * ViewHolder tag and sets the fonts once. Before each bind, pending loads from both photo loaders
 * are cancelled on the avatar so a recycled view cannot receive a stale image.
 */
package com.lanrodex.bobsled.databinders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.ContactActionSource;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.ImageLoader;

public class SearchContactAdapter extends CursorAdapter {

    private final LayoutInflater mLayoutInflater;
    private final ContactPhotoLoader mPhotoLoader;
    private final ContactActionSource mActionSource;
    private final Typeface mTypeFaceTitle;
    private final Typeface mTypeFaceSubtitle;

    /**
     * Child views of one search item, built by newView and read back from the view tag in
     * bindView.
     */
    private static class ViewHolder {
        private ImageView avatar;
        private ImageView identifier;
        private ImageView online;
        private ProgressBar progress;
        private TextView name;
        private TextView status;
    }

    public SearchContactAdapter(Context ctx, ContactPhotoLoader photoLoader,
                          ContactActionSource actionSource) {
        super(ctx, null, 0);
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPhotoLoader = photoLoader;
        mActionSource = actionSource;
        mTypeFaceTitle = DataMngr.getMngr().getTitleTextType();
        mTypeFaceSubtitle = DataMngr.getMngr().getSubTextType();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        if (holder.avatar != null){
            mPhotoLoader.cancel(holder.avatar);
            ImageLoader.getInstance().cancel(holder.avatar);
        }

        // Both start as null. A device-contact row never sets status, so its status text is
        // cleared.
        String name = null;
        String status = null;
        // The test looks at the cursor's columns rather than the row's values, so every row of one
        // cursor takes the same branch.
        if( cursor.getColumnIndex("name") != -1) {

            name = cursor.getString(cursor.getColumnIndex("name"));
            status = cursor.getString(cursor.getColumnIndex("status"));
            String isonline = cursor.getString(cursor.getColumnIndex("online"));
            String imageurl = cursor.getString(cursor.getColumnIndex("imageurl"));

            // The flag is true for a null, "offline" or literal "null" status and then picks the
            // offline drawable; the marker is made visible again in case a device-contact row hid
            // it.
            boolean bOnLine = (isonline == null || isonline.equals("offline") || isonline.equals("null"));
            holder.online.setImageResource(bOnLine?R.drawable.offline:R.drawable.online);
            holder.online.setVisibility(View.VISIBLE);

            holder.avatar.setTag(R.string.ImageUrl, imageurl);
            holder.identifier.setImageResource(R.drawable.facebook_icon);

            // A null url skips loading and shows the default avatar. The url tag is set either way.
            if( imageurl != null ) {
                ImageLoader.getInstance().DisplayImage(imageurl, holder.avatar.getContext(), holder.avatar, holder.progress);
            } else {
                holder.avatar.setImageResource(R.drawable.prof_avatar);
            }
        }
        else {
            // Device contacts have no online state. The marker is hidden but keeps its space, the
            // progress bar is removed, and the photo loader fetches the picture by _ID.
            name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));

            holder.online.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.GONE);
            holder.identifier.setImageResource(R.drawable.cv_icon_ph);
            mPhotoLoader.loadPhoto(holder.avatar, id);
        }
        // Quick actions are keyed on the cursor position and bound for both kinds of row.
        if (holder.avatar != null) {
            mActionSource.bindQuickAction(holder.avatar, cursor.getPosition());
        }

        holder.name.setText(name);
        holder.status.setText(status);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.search_contact_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
        holder.identifier = (ImageView) view.findViewById(R.id.identifier);
        holder.online = (ImageView) view.findViewById(R.id.online);
        holder.progress = (ProgressBar) view.findViewById(R.id.progress);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.status = (TextView) view.findViewById(R.id.status);

        holder.name.setTypeface(mTypeFaceTitle);
        holder.status.setTypeface(mTypeFaceSubtitle);

        view.setTag(holder);

        return view;
    }
}
