package unnamed;

import com.obnezo.app.camera.MediaItem;

public interface GalleryListener {
    /**
     * size is the number of selected items, and mediaItem may be null.
     */
    void onItemUpdated(int size, MediaItem mediaItem);

    void onLoadingChanged(boolean loading);
}
