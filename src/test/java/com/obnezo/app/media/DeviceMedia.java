package com.obnezo.app.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media store (content://media), which Robolectric does not have: the
 * pictures and videos on the device, listed for queries of the Files, Images and Video tables
 * (newest first, the date_modified bound of the selection applied) and opened for reading
 * (Robolectric's content resolver hands out their streams, its media store a plain thumbnail).
 */
public final class DeviceMedia extends ContentProvider {
    private static final List<Object[]> ITEMS = new ArrayList<Object[]>(); // id, file, mime, date (s)
    /** The colour of the frames of the videos added. */
    public static final int VIDEO_FRAME = Color.rgb(0, 100, 0);
    private static final Pattern DATE_BOUND = Pattern.compile("date_modified<=(\\d+)");

    /** An empty media store for this test. */
    public static void install() {
        synchronized (ITEMS) {
            ITEMS.clear();
        }
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        Bitmap thumbnail = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.DKGRAY);
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
    }

    /**
     * A picture or video file (or one of no known type: null) in the device's camera folder, listed
     * in the media store; gives its content URI.
     */
    public static Uri add(String name, String mimeType, byte[] content, long dateModifiedSeconds) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        synchronized (ITEMS) {
            long id = ITEMS.size() + 1;
            ITEMS.add(new Object[] {id, file, mimeType, dateModifiedSeconds});
            Uri table = String.valueOf(mimeType).startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = ContentUris.withAppendedId(table, id);
            if (String.valueOf(mimeType).startsWith("video")) {
                // what the device's decoder (Robolectric's) reads of the video: 320x240, 5 s,
                // a dark green frame in the middle
                Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
                frame.eraseColor(VIDEO_FRAME);
                for (DataSource source : new DataSource[] {DataSource.toDataSource(file.getAbsolutePath()),
                        DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)}) {
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
                    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
                    ShadowMediaMetadataRetriever.addFrame(source, 2500000, frame);
                }
            }
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    return null;
                }
            });
            return uri;
        }
    }

    /** A plain PNG picture of the given size. */
    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = new String[] {"_id", "_data", "mime_type", "media_type", "date_modified", "_size"};
        }
        Matcher bound = DATE_BOUND.matcher(selection == null ? "" : selection.replace(" ", ""));
        long maxDate = bound.find() ? Long.parseLong(bound.group(1)) : Long.MAX_VALUE;
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Object[]> items = new ArrayList<Object[]>();
        synchronized (ITEMS) {
            for (Object[] item : ITEMS) {
                if (isItemUri(uri) ? item[0].equals(ContentUris.parseId(uri)) : (Long) item[3] <= maxDate) {
                    items.add(item);
                }
            }
        }
        items.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
        for (Object[] item : items) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(item, projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object column(Object[] item, String name) {
        File file = (File) item[1];
        String mime = (String) item[2];
        switch (name) {
            case "_id": return item[0];
            case "_data": return file.getAbsolutePath();
            case "mime_type": return mime;
            case "media_type": return String.valueOf(mime).startsWith("video") ? 3 : 1;
            case "date_modified": return item[3];
            case "_size": return file.length();
            case "_display_name": return file.getName();
            default: return null;
        }
    }

    private static boolean isItemUri(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static Object[] item(Uri uri) throws FileNotFoundException {
        synchronized (ITEMS) {
            for (Object[] item : ITEMS) {
                if (isItemUri(uri) && item[0].equals(ContentUris.parseId(uri))) {
                    return item;
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        try {
            return (String) item(uri)[2];
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
