/*
 * Lets a caller fetch a PictureModel from its implementer on demand.
 */
package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.PictureModel;

public interface RenameItemAdapterCallBack {
    PictureModel getCurrentImage();
}
