/*
 * Backs a RecyclerView of gallery entries held in mediaItems: type 0 rows show a button, and types
 * 1 and 2 show a thumbnail with a play overlay for videos and a selection checkbox. Tapping a
 * thumbnail row, unless locked is set, toggles the item's selected flag, keeps selectedItems in
 * step, recounts the selected items and updates the owning GalleryView's state and sendListener.
 * Binding a row near the end of the list asks the GalleryView to load more media, so scrolling
 * drives paging.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnezo.app.camera.GalleryView;
import com.obnezo.app.camera.GalleryViewState;
import com.obnezo.app.camera.MediaItem;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    GalleryView galleryView;

    /**
     * While true, taps on thumbnail rows change nothing.
     */
    public boolean locked;

    public ArrayList<MediaItem> mediaItems = new ArrayList<>();

    /**
     * Kept in step with each item's selected flag by the click handler, but the count sent to the
     * listener is recomputed from mediaItems.
     */
    public ArrayList<MediaItem> selectedItems = new ArrayList<>();

    public GalleryAdapter(GalleryView galleryView) {
        this.galleryView = galleryView;
        this.locked = false;
    }

    /**
     * Linear scan by path equality; returns -1 for a null path or no match, which MediaLoadTask
     * uses to tell new items from ones to replace.
     */
    public final int indexOfPath(String path) {
        if (path != null) {
            int size = this.mediaItems.size();
            for (int i = 0; i < size; i++) {
                if (path.equals(this.mediaItems.get(i).path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public final int getItemCount() {
        return this.mediaItems.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return this.mediaItems.get(position).type;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final MediaItem mediaItem = this.mediaItems.get(position);
        int type = mediaItem.type;
        if (type == 0) {
            ((ButtonViewHolder) viewHolder).view.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                }
            });
        } else if (type == 1 || type == 2) {
            final StripViewHolder stripViewHolder = (StripViewHolder) viewHolder;
            if (mediaItem != null) {
                ImageView imageView = stripViewHolder.thumbnail;
                if (mediaItem.thumbnail != null) {
                    imageView.setImageBitmap(mediaItem.thumbnail);
                }
                if (mediaItem.mimeType.startsWith("video")) {
                    stripViewHolder.overlay.setImageResource(R.drawable.play_overlay);
                    stripViewHolder.overlay.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE, so the overlay keeps its space in the layout.
                    stripViewHolder.overlay.setVisibility(View.INVISIBLE);
                }
                stripViewHolder.checkbox.setChecked(mediaItem.selected);
                stripViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        if (!GalleryAdapter.this.locked) {
                            mediaItem.selected = !mediaItem.selected;
                            if (mediaItem.selected) {
                                GalleryAdapter.this.selectedItems.add(mediaItem);
                            } else {
                                GalleryAdapter.this.selectedItems.remove(mediaItem);
                            }
                            stripViewHolder.checkbox.setChecked(mediaItem.selected);
                            GalleryView gallery = GalleryAdapter.this.galleryView;
                            // Counts selected items across all of mediaItems rather than trusting
                            // selectedItems.size().
                            int i = 0;
                            Iterator<MediaItem> it = GalleryAdapter.this.mediaItems.iterator();
                            while (it.hasNext()) {
                                if (it.next().selected) {
                                    i++;
                                }
                            }
                            // With nothing selected the view returns to CAMERA state and control
                            // falls through to onItemUpdated(0, null).
                            if (i == 0) {
                                gallery.state = GalleryViewState.CAMERA;
                            } else if (mediaItem == null || mediaItem.mimeType == null || mediaItem.path == null) {
                                return;
                            } else {
                                // A newly selected item is reported with the count; a deselection
                                // falls through to the null call. For example, with three selected
                                // and one tapped off, the listener gets onItemUpdated(2, null).
                                gallery.state = GalleryViewState.GALLERY;
                                if (mediaItem.selected) {
                                    gallery.sendListener.onItemUpdated(i, mediaItem);
                                    return;
                                }
                            }
                            gallery.sendListener.onItemUpdated(i, null);
                        }
                    }
                });
                StringBuilder sb = new StringBuilder("fillMediaViewHolder(), mediaItems.indexOf(item)=");
                sb.append(this.mediaItems.indexOf(mediaItem));
                sb.append(", mediaItems.size()=");
                sb.append(this.mediaItems.size());
                // With at least 5 items, binding a position past size - 15 requests more from the
                // last item's dateModified + 1. For 40 items, positions 26 to 39 trigger it; below
                // 15 items every position does.
                if (this.mediaItems.size() >= 5 && this.mediaItems.indexOf(mediaItem) > this.mediaItems.size() - 15) {
                    MediaItem lastItem = this.mediaItems.get(this.mediaItems.size() - 1);
                    StringBuilder fetchMoreLog = new StringBuilder("fillMediaViewHolder(), fetch more, lastItem.dateModified=");
                    fetchMoreLog.append(lastItem.dateModified);
                    fetchMoreLog.append(1);
                    this.galleryView.loadMedia(lastItem.dateModified + 1);
                }
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // View types mirror item types: 0 inflates the button layout, 1 and 2 the strip layout,
        // and any other value throws a RuntimeException naming it.
        if (viewType == 0) {
            return new ButtonViewHolder(inflater.inflate(R.layout.gallery_button_item, viewGroup, false));
        }
        if (viewType == 1 || viewType == 2) {
            return new StripViewHolder(inflater.inflate(R.layout.gallery_strip_item, viewGroup, false));
        }
        StringBuilder sb = new StringBuilder("Illegal unknown item type: ");
        sb.append(viewType);
        throw new RuntimeException(sb.toString());
    }
}
