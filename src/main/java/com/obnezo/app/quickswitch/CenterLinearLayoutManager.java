/*
 * Measures a RecyclerView whose size is not fixed in both directions by treating its items as laid
 * out side by side. onMeasure walks the adapter items and measures each child against a zero-width
 * unspecified parent and the available height. It adds up their widths until the width limit is
 * reached and takes the height from the first item only. The last measured item size is cached in
 * measuredSizes and reused for items that are not measured, and setOrientation clears that cache.
 * markInsetsDirty is called around each child measurement so decoration insets are recomputed.
 */
package com.obnezo.app.quickswitch;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

public class CenterLinearLayoutManager extends LinearLayoutManager {

    /**
     * Width and height of the most recently measured item, margins included, kept across measure
     * passes; both zero means nothing is cached yet.
     */
    private final int[] measuredSizes = new int[]{0, 0};
    /**
     * When true, no child view is fetched or measured and every item counts with the cached size.
     */
    public boolean skipMeasure;

    /**
     * Item width assumed before any item has been measured; the cached height then starts as the
     * available height.
     */
    public int defaultItemSize = 100;

    private final Rect decorationInsets = new Rect();
    /**
     * Reflective handle to the insets-dirty flag of RecyclerView.LayoutParams, looked up once and
     * shared by all instances.
     */
    private static Field insetsDirtyField = null;
    private static boolean canAccessInsets = true;

    public CenterLinearLayoutManager(Context context) {
        super(context);
    }

    public CenterLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
            int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        boolean widthLimited = widthMode != View.MeasureSpec.UNSPECIFIED;
        boolean heightLimited = heightMode != View.MeasureSpec.UNSPECIFIED;
        boolean widthExact = widthMode == View.MeasureSpec.EXACTLY;
        boolean heightExact = heightMode == View.MeasureSpec.EXACTLY;

        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // With both dimensions fixed the children cannot change the result, so the standard
        // measurement is used.
        if (widthExact && heightExact) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        int width = 0;
        int height = 0;
        if (measuredSizes[0] == 0 && measuredSizes[1] == 0) {
            measuredSizes[0] = defaultItemSize;
            measuredSizes[1] = heightSize;
        }

        // Empties the recycler's scrap and cached views before views are fetched one by one for
        // measuring.
        recycler.clear();
        int stateItemCount = state.getItemCount();
        int adapterItemCount = getItemCount();
        int firstItemHeight = 0;
        for (int i = 0; i < adapterItemCount; i++) {
            // Items past the state's count, or all items when skipMeasure is set, are not fetched;
            // they still add the cached width below.
            if (!skipMeasure && i < stateItemCount) {
                int[] ds = measuredSizes;
                View view = recycler.getViewForPosition(i);
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                int hPadding = getPaddingLeft() + getPaddingRight();
                int vPadding = getPaddingTop() + getPaddingBottom();
                int hMargin = p.leftMargin + p.rightMargin;
                int vMargin = p.topMargin + p.bottomMargin;

                // Forces the insets to be recomputed for a view that may carry insets cached from
                // an earlier layout.
                markInsetsDirty(p);

                calculateItemDecorationsForChild(view, decorationInsets);
                int hDecoration =
                        getRightDecorationWidth(view) + getLeftDecorationWidth(view);
                int vDecoration =
                        getTopDecorationHeight(view) + getBottomDecorationHeight(view);

                // Passing the unspecified spec as parent size gives a parent width of zero, so the
                // child width comes from its own layout params; the height is bounded by
                // heightSize minus padding, margins and decorations.
                int childWidthSpec = getChildMeasureSpec(unspecified,
                        hPadding + hMargin + hDecoration,
                        p.width, canScrollHorizontally());
                int childHeightSpec = getChildMeasureSpec(heightSize,
                        vPadding + vMargin + vDecoration,
                        p.height, canScrollVertically());

                view.measure(childWidthSpec, childHeightSpec);

                ds[0] = getDecoratedMeasuredWidth(view) + p.leftMargin + p.rightMargin;
                ds[1] = getDecoratedMeasuredHeight(view) + p.bottomMargin + p.topMargin;

                // Marks the insets dirty again so the next real layout does not reuse the ones
                // computed here.
                markInsetsDirty(p);
                recycler.recycleView(view);
            }
            // Example: defaultItemSize 100, skipMeasure set, AT_MOST width 350: the sum runs 100,
            // 200, 300, 400 and stops at the fourth item, then with zero padding it is clamped to
            // 350.
            width += measuredSizes[0];
            if (i == 0) {
                firstItemHeight = measuredSizes[1];
            }
            if (widthLimited && (width >= widthSize)) {
                break;
            }
        }

        if (!widthExact) {
            width += getPaddingLeft() + getPaddingRight();
            if (widthLimited) {
                width = Math.min(width, widthSize);
            }
        } else {
            width = widthSize;
        }
        if (heightExact) {
            height = heightSize;
        } else {
            // Only the first item's height counts, plus vertical padding, clamped to heightSize in
            // AT_MOST mode.
            height = getPaddingTop() + getPaddingBottom() + firstItemHeight;
            if (heightLimited) {
                height = Math.min(height, heightSize);
            }
        }
        setMeasuredDimension(width, height);
    }

    // Forces RecyclerView to recompute the decoration insets of the child
    private static void markInsetsDirty(RecyclerView.LayoutParams p) {
        if (canAccessInsets) {
            // On NoSuchFieldException or IllegalAccessException the flag stays unset and the view
            // keeps its cached insets.
            try {
                if (insetsDirtyField == null) {
                    insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                    insetsDirtyField.setAccessible(true);
                }
                insetsDirtyField.set(p, true);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Ignored
            }
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // The super constructor calls this before measuredSizes is assigned.
        if (measuredSizes != null && getOrientation() != orientation) {
            // A change of orientation makes the cached size meaningless, so it is cleared and the
            // next measure pass starts from defaultItemSize.
            measuredSizes[0] = 0;
            measuredSizes[1] = 0;
        }
        super.setOrientation(orientation);
    }
}
