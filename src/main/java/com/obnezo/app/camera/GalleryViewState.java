/*
 * Lists the modes of GalleryView; in SENDING, refresh checks whether the pending send requests
 * have finished.
 */
package com.obnezo.app.camera;

public enum GalleryViewState {
    CAMERA,
    GALLERY,
    SENDING
}
