/*
 * Pairs a wall with one of its points to describe a wall angle, and also keeps reusable corner and
 * text-position points. Equality and hashing use object identity of wall and point, so two models
 * match only when they reference the same objects. clear() drops both links but keeps the corner
 * and text points.
 */
package com.bosch.ptmt.thermal.model;

public class WallAngleModel {
    private final CGPoint corner;
    private final CGPoint textPos;
    private WallModel wall = null;
    private PointModel point = null;

    public WallAngleModel() {
        corner = new CGPoint();
        textPos = new CGPoint();
    }

    public void clear() {
        wall = null;
        point = null;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this)
            return true;

        if (object instanceof WallAngleModel) {
            WallAngleModel model = (WallAngleModel) object;
            return (model.wall == wall && model.point == point);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(wall) + System.identityHashCode(point);
    }

    public CGPoint getCorner() {
        return corner;
    }

    public PointModel getPoint() {
        return point;
    }

    public CGPoint getTextPos() {
        return textPos;
    }

    public WallModel getWall() {
        return wall;
    }

    public void set(WallModel wall, PointModel point) {
        this.wall = wall;
        this.point = point;
    }

    /**
     * Requires a prior set() with a non-null wall; the start angle is used when point is the
     * wall's start point by reference.
     */
    public boolean useStartAngle() {
        return (wall.getStartPoint() == point);
    }
}
