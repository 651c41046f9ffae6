package com.bosch.ptmt.thermal.ui.interfaces;

/**
 * There is one argument-free callback for each camera dialog option.
 */
public interface CameraDialogListener {

    /*
     * Callback methods when one of the options of the camera dialog is clicked
     * */
    void onCameraCapture();

    void onGalleryClick();

    void onRetake();

    void onDeletePic();
}
