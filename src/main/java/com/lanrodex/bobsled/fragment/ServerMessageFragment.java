/*
 * Shows a server-hosted message in a web page dialog when a HEAD request to the message URL
 * returns 200, and runs that check only after seven days have passed since the last stored show
 * time. The fragment is headless and retained, and onResume either retries a pending show or
 * starts a check. A check that finds no connectivity sets mCheckMessage so the connectivity
 * receiver can retry it. A show that is blocked by an inactive fragment, a call in progress
 * reported through DataMngr, or missing connectivity sets mShowMessage, so a later resume, call
 * end or connectivity gain retries it. The timestamp is written only when the dialog is actually
 * shown.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerMessageFragment extends Fragment implements DataMngr.CallObserver {
    
    /**
     * Number of days added to the stored show time before a new check is allowed.
     */
    private static final int MESSAGE_SHOW_DAYS_TIMEOUT = 7;
    /**
     * Preferences key holding the epoch millis of the last show. A missing key reads as 0, and the
     * epoch plus seven days is long past, so the first check always proceeds.
     */
    private static final String LAST_SHOWN_MESSAGE_TIMESTAMP = "lastShownMessageTimestamp";
    
    //headless fragment:
    
    public static ServerMessageFragment findOrCreateAndAddFragment(FragmentManager fm,
                                                                   String tag) {        
        // Looking up the tag first lets a retained instance from an earlier activity be reused
        // instead of adding another.
        ServerMessageFragment fragment = (ServerMessageFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new ServerMessageFragment();
            fm.beginTransaction().add(fragment, tag).commit();
        }        
        return fragment;        
    }
    
    //check message
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the pending flags and any running CheckMessageTask across
        // configuration changes.
        setRetainInstance(true);
        
        DataMngr.getMngr().addCallObserver(this);
        // Seeds the call flag from DataMngr so showMessage has a value before any
        // onCallInProgresss callback arrives.
        mCallInProgress = DataMngr.getMngr().isCallInProgress();
        mShowMessage = false;
        mCheckMessage = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed and is paired with the unregister in
        // onPause.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(mConnectivityReceiver, filter);
        // Connectivity is re-read here because broadcasts sent while paused were not received.
        mHasConnectivity = NetworkUtil.hasConnectivity();
        // A deferred show takes priority over starting a new check.
        if (mShowMessage) {
            showMessage();
        } else {
            checkMessage();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mConnectivityReceiver);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        DataMngr.getMngr().removeCallObserver(this);
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a finished
        // request does not call showMessage on a destroyed fragment.
        if (mCheckMessageTask != null) {
            mCheckMessageTask.cancel(true);
        }
    }
    
    //check message
     
    private CheckMessageTask mCheckMessageTask = null;
    
    /**
     * Both checkMessage and showMessage depend on this test. An inactive fragment makes
     * checkMessage do nothing, and the next onResume calls it again.
     */
    private boolean isActive() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing() && isResumed();
    }
    
    //feature impl vars
    
    private boolean mCallInProgress;
    /**
     * Set when a check was due but there was no connectivity; cleared once a task is started.
     */
    private boolean mCheckMessage;
    private boolean mHasConnectivity;
    /**
     * Set when a show was wanted but blocked; cleared only after the dialog is shown.
     */
    private boolean mShowMessage;
    
    @Override
    public void onCallInProgresss(boolean status) {
        mCallInProgress = status;
        // A call ending retries only a deferred show; a pending check waits for connectivity or
        // the next resume.
        if (!mCallInProgress && mShowMessage) {
            showMessage();
        }
    }
    
    public void onConnectivityChanged(boolean hasConnectivity) {
        mHasConnectivity = hasConnectivity;
        // Regaining connectivity retries a deferred show first; otherwise it runs a check that was
        // postponed for lack of network.
        if (mHasConnectivity && mShowMessage) {
            showMessage();
        } else if (mHasConnectivity && mCheckMessage) {
            checkMessage();
        }
    }
    
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {             
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity is queried again from NetworkUtil instead of being read from the intent
            // extras.
            onConnectivityChanged(NetworkUtil.hasConnectivity());
        }
    };
    
    private void checkMessage() {
        if (isActive()) {
            SharedPreferences preferences = 
                PreferenceManager.getDefaultSharedPreferences(getActivity());
            long storedTime = preferences.getLong(LAST_SHOWN_MESSAGE_TIMESTAMP, 0);
            Date storedDate = new Date(storedTime);
            Calendar checkTime = Calendar.getInstance();
            checkTime.setTime(storedDate);
            checkTime.add(Calendar.DAY_OF_YEAR, MESSAGE_SHOW_DAYS_TIMEOUT);        
            Calendar currentTime = Calendar.getInstance();
            
            // Example: a show stored on a Monday at 10:00 allows a check from the next Monday at
            // 10:00 onward, and equal times count as due. A stored 0 always passes.
            if (currentTime.compareTo(checkTime) >= 0) {
                if (!mHasConnectivity) {
                    mCheckMessage = true;
                } else {
                    // At most one task runs at a time; the field is cleared again in onPostExecute
                    // or onCancelled.
                    if (mCheckMessageTask == null) {
                        mCheckMessageTask = new CheckMessageTask();
                        mCheckMessageTask.execute();
                    }
                    // Cleared even when a task was already running, because that task will perform
                    // the check.
                    mCheckMessage = false;
                }
            }
        }
    }
    
    private void showMessage() {
        if (isActive() && !mCallInProgress && mHasConnectivity) {
            SharedPreferences preferences = 
                PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The time is saved before the dialog is shown, and commit writes synchronously, so a
            // recreation right after showing cannot start a new check within seven days.
            preferences.edit()
                .putLong(LAST_SHOWN_MESSAGE_TIMESTAMP, System.currentTimeMillis())
                .commit();
            
            // show dialog
            WebPageDialog dialog = new WebPageDialog();           
            dialog.show(getFragmentManager(), WebPageDialog.class.getSimpleName());
            mShowMessage = false;
        } else {
            // Deferred. onResume, onCallInProgresss and onConnectivityChanged call showMessage
            // again while this flag is set.
            mShowMessage = true;
        }
    }
    
    //classes
    
    private class CheckMessageTask extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * Resolved when the task is constructed on the main thread while the fragment is attached,
         * so doInBackground never needs the fragment's resources.
         */
        private final String mUrl = getString(R.string.server_message_url);
        
        @Override
        protected Boolean doInBackground(Void... v) {
            String url = mUrl;
            HttpClient client = new DefaultHttpClient();
            // A HEAD request fetches only the status. A 200 means a message is available; any
            // other status or an IOException yields false.
            HttpHead request = new HttpHead(url);           
            Boolean b;
            try {
                HttpResponse response = client.execute(request);
                b = (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK);
            } catch (IOException e) {
                b = false;
            } finally {
                // Shutting down in finally releases the client's connections on both the success
                // and the failure path.
                client.getConnectionManager().shutdown();
            }
            return b;
        }
        
        @Override
        protected void onPostExecute(Boolean show) {
            // Clearing the field lets a later checkMessage start a new task.
            mCheckMessageTask = null;
            // Unboxing is safe here because doInBackground always assigns a non-null Boolean.
            if (show) {
                showMessage();
            }
        }
        
        @Override
        protected void onCancelled() {
            mCheckMessageTask = null;
        }        
    }
    
    /**
     * Public and static so the FragmentManager can recreate the dialog without an enclosing
     * fragment.
     */
    public static class WebPageDialog extends DialogFragment {
        private WebView mWebView;
        private ProgressBar mProgressBar;
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.server_message_title);
            builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setView(createView());
            return builder.create();         
        }
                
        public View createView() {
            // A null parent is passed because the AlertDialog supplies the container through
            // setView.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.webpage_dialog, null);
            mWebView = (WebView) view.findViewById(R.id.webview);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);                    
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The progress bar is hidden once the page finishes loading.
                    mProgressBar.setVisibility(View.GONE);
                }                         
            });
            return view;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInsantceState) {
            super.onActivityCreated(savedInsantceState);
            // The URL is loaded every time the dialog is created, including after recreation,
            // because each creation builds a fresh WebView.
            mWebView.loadUrl(getString(R.string.server_message_url));
        }
    }
}
