/*
 * Builds one pager page: an emoji grid with its adapter, plus an empty view that the grid shows
 * when the list has no items.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.lanrodex.bobsled.R;

import java.util.ArrayList;

public final class EmojiPage {
	public View view;
	public EmojiGridAdapter adapter;

	public EmojiPage(Context c, ArrayList<Emoji> emojis, EmojiListener l) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = inflater.inflate(R.layout.emoji_gridview, null);
		View emptyView = view.findViewById(R.id.empty_view);
		GridView gridView = (GridView) view.findViewById(R.id.emoji_gridview);
		this.adapter = new EmojiGridAdapter(c, emojis, l);
		gridView.setAdapter(adapter);
		// A page with no emojis, such as empty recents, shows the empty view instead of a blank
		// grid.
		gridView.setEmptyView(emptyView);
	}	
}
