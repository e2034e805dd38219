/*
 * Holder for a gallery thumbnail row that looks up the thumbnail, overlay and checkbox once at
 * creation, so GalleryAdapter rebinds them without repeated findViewById calls; rootView is the
 * whole row and takes the click listener.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class StripViewHolder extends RecyclerView.ViewHolder {
    CheckBox checkbox;
    ImageView overlay;
    View rootView;
    ImageView thumbnail;

    public StripViewHolder(View view) {
        super(view);
        this.rootView = view;
        this.thumbnail = (ImageView) this.itemView.findViewById(R.id.thumbnail);
        this.overlay = (ImageView) this.itemView.findViewById(R.id.overlay);
        this.checkbox = (CheckBox) this.itemView.findViewById(R.id.checkbox);
    }
}
