/*
 * Keeps GalleryView.liveViews equal to the set of RecyclerView children now attached, so that
 * GalleryView.onOrientationChanged can rotate them. A newly attached child is set at once to the
 * last stored rotation, because it missed any earlier orientation changes.
 */
package com.obnezo.app.camera;

import android.support.v7.widget.RecyclerView;
import android.view.View;

final class GalleryChildAttachListener implements RecyclerView.OnChildAttachStateChangeListener {
    private GalleryView galleryView;

    GalleryChildAttachListener(GalleryView gv) {
        this.galleryView = gv;
    }

    @Override
    public final void onChildViewAttachedToWindow(View view) {
        GalleryView gv = this.galleryView;
        // Locking the same list that onOrientationChanged iterates stops attach and detach from
        // changing it during that loop.
        synchronized(gv.liveViews) {
            gv.liveViews.add(view);
            view.setRotation(gv.rotation);
            new StringBuilder("liveViews attach count: ").append(gv.liveViews.size());
        }
    }

    @Override
    public final void onChildViewDetachedFromWindow(View view) {
        GalleryView gv = this.galleryView;
        synchronized(gv.liveViews) {
            gv.liveViews.remove(view);
            new StringBuilder("liveViews detach count: ").append(gv.liveViews.size());
        }
    }
}
