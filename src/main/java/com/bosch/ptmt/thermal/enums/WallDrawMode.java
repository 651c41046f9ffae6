package com.bosch.ptmt.thermal.enums;

/**
 * The drawing tool chosen in the plan and picture menus.
 */
public enum WallDrawMode {
    None,
    Line,
    Rect,
    Circle,
    Polygon,
    Stairs,
    Angle,
    Highlighter
}
