package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.PictureModel;

/**
 * Interface for sending data
 * as per the selected item from the Thermal Items for delete and rename
 * to the ProjectOptionsFragment
 * */
public interface ThermalAdapterCallback {

    /*
    * Called when the delete button from the ThermalItemAdapter is clicked
    * @param pictureModel
    * @return void
    * */
    void onDeleteCallback(PictureModel pictureModel);

    /*
    * Called when the rename button from the ThermalItemAdapter is clicked
    * @param pictureModel
    * @return void
    * */
    void onThermalCallback(PictureModel pictureModel);
}
