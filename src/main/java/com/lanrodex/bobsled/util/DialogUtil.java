package com.lanrodex.bobsled.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.databinders.CountryAdapter;

/**
 * Dialogs shared by the calling app's screens: one progress dialog per instance, and the country
 * picker.
 */
public class DialogUtil {

    private ProgressDialog mProgressDialog;
    private DialogInterface.OnCancelListener mOnCancelListener;

    /**
     * Shows a spinning progress dialog with the message, replacing one this instance still shows.
     * The user may cancel it with back; see setOnCancelListener.
     */
    public void showProgress(String message, Context context) {
        dismissProgress();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(mOnCancelListener);
        mProgressDialog.show();
    }

    /**
     * Told when the user cancels the progress dialog, the one showing now and later ones.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
        if (mProgressDialog != null) {
            mProgressDialog.setOnCancelListener(listener);
        }
    }

    /**
     * Closes the progress dialog if it shows; does nothing otherwise.
     */
    public void dismissProgress() {
        if (mProgressDialog != null) {
            try {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // its window is already gone with its activity
            }
            mProgressDialog = null;
        }
    }

    /**
     * Builds (does not show) a list dialog of the adapter's countries, the selected one marked with
     * checkmarkResId. listener gets the position the user picks.
     */
    public static AlertDialog getCountryListDialog(CountryAdapter adapter, int checkmarkResId,
            DialogInterface.OnClickListener listener, int titleResId) {
        adapter.setChekmarkResource(checkmarkResId);
        // The adapter keeps the screen's context but does not hand it out; its rows carry it.
        Context context = adapter.getCount() > 0
                ? adapter.getView(0, null, null).getContext()
                : BobsledApp.getContext();
        return new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setAdapter(adapter, listener)
                .create();
    }
}
