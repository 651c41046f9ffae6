package com.bosch.ptmt.thermal.enums;

/**
 * The action chosen in the wall view menu.
 */
public enum WallActionMode {
    None,
    Select,
    Notes,
    Object,
    Texture,
    Background,
    Breakthrough
}
