/*
 * Keeps a TabSliderBar in step with a ViewPager. Scrolling moves the bar's indicator and tab
 * strip, the idle state snaps the strip to the current page, and a selection restyles the tabs.
 * Each event is then passed on to the bar's own listener when one is set.
 */
package unnamed;

import android.support.v4.view.ViewPager;

import com.obnezo.app.util.TabSliderBar;

/**
 * Keeps the tab slider in step with the view pager and forwards
 * page events to the bar's listener.
 */
public final class TabSliderPageListener implements ViewPager.OnPageChangeListener {
    private TabSliderBar tabSliderBar;

    private TabSliderPageListener(final TabSliderBar tabSliderBar) {
        this.tabSliderBar = tabSliderBar;
    }

    public TabSliderPageListener(final TabSliderBar tabSliderBar, final byte unused) {
        this(tabSliderBar);
    }

    @Override
    public void onPageScrolled(final int position,
                               final float positionOffset,
                               final int positionOffsetPixels) {

        TabSliderBar.setCurrentPosition(tabSliderBar, position);
        TabSliderBar.setCurrentPositionOffset(tabSliderBar, positionOffset);
        // The strip scrolls by the scrolled fraction of the current tab's width: a 200 px tab at
        // offset 0.25 passes an offset of 50 to scrollToChild.
        TabSliderBar.scrollToChild(tabSliderBar,
                position,
                (int) (TabSliderBar.getTabsContainer(tabSliderBar).getChildAt(position).getWidth() * positionOffset));
        // Redraws the bar so the indicator follows the new position and offset.
        tabSliderBar.invalidate();
        if (tabSliderBar.listener != null) {
            tabSliderBar.listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // When scrolling stops, the strip is realigned to the current page with no partial
            // offset.
            TabSliderBar.scrollToChild(tabSliderBar, TabSliderBar.getPager(tabSliderBar).getCurrentItem(), 0);
        }

        if (tabSliderBar.listener != null) {
            tabSliderBar.listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        TabSliderBar.updateTabStyles(tabSliderBar);

        if (tabSliderBar.listener != null) {
            tabSliderBar.listener.onPageSelected(position);
        }
    }

}
