package com.lanrodex.bobsled.fragment.async;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads the photos of phone contacts (by ContactsContract contact id) into list row image views on
 * a background thread.
 * <p>
 * A view first shows the default image; once the photo has been read it is scaled to the given
 * size, cached and set on the view, unless the view has been given another contact or cancelled
 * in the meantime. Lists pause the loader while they fling and resume it when they settle, and
 * the owning fragment stops it when it is destroyed.
 * <p>
 * All public methods are called on the UI thread.
 */
public class ContactPhotoLoader implements Handler.Callback {

    private static final String TAG = ContactPhotoLoader.class.getSimpleName();

    private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";

    /** Sent to the loader thread: read the photos of the ids in msg.obj. */
    private static final int MESSAGE_LOAD_PHOTOS = 1;
    /** Sent to the UI thread: photos were read, set them on the waiting views. */
    private static final int MESSAGE_PHOTOS_LOADED = 2;

    /** Number of scaled photos kept in memory. */
    private static final int CACHE_SIZE = 100;

    private final Context mContext;
    private final int mDefaultResourceId;
    private final int mWidth;
    private final int mHeight;

    /** Scaled photos by contact id; written by the loader thread, read by the UI thread. */
    private final LruCache<Long, Bitmap> mPhotoCache = new LruCache<Long, Bitmap>(CACHE_SIZE);

    /** Contacts known to have no photo, so they are not read again. */
    private final Set<Long> mNoPhotoIds = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * The contact each waiting view asked for (UI thread only). Weak keys, so recycled or dropped
     * rows do not stay reachable.
     */
    private final WeakHashMap<ImageView, Long> mPendingRequests = new WeakHashMap<ImageView, Long>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper(), this);

    private HandlerThread mLoaderThread;
    private Handler mLoaderHandler;

    private boolean mPaused;

    /**
     * @param context the context, only its application context is kept
     * @param defaultResourceId the drawable shown while loading and for contacts without a photo
     * @param width the width, in pixels, photos are scaled to
     * @param height the height, in pixels, photos are scaled to
     */
    public ContactPhotoLoader(Context context, int defaultResourceId, int width, int height) {
        mContext = context.getApplicationContext();
        mDefaultResourceId = defaultResourceId;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Shows the photo of the given phone contact in the view. A cached photo is set at once;
     * otherwise the view shows the default image until the photo has been read.
     *
     * @param view the image view of the row
     * @param contactId the ContactsContract contact id
     */
    public void loadPhoto(ImageView view, long contactId) {
        Bitmap photo = mPhotoCache.get(contactId);
        if (photo != null) {
            mPendingRequests.remove(view);
            view.setImageBitmap(photo);
            return;
        }

        view.setImageResource(mDefaultResourceId);
        if (mNoPhotoIds.contains(contactId)) {
            mPendingRequests.remove(view);
            return;
        }

        mPendingRequests.put(view, contactId);
        if (!mPaused) {
            requestLoading();
        }
    }

    /**
     * Forgets a pending request of the view, so a photo read later is not set on it.
     *
     * @param view the image view of the row
     */
    public void cancel(ImageView view) {
        mPendingRequests.remove(view);
    }

    /**
     * Stops setting photos on views (e.g. while a list flings); requests are kept.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Goes on with the requests made or kept while paused.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Drops every request and ends the loader thread. A later request starts a new thread.
     */
    public void stop() {
        pause();
        mPendingRequests.clear();
        mMainHandler.removeMessages(MESSAGE_PHOTOS_LOADED);
        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
            mLoaderHandler = null;
        }
    }

    /**
     * Hands the ids still waiting to the loader thread, starting it when needed.
     */
    private void requestLoading() {
        if (mLoaderThread == null) {
            mLoaderThread = new HandlerThread(LOADER_THREAD_NAME, android.os.Process.THREAD_PRIORITY_BACKGROUND);
            mLoaderThread.start();
            mLoaderHandler = new Handler(mLoaderThread.getLooper(), this);
        }

        List<Long> ids = new ArrayList<Long>(new HashSet<Long>(mPendingRequests.values()));
        mLoaderHandler.obtainMessage(MESSAGE_LOAD_PHOTOS, ids).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MESSAGE_LOAD_PHOTOS:
            @SuppressWarnings("unchecked")
            List<Long> ids = (List<Long>) msg.obj;
            loadPhotos(ids);
            mMainHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        case MESSAGE_PHOTOS_LOADED:
            if (!mPaused) {
                deliverPhotos();
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * Loader thread: reads and caches the photos not read yet.
     */
    private void loadPhotos(List<Long> ids) {
        ContentResolver resolver = mContext.getContentResolver();
        for (Long id : ids) {
            if (mPhotoCache.get(id) != null || mNoPhotoIds.contains(id)) {
                continue;
            }
            Bitmap photo = null;
            try {
                Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
                InputStream is = Contacts.openContactPhotoInputStream(resolver, contactUri);
                if (is != null) {
                    try {
                        photo = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read the photo of contact " + id, e);
            }

            if (photo != null) {
                if (mWidth > 0 && mHeight > 0
                        && (photo.getWidth() != mWidth || photo.getHeight() != mHeight)) {
                    photo = Bitmap.createScaledBitmap(photo, mWidth, mHeight, true);
                }
                mPhotoCache.put(id, photo);
            } else {
                mNoPhotoIds.add(id);
            }
        }
    }

    /**
     * UI thread: sets the photos read so far on the views still waiting for them.
     */
    private void deliverPhotos() {
        List<ImageView> views = new ArrayList<ImageView>(mPendingRequests.keySet());
        for (ImageView view : views) {
            Long id = mPendingRequests.get(view);
            if (id == null) {
                continue;
            }
            Bitmap photo = mPhotoCache.get(id);
            if (photo != null) {
                view.setImageBitmap(photo);
                mPendingRequests.remove(view);
            } else if (mNoPhotoIds.contains(id)) {
                // the default image is already shown
                mPendingRequests.remove(view);
            }
        }
    }
}
