/*
 * Binds rows of a recent-conversation cursor to list items that show a contact's name, a time
 * label, a call or chat icon, an online marker and an avatar. newView inflates the item layout
 * once and caches its child views in a ViewHolder stored as the view's tag. bindView runs for
 * every shown row, including recycled views, so it only reads that tag and overwrites each widget.
 * Drawables, colours and typefaces are resolved once in the constructor and shared by all rows.
 * Avatars come from two asynchronous loaders, and bindView cancels both before binding so a
 * recycled view does not receive an image meant for its previous row.
 */
package com.lanrodex.bobsled.databinders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LastConversationListAdapter extends CursorAdapter {

    private final LayoutInflater mLayoutInflater;
    private final ContactPhotoLoader mPhotoLoader;
    private final ContactActionSource mActionSource;
    private final Typeface mTypeFaceTitle;
    private final Typeface mTypeFaceSubtitle;
    private final Drawable mCallDialledDrawable;
    private final Drawable mCallReceivedDrawable;
    private final Drawable mCallMissedDrawable;
    private final Drawable mChatDrawable;
    private final int mRedColor;
    private final int mNormalColor;

    /**
     * Cached child views of one list item, filled by newView and read back from the view tag in
     * bindView.
     */
    private static class ViewHolder {
        private ImageView avatar;
        private ImageView identifier;
        private ImageView online;
        private ProgressBar progress;
        private TextView name;
        private TextView date;
        private TextView lastMessage;
        private View details;
    }

    /**
     * Starts with no cursor and no flags, so rows appear only once a cursor is swapped in. Icons
     * and colours are fetched here so bindView does no resource lookups per row.
     */
    public LastConversationListAdapter(Context ctx, ContactPhotoLoader photoLoader,
                                       ContactActionSource actionSource) {
        super(ctx, null, 0);
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPhotoLoader = photoLoader;
        mActionSource = actionSource;
        mTypeFaceTitle = DataMngr.getMngr().getTitleTextType();
        mTypeFaceSubtitle = DataMngr.getMngr().getSubTextType();
        mCallDialledDrawable = ctx.getResources().getDrawable(R.drawable.icon_calldialled);
        mCallReceivedDrawable = ctx.getResources().getDrawable(R.drawable.icon_callreceived);
        mCallMissedDrawable = ctx.getResources().getDrawable(R.drawable.icon_callmissed);
        mChatDrawable = ctx.getResources().getDrawable(R.drawable.cv_icon_chat);
        mRedColor = ctx.getResources().getColor(R.color.missed);
        mNormalColor = ctx.getResources().getColor(R.color.login_text);
    }

    @SuppressLint("DefaultLocale")
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Requires a view made by newView, since only those carry a ViewHolder tag.
        final ViewHolder holder = (ViewHolder) view.getTag();
        // A recycled view may still have a photo request pending for its old row, so both loaders
        // are cancelled for this avatar before new data is bound.
        if (holder.avatar != null){
            mPhotoLoader.cancel(holder.avatar);
            ImageLoader.getInstance().cancel(holder.avatar);
        }

        // Column indexes are looked up by name on every bind, so each of these columns must be
        // present in the cursor.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String uid = cursor.getString(cursor.getColumnIndex("uid"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String time = cursor.getString(cursor.getColumnIndex("currenttime"));
        String isonline = cursor.getString(cursor.getColumnIndex("online"));
        String imageurl = cursor.getString(cursor.getColumnIndex("imageurl"));
        int infoType = cursor.getInt(cursor.getColumnIndex("info_type"));
        // For info type 3, uid is treated as a device contact _ID. The contacts provider is
        // queried for that contact with a phone number, and on a match its _ID and display name
        // replace the cursor's values, so the id later handed to the photo loader is the
        // contact's.
        if (3 == infoType) {
        	String selection = Contacts.HAS_PHONE_NUMBER + " = 1 AND " + Contacts._ID + " = ? ";
            Cursor cContacts = view.getContext().getContentResolver().query(Contacts.CONTENT_URI, 
            		null, selection, new String[]{uid}, Contacts.DISPLAY_NAME + " ASC");
            if (cContacts != null && cContacts.getCount() > 0) {
            	cContacts.moveToFirst();
            	id = cContacts.getLong(cContacts.getColumnIndex(Contacts._ID));
            	name = cContacts.getString(cContacts.getColumnIndex(Contacts.DISPLAY_NAME));
            }

            // The lookup cursor is closed whether or not it matched.
            if(cContacts != null && !cContacts.isClosed()) {
            	cContacts.close();
            }
        }

        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int isnew = cursor.getInt(cursor.getColumnIndex("is_new"));
        String lastMess = cursor.getString(cursor.getColumnIndex("last_mess"));

        // An unread row (is_new 1) gets the bubble background. Any other value clears it so a
        // recycled view does not keep the previous row's highlight.
        if (1 == isnew) {
        	holder.details.setBackgroundResource(R.drawable.chat_bubble);
        } else {
        	holder.details.setBackgroundDrawable(null);
        }

        holder.name.setText(name);
        holder.name.setTag(uid);

        // A null time clears the date text instead of leaving the recycled row's old value.
        if (time != null) {
        	holder.date.setText(getTime(time));
        } else {
        	holder.date.setText(null);
        }

        // Type 0 marks a missed call, and both name and date turn red; every other type uses the
        // normal colour.
        boolean redColor = (type == 0);
        holder.name.setTextColor(redColor?mRedColor:mNormalColor);
        holder.date.setTextColor(redColor?mRedColor:mNormalColor);

        // The online marker is shown only for Facebook-type rows. Other types hide it with
        // INVISIBLE, so the row keeps the marker's space.
        if(infoType != BobsledConst.CONTACT_TYPE_FACEBOOK) {
            holder.online.setVisibility(View.INVISIBLE);
        }
        else {
            holder.online.setVisibility(View.VISIBLE);
        }

        // Type 3 is a chat, which shows the last message line and a chat icon. Types 1, 2 and 0
        // pick the received, dialled or missed call icon, and every non-chat row hides the message
        // line.
        if( type == 3) {
            holder.lastMessage.setVisibility(View.VISIBLE);
            holder.lastMessage.setText(lastMess);
            holder.name.setCompoundDrawablesWithIntrinsicBounds(mChatDrawable, null, null, null);
        }
        else {
            if(type == 1) {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(mCallReceivedDrawable, null, null, null);
            }
            else if(type == 2) {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(mCallDialledDrawable, null, null, null);
            }
            else if(type == 0) {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(mCallMissedDrawable, null, null, null);
            }
            holder.lastMessage.setVisibility(View.GONE);
        }

        // bOnLine is true when the status is null, "offline" or the literal text "null", and it
        // then selects the offline drawable; any other status shows the online one.
        boolean bOnLine = (isonline == null || isonline.equals("offline") || isonline.equals("null"));
        holder.online.setImageResource(bOnLine?R.drawable.offline:R.drawable.online);

        // The avatar source depends on info type. Facebook rows tag the avatar with the URL and
        // load it through ImageLoader with the progress bar. PSTN rows show the default avatar.
        // Contact rows show the default avatar first, then ask the photo loader for the id's
        // photo.
        if(infoType == BobsledConst.CONTACT_TYPE_FACEBOOK) {
            holder.avatar.setTag(R.string.ImageUrl, imageurl);
            ImageLoader.getInstance().DisplayImage(imageurl, holder.avatar.getContext(), holder.avatar, holder.progress);
            holder.identifier.setImageResource(R.drawable.facebook_icon);
        }
        else if(infoType == BobsledConst.CONTACT_TYPE_PSTN) {
            holder.avatar.setImageResource(R.drawable.prof_avatar);
            holder.progress.setVisibility(View.GONE);
            holder.identifier.setImageResource(R.drawable.cv_icon_ph);
        }
        else if(infoType == BobsledConst.CONTACT_TYPE_CONTACT) {
            holder.avatar.setImageResource(R.drawable.prof_avatar);
            holder.progress.setVisibility(View.GONE);
            holder.identifier.setImageResource(R.drawable.cv_icon_ph);
            mPhotoLoader.loadPhoto(holder.avatar, id);
        }

        // The quick action is keyed on the cursor position, so it is rebound each time a recycled
        // view moves to a new row.
        if (holder.avatar != null) {
            mActionSource.bindQuickAction(holder.avatar, cursor.getPosition());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false, so the parent's layout params apply while the list itself adds
        // the row.
        final View view = mLayoutInflater.inflate(R.layout.last_conversation_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
        holder.identifier = (ImageView) view.findViewById(R.id.identifier);
        holder.online = (ImageView) view.findViewById(R.id.online);
        holder.progress = (ProgressBar) view.findViewById(R.id.progress);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.lastMessage = (TextView) view.findViewById(R.id.last_message);
        holder.details = (View) view.findViewById(R.id.details);

        // Typefaces are set once here because bindView never changes them.
        holder.name.setTypeface(mTypeFaceTitle);
        holder.date.setTypeface(mTypeFaceSubtitle);
        holder.lastMessage.setTypeface(mTypeFaceSubtitle);

        view.setTag(holder);

        return view;
    }

    @SuppressLint("SimpleDateFormat")
    private String getTime(String time) {
    	Date d = new Date(Long.parseLong(time));
    	String formattedTime = null;

        if(isYesterday(d)) {
        	DateFormat iso8061Format = new SimpleDateFormat("h:mm a");
        	formattedTime = "Yesterday " + iso8061Format.format(d);
        }
        else if(isToday(d)) {
        	DateFormat iso8061Format = new SimpleDateFormat("h:mm a");
        	formattedTime = iso8061Format.format(d);
        }
        else {
        	DateFormat iso8061Format = new SimpleDateFormat("MMM d, yyyy h:mm a");
        	formattedTime = iso8061Format.format(d);
        }
    	return formattedTime;
    }

    /**
     * Steps a calendar back one day from now and compares year, month and day of month in the
     * default time zone, so hours are ignored. On the first of a month, add rolls back to the
     * previous month's last day.
     */
    private boolean isYesterday(Date history) {
        Calendar tc = Calendar.getInstance();
        tc.add(Calendar.DATE, -1);
        Date today = tc.getTime();
        return (history.getYear() == today.getYear() && history.getMonth() == today.getMonth() && history.getDate() == today.getDate());
    }

    /**
     * Same calendar-day comparison, made against the current moment.
     */
    private boolean isToday(Date history) {
        Calendar tc = Calendar.getInstance();
        Date today = tc.getTime();
        return (history.getYear() == today.getYear() && history.getMonth() == today.getMonth() && history.getDate() == today.getDate());
    }
}
