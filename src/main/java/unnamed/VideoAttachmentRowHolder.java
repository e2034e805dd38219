/*
 * Chat row holder for video messages that runs the shared setup, then keeps the video ImageView
 * found by its video id.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

/**
 * View holder for a video item.
 */
final class VideoAttachmentRowHolder extends ChatMessageHolder {
    ImageView video;
    VideoAttachmentRowHolder(int type, View view, boolean streaming) {
        super(type, view, streaming);
        video = (ImageView) view.findViewById(R.id.video);
    }
}
