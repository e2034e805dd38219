/*
 * Supplies the six emoji pages of the picker pager and keeps the recently used list. Page 0 shows
 * recents, read from a comma-separated preference and matched against the category maps that
 * MainActivity loads on demand. Pages 1 to 5 show those categories. A tap on any page comes back
 * here: a new emoji goes to the front of the recents, the list is saved and page 0 refreshed, then
 * the emoji is forwarded to the fragment's listener. Built pages stay cached by position until the
 * pager destroys them.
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
import java.util.Collection;
import java.util.LinkedHashMap;

final class EmojiPagerAdapter extends PagerAdapter implements EmojiListener,
		PagerCallbacks {

	/**
	 * Cache indexed by pager position; a null slot makes the next instantiateItem build the page
	 * again.
	 */
	private EmojiPage[] pages = new EmojiPage[6];
	/**
	 * Backing list of the recents page's adapter. It is refilled in place rather than replaced, so
	 * that adapter keeps seeing it.
	 */
	private ArrayList<Emoji> recentEmojis = new ArrayList<Emoji>();
	private Context context;
	private EmojiFragment fragment;

	public EmojiPagerAdapter(Context c, EmojiFragment f) {
		super();
		this.context = c;
		this.fragment = f;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// Clearing the slot makes the page rebuild on return, so recents are read again then.
		pages[position] = null;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		EmojiPage page = pages[position];
		if (page == null) {
			if (position == 0) {
				recentEmojis.clear();
				recentEmojis.addAll(getRecentEmojis());
	       		page = new EmojiPage(context, recentEmojis , this);
			} else {
				Collection<Emoji> emojis;
				switch (position) {
				case 0:
					emojis = new LinkedHashMap<String, Emoji>().values();
					break;
				case 1:
					// The category map is loaded only while its static field is still null.
					if (MainActivity.emojis1 == null) MainActivity.loadEmojis(1);
					emojis = MainActivity.emojis1.values();
					break;
				case 2:
					if (MainActivity.emojis2 == null) MainActivity.loadEmojis(2);
					emojis = MainActivity.emojis2.values();
					break;
				case 3:
					if (MainActivity.emojis3 == null) MainActivity.loadEmojis(3);
					emojis = MainActivity.emojis3.values();
					break;
				case 4:
					if (MainActivity.emojis4 == null) MainActivity.loadEmojis(4);
					emojis = MainActivity.emojis4.values();
					break;
				case 5:
					if (MainActivity.emojis5 == null) MainActivity.loadEmojis(5);
					emojis = MainActivity.emojis5.values();
					break;
				default:
					emojis = null;
					break;
				}
				// The map's values are copied, in iteration order, into a new list for the page's
				// adapter.
				ArrayList<Emoji> values = new ArrayList<Emoji>(
						emojis);
	       		page = new EmojiPage(context, values, this);
			}
	       	pages[position] = page;
		}
		container.addView(page.view);
		return page.view;
	}

	@Override
	public final int getCount() {
		return 6;
	}

	@Override
	public final boolean isViewFromObject(View v, Object o) {
		return v == o;
	}

	@Override
	public final int getPageIcon(int position) {
		switch (position) {
		case 0: return R.drawable.emojis0;
		case 1: return R.drawable.emojis1;
		case 2: return R.drawable.emojis2;
		case 3: return R.drawable.emojis3;
		case 4: return R.drawable.emojis4;
		case 5: return R.drawable.emojis5;
		}
		// -1 for any position outside 0 to 5.
		return -1;
	}

	@Override
	public final void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Refills the same list the page-0 grid adapter holds, so notifying that adapter is enough
		// to show the change.
		recentEmojis.clear();
		recentEmojis.addAll(getRecentEmojis());
		if (pages[0] == null) {
			pages[0] = new EmojiPage(context, recentEmojis, this);
		} else {
			pages[0].adapter.notifyDataSetChanged(); 
		}
	}

	/* Reads the recent emoji codes from the saved preferences and looks each one up
	 * in the emoji categories; a code that is not found is skipped.
	 */
	public final ArrayList<Emoji> getRecentEmojis() {
		String emojiCodes = MainActivity.getPreference(context, "recentemojis", "");
		ArrayList<Emoji> result = new ArrayList<Emoji>();
		if (!TextUtils.isEmpty(emojiCodes)) {
			String[] codes = TextUtils.split(emojiCodes, ",");
			for (final String code: codes) {
				Emoji emoji = null;
				// Categories are searched from 1 to 5 and the first match wins. A later category
				// is loaded only when the code is absent from every earlier one.
				MainActivity.ensureEmojisLoaded(1);
				if (MainActivity.emojis1.containsKey(code)) emoji = MainActivity.emojis1.get(code);
				else {
					MainActivity.ensureEmojisLoaded(2);
					if (MainActivity.emojis2.containsKey(code)) emoji = MainActivity.emojis2.get(code);
					else {
						MainActivity.ensureEmojisLoaded(3);
						if (MainActivity.emojis3.containsKey(code)) emoji = MainActivity.emojis3.get(code);
						else {
							MainActivity.ensureEmojisLoaded(4);
							if (MainActivity.emojis4.containsKey(code)) emoji = MainActivity.emojis4.get(code);
							else {
								MainActivity.ensureEmojisLoaded(5);
								if (MainActivity.emojis5.containsKey(code)) emoji = MainActivity.emojis5.get(code);
							}
						}
					}
				}
				if (emoji != null) result.add(emoji);
			}
		}
		return result;
	}

	@Override
	public final void onEmojiSelected(final Emoji emoji) {
		ArrayList<Emoji> recentEmojis = getRecentEmojis();
		// Equality uses the resource id. An emoji already in the recents keeps its place and
		// nothing is saved, e.g. picking the third recent again leaves the order unchanged.
		if (!recentEmojis.contains(emoji)) {
			recentEmojis.add(0, emoji);
			// Holds at most 42 entries: adding a 43rd at the front drops the last one.
			if (recentEmojis.size() > 42) {
				recentEmojis.remove(recentEmojis.size() - 1);
			}
			// Saved as the emojis' Unicode strings joined by commas, the form that getRecentEmojis
			// splits and looks up.
			MainActivity.putPreference(context, "recentemojis", recentEmojis.size() == 0 ? "" : TextUtils.join(
					",", new ArrayList<String>() {
						{
							for (Emoji emoji : recentEmojis) {
								add(emoji.getUnicode());
							}
						}
					}));
			notifyDataSetChanged();
		}
		if (fragment.listener != null) {
			fragment.listener.onEmojiSelected(emoji);
		}
	}

	@Override
	public final void onBackspace() { }

}
