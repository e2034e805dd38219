/*
 * Lists places near the device and lets the user narrow them with a typed filter. A location
 * tracker created at attach time notifies this fragment while it is resumed. The first update that
 * finds the list empty starts a search, and the keyboard's search action starts one with the
 * current filter text. At most one PlacesSearchTask runs at a time: searchTask stays set until the
 * task finishes or is cancelled, and pausing cancels it. Tapping a place passes its reference to
 * the host's onQuerySubmitted.
 */
package unnamed;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.Place;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;

/**
 * The Places fragment to find nearby places.
 */
public final class PlacesFragment extends ListFragment implements LocationUpdateListener {

    /**
     * The host activity, cast at attach time; it must implement YoutubeListener, or onAttach
     * throws ClassCastException.
     */
    YoutubeListener callbacks;
    private LocationTracker locationTracker;

    private EditText searchEdit;
    PlacesSearchTask searchTask;

    PlaceListAdapter adapter;
    /**
     * True from onPause until onResume; while it is set, searches are refused and finished task
     * results are not shown.
     */
    boolean paused;

    View emptyView;
    ProgressBar progressBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (locationTracker != null) {
            locationTracker.stop();
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (YoutubeListener) activity;
        locationTracker = new LocationTracker(activity);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();
        // The adapter starts empty; searchPlaces clears it and PlacesSearchTask fills it.
        adapter = new PlaceListAdapter(getActivity(), this, new ArrayList<Place>());
        setListAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // inform host
                Place place = adapter.getItem(position);
                callbacks.onQuerySubmitted(place.reference);
            }
        });
    }

    @Override
    public final void onPause() {
        super.onPause();
        paused = true;
        // Stops listening and pauses the tracker, then cancels any running search; the task's
        // onCancelled clears searchTask so that a later resume can search again.
        locationTracker.removeListener(this);
        locationTracker.pause();
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        paused = false;
        // resume location updates
        locationTracker.addListener(this);
        locationTracker.resume();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.places_fragment, container, false);
        searchEdit = (EditText) view.findViewById(R.id.filter_places);
        emptyView = view.findViewById(R.id.empty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the search action is consumed; any other action returns false and keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // dismiss ime and perform search
                    MainActivity.hideSoftKeyboard(getActivity());
                    searchPlaces();
                    handled = true;
                }
                return handled;
            }
        });
        return view;
    }

    @Override
    public final void onLocationUpdated() {
        // only search if no current search task is active and adapter is empty
        if (!paused && searchTask == null && adapter.getCount() <= 0) {
            searchPlaces();
        }
    }

    /**
     * Shows the string resource as a short toast and skips it when the string is empty; requires
     * an attached activity.
     */
    final void showError(int res) {
        Activity activity = getActivity();
        String message = activity.getString(res);
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    final void searchPlaces() {
        if (paused || searchTask != null) {
            // ensure not called at any other state(s)
            return;
        }

        // Proceeds only when the tracker's state is 1; in any other state the call returns
        // silently.
        boolean locationUpdated = locationTracker.state == 1;
        if (!locationUpdated) {
            // ensure location updated
            return;
        }

        Location location = locationTracker.lastLocation;
        // When the tracker is ready but has no last location, an error toast is shown and no
        // search starts.
        if (location == null) {
            showError(R.string.app_location_error);
            return;
        }

        // clear any previously loaded place items
        adapter.clear();
        // hide views
        emptyView.setVisibility(View.GONE);
        // PlacesSearchTask.onPostExecute hides the progress bar again, but only if the fragment is
        // not paused by then.
        progressBar.setVisibility(View.VISIBLE);

        // load for given filter, if any
        String filter = searchEdit.getText().toString();
        // searchTask is set before the task runs, so later calls return early until the task
        // clears it.
        searchTask = new PlacesSearchTask(this);
        // The arguments are the location, the filter text (possibly empty) and the server URL, in
        // the order that doInBackground reads them by index.
        String serverUrl = MessagingManager.getMetaData(getActivity(), "idtm_server_url");
        //noinspection unchecked
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location, filter, serverUrl);
    }

}
