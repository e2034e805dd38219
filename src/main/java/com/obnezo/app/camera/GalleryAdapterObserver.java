/*
 * Keeps GalleryView's toggle between the list and the empty view in step with the adapter. Only
 * onChanged is overridden, so range notices such as item inserts do not trigger it.
 */
package com.obnezo.app.camera;

import android.support.v7.widget.RecyclerView;

final class GalleryAdapterObserver extends RecyclerView.AdapterDataObserver {
    private GalleryView galleryView;

    GalleryAdapterObserver(GalleryView gv) {
        this.galleryView = gv;
    }

    @Override
    public final void onChanged() {
        this.galleryView.updateEmptyState();
    }
}
