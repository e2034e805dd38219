/*
 * Loads the current user off the UI thread, hands the result to the owning ProfileActivity, then
 * tells the activity to clear its reference to this task. A cancelled task only clears that
 * reference and never reaches onProfileLoaded.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.settings.ProfileActivity;
import com.obnezo.sdk.data.User;

/**
 * Task to load the profile in background
 */
public final class ProfileLoadTask extends AsyncTask<Void, Void, User> {

	private ProfileActivity profileActivity;

	private ProfileLoadTask(final ProfileActivity activity) {
		profileActivity = activity;
	}

	/**
	 * The byte argument is ignored; it only makes this public constructor's signature differ from
	 * the private one.
	 */
	public ProfileLoadTask(final ProfileActivity activity, final byte unused) {
		this(activity);
	}

	/** Android lifecycle method */
	@Override
	protected User doInBackground(final Void[] params) {
		return UserService.getCurrentUser();
	}

	/** Android lifecycle method */
	@Override
	protected void onPostExecute(final User user) {
		ProfileActivity.onProfileLoaded(profileActivity, user);
		ProfileActivity.clearLoadTask(profileActivity);
	}

	/** Android lifecycle method */
	@Override
	protected void onCancelled() {
		ProfileActivity.clearLoadTask(profileActivity);
	}

}
