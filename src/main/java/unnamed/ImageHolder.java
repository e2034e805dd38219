/*
 * Row holder for image rows (view types 2 and 3); it caches the ImageView with id image at
 * construction.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class ImageHolder extends MessageRowHolder {
    ImageView image;

    ImageHolder(int viewType, View view) {
        super(viewType, view);
        this.image = (ImageView) view.findViewById(R.id.image);
    }
}
