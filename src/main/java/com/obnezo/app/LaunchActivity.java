package com.obnezo.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.LaunchTask;
import unnamed.MessagingManager;

/**
 * The messaging app's launcher. It runs LaunchTask, which picks the first screen off the UI
 * thread: sign-up without a session (after a second of splash), profile setup without a name,
 * or the main screen.
 */
public class LaunchActivity extends AppCompatActivity {

    LaunchTask launchTask;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LaunchTask reads the session through MessagingManager; a second initialize is ignored.
        MessagingManager.getInstance().initialize(this);
        setContentView(R.layout.launch_activity);
        findViewById(R.id.splash).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One task at a time; endLaunch clears it when it is done or cancelled.
        if (launchTask == null) {
            launchTask = new LaunchTask(this, (byte) 0);
            launchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (launchTask != null) {
            launchTask.cancel(true);
        }
    }

    /**
     * Shows the splash. LaunchTask calls it from its background thread.
     */
    public static void showSplash(final LaunchActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.splash).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sign-up comes next: the progress is hidden while the splash stays. LaunchTask calls it from
     * its background thread.
     */
    public static void prepareSignup(final LaunchActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        });
    }

    /**
     * The launch task has finished or was cancelled.
     */
    public static void endLaunch(LaunchActivity activity) {
        activity.launchTask = null;
    }
}
