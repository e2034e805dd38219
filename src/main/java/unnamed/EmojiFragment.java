/*
 * Hosts the emoji picker: a pager of emoji pages with a tab slider and a backspace button. The
 * host activity must implement ChatHost; onCreateView takes the layout height from it.
 * onActivityCreated builds the pager adapter, opens on the second page when no recents exist, and
 * ties the slider to the pager. Picks and backspace taps reach whoever set the public listener.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obnezo.app.util.TabSliderBar;
import com.lanrodex.bobsled.R;

/**
 * A fragment for selection of emoji, showing the emoji pages with a tab slider and a backspace button.
 */
public final class EmojiFragment extends Fragment {
	private ChatHost host;
	private EmojiPagerAdapter adapter;
	private ViewPager viewPager;
	/**
	 * Set by the owner after creation; the pager adapter forwards picks to it and the backspace
	 * button calls it.
	 */
	public EmojiListener listener;

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (ChatHost) activity;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new EmojiPagerAdapter(getActivity(), this);
		viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		// Page 0 holds the recents, so with none saved the pager opens on page 1 rather than an
		// empty page.
		if (adapter.getRecentEmojis().size() == 0) viewPager.setCurrentItem(1);
		TabSliderBar slider = (TabSliderBar) getView().findViewById(
				R.id.tabslider);
		slider.setViewPager(viewPager);

		((ImageButton) getView().findViewById(R.id.backspace))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// The listener may not have been set yet; the tap is ignored then.
						if (listener != null) listener.onBackspace();
					}
				});
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.emoji_fragment, container, false);
		final LinearLayout fr = (LinearLayout) view.findViewById(R.id.fragment_layout);
		final ViewGroup.LayoutParams fragP = fr.getLayoutParams();
		// Reads host, so onAttach must have run before this.
		fragP.height = host.getTotalCount();
		return view;
	}
}
