/*
 * Runs report generation and upload on a background thread, then reports the upload status on the
 * UI thread. The status is always logged, and shown as a toast only when the caller asked for
 * notification.
 */
package com.lanrodex.bobsled.util.reporting;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class WatsonReportSubmissionAsyncTask extends AsyncTask<Void, Void, Integer> {

	private Context mContext;
	/**
	 * When true, onPostExecute shows a toast with the returned status.
	 */
	private boolean notify = false;
	
	public WatsonReportSubmissionAsyncTask(boolean notify, Context ctx) {
		this.notify = notify;
		mContext = ctx;
	}

    @Override
    protected Integer doInBackground(Void... params) {
    	// Runs on the worker thread, since generation reads log files and submission performs
    	// network I/O.
    	WatsonReport watsonReport = WatsonReport.generateReport(mContext);
    	WatsonReportSubmitter submitter = new WatsonReportSubmitter();
    	int status = submitter.submit(watsonReport);
    	return status;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Integer result) {
    	if(notify) {
	    	Toast t = Toast.makeText(mContext, "Report submission completed (" + result + ")", Toast.LENGTH_LONG);
	    	t.show();
    	}
        Log.d("Lanrodex", "Report Submission Completed with status " + result);
    }
}
