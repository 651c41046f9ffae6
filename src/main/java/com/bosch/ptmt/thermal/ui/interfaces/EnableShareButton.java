package com.bosch.ptmt.thermal.ui.interfaces;

/**
 * Interface to enable the share option
 */
public interface EnableShareButton {

    /**
     * To enable the share option
     */
    void enableButton(Boolean enableOptionsMenu);
}
