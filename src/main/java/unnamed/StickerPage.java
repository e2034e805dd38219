/*
 * Builds one pager page: a grid of stickers backed by a StickerAdapter, with the layout's empty
 * view shown when the list has no items.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.lanrodex.bobsled.R;

import java.util.ArrayList;

public final class StickerPage {
	public View view;
	public StickerAdapter adapter;
	
	public StickerPage(Context context, ArrayList<Sticker> stickers, StickerSelectionListener listener) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = layoutInflater.inflate(R.layout.sticker_gridview, null);
        View emptyView = this.view.findViewById(R.id.empty_view);
        GridView vp = (GridView) this.view.findViewById(R.id.sticker_gridview);
        // The adapter uses the list passed in, so page 0 sees changes StickerPagerAdapter makes to
        // its shared recents list.
        this.adapter = new StickerAdapter(context, stickers, listener);
        vp.setAdapter(this.adapter);
        vp.setEmptyView(emptyView);
	}	
}
