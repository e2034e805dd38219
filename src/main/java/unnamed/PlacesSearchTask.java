/*
 * Queries places around a location in the background using the stored session, then fills the
 * fragment's adapter on the main thread. It must be given a Location, a filter string and a server
 * URL, in that order. Whether it finishes or is cancelled, it clears the fragment's searchTask so
 * that the next search can start.
 */
package unnamed;

import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import com.obnezo.sdk.data.Place;
import com.lanrodex.bobsled.R;

import java.util.List;

/**
 * Background task to load list of nearby places.
 */
final class PlacesSearchTask extends AsyncTask {

    PlacesSearchTask(PlacesFragment fragment) {
        this.fragment = fragment;
    }

    private PlacesFragment fragment;

    @Override
    protected final Object doInBackground(Object[] args) {
        // Stays null when no stored session exists or the request does not succeed; onPostExecute
        // shows a null result as an error.
        List result = null;
        Location location = (Location) args[0];
        String filter = (String) args[1];
        String serverUrl = (String) args[2];
        // use stored credentials
        Session session = UserService.getStoredCredentials();
        if (session != null) {
            PlaceRequest request = new PlaceRequest(serverUrl, ClientUtils.userAgent(fragment.getContext()));
            ApiResult apiResult = request.getPlaces(session, location.getLatitude(), location.getLongitude(), filter);
            if (apiResult.isSuccess()) {
                result = (List) apiResult.getObject("places");
            }
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object object) {
        List<Place> places = (List<Place>) object;
        // Results reach the views only while the fragment is not paused, but searchTask is cleared
        // in either case.
        if (!fragment.paused) {
            fragment.progressBar.setVisibility(View.GONE);
            if (places == null) {
                fragment.showError(R.string.app_places_error);
            }
            fragment.adapter.clear();
            // A null or empty result shows the empty view, and a null result also raises an error
            // toast.
            if (places != null && places.size() > 0) {
                // has items to load
                fragment.emptyView.setVisibility(View.GONE);
                for (Place place : places) {
                    fragment.adapter.add(place);
                }
            } else {
                fragment.emptyView.setVisibility(View.VISIBLE);
            }
        }
        fragment.searchTask = null;
    }

    @Override
    protected final void onCancelled() {
        fragment.searchTask = null;
    }

}
