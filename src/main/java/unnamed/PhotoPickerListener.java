package unnamed;

import android.net.Uri;

/**
 * Photo picker callback interface for handling result in caller
 */
public interface PhotoPickerListener {
    /**
     * Receives the Uri of the picked image.
     */
    void onImageSelected(Uri url);

    void onCameraSelected();

    void onGallerySelected();

    void onRemoveSelected();

    void onCancelled();

    void onDone();
}
