package com.lanrodex.bobsled.databinders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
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
import com.lanrodex.bobsled.util.ImageLoader;

/**
 * Binds the Facebook friends of the logged in accounts (contacts rows with name, status, online
 * and imageurl columns) into contacts_facebook_item rows: the profile picture, loaded from its
 * url, the name, the status line and the online icon. Tapping the picture opens the quick action
 * of the row.
 */
public class FacebookContactsAdapter extends CursorAdapter {

    private static class ViewHolder {
        private ImageView avatar;
        private ImageView online;
        private ProgressBar progress;
        private TextView name;
        private TextView status;
    }

    private final LayoutInflater mLayoutInflater;
    private final ContactActionSource mActionSource;
    private final Typeface mTypeFaceTitle;
    private final Typeface mTypeFaceSubtitle;

    public FacebookContactsAdapter(Context context, ContactActionSource actionSource) {
        // No cursor yet; the fragment hands one over when its loader finishes.
        super(context, null, 0);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActionSource = actionSource;
        mTypeFaceTitle = DataMngr.getMngr().getTitleTextType();
        mTypeFaceSubtitle = DataMngr.getMngr().getSubTextType();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // A recycled row may still wait for the picture of the friend it showed before.
        ImageLoader.getInstance().cancel(holder.avatar);

        String name = cursor.getString(cursor.getColumnIndex("name"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        String online = cursor.getString(cursor.getColumnIndex("online"));
        String imageUrl = cursor.getString(cursor.getColumnIndex("imageurl"));

        holder.name.setText(name);
        holder.status.setText(status);

        // Null, "offline" and the literal text "null" all count as offline.
        boolean offline = online == null || online.equals("offline") || online.equals("null");
        holder.online.setImageResource(offline ? R.drawable.offline : R.drawable.online);

        holder.avatar.setImageResource(R.drawable.prof_avatar);
        if (imageUrl != null) {
            ImageLoader.getInstance().DisplayImage(imageUrl, holder.avatar.getContext(), holder.avatar, holder.progress);
        } else {
            holder.progress.setVisibility(View.GONE);
        }

        if (mActionSource != null) {
            mActionSource.bindQuickAction(holder.avatar, cursor.getPosition());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.contacts_facebook_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
        holder.online = (ImageView) view.findViewById(R.id.online);
        holder.progress = (ProgressBar) view.findViewById(R.id.progress);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.status = (TextView) view.findViewById(R.id.status);

        // A null typeface leaves the font from the layout in place.
        if (mTypeFaceTitle != null) {
            holder.name.setTypeface(mTypeFaceTitle);
        }
        if (mTypeFaceSubtitle != null) {
            holder.status.setTypeface(mTypeFaceSubtitle);
        }

        view.setTag(holder);

        return view;
    }
}
