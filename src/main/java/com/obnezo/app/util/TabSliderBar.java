package com.obnezo.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import unnamed.PagerCallbacks;
import unnamed.TabSliderPageListener;

/**
 * A row of icon tabs over a ViewPager, one tab per page, with a line under the current tab that
 * follows the pager while it scrolls. The icons come from the adapter when it is a
 * PagerCallbacks. TabSliderPageListener keeps the bar in step with the pager.
 */
public class TabSliderBar extends HorizontalScrollView {

    /** Also told about the pager's page events, after the bar */
    public ViewPager.OnPageChangeListener listener;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint;
    private final int indicatorHeight;
    /** A tab scrolled to stays this far from the left edge, so the one before it shows */
    private final int scrollOffset;
    private ViewPager pager;
    private int currentPosition;
    private float currentPositionOffset;
    private int lastScrollX;

    public TabSliderBar(Context context) {
        this(context, null);
    }

    public TabSliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabSliderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(0xFF666666);
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new TabSliderPageListener(this, (byte) 0));
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            final int position = i;
            ImageButton tab = new ImageButton(getContext());
            tab.setBackgroundColor(0);
            tab.setFocusable(true);
            if (adapter instanceof PagerCallbacks) {
                int icon = ((PagerCallbacks) adapter).getPageIcon(i);
                if (icon != -1) {
                    tab.setImageResource(icon);
                }
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabSliderBar.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        currentPosition = pager.getCurrentItem();
        updateTabStyles(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabsContainer.getChildCount() == 0) {
            return;
        }
        // The line lies under the current tab and slides toward the next one by the offset.
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        int height = getHeight();
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
    }

    public static void setCurrentPosition(TabSliderBar bar, int position) {
        bar.currentPosition = position;
    }

    public static void setCurrentPositionOffset(TabSliderBar bar, float offset) {
        bar.currentPositionOffset = offset;
    }

    public static LinearLayout getTabsContainer(TabSliderBar bar) {
        return bar.tabsContainer;
    }

    public static ViewPager getPager(TabSliderBar bar) {
        return bar.pager;
    }

    /**
     * Scrolls the bar so the tab at position, moved by offset pixels, is in sight.
     */
    public static void scrollToChild(TabSliderBar bar, int position, int offset) {
        if (bar.tabsContainer.getChildCount() == 0) {
            return;
        }
        int newScrollX = bar.tabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= bar.scrollOffset;
        }
        if (newScrollX != bar.lastScrollX) {
            bar.lastScrollX = newScrollX;
            bar.scrollTo(newScrollX, 0);
        }
    }

    /**
     * Marks the tab of the pager's current page as selected.
     */
    public static void updateTabStyles(TabSliderBar bar) {
        int current = bar.pager != null ? bar.pager.getCurrentItem() : 0;
        for (int i = 0; i < bar.tabsContainer.getChildCount(); i++) {
            bar.tabsContainer.getChildAt(i).setSelected(i == current);
        }
    }
}
