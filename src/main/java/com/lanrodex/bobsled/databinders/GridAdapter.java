package com.lanrodex.bobsled.databinders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.lanrodex.bobsled.R;

/**
 * The twelve keys of the in-call dial pad, in the order 1-9, *, 0, #. Each key's view id is its
 * position, which the click listener uses as the index of the key.
 */
public class GridAdapter extends BaseAdapter {

    private static final String[] KEYS =
    { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };

    private final LayoutInflater mInflater;
    private final View.OnClickListener mOnClickListener;

    public GridAdapter(Context context, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mOnClickListener = listener;
    }

    @Override
    public int getCount() {
        return KEYS.length;
    }

    @Override
    public Object getItem(int position) {
        return KEYS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Button key = (Button) convertView;
        if (key == null) {
            key = (Button) mInflater.inflate(R.layout.dialer_grid_key, parent, false);
        }

        // Set on every bind, because the grid may hand back a key of another position.
        key.setId(position);
        key.setText(KEYS[position]);
        key.setOnClickListener(mOnClickListener);

        return key;
    }
}
