package com.lanrodex.bobsled.fragment.async;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Asynchronous work in a headless retained Fragment.
 * <p>
 * This class allows you to asynchronously do work using {@link #doInBackground()} which will
 * survive configuration changes (e.g. screen rotations).  Extend this class and override the {@link
 * #doInBackground()} method to do work in the background.
 * <p>
 * Add this fragment to the activity using {@link android.support.v4.app.FragmentManager}:
 *
 * <pre>
 * AsyncTaskFragment&lt;Rectangle&gt; task = new AsyncTaskFragment&lt;Rectangle&gt;();
 * getSupportFragmentManager().beginTransaction().add(task, &quot;my-task&quot;).commit();
 * </pre>
 * <p>
 * Optionally, set an {@link AsyncObserver} to monitor the state of the async operation:
 *
 * <pre>
 * task.setObserver(new AsyncObserver&lt;Rectangle&gt;() {
 *     public void onOperationCompleted(AsyncTaskFragment&lt;Rectangle&gt; task, boolean replayed, State status) {
 *         if (status == State.Success)
 *             draw(task.getResult());
 *         else
 *             report(task.getError());
 *     }
 * });
 * task.start();
 * </pre>
 * <p>
 * Now implement the background work by overriding {@link #doInBackground()}:
 *
 * <pre>
 * &#064;Override
 * protected Rectangle doInBackground() throws Exception {
 *     Thread.sleep(3000);
 *     Rectangle rect = new Rectangle();
 *     return rect;
 * }
 * </pre>
 *
 * @param <Result> the type of the result returned by the asynchronous operation
 */
public class AsyncTaskFragment<Result> extends Fragment {
    /**
     * Success, Failed and Cancelled are terminal. start() from one of them resets to Idle first,
     * while start() in Running or Cancelling throws.
     */
    public enum State {
        Idle,
        Running,
        Cancelling,
        Success,
        Failed,
        Cancelled}

    /**
     * replayed is true when setObserver() re-sends past events to a newly set observer, and false
     * when the event happens live.
     */
    public interface AsyncObserver<Result> {
        public void onOperationStarted(AsyncTaskFragment<Result> task, boolean replayed);

        public void onOperationCancelling(AsyncTaskFragment<Result> task, boolean replayed);

        public void onOperationCompleted(AsyncTaskFragment<Result> task, boolean replayed, State status);
    }

    private AsyncObserver<Result> mObserver;
    private BackgroundTask        mBackgroundTask;
    private State                 mState = State.Idle;
    private Result                mResult;
    private Throwable             mException;

    // optional delay before the cancellation is reported
    private boolean mDelayCancelledEvent        = false;
    private long    mDelayCancelledEventTimeout = 0;

    // the start of the background task is delayed until the fragment is attached
    private Handler mHandler;
    private boolean mDelayedStart               = false;

    /**
     * This fragment will be retained across configuration changes such as screen rotations.
     *
     * @see Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its running BackgroundTask and observer, across configuration
        // changes, so onCreate runs once per instance.
        setRetainInstance(true);
        // Bound to the thread running onCreate (the UI thread); used only to post the delayed
        // cancellation report.
        mHandler    = new Handler();
        this.mState = State.Idle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs a start() that was requested before the fragment was added. The Idle check keeps it
        // from starting twice.
        if (mDelayedStart && (getState() == State.Idle)) {
            start();
            mDelayedStart = false;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // For a retained fragment this runs when the fragment is really removed, not on rotation.
        // It does nothing unless the task is Running.
        cancel();
    }

    /**
     * Returns the current state of the task as one of {@link State#Idle}, {@link State#Running},
     * {@link State#Cancelling}, {@link State#Success}, {@link State#Failed} or {@link State#Cancelled}.
     *
     * @return the current state of the async task
     */
    public State getState() {
        return mState;
    }

    /**
     * Returns the result of this task if {@link #getState()} returns {@link State#Success}.
     *
     * @return the result of this task if {@link #getState()} returns {@link State#Success},
     * otherwise null.
     */
    public Result getResult() {
        return mResult;
    }

    /**
     * Returns the error of this task if {@link #getState()} returns {@link State#Failed}.
     *
     * @return the error of this task if {@link #getState()} returns {@link State#Failed},
     * otherwise null.
     */
    public Throwable getError() {
        synchronized (this) {
            return mException;
        }
    }

    /**
     * Set an observer to monitor the task's state.
     *
     * @param observer the observer to monitor the task's state
     */
    public void setObserver(AsyncObserver<Result> observer) {
        mObserver = observer;
        // Replays events in live order: started, then cancelling for Cancelling or Cancelled, then
        // completed for any terminal state. Success and Failed skip the cancelling event.
        if (mObserver != null && mState != State.Idle) {
            mObserver.onOperationStarted(this, true);
            if (mState == State.Cancelled || mState == State.Cancelling)
                mObserver.onOperationCancelling(this, true);
            if (mState == State.Success || mState == State.Failed || mState == State.Cancelled)
                mObserver.onOperationCompleted(this, true, mState);
        }
    }

    /**
     * Returns the current observer.
     *
     * @return the current observer
     */
    public AsyncObserver<Result> getObserver() {
        return mObserver;
    }

    /**
     * Starts the asynchronous task.
     * <p>
     * Move the asynchronous task out of the {@link State#Idle} state into the {@link State#Running}
     * state. {@link AsyncObserver#onOperationStarted(AsyncTaskFragment, boolean)} will be called on
     * the observer. If the fragment is not yet added, the start is delayed until
     * {@link #onActivityCreated(Bundle)}.
     */
    public void start() {
        if (mState == State.Running || mState == State.Cancelling)
            throw new IllegalStateException("Cannot re-start already running task.");

        // Clears the result and error from the previous run, so getResult() and getError() return
        // null until this run completes.
        if (mState != State.Idle)
            reset();

        // A start requested before the fragment is added only sets a flag; onActivityCreated()
        // then performs it.
        if (!isAdded()) {
            mDelayedStart = true;
        }
        else {
            // Sets Running and notifies the observer before execute(), so onOperationStarted
            // always comes before any completion callback.
            onTaskStarted();
            BackgroundTask temp = new BackgroundTask();

            // Stored before execute() so that cancel() can reach the task at once.
            mBackgroundTask = temp;
            mBackgroundTask.execute();
        }
    }

    /**
     * Cancels the asynchronous task started with {@link #start()}.
     * <p>
     * Cancel the task if {@link #getState()} returns {@link State#Running}, otherwise no-op.  If
     * the cancellation is successful, {@link #getState()} returns {@link State#Cancelled} and {@link
     * AsyncObserver#onOperationCancelling(AsyncTaskFragment, boolean)} and {@link
     * AsyncObserver#onOperationCompleted(AsyncTaskFragment, boolean, AsyncTaskFragment.State)} will
     * be called on the observer.
     */
    public void cancel() {
        // Acts only in Running; in Idle, including a start still pending attach, it does nothing.
        // onCancelling() sets mState to Cancelling, which stays until onCancelled() runs.
        if (mState == State.Running) {
            if (mBackgroundTask != null) {
                // cancel(true) may interrupt the worker thread. AsyncTask then calls onCancelled()
                // on the UI thread instead of onPostExecute().
                mBackgroundTask.cancel(true);
            }

            onCancelling();
        }
    }

    /**
     * Precondition: not Running or Cancelling. Clears the task reference, result and error
     * together.
     */
    private void reset() {
        if (mState == State.Running || mState == State.Cancelling)
            throw new IllegalStateException("Cannot reset in running state.");
        mState          = State.Idle;
        mBackgroundTask = null;
        mResult         = null;
        mException      = null;
    }


    /**
     * Runs the subclass doInBackground() on a worker thread and reports on the UI thread. An
     * Exception becomes Failed, and a normal return becomes Success.
     */
    private class BackgroundTask
        extends AsyncTask<Void, Void, Result> {
        /**
         * Written on the worker thread and read in onPostExecute(); AsyncTask orders the two.
         */
        private Throwable mError;

        @Override
        protected Result doInBackground(Void... params) {
            Result value = null;
            try {
                // Only Exception is caught; an Error thrown here is not turned into Failed.
                value = AsyncTaskFragment.this.doInBackground();
            }
            catch (Exception ex) {
                mError = ex;
                Log.e(AsyncTaskFragment.this.getClass().getSimpleName(), "Error in background thread.", ex);
            }
            return value;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Success is decided by the absence of an error, not by the result, so a null return
            // still counts as Success.
            if (mError == null) {
                onSuccess(result);
            }
            else {
                onFailed(mError);
            }
        }

        @Override
        protected void onCancelled() {
            // report the cancellation, optionally after the configured delay
            if (mDelayCancelledEvent) {

                // During the delay getState() returns Cancelling, so start() throws and
                // cancel() does nothing.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AsyncTaskFragment.this.onCancelled();
                    }
                },
                                     mDelayCancelledEventTimeout);

            }
            else {
                AsyncTaskFragment.this.onCancelled();
            }
        }
    }

    /**
     * Does the actual work in the background.  You should implement your own background business
     * logic in a subclass by overriding this method.
     *
     * @return the result of the async operation
     * @throws Exception if the operation could not be completed.
     */
    protected Result doInBackground()
        throws Exception {

        // The default body makes the task complete with Success and a null result.
        return null;
    }

    /**
     * Applies to cancellations reported after this call. delayTimeMillis is passed to
     * Handler.postDelayed, in milliseconds.
     */
    void enableDelayedCancelledEvent(boolean delay,
                                     long delayTimeMillis) {
        mDelayCancelledEvent        = delay;
        mDelayCancelledEventTimeout = delayTimeMillis;
    }

    /**
     * A method called when the task starts.  When extending {@link
     * AsyncTaskFragment}, override this method to react to the task start event.
     *
     * @see AsyncTask#onPreExecute()
     */
    protected void onTaskStarted() {
        // Overrides that skip the super call leave the state at Idle.
        mState = State.Running;
        if (mObserver != null) {
            mObserver.onOperationStarted(this, false);
        }
    }

    /**
     * A method called on the UI thread when the task is either succeeded, failed or cancelled.  The
     * detail of the completion is available via {@link #getState()}.
     * <p>
     * If completed successfully {@link #onSuccess(Object)} will be called prior to this method.
     * <p>
     * If completed with failure {@link #onFailed(Throwable)} will be called prior to this method.
     * <p>
     * If completed with cancellation {@link #onCancelled()} will be called prior to this method.
     */
    protected void onTaskCompleted() {
        if (mObserver != null) {
            // mState, mResult and mException are already final here, so the observer can read
            // them. The task reference is cleared only afterwards.
            mObserver.onOperationCompleted(this, false, mState);
        }
        mBackgroundTask = null;
    }

    /**
     * A method called on the UI thread when the task completed successfully.  When
     * extending {@link AsyncTaskFragment}, override this method to react to the successful
     * completion event. Be sure to call the super method.
     *
     * @param result the result of {@link #doInBackground()}
     * @see AsyncTask#onPostExecute(Object)
     */
    protected void onSuccess(Result result) {
        // The fields are set before onTaskCompleted() so the observer sees the new state and
        // result.
        mState     = State.Success;
        mResult    = result;
        mException = null;
        onTaskCompleted();
    }

    /**
     * A method called on the UI thread when the asynchronous operation failed.  When extending
     * {@link AsyncTaskFragment}, override this method to react to the failure event. Be sure to
     * call the super method.
     *
     * @param ex error that causes the failure
     */
    protected void onFailed(Throwable ex) {
        mState     = State.Failed;
        mResult    = null;
        mException = ex;
        onTaskCompleted();
    }

    /**
     * A method called on the UI thread when the task is in the progress of cancellation.  When
     * extending {@link AsyncTaskFragment}, override this method to react to the cancelling event.
     * Be sure to call the super method.
     *
     * @see AsyncTask#onCancelled(Object)
     */
    protected void onCancelling() {
        // Sets the state to Cancelling, then notifies the observer.
        mState = State.Cancelling;
        if (mObserver != null) {
            mObserver.onOperationCancelling(this, false);
        }
    }

    /**
     * A method called on the UI thread when the task is cancelled.  When extending {@link
     * AsyncTaskFragment}, override this method to react to the cancellation event. Be sure to call
     * the super method.
     *
     * @see #cancel()
     * @see #onCancelling()
     * @see AsyncTask#onCancelled()
     */
    protected void onCancelled() {
        // Result and error are both cleared, so a cancelled task reports null for each.
        mState     = State.Cancelled;
        mResult    = null;
        mException = null;
        onTaskCompleted();
    }
}
