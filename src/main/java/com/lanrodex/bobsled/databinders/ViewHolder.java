/*
 * Holds public references to one list row's child views plus per-row values; the fields start as
 * null, -1, false or 0 until a caller assigns them.
 */
package com.lanrodex.bobsled.databinders;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder {
    public ImageView mAvathar = null;
    public ImageView mOnline = null;
    public TextView mName = null;
    public TextView mStatus = null;
    public ProgressBar mProgress = null;
    public CheckBox mCheckBox = null;
    public ImageView mIdentifier = null;

    public int type = -1;
    public boolean isTitle = false;
    public int position = 0;
    public short isFavorite = 0;
    public short isPhoneContact = 0;
}
