/*
 * Declares one no-argument callback, so implementers receive no deleted item.
 */
package com.bosch.ptmt.thermal.ui.interfaces;

public interface PictureObjectListener {
    void onDeleteCallBack();
}
