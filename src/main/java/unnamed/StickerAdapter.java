/*
 * Grid adapter that shows each Sticker's asset image and reports taps on it to the listener it was
 * built with.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class StickerAdapter extends ArrayAdapter<Sticker> {

	StickerSelectionListener listener;
	
	public StickerAdapter(Context context, List<Sticker> items, StickerSelectionListener listener) {
		super(context, R.layout.sticker_item, items);
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		StickerGridViewHolder holder;
		// New rows store their ImageView in a StickerGridViewHolder tag so recycled rows skip the
		// lookup.
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.sticker_item, null);
			holder = new StickerGridViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.sticker_icon);
            convertView.setTag(holder);
		}
		final Sticker sticker = getItem(position);
		holder = (StickerGridViewHolder) convertView.getTag();
		// The asset is decoded only on first display and cached on the Sticker; if opening fails
		// the drawable stays null and the next binding tries again.
		if (sticker.drawable == null) {
			InputStream stream = null;
			try {
				stream = getContext().getAssets().open(sticker.path);
				Drawable drawable = Drawable.createFromStream(stream, null);
				sticker.drawable = drawable;
			} catch (IOException ex) {
				new StringBuilder().append("ex: ").append(ex.toString());
			}
			if (stream != null) {
		        try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		holder.icon.setImageDrawable(sticker.drawable);
		// A fresh listener is set on each binding, so a recycled row reports the sticker at its
		// current position.
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onStickerSelected(getItem(position));
			}
		});
		return convertView;
	}
}
