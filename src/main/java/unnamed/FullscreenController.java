/*
 * Switches a host activity's window in and out of fullscreen as one unit of window flags plus
 * system UI visibility.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public final class FullscreenController {
    public FullscreenController(Activity hostActivity) {
        activity = hostActivity;
    }

    private Activity activity;

    /**
     * true ORs in fullscreen and keep-screen-on and dims the system bars with low profile; false
     * clears just those two flags, keeping any other window flags, and resets visibility. A null
     * activity makes both a no-op.
     */
    public final void setFullscreen(boolean fullscreen) {
        if (activity == null) {
            // original activity reference is missing, nothing to change
        } else if (fullscreen) {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
