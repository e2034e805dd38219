package com.obnezo.poppers.sdk.ui;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DrawerLayout} that will not intercept touch events in specified child views. When a touch
 * occurs in one of the views set by {@link PoppersDrawerLayout#setInterceptChildId(int)}, the event
 * will not be intercepted by the {@link DrawerLayout}, otherwise it will work as usual. This
 * lets children such as a list handle the touch event themselves.
 */
public class PoppersDrawerLayout extends DrawerLayout {
    private static final String LOG_PREFIX = "pop_" + PoppersDrawerLayout.class.getSimpleName();

    ///////////////////////////////////////////////////////////////////////////
    // Local variables
    ///////////////////////////////////////////////////////////////////////////

    private List<Integer> interceptChildIds = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public PoppersDrawerLayout(Context context) {
        super(context);
    }

    public PoppersDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PoppersDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Adds the id of a child view whose touch events the drawer will not intercept. If multiple
     * views are set, touch events on any of them will not be intercepted. Ids that are not positive
     * are ignored.
     *
     * @param id  The id of the child view.
     */
    public void setInterceptChildId(@IdRes int id) {
        // Ids of zero or less, such as View.NO_ID, are skipped. Duplicates are kept, and no id is
        // ever removed.
        if (id > 0) interceptChildIds.add(id);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Override DrawerLayout
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        for (Integer id : interceptChildIds) {
            // Ids with no matching view in this layout are skipped.
            View view = findViewById(id);
            if (view == null) continue;

            // Raw coordinates are screen-relative, matching getLocationOnScreen; getX/getY would
            // be relative to this layout.
            int downX = (int) event.getRawX();
            int downY = (int) event.getRawY();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int width = view.getWidth();
            int height = view.getHeight();
            // Every event of a gesture is tested, not only the down event. Edges are inclusive:
            // with left 100 and width 50, x from 100 to 150 stays with the child.
            if (downX >= left && downX <= left + width && downY >= top && downY <= top + height) return false;// Do not intercept touch event
        }
        // Touches outside every listed view get the normal drawer handling.
        return super.onInterceptTouchEvent(event);
    }
}
