/*
 * Lists the states of CameraView, which are copied into its toolbar and gate its callbacks and
 * click handlers.
 */
package com.obnezo.app.camera;

public enum CameraViewState {
    PERMISSIONS_MISSING,
    CLOSED,
    OPENING,
    LIVE_VIEW,
    TAKING_PICTURE,
    TAKING_VIDEO,
    PREVIEW_STOPPED
}
