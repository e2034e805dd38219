package unnamed;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.lanrodex.bobsled.R;

import java.util.List;

/**
 * The selected contact list adapter.
 *
 */
public final class SelectedContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the same list instance the panel holds. The panel appends to it directly and then
     * notifies the adapter.
     */
    public List<ConvContactItem> contacts;
    public SelectedContactsPanel owner;

    public SelectedContactsAdapter(SelectedContactsPanel owner, List<ConvContactItem> contacts) {
        this.contacts = contacts;
        this.owner = owner;
    }

    // Returns the index within the selected contacts list of the contact with
    // the given key.
    // Returns -1 if the contact with that key is not part of the selected
    // contacts.
    public int indexOfContact(String key) {
        // Returns -1 for an empty key. Items whose key is null never match.
        int result = -1;
        if (!TextUtils.isEmpty(key)) {
            for (int i = 0, count = this.contacts.size(); i < count; i++) {

                ConvContactItem item = contacts.get(i);
				if (key.equals(item.contactKey)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return this.contacts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SelectedContactViewHolder holder = (SelectedContactViewHolder) viewHolder;
        ConvContactItem item = this.contacts.get(position);
        if (item != null) {
            // The whole sort title is shown uppercased, not only its first letter.
            String initialString = item.getTitle().toUpperCase();
            holder.initials.setText(initialString);
            if (item.isContact()) {
                loadAvatar(item.contact.avatarUrl, null, holder.avatar);
            } else {
                loadAvatar(null, item.conversation.photoUri, holder.avatar);
            }
            TextView tv = holder.shortName;
            String name = null;
            // Chips use the contact's own display name, whereas list rows use the full name.
            if (item.contact != null) {
            	name = item.contact.getDisplayName();
            } else if (item.conversation != null) {
                name = item.conversation.getDisplayName();
            }
            tv.setText(name == null ? "" : name);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.convcontacts_selected_item, parent, false);
        return new SelectedContactViewHolder(v);
    }

    /**
     * The image is cleared first, so a chip with neither a photo URI nor an avatar url shows no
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
