/*
 * A gallery panel that lists media in a RecyclerView, shows an empty view when there are none, and
 * tracks a send of selected items. refresh must be called to activate it. It sets the loader's
 * permission flags, registers the response listener with the delivery service and the view with
 * the orientation tracker, and starts the first load. pendingIds and sendFailed are shared with
 * GalleryResponseListener, which reports the send outcome when the last id is answered. liveViews
 * is shared with GalleryChildAttachListener, so every attached child can be rotated.
 */
package com.obnezo.app.camera;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnezo.app.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ConversationListener;
import unnamed.ConversationService;
import unnamed.GalleryAdapter;
import unnamed.GalleryListener;
import unnamed.GalleryLoader;
import unnamed.MediaLoadTask;
import unnamed.MessagingManager;
import unnamed.OrientationListener;
import unnamed.OrientationTracker;

public class GalleryView extends RelativeLayout implements OrientationListener {
    public GalleryListener sendListener;
    RecyclerView recyclerView;
    RecyclerView previewList;
    ImageView emptyView;
    GalleryLoader loader;
    GalleryAdapter adapter;
    /**
     * Ids of delivery requests still waiting for an answer; GalleryResponseListener removes them
     * as responses arrive.
     */
    List<Integer> pendingIds;
    ConversationListener responseHandler;
    /**
     * Last orientation received; newly attached children are rotated to it.
     */
    int rotation;
    List<View> liveViews = new ArrayList<>();

    public GalleryView(Context context) {
        super(context);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GalleryViewState state;
    boolean sendFailed;
    public final void refresh() {
        this.loader.cancelled = false;
        // loading mirrors the write permission and paused the read permission; loadMedia starts a
        // task if either one is granted.
        this.loader.loading = MainActivity.hasPermission(this.loader.context, "android.permission.WRITE_EXTERNAL_STORAGE");
        this.loader.paused = MainActivity.hasPermission(this.loader.context, "android.permission.READ_EXTERNAL_STORAGE");
        ConversationService ms = MessagingManager.getMessageDeliveryHandler();
        ms.addListener(this.responseHandler);
        boolean requestComplete = true;
        // While sending, if none of the pendingIds is still pending at the service, the outcome is
        // reported now instead of waiting for a response. An empty pendingIds also counts as
        // complete.
        if(this.state == GalleryViewState.SENDING) {
            Iterator iterator = this.pendingIds.iterator();

            while(true) {
                if(iterator.hasNext()) {
                    Integer id = (Integer)iterator.next();
                    if(!ms.isRequestPending(id.intValue())) {
                        continue;
                    }

                    requestComplete = false;
                    break;
                }

                if(requestComplete) {
                    this.sendListener.onLoadingChanged(this.sendFailed);
                }
                break;
            }
        }

        // The first load runs only when the adapter is empty, with -1 as lastId.
        if(this.adapter.getItemCount() == 0) {
            this.loadMedia(-1L);
        }

        OrientationTracker.getInstance().addListener(this);
        this.updateEmptyState();
    }

    public void setScrollerVisibility(int visibility) {
        recyclerView.setVisibility(visibility);
    }

    /**
     * Shows exactly one of the list and the empty view.
     */
    final void updateEmptyState() {
        if(this.adapter.getItemCount() == 0) {
            this.recyclerView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }

    }

    public GalleryViewState getState() {
        return this.state;
    }

    /**
     * At most one load runs at a time: a task starts only if the loader is not cancelled, has no
     * loadTask and has a permission flag set. It runs on the shared thread pool with 5 and lastId
     * as its two arguments.
     */
    public final void loadMedia(long lastId) {
        GalleryLoader loader = this.loader;
        if(!loader.cancelled && loader.loadTask == null && (loader.paused || loader.loading)) {
            loader.loadTask = new MediaLoadTask(loader, (byte)0);
            loader.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{5L, Long.valueOf(lastId)});
        }

    }

    @Override
    public final void onOrientationChanged(int orientation) {
        this.rotation = orientation;
        // Locked on the list so that attach and detach callbacks cannot change it while it is
        // being iterated.
        synchronized(this.liveViews) {
            for(int i = 0; i < this.liveViews.size(); ++i) {
                View view = this.liveViews.get(i);
                view.setRotation(orientation);
            }

        }
    }
}
