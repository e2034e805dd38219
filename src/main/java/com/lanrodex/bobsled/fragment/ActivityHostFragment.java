/*
 * Launches a chosen activity inside a local activity manager and returns that activity's decor
 * view as this fragment's own view, so an activity's screen can sit in a fragment layout.
 * Subclasses only supply the activity class. onCreateView starts it under a fixed tag and then
 * prepares the returned view for display and focus.
 */
package com.lanrodex.bobsled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

public abstract class ActivityHostFragment extends LocalActivityManagerFragment {

    private static final String ACTIVITY_TAG = "hosted";

    protected abstract Class<? extends Activity> getActivityClass();

    public ActivityHostFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Intent intent = new Intent(getActivity(), getActivityClass());
        // A null window gives a null view, and the fragment then has no UI.
        Window window = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
        View hostedView = window != null ? window.getDecorView() : null;

        if (hostedView != null) {
            // detach the hosted activity's decor view so it can be returned as this fragment's view
            ViewParent parent = hostedView.getParent();
            if (parent != null) {
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(hostedView);
            }
            
            hostedView.setVisibility(View.VISIBLE);
            hostedView.setFocusableInTouchMode(true);
    
            // With FOCUS_AFTER_DESCENDANTS the hosted children get focus first, and the root gets
            // it only if none of them takes it.
            if (hostedView instanceof ViewGroup) {
                ViewGroup hostedViewGroup = (ViewGroup) hostedView;
                hostedViewGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }

        return hostedView;
    }
}
