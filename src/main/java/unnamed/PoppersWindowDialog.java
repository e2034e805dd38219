package unnamed;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.lanrodex.bobsled.R;

/**
 * A dialog hosting a poppers content fragment. Small popups get a fixed height, the dialog is centered.
 */
public class PoppersWindowDialog extends DialogFragment implements PoppersDrawerCallbacks {
    static final String TAG = "pop_" + PoppersWindowDialog.class.getSimpleName();

    private PoppersAppDescriptor descriptor;
    private DrawerFragment contentFragment;
    private PoppersHost listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.poppers_window_dialog, container, false);

        // requestFeature must run before the window's content is set. DialogFragment attaches the
        // returned view to the dialog only after onCreateView, so calling it here is still in
        // time.
        final Window window = getDialog().getWindow();
        if (window != null) {
            // hide the title bar
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // descriptor and listener are set only by show() and never saved to the Bundle. Retaining
        // the instance keeps them through a configuration change.
        setRetainInstance(true);

        contentFragment = new DrawerFragment();
        contentFragment.setHost(listener);
        contentFragment.setListener(this);
        contentFragment.setDescriptor(descriptor);

        // replace, not add: after a rotation the child fragment manager has restored the earlier
        // content fragment into the container, and it is swapped for this one.
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.poppers_fragment_container, contentFragment)
                .commit();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Window window = getDialog().getWindow();
        if (descriptor == null) {
            // Restored by the fragment manager after the process was ended: show() never ran, so
            // there is nothing to show.
            dismiss();
        } else if (window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            int width = windowParams.width;
            int height = windowParams.height;
            // Only SMALL overrides the height. LARGE keeps the window's current width and height,
            // and every size is centered.
            switch (descriptor.size) {
                case SMALL: {
                    height = getResources().getDimensionPixelSize(R.dimen.poppers_dialog_small_height);
                    break;
                }
            }
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onDestroyView() {
        // On a rotation the retained dialog is dismissed with its old view, and that dismissal
        // would be reported after the new view is made and remove this fragment. Without its
        // dismiss message the window stays.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // contentFragment is null if the view was never created.
        if (contentFragment != null) {
            contentFragment.clearDescriptor();
        }
        super.onStop();
    }

    @Override
    public final void reset() {
        // noop
    }

    /**
     * Shows dialog popup with proper size set.
     *
     * @param descriptor descriptor with data for popup to be shown
     * @return true if supported dialog size provided (the one set in descriptor), false otherwise
     */
    public static boolean show(@NonNull PoppersAppDescriptor descriptor, @NonNull FragmentManager fm, @NonNull PoppersHost host) {
        // For a size other than SMALL or LARGE this returns false, but any previous dialog has
        // still been removed.
        boolean handled = false;

        // Remove previous instance if any
        final Fragment prevFragment = fm.findFragmentByTag("poppers_window_dialog_fragment");
        // commitAllowingStateLoss lets the removal go through even after the host has saved its
        // state.
        if (prevFragment != null) {
            fm.beginTransaction().remove(prevFragment).commitAllowingStateLoss();
        }
        PoppersWindowDialog poppersWindowDialog = new PoppersWindowDialog();
        switch (descriptor.size) {
            case SMALL:
            case LARGE:
                poppersWindowDialog.descriptor = descriptor;
                poppersWindowDialog.listener = host;
                // This tag must match the one looked up here and in hide(), or an old dialog would
                // not be found and removed.
                poppersWindowDialog.show(fm, "poppers_window_dialog_fragment");
                handled = true;
                break;
            default: {
                break;
            }
        }
        return handled;
    }

    /**
     * Hides dialog popup, if it is displayed.
     *
     * @param fm the fragment manager to use for accessing fragments
     * @return true if a dialog was found and removed, false otherwise
     */
    public static boolean hide(@NonNull FragmentManager fm) {
        boolean visible = false;
        final Fragment prevFragment = fm.findFragmentByTag("poppers_window_dialog_fragment");
        if (prevFragment != null) {
            fm.beginTransaction().remove(prevFragment).commitAllowingStateLoss();
            visible = true;
        }
        return visible;
    }

    /**
     * Removes the dialog; returns true only if one was present.
     */
    @Override
    public final boolean closeDisplay() {
        return hide(getFragmentManager());
    }
}
