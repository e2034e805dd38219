package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnezo.app.App;
import com.obnezo.app.LaunchActivity;
import com.obnezo.app.settings.ChangePasswordActivity;
import com.obnezo.app.settings.ProfileActivity;
import com.obnezo.app.web.WebActivity;
import com.obnezo.poppers.sdk.service.PoppersService;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

/**
 * Settings-style screen with profile, FAQ, terms, logout, password and account deletion entries.
 * It is also the click listener for its own dialogs.
 */
public final class MoreFragment extends Fragment implements DialogInterface.OnClickListener {

	/** View holder containing main views in this fragment layout */
	AvatarHelper moreViewHolder;
	/** Flag to prevent updating UI when fragment is paused */
	boolean paused;

	/** Task loading the current user, null when not running */
	UserFetchTask userTask;
	/** Tracks delete request ID, so response can be correctly handled */
	int deleteRequestId;
	/** Tracks logout request ID, so response can be correctly handled */
	int logoutRequestId;

	/** Listener for all requests sent in this fragment */
	private UserListener requestListener;

	/** return fragment: created fragment */
	public static MoreFragment newInstance() {
		return new MoreFragment();
	}

	/**
		 param savedInstanceState: if != null, contains fragment data from previous state
		 (e.g. previous orientation)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		requestListener = new UserListener() {
			@Override
			public void onResponse(final AppResponse response) {
				// A response is skipped only when it is a retryable error and the user is already
				// logged out.
				if (!response.isRetryableError() || !App.restartIfNeeded()) {
					// Each stored id is reset to 0 once its response has been handled.
					if (response.hasCode(deleteRequestId)) {
						deleteRequestId = 0;

						if (response.isOk())
							restartApp();

						else {
							final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.app_dialog_deleteuser_error);
							builder.setNeutralButton(R.string.app_button_close, MoreFragment.this);
							// Cancelling the error dialog hides progress, as the Close button does
							// through onClick.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(final DialogInterface dialog) {
									showProgress(false);
								}
							});

							builder.show();
						}

					} else if (response.hasCode(logoutRequestId)) {
						logoutRequestId = 0;
						restartApp();
					}
				}

			}

			@Override
			public void onUserUpdated(final User user) {
				// There is no paused check here, because the listener is only registered between
				// onResume and onPause.
				moreViewHolder.showProgress(true);
				moreViewHolder.showAvatar(getActivity(), user.avatarUrl);
			}
		};
	}

	/**
		 param savedInstanceState: if != null, contains fragment data from previous state
		 (e.g. previous orientation)
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The view is available here because onActivityCreated runs after onCreateView has
		// returned the layout.
		final String appVersion = AppUtils.getAppVersionInfo(getContext());
		((TextView) getView().findViewById(R.id.version)).setText(appVersion);
	}

	/**
		 param inflater: inflater used to bind views in layout
		 param container: container where fragment view will be
		 param savedInstanceState: if != null, contains fragment data from previous state
		 (e.g. previous orientation)
	 return view containing fragment layout
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.more_fragment, container, false);

		result.findViewById(R.id.top_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(getActivity(), ProfileActivity.class);
				startActivity(intent);
			}
		});

		result.findViewById(R.id.faq_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Resources resources = getResources();
				final Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("url", resources.getString(R.string.idtm_link_faq));
				intent.putExtra("title", resources.getString(R.string.app_title_faq));
				startActivity(intent);
			}
		});

		result.findViewById(R.id.terms_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Resources resources = getResources();
				final Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("url", resources.getString(R.string.idtm_link_terms));
				intent.putExtra("title", resources.getString(R.string.app_title_terms));
				startActivity(intent);
			}
		});

		((Button) result.findViewById(R.id.logout_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showProgress(true);

				// The returned id is kept so onResponse can recognise this request's response,
				// which restarts the app.
				logoutRequestId = MessagingManager.getConversationHandler().sendRequest(new AppRequest(257));

				final PoppersManager poppersManager = PoppersManager.getInstance();
				// The service is stopped only when PoppersManager already holds a context.
				if (poppersManager.context != null)
					poppersManager.context.stopService(new Intent(poppersManager.context, PoppersService.class));
			}
		});

		((Button) result.findViewById(R.id.change_password_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
				startActivity(intent);
			}
		});

		result.findViewById(R.id.delete_account_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.app_dialog_deleteuser);
				builder.setPositiveButton(R.string.app_button_yes, MoreFragment.this);
				builder.setNegativeButton(R.string.app_button_no, MoreFragment.this);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Nothing to do
					}
				});

				builder.show();
			}
		});

		moreViewHolder = new AvatarHelper(result);

		return result;
	}

	/** Android lifecycle method */
	@Override
	public void onResume() {
		super.onResume();

		// When logged out, no listener is registered and no user fetch starts, and paused keeps
		// its previous value.
		if (!App.restartIfNeeded()) {
			paused = false;

			MessagingManager.getConversationHandler().addListener(requestListener);

			userTask = new UserFetchTask(this);
			// The thread pool executor keeps this fetch from queuing behind other AsyncTasks on
			// the default serial executor.
			userTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/** Android lifecycle method */
	@Override
	public void onPause() {
		super.onPause();

		paused = true;

		MessagingManager.getConversationHandler().removeListener(requestListener);

		// After cancel, onCancelled runs instead of onPostExecute, so the views are not touched
		// and userTask is cleared.
		if (userTask != null)
			userTask.cancel(true);
	}

	/**
		 param dialog: clicked button's dialog
		 param which: clicked button's index
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The negative button needs no handling because the dialog simply closes. The neutral
		// button exists only on the deletion error dialog.
		switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				showProgress(false);
				break;

			case DialogInterface.BUTTON_POSITIVE:
				showProgress(true);

				// The id is stored so onResponse can match the result. Success restarts the app
				// and failure shows an error dialog.
				deleteRequestId = MessagingManager.getConversationHandler().sendRequest(new AppRequest(260));
				break;
		}
	}

	/** Restarts the application from its launch activity */
	final void restartApp() {
		final Activity activity = getActivity();
		// The package's own launch intent names the calling app's launcher, so the messaging app's is named.
		final Intent intent = new Intent(activity, LaunchActivity.class);
		// Clearing the task starts the launch activity with an empty back stack, then this
		// activity is finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		activity.finish();
	}

	/**
		 param enable: true if to show progress bar, false to hide it
	 */
	final void showProgress(final boolean enable) {
		// Does nothing when the fragment has no view, whether not yet created or already
		// destroyed.
		final View rootView = getView();
		if (rootView != null) {
			final View progressbar = rootView.findViewById(R.id.progressbar);
			final View content = rootView.findViewById(R.id.content);
			if (enable) {
				content.setVisibility(View.GONE);
				progressbar.setVisibility(View.VISIBLE);

			} else {
				progressbar.setVisibility(View.INVISIBLE);
				content.setVisibility(View.VISIBLE);
			}
		}
	}

}
