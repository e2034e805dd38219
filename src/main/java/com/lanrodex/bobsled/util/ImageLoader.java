package com.lanrodex.bobsled.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanrodex.bobsled.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote pictures (profile pictures) into image views off the main thread. Pictures are kept
 * in memory and, once setSysFilePath has named a directory, in files there, so a picture is
 * downloaded once. A view shows only the picture it was last asked for: a load that finishes
 * after the view was given another url, or after cancel, is dropped.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final String CACHE_DIR = "images";

    private static ImageLoader sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;
    /**
     * The url each view waits for. Weak keys, so a view that goes away drops out by itself.
     */
    private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile File mCacheDir;

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    private ImageLoader() {
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Sets the directory under which downloaded pictures are kept (in its "images" folder).
     */
    public void setSysFilePath(String path) {
        if (path == null) {
            mCacheDir = null;
            return;
        }
        File dir = new File(path, CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mCacheDir = dir;
    }

    /**
     * Shows the picture at url in imageView. Until it is there the view shows the default avatar
     * and progress, if given, is visible; progress is hidden when the load ends either way. A null
     * url leaves the default avatar.
     */
    public void DisplayImage(String url, Context context, ImageView imageView, ProgressBar progress) {
        if (imageView == null) {
            return;
        }
        if (url == null || url.length() == 0) {
            mViews.remove(imageView);
            imageView.setImageResource(R.drawable.prof_avatar);
            hide(progress);
            return;
        }
        mViews.put(imageView, url);
        Bitmap bitmap = mMemoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            hide(progress);
            return;
        }
        imageView.setImageResource(R.drawable.prof_avatar);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        mExecutor.submit(new PhotoLoader(url, imageView, progress));
    }

    /**
     * Forgets the pending load for this view, so its result is not shown there.
     */
    public void cancel(ImageView imageView) {
        if (imageView != null) {
            mViews.remove(imageView);
        }
    }

    /**
     * Drops every kept picture, in memory and in files.
     */
    public void emptyCache() {
        mMemoryCache.evictAll();
        File dir = mCacheDir;
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    private static void hide(ProgressBar progress) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    private boolean isWanted(ImageView imageView, String url) {
        return url.equals(mViews.get(imageView));
    }

    private Bitmap getBitmap(String url) {
        File dir = mCacheDir;
        File file = (dir != null) ? new File(dir, String.valueOf(url.hashCode())) : null;
        if (file != null && file.exists()) {
            Bitmap cached = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (cached != null) {
                return cached;
            }
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is;
            try {
                is = conn.getInputStream();
            } catch (Exception e) {
                conn.disconnect();
                throw e;
            }
            try {
                if (file == null) {
                    return BitmapFactory.decodeStream(is);
                }
                OutputStream os = new FileOutputStream(file);
                boolean copied = false;
                try {
                    Utils.CopyStream(is, os);
                    copied = true;
                } finally {
                    os.close();
                    if (!copied) {
                        file.delete();
                    }
                }
            } finally {
                is.close();
                conn.disconnect();
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "Failed to load picture " + url + ": " + e);
            return null;
        }
    }

    private class PhotoLoader implements Runnable {
        private final String mUrl;
        private final ImageView mImageView;
        private final ProgressBar mProgress;

        PhotoLoader(String url, ImageView imageView, ProgressBar progress) {
            mUrl = url;
            mImageView = imageView;
            mProgress = progress;
        }

        @Override
        public void run() {
            if (!isWanted(mImageView, mUrl)) {
                return;
            }
            final Bitmap bitmap = getBitmap(mUrl);
            if (bitmap != null) {
                mMemoryCache.put(mUrl, bitmap);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isWanted(mImageView, mUrl)) {
                        return;
                    }
                    if (bitmap != null) {
                        mImageView.setImageBitmap(bitmap);
                    }
                    hide(mProgress);
                }
            });
        }
    }
}
