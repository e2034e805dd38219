/*
 * Keeps the untruncated text and shows a copy cut with a trailing ellipsis so it fits the view's
 * width times its line limit. The limit comes from the maxLines attribute or from setMaxLines.
 * Each width change re-runs setText on the saved text, so the shown string is derived from the
 * full text, never from an earlier truncation.
 */
package com.obnezo.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class EllipsizedTextView extends TextView {

    private int ellipsizeLines;

    private CharSequence fullText;

    public EllipsizedTextView(final Context context) {
        this(context, null, 0);
    }

    public EllipsizedTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EllipsizedTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines }, defStyleAttr, 0);
        // Defaults to one line when maxLines is not set.
        ellipsizeLines = a.getInteger(0, 1);
        a.recycle();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        if (text == null) {
            text = "";
        }
        fullText = text;

        // Nothing is truncated until the view has a width. The 100-line cap keeps width * lines
        // from overflowing int when maxLines is huge, such as Integer.MAX_VALUE.
        if (getWidth() != 0 && ellipsizeLines <= 100) {

            // The line budget is treated as one long line: a 300 px view with 2 lines allows 600
            // px of text.
            CharSequence ellipsizedText = TextUtils.ellipsize(text, getPaint(), getWidth() * ellipsizeLines, TextUtils.TruncateAt.END,
                    false, null);

            super.setText(ellipsizedText, type);
            return;
        }

        super.setText(text, type);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w > 0 && oldw != w) {
            // re-ellipsize the text for the new width
            setText(fullText);
        }

    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        ellipsizeLines = maxlines;
    }
}
