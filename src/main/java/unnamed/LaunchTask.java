/*
 * Picks the first screen after launch on a background thread and starts it from LaunchActivity.
 * Without a current user or session the choice is SignupActivity, after showing the splash,
 * preparing signup and pausing one second; with a session it is MainActivity when a username
 * exists and SignupProfileActivity otherwise. onPostExecute starts the chosen activity, finishes
 * the launcher and calls endLaunch, which onCancelled also calls.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;

import com.obnezo.app.LaunchActivity;
import com.obnezo.app.MainActivity;
import com.obnezo.app.login.SignupActivity;
import com.obnezo.app.login.SignupProfileActivity;

public final class LaunchTask extends AsyncTask {
    private LaunchActivity activity;

    private LaunchTask(LaunchActivity launchActivity) {
        this.activity = launchActivity;
    }

    public LaunchTask(LaunchActivity launchActivity, byte ignored) {
        this(launchActivity);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return resolveStartActivity();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Class target = (Class) obj;
        LaunchActivity launchActivity = this.activity;
        launchActivity.startActivity(new Intent(launchActivity.getApplicationContext(), target));
        this.activity.finish();
        LaunchActivity.endLaunch(this.activity);
    }

    @Override
    protected final void onCancelled() {
        LaunchActivity.endLaunch(this.activity);
    }

    private Class resolveStartActivity() {
        Class cls;
        UserService userSession = MessagingManager.getConversationHandler();
        // The current user is checked first, so hasSession is only called when a user exists.
        if (UserService.getCurrentUser() == null || !userSession.hasSession()) {
            cls = SignupActivity.class;
            LaunchActivity.showSplash(this.activity);
            LaunchActivity.prepareSignup(this.activity);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
        } else {
            cls = userSession.hasUsername() ? MainActivity.class : SignupProfileActivity.class;
        }
        return cls;
    }
}
