/*
 * Shows a three-column keypad whose cells come from GridAdapter, with this view as their click
 * listener. A click takes the clicked view's id as a key index, sends the matching DTMF tone
 * through the SDK delegate and appends the key's symbol to the dialed string in the display
 * TextView. setDisplayTextView must be called before the first click.
 */
package com.lanrodex.bobsled.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrodex.bobsled.databinders.GridAdapter;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.util.ToneDialModel;
import com.lanrodex.service.vx_dtmf_type;

/**
 * GridView for the in-call dial pad. Each click sends the matching DTMF
 * tone and appends the digit to the display TextView.
 */
public class DialerGrid extends GridView implements View.OnClickListener {

    private TextView mTextView;

    ToneDialModel mToneDialModel;

    private ToneGenerator toneGenerator;

    /**
     * Parallel to mDtmfType: the same index names the same key in both, e.g. index 9 is "*" and
     * dtmf_star.
     */
    private final String[] mNumbers =
    { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };

	/**
	 * Grows by one symbol per click and is not reset anywhere in this class.
	 */
	private String mDialedNumer = "";

    private static final vx_dtmf_type[] mDtmfType = { vx_dtmf_type.dtmf_1,
        vx_dtmf_type.dtmf_2, vx_dtmf_type.dtmf_3, vx_dtmf_type.dtmf_4,
        vx_dtmf_type.dtmf_5, vx_dtmf_type.dtmf_6, vx_dtmf_type.dtmf_7,
        vx_dtmf_type.dtmf_8, vx_dtmf_type.dtmf_9, vx_dtmf_type.dtmf_star,
        vx_dtmf_type.dtmf_0, vx_dtmf_type.dtmf_pound };

    public DialerGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        /*
         * Set up the current dial sound
         */
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        mToneDialModel = new ToneDialModel();
        
        setNumColumns(3);
        setAdapter(new GridAdapter(getContext(), this));
    }

    @Override
    public void onClick(View v) {
        // The id must be a position from 0 to 11 to index both arrays.
        int pos = v.getId();
        SDKDelegate.getInstance().api.sendDtmfRequest(mDtmfType[pos]);

        displayNumber(pos);
    }

    public void setDisplayTextView(TextView textView) {
        mTextView = textView;
    }

    /**
     * Releases the tone generator.
     */
    public void clear() {
        // The generator is created only in init, so call this once, when the pad is no longer
        // needed.
        toneGenerator.release();
    }

    public void displayNumber(int position) {
        mDialedNumer += mNumbers[position];
        mTextView.setText(mDialedNumer);
    }
}
