/*
 * Row holder for place rows (view types 9 and 10); it caches the ImageView with id place.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class PlaceHolder extends MessageRowHolder {
	ImageView place;

	PlaceHolder(int viewType, View view) {
		super(viewType, view);
		this.place = ((ImageView)view.findViewById(R.id.place));
	}
}
