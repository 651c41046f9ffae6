package com.bosch.ptmt.thermal.model;

/**
 * One wall segment found by the wall detection, kept under "interiorWalls" or "externalWall".
 */
public class AddExteriorOrInteriorWall {
    private final CGPoint startPoint;
    private final CGPoint endPoint;

    public AddExteriorOrInteriorWall(CGPoint startPoint, CGPoint endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public CGPoint getStartPoint() {
        return startPoint;
    }

    public CGPoint getEndPoint() {
        return endPoint;
    }
}
