/*
 * Wraps a CursorAdapter so that each cursor row takes two list positions. The even slot is a
 * section header or an empty placeholder, and the odd slot after it is rendered by the wrapped
 * adapter. Sections come from an AlphabetIndexer built over a named column each time a cursor is
 * swapped in, and header rows show the label of their cursor row's section. Position maths
 * converts between the doubled list positions and cursor indexes, and covertPosition offers the
 * same conversion to the context menu. Data-set observers are registered on the wrapped adapter,
 * so its change notifications reach the list directly.
 */
package com.lanrodex.bobsled.databinders;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.contactaction.context.ContextMenu;

/**
 * Sectional list based on the contact adapter
 */
public class SectionedCursorAdapter extends BaseAdapter implements ContextMenu.ListViewPositionConverter {

    /**
     * View types are also the ListView's recycling buckets. VIEW_TYPE_COUNT must match the number
     * of types so a header is never handed a contact view as convertView.
     */
    private static final int VIEW_TYPE_SECTION_HEADER = 0;
    private static final int VIEW_TYPE_SECTION_PLACEHOLDER = 1;
    private static final int VIEW_TYPE_CONTACT = 2;
    private static final int VIEW_TYPE_COUNT = 3;

    private final LayoutInflater mInflater;

    private final CursorAdapter mAdapter;

    /**
     * Rebuilt on every swapCursor and set by the constructor, so it is never null afterwards.
     */
    private AlphabetIndexer mSectionIndexer;

    private final String mIndexedColumnName;
    private final String mAlphabet;

    public SectionedCursorAdapter(Context ctx, CursorAdapter adapter, String indexedColumnName) {
        mInflater = LayoutInflater.from(ctx);
        mAdapter = adapter;
        mIndexedColumnName = indexedColumnName;
        mAlphabet = ctx.getString(R.string.indexer_alphabet);
        // Installs an indexer before any cursor exists; this also swaps null into the wrapped
        // adapter.
        swapCursor(null);
    }

    /**
     * Both slots of a pair map to the same cursor row: positions 4 and 5 both give 2.
     */
    private int toCursorIndex(int position) {
        return position / 2;
    }

    /**
     * The inverse lands on the contact slot: cursor row 2 maps to position 5, the odd slot after
     * its header.
     */
    private int toAdapterIndex(int position) {
        return position * 2 + 1;
    }

    /**
     * Lets the context menu turn a list position into the cursor row it belongs to.
     */
    @Override
    public int covertPosition(int position) {
        return toCursorIndex(position);
    }

    /**
     * The indexer is replaced before the wrapped adapter receives the cursor, and the previous
     * cursor is returned without being closed.
     */
    public Cursor swapCursor(Cursor cursor) {

        if (cursor != null) {
            int idx = cursor.getColumnIndex(mIndexedColumnName);
            mSectionIndexer = new AlphabetIndexer(cursor, idx, mAlphabet);
        }
        else {
            mSectionIndexer = new AlphabetIndexer(null, -1, mAlphabet);
        }

        return mAdapter.swapCursor(cursor);
    }

    public Cursor getCursor() {
        return mAdapter.getCursor();
    }

    @Override
    public int getCount() {
        // Two slots per cursor row, so 3 rows give 6 positions.
        return 2 * mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(toCursorIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(toCursorIndex(position));
    }

    @Override
    public int getItemViewType(int position) {

        int type;

        // Odd positions are contacts, and position 0 always opens a header. For any other even
        // position, position - 1 maps to the previous cursor row (for 6, rows 3 and 2), and the
        // sections of those two rows decide between a header and a placeholder.
        if (position % 2 == 1)
            type = VIEW_TYPE_CONTACT;
        else if (position == 0)
            type = VIEW_TYPE_SECTION_HEADER;
        else {
            Integer section = mSectionIndexer.getSectionForPosition(toCursorIndex(position));
            Integer prevSection = mSectionIndexer.getSectionForPosition(toCursorIndex(position - 1));

            if (section != prevSection)
                type = VIEW_TYPE_SECTION_HEADER;
            else
                type = VIEW_TYPE_SECTION_PLACEHOLDER;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result = convertView;

        switch (getItemViewType(position)) {

            case VIEW_TYPE_CONTACT:
                // process as a normal contact
                result = mAdapter.getView(toCursorIndex(position), convertView, parent);
                break;

            case VIEW_TYPE_SECTION_HEADER:

                // this section header contains the actual header text
                if (result == null)
                    result = mInflater.inflate(R.layout.list_title, parent, false);

                TextView headerTitle = (TextView) result.findViewById(R.id.textIndex);

                // A negative section yields no label, and the header then shows empty text.
                int sectionForPosition = mSectionIndexer.getSectionForPosition(toCursorIndex(position));

                Object sectionLabel = null;

                if (sectionForPosition >= 0) {
                    sectionLabel = mSectionIndexer.getSections()[sectionForPosition];
                }

                if (sectionLabel != null) {
                    headerTitle.setText(sectionLabel.toString());
                } else {
                    headerTitle.setText("");
                }
                break;

            case VIEW_TYPE_SECTION_PLACEHOLDER:

                // placeholder row used where no new section starts
                if (result == null)
                    result = mInflater.inflate(R.layout.list_title_placeholder, parent, false);

                break;
        }
        return result;
    }

    /**
     * Only contact slots can be clicked or selected, and headers and placeholders are not, which
     * is why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_CONTACT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when the wrapped adapter has no rows, which matches a getCount of 0.
        return mAdapter.isEmpty();
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    public Object[] getSections() {
        return mSectionIndexer.getSections();
    }

    /**
     * Converts the list position to its cursor row first, so both slots of a pair report the same
     * section.
     */
    public int getSectionForPosition(int position) {
        return mSectionIndexer.getSectionForPosition(toCursorIndex(position));
    }

    /**
     * Jumps to the contact slot of the section's first row. For example, a section that starts at
     * cursor row 3 scrolls to position 7, not to its header at 6.
     */
    public int getPositionForSection(int section) {
        return toAdapterIndex(mSectionIndexer.getPositionForSection(section));
    }

}
