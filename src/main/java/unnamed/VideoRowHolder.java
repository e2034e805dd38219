package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

/**
 * View holder to display a video item.
 */
final class VideoRowHolder extends MessageRowHolder {
    ImageView video;
    /**
     * The type is passed through unchanged; the video image is looked up by id.
     */
    VideoRowHolder(int type, View view) {
        super(type, view);
        video = (ImageView) view.findViewById(R.id.video);
    }
}
