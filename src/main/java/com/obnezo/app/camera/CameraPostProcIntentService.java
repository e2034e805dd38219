/*
 * Runs after a capture on the IntentService worker thread. startPostProcessing packs a list of
 * MediaItem records into an intent. onHandleIntent then adds each sent item's file to the gallery
 * through MainActivity.addMediaToGallery and deletes each unsent item's file.
 */
package com.obnezo.app.camera;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;

import java.io.File;
import java.util.ArrayList;

public class CameraPostProcIntentService extends IntentService {

    private static final String TAG = CameraPostProcIntentService.class.getSimpleName();
    private static final String ACTION_DO_POST_PROCESSING = "action_do_post_processing";
    private static final String EXTRA_MEDIA_ITEMS = "media_items";

    public CameraPostProcIntentService() {
        super(TAG);
    }

    public static void startPostProcessing(final Context context, final ArrayList<MediaItem> mediaItems) {
        Intent intent = new Intent(context, CameraPostProcIntentService.class);
        intent.setAction(ACTION_DO_POST_PROCESSING);
        intent.putParcelableArrayListExtra(EXTRA_MEDIA_ITEMS, mediaItems);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one with any other action, is ignored.
        if (intent != null && ACTION_DO_POST_PROCESSING.equals(intent.getAction()) ) {

            ArrayList<MediaItem> mediaItems = intent.getParcelableArrayListExtra(EXTRA_MEDIA_ITEMS);
            // If the extra is missing, processing ends with nothing done.
            if (mediaItems == null)
                return;

            for (MediaItem mediaItem : mediaItems) {
                if (mediaItem.sent) {
                    // Items with a null or empty path are skipped in both branches.
                    if (!TextUtils.isEmpty(mediaItem.path)) {
                        MainActivity.addMediaToGallery(this, Uri.fromFile(new File(mediaItem.path)));
                    }

                } else {
                    if (!TextUtils.isEmpty(mediaItem.path)) {
                        File mediaFile = new File(mediaItem.path);
                        // Delete is attempted only when the file exists, because the || stops at
                        // the first true test.
                        if ( (!mediaFile.exists()) || (!mediaFile.delete()) ) {
                            new StringBuilder().append("cannot delete the file: ").append(mediaItem.path);
                        }
                    }
                }
            }
        }
    }

}
