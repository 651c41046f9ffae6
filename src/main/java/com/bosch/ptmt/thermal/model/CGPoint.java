/*
 * A mutable 2D point built on Android's PointF, with factory methods for copy, double, float and
 * int input, in-place addition, and coordinate equality with any PointF. hashCode and the range
 * checks use the same x and y fields. Zero is one shared instance, so calling set or add on it
 * changes it for every user.
 */
package com.bosch.ptmt.thermal.model;

import android.graphics.PointF;

public class CGPoint extends PointF {
    public static final CGPoint Zero = new CGPoint(0f, 0f);

    public static CGPoint Make(CGPoint point) {
        return new CGPoint(point);
    }

    public static CGPoint Make(double fx, double fy) {
        // Doubles are narrowed to float and lose precision.
        return new CGPoint((float) fx, (float) fy);
    }

    public static CGPoint Make(float fx, float fy) {
        return new CGPoint(fx, fy);
    }

    public static CGPoint Make(int ix, int iy) {
        return new CGPoint(ix, iy);
    }

    public CGPoint() {
        super();
    }

    public CGPoint(float fx, float fy) {
        super(fx, fy);
    }

    public CGPoint(PointF point) {
        super();
        set(point);
    }

    /**
     * A null point leaves this point unchanged.
     */
    public void add(CGPoint point) {
        if (point != null)
            add(point.x, point.y);
    }

    private void add(float fx, float fy) {
        set(x + fx, y + fy);
    }

    // set

    public void set(CGPoint point) {
        // Null is ignored, leaving the coordinates as they were.
        if (point != null)
            set(point.x, point.y);
    }

    // copy

    public CGPoint copy() {
        return new CGPoint(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares coordinates with ==, so any PointF at the same place is equal, not only a
        // CGPoint. NaN coordinates never match, while 0 and -0 do.
        if (obj instanceof PointF) {
            return x == ((PointF) obj).x && y == ((PointF) obj).y;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // For example, (2, 3) hashes to 2000003. The float-to-int cast saturates, so x above about
        // 2147 gives Integer.MAX_VALUE.
        return (int) (x * 1_000_000 + y);
    }

    public boolean isInHorizontalRange(CGPoint point, int af) {
        if (this.equals(point)) return false;
        // Strict band: with this.y at 10 and af at 3, point.y must lie strictly between 7 and 13.
        // An equal point returns false.
        return this.y - af < point.y && point.y < this.y + af;
    }

    public boolean isInVerticalRange(CGPoint point, int af) {
        if (this.equals(point)) return false;
        // Same check, on x.
        return this.x - af < point.x && point.x < this.x + af;
    }
}
