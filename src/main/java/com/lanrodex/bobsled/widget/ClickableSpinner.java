package com.lanrodex.bobsled.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.widget.Spinner;

/**
 * A Spinner that shows its adapter's selected row like any spinner, but hands a click to its
 * OnClickListener instead of opening the drop-down. Lets a screen pick the value elsewhere (e.g.
 * in a list activity) and then show it in the spinner. Without a listener it behaves like a
 * Spinner.
 */
public class ClickableSpinner extends Spinner {

    private OnClickListener mOnClickListener;

    public ClickableSpinner(Context context) {
        super(context);
    }

    public ClickableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * AdapterView refuses click listeners, so the listener is kept here and called from
     * performClick.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public boolean performClick() {
        if (mOnClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnClickListener.onClick(this);
            return true;
        }
        return super.performClick();
    }
}
