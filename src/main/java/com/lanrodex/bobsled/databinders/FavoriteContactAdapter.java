/*
 * Renders each favorite-contact row from a cursor into a list item. newView inflates the row and
 * caches its child views in a ViewHolder kept as the view's tag, and bindView fills those views
 * from the cursor's columns. Rows whose type column is 3 take their name and photo from the device
 * contact through FriendsData and ContactPhotoLoader; other rows show online state and load the
 * image URL through ImageLoader. In edit mode each row shows a checkbox, and the checked uids are
 * collected in mSelectedIds, which setEditable empties whenever the mode changes.
 */
package com.lanrodex.bobsled.databinders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.ContactActionSource;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.ImageLoader;
import com.lanrodex.bobsled.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FavoriteContactAdapter extends CursorAdapter{

    /**
     * Holds the child views found once in newView, so that a recycled row is rebound without
     * looking its views up again.
     */
    private static class ViewHolder {
        private ImageView avatar;
        private ImageView identifier;
        private ImageView online;
        private ProgressBar progress;
        private CheckBox selected;
        private TextView name;
        private TextView status;
    }
    
    private final ContactPhotoLoader mPhotoLoader;
    private final LayoutInflater mLayoutInflater;
    private final ContactActionSource mActionSource;
    public static final String TAG = FavoriteContactAdapter.class.getSimpleName();
    private final Typeface mTypeFaceTitle;
    private final Typeface mTypeFaceSubtitle;
    private boolean mIsEditable;
    /**
     * uids ticked in edit mode: checkbox clicks add and remove entries, setEditable clears it, and
     * getSelectedIds hands out this same list.
     */
    private List<String> mSelectedIds;

    public FavoriteContactAdapter(Context context, ContactPhotoLoader photoLoader, ContactActionSource actionSource) {
        // Starts with no cursor and no flags, so there are no rows until a cursor is handed to the
        // adapter later.
        super(context, null, 0);

        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        this.mPhotoLoader = photoLoader;
        this.mActionSource = actionSource;
        // Either typeface may be null; bindView then leaves the layout's own typeface on that text
        // view.
        this.mTypeFaceTitle = DataMngr.getMngr().getTitleTextType();
        this.mTypeFaceSubtitle = DataMngr.getMngr().getSubTextType();
        this.mSelectedIds = new ArrayList<String>();
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        if (mTypeFaceSubtitle != null) {
        	holder.status.setTypeface(mTypeFaceSubtitle);
        }
        if (mTypeFaceTitle != null) {
        	holder.name.setTypeface(mTypeFaceTitle);
        }

        // A recycled row may still have a photo load pending from the contact it showed before, so
        // both loaders are told to drop it before the new contact is bound.
        if (holder.avatar != null) {
            mPhotoLoader.cancel(holder.avatar);
            ImageLoader.getInstance().cancel(holder.avatar);
        }

        cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String uid = cursor.getString(cursor.getColumnIndex("uid"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        String online = cursor.getString(cursor.getColumnIndex("online"));
        String image = cursor.getString(cursor.getColumnIndex("imageurl"));
        int type = cursor.getShort(cursor.getColumnIndex("type"));

        // Type 3 marks a phone contact; every other type is treated as an online contact with a
        // status and an image URL.
        if (3 == type) {
            // phone contact: show the info stored on the device
        	FriendsData data = FriendsData.fromPhoneContactId(context, uid);
            if (data != null) {
                long deviceContactId = -1;
                // The uid doubles as the device contact id; if it isn't a number the id stays -1
                // and no device photo is requested.
                try {
                	long _id = Long.parseLong(uid);
                    deviceContactId = _id;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed to parse phone contact id.", e);
                }
                name = data.name;
                status = "";
                holder.name.setText(name);
                holder.status.setText(status);
                holder.identifier.setImageResource(R.drawable.cv_icon_ph);
                // INVISIBLE rather than GONE keeps the presence icon's space, so names stay
                // aligned with the online rows.
                holder.online.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.GONE);
                if (deviceContactId >= 0) {
                    mPhotoLoader.loadPhoto(holder.avatar, deviceContactId);
                }
            } else {
                // device contact is gone: show the stored name and clear the recycled row
                holder.name.setText(name);
                holder.status.setText("");
                holder.identifier.setImageResource(R.drawable.cv_icon_ph);
                holder.online.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.GONE);
                holder.avatar.setImageResource(R.drawable.prof_avatar);
            }
        }
        else {
            holder.online.setVisibility(View.VISIBLE);
            holder.name.setText(name);
            holder.status.setText(status);
            // Counts as offline when the column is null, is "offline" or is the text "null"; any
            // other value, such as "online", shows the online icon.
            boolean offline = online == null || online.equals("offline") || online.equals("null");
            holder.online.setImageResource(offline ? R.drawable.offline : R.drawable.online);
            holder.identifier.setImageResource(R.drawable.facebook_icon);
            ImageLoader.getInstance().DisplayImage(image, holder.avatar.getContext(), holder.avatar,holder.progress);
        }

        if (holder.avatar != null) {
            // getCursor() is the cursor the adapter has just moved to this row, so its position
            // ties the quick action on the avatar to this row.
            mActionSource.bindQuickAction(holder.avatar, getCursor().getPosition());
        }

        if (mIsEditable) {
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected.setChecked(mSelectedIds.contains(uid));
            // The uid goes on the checkbox itself because the row view is recycled; the click
            // listener reads the tag instead of the bound value, so it always acts on the row
            // currently shown.
            holder.selected.setTag(uid);
            holder.selected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox)view;
                    String uid = (String)view.getTag();
                    // isChecked already reflects the new state after the click, so a tick adds the
                    // uid and an untick removes it.
                    if (checkBox.isChecked()) {                    
                        mSelectedIds.add(uid);                        
                    }
                    else {
                        mSelectedIds.remove(uid);
                    }
                }
            });
        }
        else {
            holder.selected.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with false lets the layout's params be applied while the list view
        // does the attaching.
        View view = mLayoutInflater.inflate(R.layout.favorite_contact_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
        viewHolder.identifier = (ImageView) view.findViewById(R.id.identifier);
        viewHolder.online = (ImageView) view.findViewById(R.id.online);
        viewHolder.progress = (ProgressBar) view.findViewById(R.id.progress);
        viewHolder.selected = (CheckBox) view.findViewById(R.id.selected);
        viewHolder.name = (TextView) view.findViewById(R.id.name);
        viewHolder.status = (TextView) view.findViewById(R.id.status);
        view.setTag(viewHolder);

        return view;
    }

    /**
     * The selection is emptied when entering and when leaving edit mode, and the data-set notice
     * rebinds the visible rows so their checkboxes appear or hide.
     */
    public void setEditable(boolean editable) {
        mIsEditable = editable;
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    public boolean isEditable() {
        return mIsEditable;
    }

    /**
     * Returns the live list rather than a copy, so later clicks or a call to setEditable change
     * what the caller holds.
     */
    public List<String> getSelectedIds()
    {
        return mSelectedIds;
    }
}
