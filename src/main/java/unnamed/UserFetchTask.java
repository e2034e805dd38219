package unnamed;

import android.os.AsyncTask;

import com.obnezo.sdk.data.User;

/**
 * Task to fetch the current user information in background
 */
final class UserFetchTask extends AsyncTask<Void, Void, User> {
	private MoreFragment moreFragment;

	UserFetchTask(final MoreFragment moreFragment) {
		this.moreFragment = moreFragment;
	}

	// runs on a background thread
	@Override
	protected User doInBackground(final Void[] input) {
		return UserService.getCurrentUser();
	}

	// runs on the UI thread
	@Override
	protected void onPostExecute(final User user) {
		// Views are updated only while the fragment is resumed, and a null user leaves the avatar
		// as it is.
		if (!moreFragment.paused && user != null) {
			moreFragment.moreViewHolder.showProgress(true);
			moreFragment.moreViewHolder.showAvatar(moreFragment.getActivity(), user.avatarUrl);
		}

		// The reference is cleared in every outcome, so onPause only cancels a task that is still
		// running.
		moreFragment.userTask = null;
	}

	@Override
	protected void onCancelled() {
		moreFragment.userTask = null;
	}

}
