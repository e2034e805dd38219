package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;

import com.obnezo.app.conversations.ConvContactsActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.lanrodex.bobsled.R;

/**
 * The adapter for the contacts component of the Conversations Contacts picker.
 *
 */
public final class ConvContactsAdapter extends ArrayAdapter<ConvContactItem> {
    private ConvContactsActivity activity;

    /**
     * Rows use convcontacts_list_item. The adapter's contents are replaced by ContactsFilter each
     * time it publishes results.
     */
    public ConvContactsAdapter(ConvContactsActivity activity) {
        super(activity, R.layout.convcontacts_list_item);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.convcontacts_list_item, parent, false);
        }
        ConvContactItem item = getItem(position);
        if (item != null) {
            // The holder is cached in the view tag, so recycled rows skip the view lookups.
            ContactRowHolder holder = (ContactRowHolder) view.getTag();
            if (holder == null) {
                holder = new ContactRowHolder(view);
                view.setTag(holder);
            }
            // Contacts take their avatar from the avatarUrl field, and conversations take it from
            // photoUri.
            if (item.isContact()) {
                loadAvatar(item.contact.avatarUrl, null, holder.avatar);
            } else {
                loadAvatar(null, item.conversation.photoUri, holder.avatar);
            }
            String initialString = item.getTitle().toUpperCase();
            holder.initials.setText(initialString);
            // if no display name, show the empty name placeholder
            String displayName = item.getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                displayName = this.activity.getString(R.string.app_name_empty);
            }
            holder.title.setText(displayName);
            // determine if this row has been checked in another context
            // and update UI
            holder.checkbox.setChecked(item.hasContactKey());
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // A new filter is built on each call over the activity's full contacts list. Every search
        // therefore starts from all contacts, not from the rows currently shown.
        return new ContactsFilter(this, this.activity.contacts, this.activity);
    }

    /**
     * Filters the conversation contacts list based on the search text entered by
     * the user.
     * @param searchText The text to filter with
     */
    public void filterContacts(CharSequence searchText) {
        CharSequence query = searchText;
        // ContactsFilter returns no matches for a null constraint, so null is turned into an empty
        // query.
        if (query == null) {
            query = "";
        }
        this.getFilter().filter(query);
    }

    /**
     * The image is cleared first, so a row with neither a photo URI nor an avatar url ends up with no
     * avatar. A loaded image is resized to the toolbar avatar dimensions, center-cropped and made
     * circular.
     */
    private static void loadAvatar(String nickNameOrUrl, Uri photoUri, ImageView imageView) {
        Picasso picasso = Picasso.with(imageView.getContext());
        // remove any previously bound image to keep logic simple and solve
        // problems with recycled views
        imageView.setImageDrawable(null);
        // remove any currently pending image load
        picasso.cancelRequest(imageView);
        // if a photo URI is provided, use it, otherwise we try to
        // load the url located in the nick name field (combined URL and nick field)
        RequestCreator rc = null;
        if (photoUri != null) {
            rc = picasso.load(photoUri);
        } else if (!TextUtils.isEmpty(nickNameOrUrl)) {
            // tries to return user thumbnail URL from contact nick name
            String imageUrl = ClientUtils.withImageKind(nickNameOrUrl, 1);
            rc = picasso.load(imageUrl);
        }
        // if we have anything to try arrange loading
        if (rc != null) {
            rc.noPlaceholder()
            .resizeDimen(R.dimen.avatar_toolbar_width, R.dimen.avatar_toolbar_height)
            .centerCrop().transform(new CircleTransformation()).into(imageView);
        }
    }
}
