/*
 * RecyclerView adapter that lists contacts in a single row type, each row showing the contact's
 * sort name and a circular avatar. setItems replaces the list with a copy sorted by full name,
 * ignoring case, and clearItems empties it; both refresh every row. indexOfContact finds a row's
 * position by user id.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReadUptoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ContactNameComparator comparator = new ContactNameComparator();
    List<ContactWithTime> items;
    private Context context;

    public ReadUptoAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    public final void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The given contacts are copied into the adapter's own list before sorting, so the order of
     * the caller's list is left unchanged.
     */
    public final void setItems(List<ContactWithTime> items) {
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, comparator);
        notifyDataSetChanged();
    }

    /**
     * Scans linearly and returns the first position whose contact userId equals contactId, or -1
     * when none does; contactId must not be null.
     */
    final int indexOfContact(String contactId) {
        for (int i = 0, size = this.items.size(); i < size; i++) {
            ContactWithTime item = this.items.get(i);
            if (contactId.equals(item.contact.userId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReadUptoViewHolder readUptoHolder = (ReadUptoViewHolder) holder;
        ContactWithTime item = this.items.get(position);

        readUptoHolder.initials.setText(item.contact.getSortName());

        // prepare avatar image
        readUptoHolder.avatar.setImageBitmap(null);
        // The old image is cleared and any pending load for this recycled view is cancelled, so a
        // late result for an earlier contact cannot land in this row.
        Picasso.with(context).cancelRequest(readUptoHolder.avatar);

        String contactImageKey = item.contact.avatarUrl;
        // Without an avatar url no request is made and the avatar stays empty.
        if (!TextUtils.isEmpty(contactImageKey)) {
            // Requests the avatar url with image kind 2, sized to the singlechat_readupto_dimen
            // square, center-cropped and made circular; without a url the avatar stays empty.
            Picasso.with(context)
                    .load(ClientUtils.withImageKind(contactImageKey, 2))
                    .noPlaceholder()
                    .resizeDimen(R.dimen.singlechat_readupto_dimen, R.dimen.singlechat_readupto_dimen)
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(readUptoHolder.avatar);
        }

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.singlechat_readupto_item, parent, false);

        return new ReadUptoViewHolder(view);
    }

}
