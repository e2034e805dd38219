/*
 * RecyclerView holder that keeps its root view so GalleryAdapter can attach a click listener to
 * it.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

final class ButtonViewHolder extends RecyclerView.ViewHolder {
    View view;

    public ButtonViewHolder(View view) {
        super(view);
        this.view = view;
    }
}
