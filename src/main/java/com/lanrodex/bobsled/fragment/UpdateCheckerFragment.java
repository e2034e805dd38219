/*
 * Checks at most about once a day whether the store lists a newer version of the app and, if so,
 * offers to open its store page. onCreate finds or adds a separate AppDetailsLoadTaskFragment that
 * performs the store lookup, and this fragment observes it only between onStart and onStop.
 * onResume starts a load when more than a day has passed since the last check time in preferences.
 * onAppDetailsLoaded compares the dotted version strings numerically and records the check time,
 * except when a newer version is found while not resumed, so the next resume retries. The dialog
 * calls back through its target fragment to launch the market intent.
 */
package com.lanrodex.bobsled.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.app.AppDetails;
import com.lanrodex.bobsled.app.AppManager;
import com.lanrodex.bobsled.app.store.StoreAppManager;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UpdateCheckerFragment extends Fragment {

    //headless fragment 
    
    private static final String UPDATE_AVAILABLE_FRAGMENT_TAG = "updateAvailableDialogFragmentTag";
    
    public static UpdateCheckerFragment findOrCreateAndAddFragment(FragmentManager fm,
                                                                   String tag) {
        // The tag is prefixed with the class name, e.g. "main" becomes
        // "com.lanrodex.bobsled.fragment.UpdateCheckerFragment.main", so it cannot collide with
        // unrelated fragments.
        tag = UpdateCheckerFragment.class.getName() + "." + tag;
        
        // Looking up the tag first lets an instance that is already in the manager be reused
        // instead of adding another.
        UpdateCheckerFragment fragment = (UpdateCheckerFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new UpdateCheckerFragment();
            fm.beginTransaction().add(fragment, tag).commit();
        }
        return fragment;        
    }
    
    //update check
    
    private static final String KEY_LAST_CHECK_TIME = "updateLastCheckTime";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
      
        // The loader uses a fixed tag, so an instance already in this manager, such as one kept
        // across recreation, is found and reused instead of a second one being added.
        FragmentManager fm = getFragmentManager();      
        mAppDetailsLoadTaskFragment = (AppDetailsLoadTaskFragment) 
            fm.findFragmentByTag(ASYNC_APP_DETAILS_LOAD_FRAGMENT_TAG);
        if (mAppDetailsLoadTaskFragment == null) {
            mAppDetailsLoadTaskFragment = new AppDetailsLoadTaskFragment();
            fm.beginTransaction()
                .add(mAppDetailsLoadTaskFragment, ASYNC_APP_DETAILS_LOAD_FRAGMENT_TAG)
                .commit();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Results reach onAppDetailsLoaded only through this observer, which is present only
        // between onStart and onStop.
        mAppDetailsLoadTaskFragment.setObserver(new AppDetailsLoadTaskObserver());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-evaluates the one-day window, so an update that was found while not
        // resumed is looked up again here.
        checkForAvailableUpdate();
    }

    @Override
    public void onStop() {
        mAppDetailsLoadTaskFragment.setObserver(null);
        super.onStop();
    }
        
    //update check
        
    private void checkForAvailableUpdate() {
        if (shouldLoadAppDetails()) {
            loadAppDetails();
        }
    }
    
    private boolean shouldLoadAppDetails() {
        Date prevTime = getLastCheckDate();
        Calendar checkTime = Calendar.getInstance();
        checkTime.setTime(prevTime);
        checkTime.add(Calendar.DAY_OF_YEAR, 1);        
        Calendar currentTime = Calendar.getInstance();
        
        // The comparison is strict. Example: a last check on Tuesday at 10:00 allows a new load
        // only after Wednesday at 10:00. A missing key reads as 0, so the first resume always
        // loads.
        return currentTime.compareTo(checkTime) > 0;
    }
    
    //loadAppDetails
    
    private AppDetailsLoadTaskFragment mAppDetailsLoadTaskFragment;
    private static final String ASYNC_APP_DETAILS_LOAD_FRAGMENT_TAG = "asyncAppDetailsLoadFragmentTag";
    
    private void loadAppDetails() {
        mAppDetailsLoadTaskFragment.start();
    }
    
    private void onAppDetailsLoaded(AppDetails appDetails) {        
        // Null details or a null version store nothing, so the next resume loads again.
        if (appDetails != null && appDetails.getVersion() != null) {
            Calendar currentDate = Calendar.getInstance();
            String remoteVersion = appDetails.getVersion();
            String currentVersion = getCurrentAppVersion();
            if (compareVersions(remoteVersion, currentVersion) > 0) {
                //only if in foreground otherwise set again on resume
                if (isResumed()) {
                    setLastCheckDate(currentDate.getTime());
                    showUpdateAvailable();
                }
            } else {
                // An equal or older remote version is recorded as checked, which suppresses loads
                // for one day.
                setLastCheckDate(currentDate.getTime());
            }
        }
    }
    
    //compare versions
    
    private String getCurrentAppVersion() {
        String currentVersion = null;
        try {
            PackageInfo info = getActivity().getPackageManager()
                .getPackageInfo(getActivity().getPackageName(), 0);
            // The user-visible versionName is compared, not the integer versionCode.
            currentVersion = info.versionName;            
        } catch (PackageManager.NameNotFoundException e) { 
            //should not happen
        }
        return currentVersion;
    }
    
    /**
     * Returns the sign of the first differing component: positive when lhVersion is newer.
     * Example: "1.2" against "1.10" compares 2 with 10 and returns negative. "1.2" against "1.2.0"
     * pads to [1,2,0] and returns 0.
     */
    private int compareVersions(String lhVersion, String rhVersion) {
        //FIXME: exception handling, error path 
        int result = 0;
        
        List<Integer> lhValues = numbersListForVersionString(lhVersion);
        List<Integer> rhValues = numbersListForVersionString(rhVersion);
        
        //make arrays of the same size
        if (lhValues.size() != rhValues.size()) {
            List<Integer> values;
            if (lhValues.size() < rhValues.size()) {
                values = lhValues;
            } else {
                values = rhValues;
            }
            
            // The loop runs once for each component that the shorter list lacks.
            for (int i = lhValues.size() > rhValues.size() ?
                    lhValues.size() - rhValues.size() :
                        rhValues.size() - lhValues.size(); i > 0; i--) {
                values.add(new Integer(0));
            }
        }
        
        //compare values
        Iterator<Integer> rhIterator = rhValues.iterator();
        for (Integer lhNumber : lhValues) {
            Integer rhNumber = rhIterator.next();
            result = lhNumber.compareTo(rhNumber);
            if (result != 0) {
                break;
            }
        }
        
        return result;
    }
        
    private List<Integer> numbersListForVersionString(String version) {
        List<Integer> result = new ArrayList<Integer>();
        
        // The dot is escaped because split takes a regex. Only the leading digits of a part count,
        // read as decimal, so "010" becomes 10. Reading stops at a part that has no usable number.
        String[] values = version.split("\\.");
        for (String value : values) {
            // Everything from the first non-digit onward is dropped, so "5-rc1" becomes "5". A
            // part that starts with a non-digit becomes empty, and Integer.valueOf then throws.
            String digits = value.replaceFirst("\\D.*$", "");
            try {
                result.add(Integer.valueOf(digits));
            } catch (NumberFormatException e) {
                break;
            }
        }
        
        return result;
    }
    
    //open app in market
    
    private void openAppInGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder builder = Uri.parse("market://details").buildUpon();
        builder.appendQueryParameter("id", getActivity().getPackageName());        
        Uri uri = builder.build();        
        intent.setData(uri);        
        startActivity(intent);
    }
    
    //show update available
    
    private void showUpdateAvailable() {
        // A public static class, so the FragmentManager can add it (and recreate it); the target
        // is this fragment, which opens the store page.
        DialogFragment dialogFragment = new UpdateAvailableDialogFragment();
        dialogFragment.setTargetFragment(this, 0);
        
        // The fixed tag names the dialog in the FragmentManager.
        dialogFragment.show(getFragmentManager(),
                            UPDATE_AVAILABLE_FRAGMENT_TAG);
    }

    /**
     * The positive button casts getTargetFragment to UpdateCheckerFragment, so the dialog must be
     * shown through showUpdateAvailable, which sets that target.
     */
    public static class UpdateAvailableDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {                
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_available_title)
                .setMessage(R.string.update_available_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((UpdateCheckerFragment) getTargetFragment()).openAppInGooglePlay();
                        }
                    })
                .create();
        }
    }
    
    //store
    
    private void setLastCheckDate(Date date) {
        SharedPreferences preferences = PreferenceManager
            .getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the key makes getLastCheckDate return the epoch, so the next resume loads
        // again.
        if (date == null) {
            editor.remove(KEY_LAST_CHECK_TIME);
        } else {
            editor.putLong(KEY_LAST_CHECK_TIME, date.getTime());
        }
        editor.commit();
    }
    
    private Date getLastCheckDate() {
        SharedPreferences preferences = PreferenceManager
            .getDefaultSharedPreferences(getActivity());
        // A missing key defaults to 0, the epoch, which is always more than a day in the past.
        long time = preferences.getLong(KEY_LAST_CHECK_TIME, 0);
        Date date = new Date(time);
        return date;        
    }
    
    //classes
    
    public static class AppDetailsLoadTaskFragment extends AsyncTaskFragment<AppDetails> {
        @Override
        protected AppDetails doInBackground() throws Exception {            
            // A new StoreAppManager is created for each run and looks up the details by this app's
            // package name.
            AppManager manager = new StoreAppManager();
            return manager.getAppDetails(getActivity().getPackageName());
        }
    }
    
    /**
     * An inner, non-static class so it can call the private onAppDetailsLoaded. The started and
     * cancelling callbacks are ignored.
     */
    private class AppDetailsLoadTaskObserver implements AsyncTaskFragment.AsyncObserver<AppDetails> {
        @Override
        public void onOperationStarted(AsyncTaskFragment<AppDetails> fragment, boolean resent) {
        }
        
        @Override
        public void onOperationCompleted(AsyncTaskFragment<AppDetails> fragment,
                                         boolean resent,
                                         AsyncTaskFragment.State state) {
            // Only fresh Success completions with a non-null result are passed on. Resent
            // notifications and other states are ignored.
            if (!resent && AsyncTaskFragment.State.Success == state) {
                AppDetails result = fragment.getResult();            
                if (result != null) {
                    onAppDetailsLoaded(result);
                }
            }
        }
        
        @Override
        public void onOperationCancelling(AsyncTaskFragment<AppDetails> fragment, boolean resent) {
        }
    }
}
