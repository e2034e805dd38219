/*
 * Chat row holder for place messages that runs the shared setup, then keeps the place image view
 * found by its place id.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

/**
 * View holder to display a place item.
 */
final class PlaceRowHolder extends ChatMessageHolder {
    ImageView placeImage;
    PlaceRowHolder(int type, View view, boolean streaming) {
        super(type, view, streaming);
        placeImage = (ImageView) view.findViewById(R.id.place);
    }
}
