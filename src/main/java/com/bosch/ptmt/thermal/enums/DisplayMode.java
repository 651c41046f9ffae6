package com.bosch.ptmt.thermal.enums;

/**
 * No stored values. ordinal() follows declaration order, so reordering changes any number derived
 * from it.
 */
public enum DisplayMode {
    None,
    /*!
   This mode doesn't change the current display mode.
   */
    Drawing,

    /*!
    This will tell the image view that the current display mode
    is to show the background image.
    */
    Background,

    /*!
    This will tell the image view that the current display mode
    is to show the magnifier.
    */
    Magnifier,

    /*!
    This will tell the image view that the current display mode
    is to show the navigator.
    */
    Navigator,

    /*!
    This will tell the image view that the current display mode
    is to show the preview.
    */
    Preview,

    /*!
    This will tell the image view that the current display mode
    is to show the export.
    */
    Export
}
