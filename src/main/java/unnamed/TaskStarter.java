/*
 * Runnable that starts a CacheCleanTask on the shared AsyncTask thread pool each time it runs, so
 * the task can run alongside other tasks.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

public final class TaskStarter implements Runnable {
	private Context context;

	public TaskStarter(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		new CacheCleanTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
