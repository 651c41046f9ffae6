/*
 * A public, mutable dx and dy pair held as doubles, made directly, copied, or taken as the
 * difference between two points.
 */
package com.bosch.ptmt.thermal.model;

public class CGVector {
    public double dx;
    public double dy;

    public static CGVector Make(double fdx, double fdy) {
        return new CGVector(fdx, fdy);
    }

    public CGVector() {
        super();
    }

    public CGVector(CGPoint startPoint, CGPoint endPoint) {
        // End minus start: from (1, 2) to (4, 6) gives (3, 4). Both points must be non-null.
        this(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
    }

    public CGVector(CGVector vector) {
        this(vector.dx, vector.dy);
    }

    public CGVector(double fdx, double fdy) {
        super();
        dx = fdx;
        dy = fdy;
    }

    public CGVector copy() {
        return new CGVector(dx, dy);
    }
}
