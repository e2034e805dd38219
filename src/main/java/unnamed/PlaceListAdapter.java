/*
 * Array adapter that shows each place's name and display location in a place_item row. It inflates
 * rows through the fragment's activity and reuses them through a holder stored as the view's tag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnezo.sdk.data.Place;
import com.lanrodex.bobsled.R;

import java.util.List;

/**
 * Adapter to display lists of places
 */
final class PlaceListAdapter extends ArrayAdapter<Place> {
    private PlacesFragment fragment;

    public PlaceListAdapter(Context context, PlacesFragment placesFragment, List<Place> places) {
        super(context, R.layout.place_item, places);
        fragment = placesFragment;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        PlaceListViewHolder holder;
        // A row is inflated only when no recycled view is given; a reused row brings its holder in
        // the tag, so its findViewById lookups are not repeated.
        if (view == null) {
            // Requires the fragment to be attached to an activity, because that activity supplies
            // the inflater.
            Activity activity = fragment.getActivity();
            view = activity.getLayoutInflater().inflate(R.layout.place_item, parent, false);
            holder = new PlaceListViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.place_name);
            holder.locationView = (TextView) view.findViewById(R.id.place_location);
            view.setTag(holder);
        } else {
            holder = (PlaceListViewHolder) view.getTag();
        }

        Place place = getItem(position);
        holder.nameView.setText(place.name);
        holder.locationView.setText(place.displayLocation);
        return view;
    }
}
