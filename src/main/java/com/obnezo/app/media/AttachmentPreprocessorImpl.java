package com.obnezo.app.media;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.obnezo.app.MediaUtils;
import com.obnezo.sdk.data.MessageAttachment;

import unnamed.AttachmentProcessor;
import unnamed.ProcessingResult;

/**
 * Copies an attachment's content into a new local image file before it is processed further.
 */
public class AttachmentPreprocessorImpl extends AttachmentProcessor {

    @Override
    public void process(@NonNull MessageAttachment item) {
        // Copy the content into a new temp file and point the attachment at it.

        Uri inputUri = MediaUtils.createImageFileUri(getContext());
        // item.url must hold a parseable URI string.
        Uri originalUri = Uri.parse(item.url);

        try {
            // On failure item.url still points at the original, and the state is FAILED.
            if (!MediaUtils.copyUri(getContext(), originalUri, inputUri)) {
                item.preprocessorState = ProcessingResult.FAILED;
                return;
            }
        } catch (Exception e) {
            getClass().getSimpleName();
            e.getMessage();
            item.preprocessorState = ProcessingResult.FAILED;
            return;
        }

        // Save the new Uri into the item for processing
        item.url = inputUri.toString();
        // Read permission on the original is given up only after a successful copy, once the item
        // points at the copy.
        getContext().revokeUriPermission(originalUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        item.preprocessorState = ProcessingResult.FINISHED;
    }
}
