/*
 * Builds a room from an ordered outline of points and computes, once in the constructor, its
 * centroid, its winding and its floor surface. The surface is the shoelace area of the outline
 * minus two kinds of wall area. First, for each outline edge that has a wall, the wall strip
 * inside the room is subtracted. Second, the hexagon area of each wall passed in wallModels is
 * subtracted. isPointInside chooses which side of an edge wall lies in the room, and all results
 * stay fixed after construction.
 */
package com.bosch.ptmt.thermal.model;

import com.bosch.ptmt.thermal.utils.MathUtils;

import java.util.List;
import java.util.Locale;

public class RoomModel {
    private final List<PointModel> points;
    private final CGPoint centerPosition;
    private final boolean clockwise;
    private double surface;

    /**
     * Shoelace pass: f is twice the signed area of the triangle from the origin to each edge. For
     * the square (0,0),(2,0),(2,2),(0,2) the f values sum to 8, giving surface 4, and cx and cy
     * both sum to 24, giving the centre 24/(3*8) = (1,1).
     */
    private RoomModel(List<PointModel> points, WallsContainer wallManager, List<WallModel> wallModels) {
        this.points = points;

        double cx = 0, cy = 0, area = 0;
        final int npoints = points.size();

        for (int i = 0; i < npoints; i++) {
            final CGPoint p0 = points.get(i).getPosition();
            final CGPoint p1 = points.get((i + 1) % npoints).getPosition();

            final double f = p0.x * p1.y - p1.x * p0.y;

            area += f;
            cx += (p0.x + p1.x) * f;
            cy += (p0.y + p1.y) * f;
        }

        // For collinear points, or fewer than three, area is 0 and the centre coordinates become
        // NaN or infinite.
        centerPosition = CGPoint.Make(cx / (3. * area), cy / (3. * area));
        // A positive signed sum is reported as clockwise.
        clockwise = area > 0.0;

        surface = Math.abs(area / 2);

        if (surface < 0)
            surface = -surface;

        double innerSurface = 0.0;

        // Subtract the part of each wall that lies inside the room outline
        for (int i = 0; i < npoints; i++) {
            final PointModel point = points.get(i);
            final PointModel point2 = points.get((i + 1) % npoints);
            final WallModel wall = wallManager.wallBetweenPoints(point, point2);
            if (wall == null)
                continue;

            // If getPs1 is inside the outline, the quadrilateral from Ps1, Pe1 and the wall's end
            // and start positions is subtracted; otherwise the one built from Ps2 and Pe2 is used.
            if (isPointInside(wall.getPs1()))
                innerSurface += calcSurface(wall.getPs1(), wall.getPe1(), wall.getEndPosition(), wall.getStartPosition());
            else
                innerSurface += calcSurface(wall.getPs2(), wall.getPe2(), wall.getEndPosition(), wall.getStartPosition());
        }

        surface -= innerSurface;

        innerSurface = 0;

        // Each wall in wallModels is subtracted whole, as the hexagon Ps1, Pe1, end, Pe2, Ps2,
        // start.
        for (WallModel wallModel : wallModels) {
            innerSurface += calcSurface2(wallModel.getPs1(), wallModel.getPe1(), wallModel.getEndPosition(), wallModel.getPe2(), wallModel.getPs2(), wallModel.getStartPosition());
        }

        surface -= innerSurface;
    }

    /**
     * Shoelace area of the six points in the given order, taken as an absolute value so the
     * winding does not matter; the points must trace the outline without crossing.
     */
    private static double calcSurface2(CGPoint p1, CGPoint p2, CGPoint p3, CGPoint p4, CGPoint p5, CGPoint p6) {
        return Math.abs((double) (p1.x * p2.y - p2.x * p1.y) +
                (p2.x * p3.y - p3.x * p2.y) +
                (p3.x * p4.y - p4.x * p3.y) +
                (p4.x * p5.y - p5.x * p4.y) +
                (p5.x * p6.y - p6.x * p5.y) +
                (p6.x * p1.y - p1.x * p6.y)) / 2.0;
    }

    /**
     * Four-point version of calcSurface2, with the same absolute shoelace sum halved.
     */
    private static double calcSurface(CGPoint p1, CGPoint p2, CGPoint p3, CGPoint p4) {
        return Math.abs((double) (p1.x * p2.y - p2.x * p1.y) +
                (p2.x * p3.y - p3.x * p2.y) +
                (p3.x * p4.y - p4.x * p3.y) +
                (p4.x * p1.y - p1.x * p4.y)) / 2.0;
    }

    public static RoomModel createWithPoints(List<PointModel> points, WallsContainer wallManager, List<WallModel> wallModels) {
        return new RoomModel(points, wallManager, wallModels);
    }

    public CGPoint getCenterPosition() {
        return centerPosition;
    }

    public List<PointModel> getPoints() {
        return points;
    }

    public double getSurface() {
        return surface;
    }

    public boolean isClockwise() {
        return clockwise;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        for (PointModel point : points) {
            if (sb.length() != 0)
                sb.append(",");

            sb.append(MathUtils.StringFromCGPoint(point.getPosition()));
        }

        // Prints the surface divided by 1,000,000 with three decimals.
        return String.format(Locale.ENGLISH, "<BPTRoomModel Surface: %.03fm, Clockwise: %s [%s]>", surface / 1000 / 1000, clockwise ? "true" : "false", sb.toString());
    }

    /**
     * Even-odd ray test: each edge that crosses the point's horizontal line at or to the right of
     * the point flips inside. A point equal to any outline vertex returns true at once.
     */
    private boolean isPointInside(CGPoint point) {
        boolean inside = false;
        final int segmentCount = points.size();

        for (int i = 0; i < segmentCount; i++) {
            final PointModel point0 = points.get(i);
            final PointModel point1 = points.get((i + 1) % segmentCount);

            final CGPoint p0 = point0.getPosition();
            final CGPoint p1 = point1.getPosition();

            boolean side1 = p0.y >= point.y;
            boolean side2 = p1.y >= point.y;

            if (MathUtils.CGPointEqualToPoint(point, p0))
                return true;

            // side1 != side2 guarantees that p1.y differs from p0.y, so the division below never
            // divides by zero.
            if (side1 != side2) {
                // Edge crosses the point's horizontal line at or right of the point
                double d = (double) (point.y - p0.y) * (p1.x - p0.x) / (p1.y - p0.y) - (point.x - p0.x);
                if (d >= 0)
                    inside = !inside;
            }
        }

        return inside;
    }
}
