/*
 * Fills an emoji grid with one image per emoji and reports each tapped emoji to a listener.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

import java.util.List;

public final class EmojiGridAdapter extends ArrayAdapter<Emoji> {

	EmojiListener listener;

	public EmojiGridAdapter(Context context, List<Emoji> emojis, EmojiListener listener) {
		super(context, R.layout.emoji_item, emojis);
		this.listener = listener;
	}

	@Override
	public final View getView(final int position, View view, ViewGroup parent) {
		EmojiViewHolder viewHolder = null;
		if (view == null) {
			view = View.inflate(getContext(),  R.layout.emoji_item, null);
			viewHolder = new EmojiViewHolder();
			viewHolder.icon = (ImageView) view.findViewById(R.id.emoji_icon);			 
			view.setTag(viewHolder);
		}
		Emoji emoji = getItem(position);

		// The holder is read from the tag on every call, which covers both newly inflated and
		// recycled views.
		viewHolder = (EmojiViewHolder) view.getTag();
		viewHolder.icon.setImageResource(emoji.resourceId);
		// The listener is replaced on each bind, so a recycled icon reports the emoji at its
		// current position, not the one it first showed.
		viewHolder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				listener.onEmojiSelected(getItem(position));
			}
		});
		return view;
	}
}
