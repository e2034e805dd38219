/*
 * Pager adapter for the six sticker pages: page 0 lists recently used stickers stored through
 * MainActivity under "recentstickers", and pages 1 to 5 list numbered PNG assets built from
 * stickerPrefixes and stickerCounts. Built pages are cached in pages until the pager destroys
 * them. Selections from any page come back through onStickerSelected, which records the sticker in
 * the recents string, refreshes page 0 through notifyDataSetChanged and forwards the sticker to
 * the fragment's listener.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

final class StickerPagerAdapter extends PagerAdapter implements StickerSelectionListener, PagerCallbacks {
	
	private Context context;
	
	private StickerFragment fragment;
	
	private StickerPage[] pages;
	
	/**
	 * Shared with page 0's adapter and refilled in place, never replaced, so that adapter keeps
	 * seeing the current recents.
	 */
	private ArrayList<Sticker> recentStickers = new ArrayList<Sticker>();
	
	/**
	 * Entry 0 and count -1 belong to the recents page and are never used to build paths.
	 */
	private static final String[] stickerPrefixes = {
		"_recent_stickers_place_holder_", "stickers/bird/bird_", "stickers/cats/cat_0", "stickers/cute/cute_0", "stickers/emotions/emotion_0",
		"stickers/foods/foods_drinks_0"
		};
	
	private static final int[] stickerCounts = {
		-1, 62, 12, 24, 27, 24
		};
	
	public StickerPagerAdapter(Context context, StickerFragment fragment) {
		// Six pages, matching the six entries of stickerPrefixes and stickerCounts and the six
		// cases in getPageIcon; all four must change together.
		this.pages = new StickerPage[6];
		this.context = context;
		this.fragment = fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// Clearing the slot makes instantiateItem rebuild the page the next time it is shown.
		this.pages[position] = null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		StickerPage page = this.pages[position];
		if (page == null) {
			ArrayList<Sticker> stickers = new ArrayList<Sticker>();
			if (position == 0) {
				recentStickers.clear();
				recentStickers.addAll(loadRecentStickers());
				page = new StickerPage(this.context, recentStickers, this);
			} else {
				String path = stickerPrefixes[position];
				// Paths are the prefix plus a three-digit number counting from 1: position 1 with
				// i = 7 gives stickers/bird/bird_007.png.
				for (int i=1; i<=stickerCounts[position]; i++) {
					String num = String.format("%03d", i);
					Sticker sticker = new Sticker(path + num + ".png", "image/png");
					stickers.add(sticker);
				}
				page = new StickerPage(this.context, stickers, this);
			}
			this.pages[position] = page;
		}
		container.addView(page.view);
		return page.view;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getPageIcon(int p) {
		switch (p) {
			case 0:
				 return R.drawable.stickers0;
	        case 1:
	            return R.drawable.stickers1;

	        case 2:
	            return R.drawable.stickers2;

	        case 3:
	        	return R.drawable.stickers3;
	        	
	        case 4:
	        	return R.drawable.stickers4;

	        case 5:
	        	return R.drawable.stickers5;
	        	
	        default:
	            return -1;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		recentStickers.clear();
		recentStickers.addAll(loadRecentStickers());
		// When page 0 is not built yet it is created here, and its view is added to the container
		// only when instantiateItem runs for position 0.
		if (pages[0] == null) {
			pages[0] = new StickerPage(this.context, recentStickers, this);
		} else {
			pages[0].adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStickerSelected(Sticker sticker) {
		ArrayList<Sticker> recentStickers = loadRecentStickers();
		// Stickers already in recents keep their place and are not moved to the front; equality is
		// by path.
		if (!recentStickers.contains(sticker)) {
			// add to 0 pos
			recentStickers.add(0, sticker);
			// store max of 8
			if (recentStickers.size() > 8) {
				recentStickers.remove(recentStickers.size() - 1);
			}
			// save list
			String encoded;
			if (recentStickers.size() == 0) {
				encoded = "";
			} else {
				List<String> entries = new ArrayList<String>();
				for (Sticker recent : recentStickers) {
					// Each entry is path,mimeType and entries are space separated, so paths must
					// contain no spaces or commas for loadRecentStickers to read them back.
					entries.add(recent.path + "," + recent.mimeType);
				}
				encoded = TextUtils.join(" ", entries);
			}
			MainActivity.putString(context, "recentstickers", encoded);
			// refresh
			notifyDataSetChanged();
		}
		if (fragment.listener != null) {
			fragment.listener.onStickerSelected(sticker);
		}
	}
	
	public ArrayList<Sticker> loadRecentStickers() {
		String encoded = MainActivity.getString(context, "recentstickers", "");
		ArrayList<Sticker> recentStickers = new ArrayList<Sticker>();
		// An empty stored string gives an empty list; each token is split into path and mimeType.
		if (!TextUtils.isEmpty(encoded)) {
			String[] tokens = TextUtils.split(encoded, " ");
			for (int i=0; i<tokens.length; i++) {
				String[] pieces = TextUtils.split(tokens[i], ",");
				recentStickers.add(new Sticker(pieces[0], pieces[1]));
			}
		}
		return recentStickers;
	}
}
