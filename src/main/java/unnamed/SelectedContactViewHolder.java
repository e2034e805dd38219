/*
 * Holds the avatar, initials and short-name views of one selected-contact cell; they are looked up
 * from itemView once, when the holder is created, and reused on each bind.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

/**
 * The view holder for the selected contact list cells
 *
 */
public final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
    ImageView avatar;
    TextView initials;
    TextView shortName;

    public SelectedContactViewHolder(View v) {
        super(v);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        initials = (TextView) itemView.findViewById(R.id.initials);
        shortName = (TextView) itemView.findViewById(R.id.short_name);
    }
}
