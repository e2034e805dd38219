/*
 * Shows the target and source URIs of a generated diagnostic report and lets the user submit it in
 * the background, at most once per activity instance. onCreate binds the views and builds the
 * report through WatsonReport.generateReport. A click on the submit button starts SubmitTask. The
 * task shows a toast and a progress bar on the UI thread, posts the report from a worker thread
 * through WatsonReportSubmitter, then shows the returned HTTP status. onDestroy cancels a task
 * that was started.
 */
package com.lanrodex.bobsled.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.util.reporting.WatsonReport;
import com.lanrodex.bobsled.util.reporting.WatsonReportSubmitter;

import org.apache.http.HttpStatus;

public class Diagnostic extends Activity implements View.OnClickListener {
  private SubmitTask mSubmitTask;
  
  private WatsonReport mWatsonReport;

  private TextView mTitle;
  private Button mSubmitButton;
  private TextView mFromUri;
  private TextView mToUri;
  
  private ProgressBar mProgressBar;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.diagnostic);

    mTitle = (TextView)findViewById(R.id.title);
    mSubmitButton = (Button)findViewById(R.id.submit);
    mSubmitButton.setOnClickListener(this);
    mToUri = (TextView)findViewById(R.id.toUri);
    mFromUri = (TextView)findViewById(R.id.fromUri);
    
    mProgressBar = (ProgressBar)findViewById(R.id.progress);
    
    generateReport();
  }
  
  @Override
  public void onClick(View v) {
    // mSubmitTask is never cleared after the task finishes, so the button starts at most one
    // submission per activity instance. A null report, from failed generation, makes the click do
    // nothing.
    if (v == mSubmitButton && mSubmitTask == null && mWatsonReport != null) {
      mSubmitTask = new SubmitTask(this, mWatsonReport);
      mSubmitTask.execute();
      // The button is hidden rather than disabled, so it cannot be pressed again while the task
      // runs.
      mSubmitButton.setVisibility(View.INVISIBLE);
    }
    
  }
  
  private void generateReport() {
    mWatsonReport = WatsonReport.generateReport(this);
    
    // generateReport can return null; the URI views then keep their layout text and onClick
    // ignores the submit button.
    if (mWatsonReport != null){
      mToUri.setText("toUri: " + mWatsonReport.getToUri());
      mFromUri.setText("fromUri: " + mWatsonReport.getFromUri());
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (null != mSubmitTask) {
      // Cancelling an AsyncTask stops onPostExecute from running, so no toast or view update
      // reaches a destroyed activity.
      mSubmitTask.cancel(true);
    }
  }
  
  private class SubmitTask extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final WatsonReport mReport;

    public SubmitTask(Context context, WatsonReport report) {
      // The application context is used for the toasts, and it stays valid after this activity is
      // gone.
      mContext = context.getApplicationContext();
      mReport = report;
    }
     
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      Toast.makeText(mContext, "Submitting Report", Toast.LENGTH_SHORT).show();
      mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Integer doInBackground(Void... params) {
      // This runs on the AsyncTask worker thread. The status code returned by submit becomes the
      // result passed to onPostExecute.
      WatsonReportSubmitter reportSubmitter = new WatsonReportSubmitter();
      return reportSubmitter.submit(mReport);
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Only an HTTP 200 counts as submitted; any other status, or -1 when the post failed, is
      // shown as a failure.
      boolean submitted = result == HttpStatus.SC_OK;
      Toast.makeText(mContext, submitted ? "Report Submitted" : "Report Submission Failed (" + result + ")",
          Toast.LENGTH_LONG).show();
      mProgressBar.setVisibility(View.INVISIBLE);
      if (submitted) {
        // Appends to whatever the title already shows, so a second success would append the suffix
        // again.
        mTitle.setText(mTitle.getText() + " Submitted.");
      }
    }
  }
}
