/*
 * Measures the image so its width follows its resolved height, except when the parent fixes the
 * width exactly; then the superclass measurement stays.
 */
package com.obnezo.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose width follows its height unless the width is exact. */
public class SquareByHeightImageView extends ImageView {

    public SquareByHeightImageView(Context context) {
        super(context);
    }

    public SquareByHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareByHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredHeight = resolveSize(MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec);
        // The height's size is resolved against the width spec. With height exactly 120 and width
        // at most 100, the result is 100 by 120. With an unspecified width, it is 120 by 120.
        int measuredWidth = resolveSize(MeasureSpec.getSize(heightMeasureSpec), widthMeasureSpec);

        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(measuredWidth, measuredHeight);
        }

    }
}
