/*
 * Runs GalleryLoader.loadMedia off the main thread and merges the returned items into the loader's
 * GalleryAdapter. execute needs two Long values, the maximum count and then the date bound, or the
 * cast or indexing fails. On completion, unless the loader was cancelled, an item whose path is
 * already listed replaces that entry when not equal, new paths are appended, and then the whole
 * adapter is refreshed; loadTask is cleared on both completion and cancellation.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.camera.MediaItem;

import java.util.List;

public final class MediaLoadTask extends AsyncTask {
    private GalleryLoader owner;

    private MediaLoadTask(GalleryLoader galleryLoader) {
        this.owner = galleryLoader;
    }

    public MediaLoadTask(GalleryLoader galleryLoader, byte ignored) {
        this(galleryLoader);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        Long[] range = (Long[]) params;
        return this.owner.loadMedia(range[0].longValue(), range[1].longValue());
    }

    @Override
    protected final void onPostExecute(Object obj) {
        List<MediaItem> list = (List) obj;
        if (!this.owner.cancelled) {
            for (MediaItem mediaItem : list) {
                GalleryAdapter galleryAdapter = this.owner.adapter;
                int index = galleryAdapter.indexOfPath(mediaItem.path);
                if (index >= 0) {
                    if (!galleryAdapter.mediaItems.get(index).equals(mediaItem) && mediaItem != null) {
                        int replaceIndex = galleryAdapter.indexOfPath(mediaItem.path);
                        if (replaceIndex != -1) {
                            galleryAdapter.mediaItems.set(replaceIndex, mediaItem);
                        }
                    }
                } else if (mediaItem != null && galleryAdapter.indexOfPath(mediaItem.path) == -1) {
                    galleryAdapter.mediaItems.add(mediaItem);
                    // The lookup finds the entry just appended, so this reports the last position.
                    galleryAdapter.notifyItemInserted(galleryAdapter.indexOfPath(mediaItem.path));
                }
            }
            this.owner.adapter.notifyDataSetChanged();
        }
        this.owner.loadTask = null;
    }

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final void onCancelled() {
        this.owner.loadTask = null;
    }
}
