package com.bosch.ptmt.thermal.enums;

/**
 * The part of a wall, line or shape that a touch hit: the body (Wall), the two ends of a line
 * (Start, End) or one of the corner points of an angle or rectangle (Point1..Point4).
 */
public enum WallTouchPos {
    None,
    Wall,
    Start,
    End,
    Point1,
    Point2,
    Point3,
    Point4
}
