/*
 * Estimates the soft keyboard's height with a zero-width, full-height popup that the window
 * resizes when the keyboard opens. A global layout listener on the popup's content compares its
 * visible frame with the anchor's root view height, subtracts the status and navigation bar
 * heights, and stores the result per orientation in SharedPreferences. SoftKeyboardCallback hears
 * when a height is saved or when the keyboard is judged hidden. show must be called once the
 * anchor is attached to a window.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lanrodex.bobsled.R;

/**
 * Utility class for detecting soft keyboard
 */
public final class SoftKeyboardPopup extends PopupWindow {

    final View contentView;
    final View anchorView;

    private String prefsName;

    Activity activity;
    /**
     * Set only by the layout listener. While it is true, the navigation bar height is also
     * subtracted from the next measured difference.
     */
    boolean keyboardOpen;
    public int portraitKeyboardHeight;
    public int landscapeKeyboardHeight;

    public SoftKeyboardPopup(final Activity context, final View view) {
        super(context);

        this.prefsName = "app_" + context.getPackageName();
        this.activity = context;
        this.anchorView = view;

        this.keyboardOpen = false;

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.contentView = inflater.inflate(R.layout.popup_window, null, false);

        this.setContentView(contentView);
        // Adjust-resize makes the popup shrink above the keyboard, and that shrinking is what the
        // layout listener measures.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                              | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setInputMethodMode(INPUT_METHOD_NEEDED);

        context.getSharedPreferences("app_" + context.getPackageName(), Activity.MODE_PRIVATE);

        // Zero width keeps the popup from covering the screen, while full height lets it follow
        // the keyboard.
        this.setWidth(0);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (contentView != null) {
                            final Rect rect = new Rect();
                            contentView.getWindowVisibleDisplayFrame(rect);

                            // root view size decides the orientation
                            final int woffset = anchorView.getRootView().getWidth();
                            final int hoffset = anchorView.getRootView().getHeight();
                            final boolean portrait = woffset < hoffset;
                            final Resources res = activity.getResources();
                            int sbheight = 0;
                            // Bar heights come from the platform's dimension resources; when a
                            // resource is absent, its height stays 0 and nothing is subtracted for
                            // it.
                            int id = res.getIdentifier("status_bar_height", "dimen", "android");
                            if (id > 0) {
                                sbheight = res.getDimensionPixelSize(id);
                            }
                            int nbheight = 0;
                            id = res.getIdentifier("navigation_bar_height", "dimen", "android");
                            if (id > 0) {
                                nbheight = res.getDimensionPixelSize(id);
                            }

                            // A visible frame reaching the root's bottom means no keyboard. A
                            // frame ending exactly one navigation bar above the bottom sets
                            // keyboardOpen to true but still reports hidden, and no height is
                            // saved.
                            if (rect.bottom == hoffset) {
                                keyboardOpen = false;
                                notifyKeyboardHidden();
                            } else if (rect.bottom + nbheight == hoffset) {
                                keyboardOpen = true;
                                notifyKeyboardHidden();
                            } else {
                                // Example: a root height of 1920 with a frame from 72 to 1100
                                // gives 1920 - 1028 = 892. Minus a 72 px status bar that is 820,
                                // and minus a 144 px navigation bar when keyboardOpen it is 676.
                                int heightDifference = hoffset - (rect.bottom - rect.top);

                                if (sbheight > 0) {
                                    heightDifference -= sbheight;
                                }

                                if (nbheight > 0) {
                                    if (keyboardOpen) {
                                        heightDifference -= nbheight;
                                    }
                                }

                                // Differences under 100 px count as no keyboard; anything larger
                                // is saved under the key for the current orientation.
                                if (heightDifference < 100) {
                                    keyboardOpen = false;
                                    notifyKeyboardHidden();
                                } else if (portrait) {
                                    portraitKeyboardHeight = heightDifference;
                                    saveHeight("kb_portrait", portraitKeyboardHeight);
                                } else {
                                    landscapeKeyboardHeight = heightDifference;
                                    saveHeight("kb_landscape", landscapeKeyboardHeight);
                                }
                            }
                        }
                    }
                });

    }

    public final void show() {
        // Showing needs the anchor's window token; any exception from showAtLocation is caught and
        // ignored.
        if (!this.isShowing()
                && anchorView.getWindowToken() != null) {
            try {
                // ColorDrawable(0) is fully transparent, so the popup itself is never seen.
                this.setBackgroundDrawable(new ColorDrawable(0));
                this.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    public final int getOrientation() {
        final Display display = activity.getWindowManager().getDefaultDisplay();

        // Compares the display's width and height and reports ORIENTATION_SQUARE when they are
        // equal.
        if (display.getWidth() == display.getHeight()) {
            return Configuration.ORIENTATION_SQUARE;
        } else if (display.getWidth() < display.getHeight()) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Returns 0 for a key that was never saved, such as an orientation in which the keyboard has
     * not yet been measured.
     */
    public final int getSavedHeight(final String key) {
        return activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE)
                .getInt(key, 0);
    }

    final void saveHeight(final String key, final int value) {
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        // commit writes synchronously, so the value is stored before onKeyboardSizeSaved is
        // called.
        edit.commit();

        if (listener != null) {
            listener.onKeyboardSizeSaved();
        }
    }

    // Listener

    public SoftKeyboardCallback listener;

    final void notifyKeyboardHidden() {
        if(listener != null) {
            listener.onKeyboardHidden();
        }
    }
}
