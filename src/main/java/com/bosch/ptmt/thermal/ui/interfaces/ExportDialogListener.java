package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.PictureModel;

/**
 * Interface for the export options
 */
public interface ExportDialogListener {

    /**
     * triggered when the Share single photo in pdf option in bottom sheet list is clicked.
     */
    void onShareSinglePDF();

    /**
     * triggered when the export thermal jpeg image option in bottom sheet list is clicked.
     */
    void onJPEGExport();

    /**
     * triggered when the Share all thermal images in pdf option in bottom sheet list is clicked.
     */
    void onSharePdf(PictureModel pictureModel);

}
