package com.obnezo.app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obnezo.app.App;
import com.obnezo.sdk.data.Place;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.MessagingManager;
import unnamed.PlaceDetailLoadTask;

/**
 * Display details, including maps, for a place.
 */
public class PlaceDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    private RelativeLayout detailView;
    private LinearLayout infoLayout;
    private ProgressBar progressBar;
    private SupportMapFragment mapFragment;
    private boolean paused;
    private String referenceId;
    private String title;
    private Place place;

    // UI
    private TextView nameView;
    private TextView addressView;

    /** async helper to do the place retrieval */
    private PlaceDetailLoadTask loadTask;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapped before the base context is attached so that Calligraphy applies to every view
        // inflated later.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.place_detail);

        // cache interesting views
        progressBar = (ProgressBar)(findViewById(R.id.progressbar));
        detailView = (RelativeLayout) findViewById(R.id.detail_view);
        infoLayout = (LinearLayout) findViewById(R.id.place_info);
        nameView = (TextView)(infoLayout.findViewById(R.id.place_name));
        addressView = (TextView)(infoLayout.findViewById(R.id.place_address));

        // get parameters from bundle if available
        if (savedInstanceState != null && savedInstanceState.containsKey("reference_id")) {
            referenceId = savedInstanceState.getString("reference_id");
            title = savedInstanceState.getString("title");
        }
        else {
            // otherwise take them from the launching intent
            Intent intent = getIntent();
            referenceId = intent.getStringExtra("reference_id");
            title = intent.getStringExtra("title");
        }

        // set custom title on the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);

        // back navigation icon
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(toolbar);

        // get reference to map
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before cancelling, so showPlace drops any result that still arrives while paused.
        paused = true;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // allow results to be shown again
        paused = false;

        // restart the load task by desired conditions
        if (!App.restartIfNeeded()) {
            String contentUrl = MessagingManager.getMetaData(this,
                    "idtm_server_url");
            loadTask = new PlaceDetailLoadTask(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    referenceId, contentUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("reference_id", referenceId);
        state.putString("title", title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // the up icon simply mimics a back key press
            case android.R.id.home:
                super.onBackPressed();
                break;

            // report unhandled selections using super implementation
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Internal Callback helper used to clear the load task.
     * @return null
     */
    public static PlaceDetailLoadTask clearTask(PlaceDetailActivity activity) {
        // Static so the load task can reach the private field. The null return lets the caller
        // assign the result.
        activity.loadTask = null;
        return null;
    }

    /**
     * Internal helper used by load task to deliver a place for display.
     * @param activity activity to update.
     * @param place Place to display or null on error.
     */
    public static void showPlace(PlaceDetailActivity activity, Place place) {

        // fail early if no longer allowed
        if (activity.paused) {
            return;
        }

        // turn off progress
        activity.progressBar.setVisibility(View.GONE);

        // null means the place could not be loaded
        if (place == null) {

            // hide details view and toast an error
            activity.detailView.setVisibility(View.GONE);
            String text = activity.getString(R.string.app_place_detail_error);
            // The toast is skipped if the error string resolves to empty.
            if (!TextUtils.isEmpty(text)) {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        }

        // populate details
        else {

            // turn on the details
            activity.detailView.setVisibility(View.VISIBLE);
            activity.infoLayout.setVisibility(View.VISIBLE);

            // deliver place in instance so it is available to the map ready callback
            activity.place = place;

            // get the map support fragment and register as listener
            activity.mapFragment.getMapAsync(activity);

            // name and address are plain text
            activity.nameView.setText(place.name);
            activity.addressView.setText(place.displayLocation);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // With no place loaded yet, the map is left unchanged.
        if (place != null) {
            LatLng position = new LatLng(place.latitude, place.longitude);
            map.addMarker(new MarkerOptions().position(position));
            // Centers on the marker at zoom level 15.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        }
    }
}
