package com.obnezo.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.obnezo.app.media.AttachmentItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files and bitmaps of the attachments the user takes or picks: new picture files, copies of
 * picked content, the checks a picked video must pass, and upright thumbnails.
 */
public final class MediaUtils {

    /** The longest video that may be sent, as the camera is limited to 60 seconds */
    private static final long MAX_VIDEO_DURATION_MS = 60000L;
    /** The largest video file that may be sent */
    private static final long MAX_VIDEO_BYTES = 50L * 1024L * 1024L;
    /** Thumbnails fit in a square of this many pixels */
    private static final int THUMBNAIL_SIZE = 320;

    private MediaUtils() {
    }

    /**
     * A new, not yet written, JPEG file in the app's pictures folder, or null when no folder is
     * available.
     */
    public static Uri createImageFileUri(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        try {
            return Uri.fromFile(File.createTempFile("IMG_", ".jpg", dir));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the content of one URI into another. The same URI on both sides needs no copy.
     * Returns false when either side cannot be opened or the copy fails.
     */
    public static boolean copyUri(Context context, Uri from, Uri to) {
        if (from.equals(to)) {
            return true;
        }
        ContentResolver resolver = context.getContentResolver();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(from);
            out = resolver.openOutputStream(to);
            if (in == null || out == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A picked video may be sent only when it is at most MAX_VIDEO_BYTES large (error 4 otherwise)
     * and at most MAX_VIDEO_DURATION_MS long (error 5 otherwise). Sizes or durations that cannot
     * be read do not block it.
     */
    public static AttachmentItem checkAttachment(Context context, AttachmentItem item) {
        Uri uri = item.localUri;
        long size = -1;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            size = new File(uri.getPath()).length();
        } else {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.SIZE }, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    size = cursor.getLong(0);
                }
            } catch (RuntimeException ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (size > MAX_VIDEO_BYTES) {
            return item.withError(4, "size " + size);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null && Long.parseLong(duration) > MAX_VIDEO_DURATION_MS) {
                return item.withError(5, "duration " + duration);
            }
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return item;
    }

    /**
     * True when the system document picker (API 19 and later) can be started.
     */
    public static boolean canOpenDocument(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that the EXIF tag of the file asks
     * for; 0 when the file has none or cannot be read.
     */
    public static int getOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The bitmap turned clockwise by degrees; the same bitmap for 0. An OutOfMemoryError is left
     * to the caller, which then keeps the unrotated bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * A copy scaled to fit in THUMBNAIL_SIZE pixels on its longer side, keeping its proportions;
     * smaller bitmaps are copied at their size.
     */
    public static Bitmap createThumbnail(Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("No bitmap to make a thumbnail of");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1f, THUMBNAIL_SIZE / (float) Math.max(width, height));
        int thumbWidth = Math.max(1, Math.round(width * scale));
        int thumbHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
    }
}
