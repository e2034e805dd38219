/*
 * Turns encoded image bytes into a saved file and a thumbnail on a background thread. The bytes
 * are written to a new file obtained from MediaUtils, and the file's orientation is read. The
 * decoded bitmap is rotated by that orientation, a thumbnail is made, and the rotated bitmap is
 * written back over the same file as JPEG at quality 80. The file's modification time then stamps
 * a MediaItem carrying the thumbnail, which is handed to the listener on the main thread. Any
 * failed step yields null, and the listener receives that null too.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obnezo.app.MediaUtils;
import com.obnezo.app.camera.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaveTask extends AsyncTask<byte[], Void, MediaItem> {
    @SuppressWarnings("unused")
    private static final String TAG = ImageSaveTask.class.getSimpleName();

    private final Context context;
    private final MediaCaptureListener listener;

    @Override protected MediaItem doInBackground(byte[]... params) {
        byte[] data = params[0];
        if (context == null || data == null) {
            return null;
        }
        String filename = saveImageToFile(context, data);
        if (filename == null) {
            return null;
        }

        // Orientation is read from the file as first written, before it is overwritten with the
        // rotated copy, so this order must be kept.
        int orientation = MediaUtils.getOrientation(filename);
        Bitmap imageBitmap = BitmapFactory.decodeFile(filename);
        if (imageBitmap == null) {
            return null;
        }

        imageBitmap = MediaUtils.rotateBitmap(imageBitmap, orientation);
        if (imageBitmap == null) {
            return null;
        }
        Bitmap bitmap = resizeBitmap(imageBitmap);
        if (bitmap == null || !compressBitmapToFile(filename, imageBitmap)) {
            return null;
        }
        // The time is read after the rewrite. A zero or negative value means the file could not be
        // read, and no item is produced.
        long timestamp = new File(filename).lastModified();
        if (timestamp <= 0) {
            return null;
        }

        MediaItem item = new MediaItem(1, filename, "image/jpeg", timestamp);
        item.thumbnail = bitmap;
        return item;
    }

    public ImageSaveTask(@NonNull Context context, @NonNull MediaCaptureListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Nullable
    private static String saveImageToFile(@NonNull Context context, @NonNull byte[] data) {
        FileOutputStream outputStream = null;
        String outputFilePath = null;
        Uri outputFileUri = MediaUtils.createImageFileUri(context);
        if (outputFileUri != null) {
            outputFilePath = outputFileUri.getPath();
            try {
                outputStream = new FileOutputStream(outputFilePath);
                outputStream.write(data);
            } catch (IOException | OutOfMemoryError ignored) {
                // A failed write or out-of-memory error returns null, so doInBackground stops
                // before decoding.
                outputFilePath = null;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return outputFilePath;
    }

    private static boolean compressBitmapToFile(@NonNull String file, @NonNull Bitmap bitmap) {
        boolean success = false;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // compress returns false without throwing when encoding fails, and that becomes the
            // result.
            success = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } catch (IOException | OutOfMemoryError ignored) {
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return success;
    }

    @Nullable
    private static Bitmap resizeBitmap(@NonNull Bitmap bitmap) {
        Bitmap result = null;
        try {
            // Out-of-memory and I/O errors from the thumbnail step give null, which doInBackground
            // treats as failure.
            result = MediaUtils.createThumbnail(bitmap);
        } catch (OutOfMemoryError|IOException ignored) {
        }
        return result;
    }

    @Override protected void onPostExecute(MediaItem result) {
        if (listener != null) {
            listener.onMediaReady(result);
        }
    }
}
