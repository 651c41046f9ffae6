package com.bosch.ptmt.thermal.ui.interfaces;

/**
 * Receives the result of an alert dialog, with one method per button.
 */
public interface AlertDialogCallBack {

    /*
     * Interface for getting callback for positive button
     * */
    void onSetPositiveCallBack();

    /*
     * Interface for getting callback for negative button
     * */
    void onSetNegativeCallBack();
}
