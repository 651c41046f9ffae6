/*
 * Enumerates seven display modes; no behaviour is attached to them.
 */
package com.bosch.ptmt.thermal.model.crosshair;

public enum DisplayMode {
    None, Drawing, Background, Magnifier, Navigator, Preview, Export;

}
