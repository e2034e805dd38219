/*
 * Queries the device MediaStore for images and videos by descending modification date, builds a
 * thumbnail for each file still present on disk and returns them as MediaItem objects.
 * MediaLoadTask hands loadMedia a maximum count and an upper date bound, then merges the result
 * into the adapter. The public cancelled and loadTask fields are shared with MediaLoadTask, which
 * checks cancelled before merging and clears loadTask when it finishes or is cancelled.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.obnezo.app.MediaUtils;
import com.obnezo.app.camera.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryLoader {
    final GalleryAdapter adapter;
    public boolean cancelled = false;

    public MediaLoadTask loadTask;

    public boolean loading;

    public boolean paused;

    public final Context context;

    static {
        new StringBuilder("app_").append(GalleryLoader.class.getSimpleName());
    }

    public GalleryLoader(Context context, GalleryAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Runs on MediaLoadTask's background thread. Returns up to maxItems images and videos, newest
     * first, each with a thumbnail. Rows sharing the previous row's modification date are still
     * added past maxItems, up to maxItems + 21 in all.
     */
    final List<MediaItem> loadMedia(long maxItems, long cursorEnd) {
        String selection;
        List<MediaItem> items = new ArrayList<>();
        String[] projection = {"_id", "_data", "date_modified", "media_type", "mime_type"};
        // A positive cursorEnd keeps only rows modified at or before it; zero or less reads every
        // image and video. Types 1 and 3 are MediaStore's image and video file types.
        if (cursorEnd > 0) {
            StringBuilder sb = new StringBuilder("(");
            sb.append("media_type");
            sb.append("=");
            sb.append(1);
            sb.append(" OR ");
            sb.append("media_type");
            sb.append("=");
            sb.append(3);
            sb.append(")");
            sb.append(" AND ");
            sb.append("date_modified");
            sb.append("<=");
            sb.append(cursorEnd);
            selection = sb.toString();
        } else {
            StringBuilder sb = new StringBuilder("(");
            sb.append("media_type");
            sb.append("=");
            sb.append(1);
            sb.append(" OR ");
            sb.append("media_type");
            sb.append("=");
            sb.append(3);
            sb.append(")");
            selection = sb.toString();
        }
        Uri contentUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = this.context.getContentResolver().query(contentUri, projection, selection, null, "date_modified DESC");
        if (cursor != null) {
            try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // true while the previous row had the same modification date as the one before it
            boolean sameDate = false;
            // Reading goes on past maxItems only while the last processed row shared its
            // predecessor's date. For example, maxItems 3 over dates 9, 8, 8, 8, 7 returns four
            // items, but over 9, 8, 7, 7 it returns three, because the third row's date differed
            // from the second's.
            while (cursor.moveToNext() && (sameDate || items.size() < maxItems)) {
                long dateModified;
                IllegalArgumentException error;
                readError: {
                    int id;
                    String path;
                    String mimeType;
                    boolean currentSameDate;
                    try {
                        // A row with no columns is skipped without moving cursorEnd or sameDate.
                        if (cursor.getColumnCount() == 0) {
                            continue;
                        }
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                        mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                        new StringBuilder("Gallery path=").append(path).append(" mimetype=").append(mimeType);
                        dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
                        currentSameDate = cursorEnd == dateModified;
                        if (currentSameDate && items.size() > 20L + maxItems) {
                            break;
                        }
                        if (!currentSameDate && items.size() >= maxItems) {
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        error = e;
                        dateModified = cursorEnd;
                        break readError;
                    }
                    try {
                        int mediaType = cursor.getInt(cursor.getColumnIndexOrThrow("media_type"));
                        // Missing files are skipped but still advance cursorEnd and sameDate, so
                        // later ties are judged against them.
                        if (!new File(path).exists()) {
                            cursorEnd = dateModified;
                            sameDate = currentSameDate;
                            continue;
                        }
                        Bitmap bitmap;
                        // Videos try the micro thumbnail (kind 3) at full sampling, then the mini
                        // one (kind 1) with inSampleSize 2; other media types get no bitmap.
                        if (mediaType == 1) {
                            try {
                                bitmap = loadImageThumbnail(options, id, path);
                            } catch (OutOfMemoryError e) {
                                bitmap = null;
                            }
                        } else {
                            try {
                                if (mediaType == 3) {
                                    options.inSampleSize = 1;
                                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(this.context.getContentResolver(), id, 3, options);
                                    if (bitmap == null) {
                                        options.inSampleSize = 2;
                                        bitmap = MediaStore.Video.Thumbnails.getThumbnail(this.context.getContentResolver(), id, 1, options);
                                    }
                                } else {
                                    bitmap = null;
                                }
                            } catch (OutOfMemoryError e) {
                                bitmap = null;
                            }
                        }
                        // Rows with no thumbnail are left out, so every returned item carries one.
                        if (bitmap == null) {
                            cursorEnd = dateModified;
                            sameDate = currentSameDate;
                            continue;
                        }
                        // Type 2 renders as a thumbnail row in GalleryAdapter.
                        MediaItem mediaItem = new MediaItem(2, path, mimeType, dateModified);
                        mediaItem.thumbnail = bitmap;
                        mediaItem.contentResolverId = id;
                        items.add(mediaItem);
                        cursorEnd = dateModified;
                        sameDate = currentSameDate;
                        continue;
                    } catch (IllegalArgumentException e) {
                        error = e;
                        sameDate = currentSameDate;
                    }
                }
                new StringBuilder("problem in reading data from cursor: ").append(error.getMessage());
                cursorEnd = dateModified;
            }
            return items;
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Sets inSampleSize on the caller's shared Options, tries the micro thumbnail and then the
     * mini one at half sampling, and passes the result through MediaUtils.rotateBitmap with the
     * orientation read from path, keeping the unrotated bitmap if that throws OutOfMemoryError.
     */
    private Bitmap loadImageThumbnail(BitmapFactory.Options options, int id, String path) {
        options.inSampleSize = 1;
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(this.context.getContentResolver(), id, 3, options);
        if (bitmap == null) {
            options.inSampleSize = 2;
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(this.context.getContentResolver(), id, 1, options);
        }
        if (bitmap != null) {
            try {
                bitmap = MediaUtils.rotateBitmap(bitmap, MediaUtils.getOrientation(path));
            } catch (OutOfMemoryError ignored) {
            }
        }
        return bitmap;
    }
}
