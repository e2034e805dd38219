package com.lanrodex.bobsled;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.fbutil.FacebookFriendsFetcher;
import com.facebook.android.fbutil.FacebookFriendsImporter;
import com.facebook.android.fbutil.FbHttpRequest;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.util.Log;

import java.io.InputStream;

/**
 * Keeps the Facebook friends in the contacts table up to date: fetches the friends of the primary
 * logged in Facebook account and imports them, now and then again every interval of the current
 * priority. One fetch at a time.
 */
public class SyncToFbServer {
    private static final String TAG = SyncToFbServer.class.getSimpleName();

    /**
     * How often the friends (and their online presence) are fetched.
     */
    public enum FBSyncPriority {
        /** While the user is in the app. */
        AGRESSIVE(2 * 60 * 1000L);

        /** Time between two syncs, in ms. */
        public final long interval;

        FBSyncPriority(long interval) {
            this.interval = interval;
        }
    }

    /**
     * A fetch that has not answered after this long counts as lost (the fetcher only prints a
     * failed request), so a new one may start.
     */
    private static final long FETCH_TIMEOUT = 60 * 1000L;

    private static SyncToFbServer sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private long mInterval = FBSyncPriority.AGRESSIVE.interval;
    private FBSyncPriority mPriority = FBSyncPriority.AGRESSIVE;
    /** When the last sync ended, in ms; 0 before the first. */
    private long mLastSyncTime;
    private boolean mRunning;
    private long mStartTime;
    private boolean mScheduled;

    private final Runnable mSyncRunnable = new Runnable() {
        @Override
        public void run() {
            runFacebookSyncNowIfNotRunning();
            if (mScheduled) {
                mHandler.postDelayed(this, mInterval);
            }
        }
    };

    public static synchronized SyncToFbServer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncToFbServer(context.getApplicationContext());
        }
        return sInstance;
    }

    private SyncToFbServer(Context context) {
        mContext = context;
    }

    /**
     * Syncs every interval ms from now on. The first sync comes when interval has passed since the
     * last one, at once if it already has.
     */
    public synchronized void scheduleFacebookSyncWithPriority(long interval, FBSyncPriority priority) {
        Log.i(TAG, "Facebook sync every " + interval + " ms (" + priority + ")");
        mInterval = interval;
        mPriority = priority;
        mScheduled = true;
        mHandler.removeCallbacks(mSyncRunnable);
        long delay = Math.max(0, mLastSyncTime + interval - System.currentTimeMillis());
        mHandler.postDelayed(mSyncRunnable, delay);
    }

    /**
     * Starts a sync unless one is under way. Does nothing without a logged in Facebook account.
     */
    public void runFacebookSyncNowIfNotRunning() {
        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        if (account == null || !account.isLoggedIn()) {
            return;
        }
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (mRunning && now - mStartTime < FETCH_TIMEOUT) {
                return;
            }
            mRunning = true;
            mStartTime = now;
        }
        Log.i(TAG, "Facebook sync started (" + mPriority + ")");
        FacebookFriendsFetcher.fetchFriends(mFriendsCallBack, account, mContext);
    }

    private synchronized void syncEnded(boolean keepSyncing) {
        mRunning = false;
        mLastSyncTime = System.currentTimeMillis();
        if (!keepSyncing) {
            mScheduled = false;
            mHandler.removeCallbacks(mSyncRunnable);
        }
    }

    private final FbHttpRequest.FbCallBack mFriendsCallBack = new FbHttpRequest.FbCallBack() {
        @Override
        public void onComplete(InputStream response, Bundle params) {
            AccountId accountId = (AccountId) params.getSerializable(FacebookFriendsFetcher.EXTRA_FACEBOOK_ACCOUNT_ID);
            int result = FacebookFriendsImporter.EXCEPTION;
            try {
                if (accountId != null) {
                    FacebookFriendsImporter importer = new FacebookFriendsImporter(mContext, accountId);
                    result = importer.parseXml(response);
                }
            } finally {
                Log.i(TAG, "Facebook sync ended with " + result);
                // a rejected token will be rejected again: wait for the next schedule
                syncEnded(result != FacebookFriendsImporter.FB_ERROR);
            }
        }

        @Override
        public void onError(Throwable error, Bundle params) {
            Log.e(TAG, "Facebook sync failed", error);
            syncEnded(true);
        }
    };
}
