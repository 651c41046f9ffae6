package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.PointModel;

/**
 * Screen : Screen class to calculate Height and Width according to screen pixels
 */
public final class Screen {

    /**
     * Will convert dp to px
     *
     * @param dpValue       The dp value
     * @return The pixel value
     */
    public static int dip2px(final float dpValue) {
        // Uses system display metrics and truncates the result. For example, 10dp at density 1.5
        // gives 15px, and 0.9px becomes 0.
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Will convert px to dp
     *
     * @param pxValue       The pixel value
     * @return The dp value
     */
    public static float px2dip(final int pxValue) {
        return pxValue / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Will convert dp to px
     *
     * @param dpValue       The dp value
     * @return The pixel value
     */
    public static int dpToPx(float dpValue) {
        // Scales by physical xdpi instead of the density bucket, and rounds. The result can differ
        // from dip2px on the same screen. For example, with xdpi 320 the factor is 2, so 10dp
        // gives 20px.
        return Math.round(dpValue * (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Will convert px to dp
     *
     * @param pixelValue        : Pixel Value
     * @return the dp value
     */
    public static int pxToDp(int pixelValue) {
        return Math.round((float) pixelValue / (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * To calculate the distance between two points(x,y coordinates)
     *
     * @param point1 one point coordinate(x,y)
     * @param point2 other point coordinates(x,y)
     * @return  Distance between two points
     */
    public static double getDistance(final CGPoint point1, final CGPoint point2) {
        // A null point yields Integer.MAX_VALUE, so it compares as farther than any real distance.
        double distance = Integer.MAX_VALUE;
        if (point1 != null && point2 != null) {
            float x = point1.x - point2.x;
            float y = point1.y - point2.y;
            distance = Math.sqrt(x * x + y * y);
        }
        return distance;
    }

    /**
     * To calculate angle between two points
     *
     * @param point1 center point
     * @param point2 current point
     * @return the angle between thw two points
     */
    public static float getAngleBetweenPoints(final CGPoint point1, final CGPoint point2, final boolean isSaturation) {
        // The direction is measured from point2 toward point1, in degrees within (-180, 180].
        // Unless isSaturation is set, negative angles are shifted into [0, 360), so -90 becomes
        // 270. Null points give 0.
        float result = 0;
        if (point1 != null && point2 != null) {
            float dy = point1.y - point2.y;
            float dx = point1.x - point2.x;
            result = (float) (Math.toDegrees(Math.atan2(dy, dx)));
            if (!isSaturation && result < 0) {
                result += 360;
            }
        }
        return result;
    }

    /**
     * To calculate the centroid (center point) of any plane polygon figure
     *
     * @param xPoints of any polygon figure
     * @param yPoints of any polygon figure
     * @return CGPoint(x,y) centroid of polygon
     */
    public static CGPoint computePolygonCentroid(final double[] xPoints, final double[] yPoints) {
        // Shoelace centroid. Both arrays must be non-empty, of equal length, and list vertices in
        // perimeter order. The closing edge from the last vertex to the first is added after the
        // loop.
        double x = 0, y = 0;
        int n = xPoints.length;
        double factor = 0;
        for (int i = 0; i < n - 1; i++) {
            factor = (xPoints[i] * yPoints[i + 1] - xPoints[i + 1] * yPoints[i]);
            x += (xPoints[i] + xPoints[i + 1]) * factor;
            y += (yPoints[i] + yPoints[i + 1]) * factor;
        }
        factor = (xPoints[n - 1] * yPoints[0] - xPoints[0] * yPoints[n - 1]);
        x += (xPoints[n - 1] + xPoints[0]) * factor;
        y += (yPoints[n - 1] + yPoints[0]) * factor;
        double area = computePolygonArea(xPoints, yPoints);
        // The area is signed, so clockwise and counter-clockwise orders give the same centroid.
        // For the unit square (0,0),(1,0),(1,1),(0,1): area 1, x sum 3, 3 / 6 = 0.5. Zero area
        // (for example, all vertices at 0) gives NaN or infinite coordinates.
        x /= area * 6.0;
        y /= area * 6.0;
        return new CGPoint((float) x, (float) y);
    }

    /**
     * To calculate the area of the polygon figure
     *
     * @param xPoints of polygon the figure
     * @param yPoints of the polygon figure
     * @return the area of the polygon figure
     */
    private static double computePolygonArea(final double[] xPoints, final double[] yPoints) {
        double area = 0;
        int n = xPoints.length;
        for (int i = 0; i < n - 1; i++) {
            area += (xPoints[i] * yPoints[i + 1] - xPoints[i + 1] * yPoints[i]);
        }
        area += (xPoints[n - 1] * yPoints[0] - xPoints[0] * yPoints[n - 1]);
        area *= 0.5;
        return area;
    }

    /**
     * To get the Midpoint of the line segment
     *
     * @param startPoint starting point of the line segment
     * @param endPoint   ending point of the line segment
     * @return mid point of the line segment
     */
    public static CGPoint getLineMidpoint(final CGPoint startPoint, final CGPoint endPoint) {
        return new CGPoint((startPoint.x + endPoint.x) / 2, (startPoint.y + endPoint.y) / 2);
    }

    /**
     * To Calculate a center point from any rectangle figure
     *
     * @param startPoint starting point of rectangle
     * @param endPoint   ending point of rectangle
     * @param diagonalPoint diagonal point of rectangle
     * @param otherDiagonalPoint other diagonal point of the rectangle
     * @return mid point of the rectangle
     */
    public static CGPoint getRectangleMidPoint(final PointModel startPoint, final PointModel endPoint,
                                               final PointModel diagonalPoint, final PointModel otherDiagonalPoint) {
        double[] xPoints = new double[4];
        double[] yPoints = new double[4];
        if (startPoint != null && endPoint != null && diagonalPoint != null && otherDiagonalPoint != null) {
            yPoints[0] = startPoint.getY();
            xPoints[0] = startPoint.getX();
            yPoints[1] = endPoint.getY();
            xPoints[1] = endPoint.getX();
            // The order start, end, otherDiagonal, diagonal walks the perimeter. Swapping the last
            // two would give a self-crossing order. If any point is null, all vertices stay 0.
            yPoints[2] = otherDiagonalPoint.getY();
            xPoints[2] = otherDiagonalPoint.getX();
            yPoints[3] = diagonalPoint.getY();
            xPoints[3] = diagonalPoint.getX();
        }
        return computePolygonCentroid(xPoints, yPoints);
    }

    /**
     * To get the center point from three point angle
     *
     * @param startPoint starting point of the angle
     * @param centerPoint center point of the angle
     * @param endPoint end point of the angle
     * @return mid point of the angle
     */
    public static CGPoint getAngleMidPoint(final PointModel startPoint, final PointModel centerPoint, final PointModel endPoint) {
        CGPoint result;
        // Angles come from getX/getY, but the centre comes from getPosition(). Both arms are
        // projected to radius 100, so arm length does not shift the result. Opposite arms give the
        // centre itself.
        double startAngle = Math.atan2(startPoint.getY() - centerPoint.getY(), startPoint.getX() - centerPoint.getX());
        double endAngle = Math.atan2(endPoint.getY() - centerPoint.getY(), endPoint.getX() - centerPoint.getX());
        float cX = centerPoint.getPosition().x;
        float cY = centerPoint.getPosition().y;
        float computedX = (float) (cX + 100 * Math.cos(startAngle));
        float computedY = (float) (cY + 100 * Math.sin(startAngle));
        float computedX2 = (float) (cX + 100 * Math.cos(endAngle));
        float computedY2 = (float) (cY + 100 * Math.sin(endAngle));
        CGPoint point1 = new CGPoint(computedX, computedY);
        CGPoint point2 = new CGPoint(computedX2, computedY2);
        result = getLineMidpoint(point1, point2);
        return result;
    }

    /**
     * To get the highlighter Mid Point
     * @param highlighterModel  : HighlighterModel Cgpoint
     * @return  : CGPoint
     */
    public static CGPoint getHighlighterMidPoint(HighlighterModel highlighterModel) {
        CGPoint midpoint;
        // Takes the point at index size/2. For example, size 5 gives index 2 (the middle) and size
        // 4 gives index 2 (the upper middle). With no points, it uses the start/end midpoint
        // instead.
        if (highlighterModel.getHighlighterPoints().size() > 0) {
            int index = highlighterModel.getHighlighterPoints().size() / 2;
            PointModel pointModel = highlighterModel.getHighlighterPoints().get(index);
            midpoint = pointModel.getPosition();
        } else {
            CGPoint p1 = new CGPoint(highlighterModel.getStartPoint().getPosition().x, highlighterModel.getStartPoint().getPosition().y);
            CGPoint p2 = new CGPoint(highlighterModel.getEndPoint().getPosition().x, highlighterModel.getEndPoint().getPosition().y);
            midpoint = Screen.getLineMidpoint(p1, p2);
        }
        return midpoint;
    }

    /**
     * Converts density-independent pixels to pixels
     *
     * @param context   : Context
     * @param dip       : Dimension in dip to be converted to pixels
     * @return : pixels
     */
    public static float dpToPixel(Context context, int dip) {
        // Zero returns 0 even without a context. A null context returns dip unchanged, that is,
        // one pixel per dip.
        if (dip == 0) {
            return 0;
        }
        if (context == null) {
            return dip;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());

    }

    /**
     * To create the parallel point offset from two point
     * @param startPoint        : Start Point of Line
     * @param endPoint          : End CGPoint of Line
     * @param offset            : offset to be added
     * @return : CGPoint
     */
    public static CGPoint[] createParallelLineSegment(CGPoint startPoint, CGPoint endPoint, float offset) {
        // Shifts both endpoints by offset+5 along the perpendicular (dy, -dx)/dist and truncates
        // to int. For example, (0,0)->(10,0) with offset 5 becomes (0,-10)->(10,-10).
        CGPoint[] arr = new CGPoint[2];
        float dist = (float) Screen.getDistance(startPoint, endPoint);
        int startX = (int) (startPoint.x + (offset + 5f) * (endPoint.y - startPoint.y) / dist);
        int startY = (int) (startPoint.y + (offset + 5f) * (startPoint.x - endPoint.x) / dist);
        int endX = (int) (endPoint.x + (offset + 5f) * (endPoint.y - startPoint.y) / dist);
        int endY = (int) (endPoint.y + (offset + 5f) * (startPoint.x - endPoint.x) / dist);
        arr[0] = new CGPoint(startX, startY);
        arr[1] = new CGPoint(endX, endY);
        return arr;
    }
}
