/*
 * Fragment hosting the sticker pager and its tab bar; its height comes from the hosting ChatHost,
 * and sticker taps reach listener through StickerPagerAdapter.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obnezo.app.util.TabSliderBar;
import com.lanrodex.bobsled.R;

public final class StickerFragment extends Fragment {

    private ChatHost activity;
    private StickerPagerAdapter adapter;

    /**
     * Set by whoever uses this fragment; selections are forwarded only when it is non-null.
     */
    public StickerSelectionListener listener;
    private ViewPager viewPager;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ChatHost, or this cast throws; onCreateView depends on
        // it being set here first.
        this.activity = (ChatHost) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.adapter = new StickerPagerAdapter(getActivity(), this);
        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        viewPager.setAdapter(this.adapter);
        // With no recent stickers saved, the pager opens on the first sticker set instead of the
        // empty recents page 0.
        if (this.adapter.loadRecentStickers().size() == 0) {
            viewPager.setCurrentItem(1);
        }

        TabSliderBar bar = (TabSliderBar) getView().findViewById(R.id.tabslider);
        bar.setViewPager(viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sticker_fragment, container, false);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.fragment_layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Layout height in pixels from the host's getTotalCount, while the width fills the parent.
        params.height = this.activity.getTotalCount();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        return view;
    }
}
