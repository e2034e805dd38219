package com.obnezo.app.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A chat list that also reports taps that hit no row, for example below the last message.
 */
public class MessagingListView extends ListView {

    /**
     * Told about a tap on the list that hit no row.
     */
    public interface OnNoItemClickListener {
        void onNoItemClick();
    }

    private OnNoItemClickListener noItemClickListener;
    private final GestureDetector gestureDetector;

    public MessagingListView(Context context) {
        this(context, null);
    }

    public MessagingListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public MessagingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only a tap, not the end of a scroll or fling, counts.
                if (noItemClickListener != null && pointToPosition((int) e.getX(), (int) e.getY()) == INVALID_POSITION) {
                    noItemClickListener.onNoItemClick();
                }
                return false;
            }
        });
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        this.noItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
