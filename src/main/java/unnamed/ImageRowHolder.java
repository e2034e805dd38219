/*
 * Chat row holder for image messages that runs the shared setup, then keeps the row's ImageView
 * found by its image id.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class ImageRowHolder extends ChatMessageHolder {
    ImageView image;
    ImageRowHolder(int type, View view, boolean streaming) {
        super(type, view, streaming);
        image = (ImageView) view.findViewById(R.id.image);
    }
}
