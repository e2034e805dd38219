/*
 * Single callback that receives a chosen MediaItem.
 */
package unnamed;

import com.obnezo.app.camera.MediaItem;

public interface MediaItemListener {
    void onMediaItemSelected(MediaItem mediaItem);
}
