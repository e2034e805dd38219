/*
 * Hosts two contact tabs, one for Facebook contacts and one for phone contacts, and swaps their
 * fragments into R.id.content through the shared fragment manager. Button view ids map to tags,
 * and tags map to fragment classes. mCurrentTag is the shared state: onCreate restores it, showTab
 * updates it, and onSaveInstanceState stores it. In the lifecycle, onActivityCreated detaches the
 * current tab, onResume shows it again, and onPause detaches both. Whenever the Facebook tab is
 * current, a Facebook sync is requested.
 */
package com.lanrodex.bobsled.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.SyncToFbServer;
import com.lanrodex.bobsled.datastore.DataMngr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactsFragment extends Fragment implements
        View.OnClickListener {
    
    /**
     * Bundle key under which the open tab's tag is saved and read back in onCreate.
     */
    private static final String STATE_OPENED_TAB = "tab";
    
    /**
     * Prefixing each tag with the class name keeps these tags apart from other fragments' tags in
     * the same fragment manager.
     */
    private static final String TAG_PREFIX = ContactsFragment.class.getName();
    private static final String FACEBOOK_CONTACTS_FRAGMENT_TAG = TAG_PREFIX + ".facebook";
    private static final String PHONE_CONTACTS_FRAGMENT_TAG = TAG_PREFIX + ".phone";
    
    /**
     * The keys are the complete set of tabs. showTab detaches by iterating these keys, and it
     * throws for any tag that is not among them.
     */
    private final Map<String, Class<? extends Fragment>> mTabs;
    /**
     * Maps a button view id to a tab tag. Both onCreateView and showTab look up each id in the
     * inflated layout, so every id must exist there or the cast button is null.
     */
    private final SparseArray<String> mButtonMap;
    
    private String mCurrentTag;
    
    public ContactsFragment() {
        Map<String, Class<? extends Fragment>> tabs = new HashMap<String, Class<? extends Fragment>>();
        tabs.put(FACEBOOK_CONTACTS_FRAGMENT_TAG, FacebookContactsFragment.class);
        tabs.put(PHONE_CONTACTS_FRAGMENT_TAG, PhoneContactsFragment.class);
        mTabs = Collections.unmodifiableMap(tabs);
        mButtonMap = new SparseArray<String>();
        mButtonMap.put(R.id.facebook, FACEBOOK_CONTACTS_FRAGMENT_TAG);
        mButtonMap.put(R.id.phone, PHONE_CONTACTS_FRAGMENT_TAG);
    }

    /**
     * Called when this fragment is first created
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If there is no bundle, or the bundle has no saved tag, the Facebook tab is used.
        mCurrentTag = null;
        if (savedInstanceState != null) {
            mCurrentTag = savedInstanceState.getString(STATE_OPENED_TAB);
        }
        if (mCurrentTag == null) {
            mCurrentTag = FACEBOOK_CONTACTS_FRAGMENT_TAG;
        }
    }
    
    
    
    /**
     * Inflates the layout and sets up the tab buttons
     * 
     */
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        
        Typeface typeface = DataMngr.getMngr().getTitleTextType();
        
        for (int i = 0; i < mButtonMap.size(); ++i) {
            Button button = (Button) view.findViewById(mButtonMap.keyAt(i));
            button.setOnClickListener(this);
            button.setTypeface(typeface);
        }
        
        return view;
    }
    
    /**
     * Detach the fragment of the current tab; it is shown again in onResume()
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        
        //Hide the current tab...
        Fragment fragment = fm.findFragmentByTag(mCurrentTag);
        // Skips fragments that are already detached, such as those detached by onPause.
        if (fragment != null && !fragment.isDetached()) {
            ft.detach(fragment);
        }
        
        // The commit runs later. The transaction queued by showTab in onResume comes after this
        // one, so the detach happens before the reattach.
        ft.commit();
        
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
        
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        
        //Hide all the tabs...
        for (String detachTag: mTabs.keySet()) {
            // Both keys of mTabs pass this test, so every tab fragment is detached.
            if (detachTag.equals(FACEBOOK_CONTACTS_FRAGMENT_TAG) || detachTag.equals(PHONE_CONTACTS_FRAGMENT_TAG)) {
                Fragment fragment = fm.findFragmentByTag(detachTag);
                if (fragment != null) {
                    ft.detach(fragment);
                }
                
            }
            
        }
        ft.commit();
    }

    @Override
    public void onResume() {  
        // mCurrentTag is never null here because onCreate set it. The same check runs again at the
        // end of showTab.
        checkToRunFacebookUpdate();
        
        super.onResume();
        showTab(mCurrentTag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_OPENED_TAB, mCurrentTag);
        super.onSaveInstanceState(outState);
    }

    
    /** 
     * Called when a tab is clicked, show the fragment by calling showTab() 
     */
    
    @Override
    public void onClick(View v) {
        
        // Clicks from views whose id is not mapped return null here and are ignored.
        String tag = mButtonMap.get(v.getId());
        if (tag == null) {
            return;
        }
        
        showTab(tag);
    }

    /**
     * Detach all fragments but the one associated with the selected tag, then
     * make that one visible
     * 
     * 
     * @param tag
     *            Tag of the fragment to make visible
     */

    private void showTab(String tag) {
        Class<? extends Fragment> fragmentClazz = mTabs.get(tag);
        // Every tag in mButtonMap maps to a class, so only a tag from elsewhere reaches this
        // throw.
        if (fragmentClazz == null) {
            throw new IllegalArgumentException("No fragment is associated with tag \"" + tag + "\"");
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        

        //Hide all the tabs...
        for (String detachTag: mTabs.keySet()) {
            if (!detachTag.equals(tag)) {
                Fragment fragment = fm.findFragmentByTag(detachTag);
                if (fragment != null) {
                    ft.detach(fragment);
                }
            } 
        }

        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            // On the first visit the fragment is created from its class name and added under the
            // tag, so later findFragmentByTag calls find it. After that, the existing instance is
            // reattached.
            fragment = Fragment.instantiate(getActivity(), fragmentClazz.getName());
            ft.add(R.id.content, fragment, tag);
        } else {
            ft.attach(fragment);
        }

        ft.commit();
        
        
        for (int i = 0; i < mButtonMap.size(); ++i) {
            int id = mButtonMap.keyAt(i);
            String buttonTag = mButtonMap.valueAt(i);
            // getView is non-null here because onResume and onClick both run after onCreateView.
            Button button = (Button) getView().findViewById(id);
            
            int bkRes = R.drawable.toggle_off; 
            int textColorRes = R.color.toggle_off_text_color;
            //See if we need to make this tab active
            if (tag.equals(buttonTag)) {
                bkRes = R.drawable.toggle_on;
                textColorRes = R.color.toggle_on_text_color;
            }
            button.setBackgroundResource(bkRes);
            button.setTextColor(getResources().getColor(textColorRes));
        }
        
        // The tag is set before checkToRunFacebookUpdate reads it, and it is the value
        // onSaveInstanceState will store.
        mCurrentTag = tag;
        
        checkToRunFacebookUpdate();
    }
    
    private void checkToRunFacebookUpdate() {
        // The sync is only requested while the Facebook tab is the one shown.
        if (mCurrentTag.equals(FACEBOOK_CONTACTS_FRAGMENT_TAG)) {
            // Start the Facebook sync, just in case it isn't running.
            SyncToFbServer.getInstance(getActivity()).runFacebookSyncNowIfNotRunning();
        }
    }

}
