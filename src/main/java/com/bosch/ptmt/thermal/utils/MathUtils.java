package com.bosch.ptmt.thermal.utils;

import android.graphics.RectF;
import android.util.Log;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGVector;
import com.bosch.ptmt.thermal.model.ItemCalculator;
import com.bosch.ptmt.thermal.settings.AppSettings;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Class which replaces probably all Math functions needed
 */
public class MathUtils {


    // final constants to represent frequently used points from the Java Math functions, if not already in the Java Math lib
    public static final double M_E = 2.7182818284590452354;
    /**
     * Values match the C math.h M_ constants; digits beyond double precision are rounded away, so
     * M_E and M_PI equal Math.E and Math.PI.
     */
    public static final double M_LOG2E = 1.4426950408889634074;
    public static final double M_LOG10E = 0.43429448190325182765;
    public static final double M_LN2 = 0.69314718055994530942;
    public static final double M_LN10 = 2.30258509299404568402;
    public static final double M_PI = 3.14159265358979323846;
    public static final double M_PI_2 = 1.57079632679489661923;
    public static final double M_PI_4 = 0.78539816339744830962;
    public static final double M_1_PI = 0.31830988618379067154;
    public static final double M_2_PI = 0.63661977236758134308;
    public static final double M_2_SQRTPI = 1.12837916709551257390;
    public static final double M_SQRT2 = 1.41421356237309504880;
    public static final double M_SQRT1_2 = 0.70710678118654752440;

    /**
     * Null-safe: two nulls compare equal, and a single null compares unequal.
     */
    public static boolean CGPointEqualToPoint(CGPoint pt1, CGPoint pt2) {
        return (pt1 == null && pt2 == null) || (pt1 != null && pt2 != null && pt1.equals(pt2));
    }

    /**
     * Exact float comparison with no tolerance; a null point is never equal.
     */
    public static boolean CGPointEqualToPoint(CGPoint pt1, float pt2X, float pt2Y) {
        return (pt1 != null && pt1.x == pt2X && pt1.y == pt2Y);
    }

    /**
     * Center between two points
     *
     * @param pt1 first point
     * @param pt2 second point
     */
    public static CGPoint CGPointCenter(CGPoint pt1, CGPoint pt2) {
        // Example: (0,0) and (4,2) give (2,1).
        return new CGPoint((pt1.x + pt2.x) / 2.0f, (pt1.y + pt2.y) / 2.0f);
    }

    /**
     * Stores the center between two points in `ptM`
     *
     * @param ptM Centerpoint
     * @param pt1 first point
     * @param pt2 second point
     */
    public static void CGPointCenter(CGPoint ptM, CGPoint pt1, CGPoint pt2) {
        // Both coordinates are computed before set is called, so ptM may also be one of the
        // inputs.
        ptM.set((pt1.x + pt2.x) / 2.0f, (pt1.y + pt2.y) / 2.0f);
    }

    /**
     * Add Vector to Point
     *
     * @param point1 point
     * @param vector vector
     * @return calculated point
     */
    public static CGPoint CGPointFromPointAndVector(CGPoint point1, CGVector vector) {
        return new CGPoint((float) (point1.x + vector.dx), (float) (point1.y + vector.dy));
    }

    /**
     * Add Vector to Point
     *
     * @return calculated point
     */
    public static CGPoint CGPointFromPointAndVector(float pt1x, float pt1y, CGVector vector) {
        return new CGPoint((float) (pt1x + vector.dx), (float) (pt1y + vector.dy));
    }

    /**
     * Add Vector to Point
     *
     * @return calculated point
     */
    public static CGPoint CGPointromPointAndVector(float pt1x, float pt1y, CGVector vector) {
        return new CGPoint((float) (pt1x + vector.dx), (float) (pt1y + vector.dy));
    }

    /**
     * Subtract Vector from Point
     *
     * @param point1 point
     * @param vector vector
     * @return calculated point
     */
    public static CGPoint CGPointFromPointSubVector(CGPoint point1, CGVector vector) {
        return new CGPoint((float) (point1.x - vector.dx), (float) (point1.y - vector.dy));
    }

    /**
     * Subtract Vector from Point
     *
     * @return calculated point
     */
    public static CGPoint CGPointFromPointSubVector(float pt1x, float pt1y, CGVector vector) {
        return new CGPoint((float) (pt1x - vector.dx), (float) (pt1y - vector.dy));
    }

    /**
     * Subtract Vector from Point
     *
     * @return calculated point
     */
    public static CGPoint CGPointromPointSubVector(float pt1x, float pt1y, CGVector vector) {
        return new CGPoint((float) (pt1x - vector.dx), (float) (pt1y - vector.dy));
    }

    /**
     * Intersection of two lines, each defined by a point and a direction vector.
     * Returns `pt1` if the lines are (nearly) parallel.
     *
     * @param pt1   point of the first line
     * @param vect1 direction of the first line
     * @param pt2x  x of the point of the second line
     * @param pt2y  y of the point of the second line
     * @param vect2 direction of the second line
     * @return intersection point
     */
    public static CGPoint CGPointLineLineIntersection(CGPoint pt1, CGVector vect1, float pt2x, float pt2y, CGVector vect2) {
        // Px and Py are the cross products of point and direction for each line; Pz is the cross
        // product of the two directions and is zero when they are parallel.
        double Px = pt1.x * vect1.dy - pt1.y * vect1.dx;
        double Py = pt2x * vect2.dy - pt2y * vect2.dx;
        double Pz = vect1.dy * vect2.dx - vect2.dy * vect1.dx;
        float intersX;
        float intersY;

        // The threshold is absolute, so very short direction vectors count as parallel even at
        // right angles. The same pt1 instance is returned, not a copy.
        if (Math.abs(Pz) < 0.000001) {
            return pt1;
        } else {
            // Example: pt1 (0,0), vect1 (1,0), pt2 (2,-1) and vect2 (0,1) give Px 0, Py 2, Pz -1,
            // and a result of (2,0).
            intersX = (float) ((Px * vect2.dx - Py * vect1.dx) / Pz);
            intersY = (float) ((Px * vect2.dy - Py * vect1.dy) / Pz);
        }
        return new CGPoint(intersX, intersY);
    }

    public static CGPoint CGPointLineLineIntersection(CGPoint pt1, CGVector vect1, CGPoint pt2, CGVector vect2) {
        return CGPointLineLineIntersection(pt1, vect1, pt2.x, pt2.y, vect2);
    }

    /**
     * Add the x component of `vector` to `x`.
     */
    public static float xFromXAndVector(float x, CGVector vector) {
        return (float) (x + vector.dx);
    }

    /**
     * Add the y component of `vector` to `y`.
     */
    public static float yFromYAndVector(float y, CGVector vector) {
        return (float) (y + vector.dy);
    }

    /**
     * Subtract the x component of `vector` from `x`.
     */
    public static float xFromXSubVector(float x, CGVector vector) {
        return (float) (x - vector.dx);
    }

    /**
     * Subtract the y component of `vector` from `y`.
     */
    public static float yFromYSubVector(float y, CGVector vector) {
        return (float) (y - vector.dy);
    }

    /**
     * Vector from point `point1` to point `point2`.
     */
    public static CGVector CGVectorCreate(CGPoint point1, CGPoint point2) {
        return new CGVector(point2.x - point1.x, point2.y - point1.y);
    }

    /**
     * 2D vector cross product.
     */
    public static double CGVectorCrossProduct2(CGVector v1, CGVector v2) {
        return (v1.dx * v2.dy) - (v1.dy * v2.dx);
    }

    /**
     * get the length of the Vector
     * sqrtf(vector.dx * vector.dx + vector.dy * vector.dy)
     *
     * @param vector vector
     * @return length of vector
     */
    public static double CGVectorLength(CGVector vector) {
        // Example: (3,4) gives 5.
        return Math.sqrt(vector.dx * vector.dx + vector.dy * vector.dy);
    }


    /**
     * Normalize `vector' in place by dividing by its length.
     */
    public static void CGVectorNormalize(CGVector vector) {

        double magnitude = CGVectorLength(vector);
        // A zero vector becomes the unit x axis, so callers get a unit vector rather than NaN
        // components.
        if (magnitude == 0.0) {
            vector.dx = 1.0;
            vector.dy = 0.0;
        } else {
            vector.dx = vector.dx / magnitude;
            vector.dy = vector.dy / magnitude;
        }
    }

    /**
     * Multiply `vector` by `multiplier'.
     */
    public static void CGVectorMultiply(CGVector vector, double multiplier) {

        vector.dx = vector.dx * multiplier;
        vector.dy = vector.dy * multiplier;
    }

    /**
     * Rescales in place to `length` and keeps the direction; (3,4) with length 10 becomes (6,8). A
     * zero vector becomes (length, 0), and a negative length flips the direction. Components pass
     * through float.
     */
    public static void CGVectorWithLength(CGVector vector, double length) {
        double vlength = CGVectorLength(vector);
        if (vlength == 0.0) {
            vector.dx = (float) length;
            vector.dy = 0.0f;
        } else {
            vector.dx = (float) (vector.dx / vlength * length);
            vector.dy = (float) (vector.dy / vlength * length);
        }
    }

    /**
     * Vector perpendicular to `v`.
     */
    public static CGVector CGVectorCrossProduct(CGVector v) {

        // Quarter turn with unchanged length: (1,0) becomes (0,-1).
        return new CGVector(v.dy, -v.dx);
    }

    public static CGVector CGVectorAdd(CGVector v1, CGVector v2) {
        return new CGVector(v1.dx + v2.dx, v1.dy + v2.dy);
    }

    /**
     * Return the signed distance between the point and the line through `pt2' and `pt3'.
     */
    public static double DistanceBetweenPointAndLine(float pt1x, float pt1y, CGPoint pt2, CGPoint pt3) {

        float aA;
        float bA;
        float aB;
        float bB;
        float num;
        double den;

        // Coincident line points define no line, so this falls back to the unsigned point
        // distance, which also avoids dividing by a zero length.
        if (pt2.equals(pt3.x, pt3.y)) {
            return DistanceBetweenPoints(pt1x, pt1y, pt2);
        }

        aA = pt2.x - pt1x;
        bA = pt2.y - pt1y;
        aB = pt3.x - pt2.x;
        bB = pt3.y - pt2.y;
        // The numerator is the cross product of (pt2 - pt1) and the line direction, and its sign
        // gives the side. Example: point (0,1) against the line (0,0)->(1,0) gives -1.
        num = bA * aB - aA * bB;
        den = Math.sqrt(aB * aB + bB * bB);
        return num / den;
    }

    public static double DistanceBetweenPointAndLine(CGPoint pt1, CGPoint pt2, CGPoint pt3) {
        return DistanceBetweenPointAndLine(pt1.x, pt1.y, pt2, pt3);
    }

    public static double DistanceBetweenPoints(float pt1x, float pt1y, float pt2x, float pt2y) {
        double dx = pt1x - pt2x;
        double dy = pt1y - pt2y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Return the distance between `pt1' and `pt2'.
     */
    private static double DistanceBetweenPoints(float pt1x, float pt1y, CGPoint pt2) {
        return DistanceBetweenPoints(pt1x, pt1y, pt2.x, pt2.y);
    }

    /**
     * Return the distance between `pt1' and `pt2'.
     */
    public static double DistanceBetweenPoints(CGPoint pt1, CGPoint pt2) {
        return DistanceBetweenPoints(pt1.x, pt1.y, pt2.x, pt2.y);
    }

    /**
     * Converts width and height to right and bottom in the passed rect and returns that same
     * instance.
     */
    public static RectF CGRectMake(RectF rectF, float x, float y, float width, float height) {
        rectF.set(x, y, x + width, y + height);
        return rectF;
    }

    public static RectF CGRectMake(RectF rectF, double x, double y, double width, double height) {
        return CGRectMake(rectF, (float) x, (float) y, (float) width, (float) height);
    }

    public static RectF CGRectMake(float x, float y, float width, float height) {
        RectF rectF = new RectF();
        return CGRectMake(rectF, x, y, width, height);
    }

    public static RectF CGRectMake(double x, double y, double width, double height) {
        return CGRectMake((float) x, (float) y, (float) width, (float) height);
    }

    /**
     * Return the intersection point of two lines, each defined by a point and
     * a vector. In some situations, such as when the two lines are parallel,
     * this returns the original point rather than any point in the
     * intersection of the two lines. If you need to know for sure whether the
     * returned point is the intersection of the two lines or not, determine
     * the distance of the returned point from \a vpt1.
     *
     * @param vpt1 Point of the first line.
     * @param vect1 Direction of the first line.
     * @param vptc Point of the second line.
     * @param vect Direction of the second line.
     * @return Point of intersection of the two lines.
     */
    public static CGPoint PointLineLineIntersection(CGPoint vpt1, CGVector vect1, CGPoint vptc, CGVector vect) {
        // Each line is written as A x + B y = C with normal (dy, -dx) and solved by Cramer's rule.
        double A1, B1, C1, A2, B2, C2, denom;
        A1 = vect1.dy;
        B1 = -vect1.dx;
        C1 = A1 * vpt1.x + B1 * vpt1.y;
        A2 = vect.dy;
        B2 = -vect.dx;
        C2 = A2 * vptc.x + B2 * vptc.y;
        denom = A1 * B2 - A2 * B1;

        /* Check whether the lines are parallel. If they are, the intersection may
         * be ambiguous so we return the first point. See doc string above.
         */
        if (denom == 0) {
            // Only an exact zero counts as parallel, so nearly parallel lines can yield very
            // distant points. The same vpt1 instance is returned.
            return vpt1;
        }

        return new CGPoint((float) ((C1 * B2 - C2 * B1) / denom), (float) ((A1 * C2 - A2 * C1) / denom));
    }

    //Pretty print the CGPoint
    public static String StringFromCGPoint(CGPoint point) {
        // Uses the default locale, so with a comma decimal separator the output reads like
        // "(1,500000,2,000000)".
        return String.format(Locale.getDefault(), "(%f,%f)", point.x, point.y);
    }

    //returns the distance between the rectangle and the point, 0 if the point lies inside the rectangle
    public static double distanceBetweenRectAndPoint(RectF rect, CGPoint pointB) {
        float dist;
        CGPoint p;

        // RectF.contains excludes the right and bottom edges; points there fall through to the
        // clamping and still measure 0.
        if (rect.contains(pointB.x, pointB.y)) {
            return 0.f;
        }

        // p is clamped onto the rectangle, starting from its top-left corner. Example: rect
        // 0,0,10,10 and point (13,14) clamp to (10,10), giving distance 5.
        p = new CGPoint(rect.left, rect.top);

        if (rect.left + rect.width() < pointB.x) {
            p.x += rect.width();
        } else if (pointB.x > rect.left) {
            p.x = pointB.x;
        }
        if (rect.top + rect.height() < pointB.y) {
            p.y += rect.height();
        } else if (pointB.y > rect.top) {
            p.y = pointB.y;
        }

        dist = (float) Math.pow((p.y - pointB.y), 2.f) + (float) Math.pow((p.x - pointB.x), 2.f);
        return Math.sqrt(dist);
    }

    //returns the slope m and the y intercept b of the line through both points
    public static CGPoint getSlopeInterceptFromPoints(CGPoint pt1, CGPoint pt2) {
        // Equal x values divide by zero and give an infinite or NaN slope. Example: (0,1) and
        // (2,5) give m 2 and b 1, returned as the x and y of the point.
        double m = ((double) pt2.y - pt1.y) / ((double) pt2.x - pt1.x);
        double b = pt2.y - m * pt2.x;
        return CGPoint.Make(m, b);
    }

    /**
     * pt3 and pt4 are slope/intercept pairs in the form getSlopeInterceptFromPoints returns. The
     * result is true only when both pt1 and pt2 lie vertically between the two lines, bounds
     * included.
     */
    public static boolean calculatePointBetweenParallelLines(CGPoint pt1, CGPoint pt2, CGPoint pt3, CGPoint pt4) {
        //logic of distance between point and group statement
        double y1_1 = calculateYIntercept(pt1, pt3);
        double y1_2 = calculateYIntercept(pt1, pt4);
        double y2_1 = calculateYIntercept(pt2, pt3);
        double y2_2 = calculateYIntercept(pt2, pt4);
        return pt1.y >= Math.min(y1_1, y1_2) && pt1.y <= Math.max(y1_1, y1_2) && pt2.y >= Math.min(y2_1, y2_2) && pt2.y <= Math.max(y2_1, y2_2);
    }

    /**
     * Evaluates y = m x + b at pt.x, with m in point.x and b in point.y. Example: m 1 and b 2 at x
     * 3 give 5.
     */
    private static double calculateYIntercept(CGPoint pt, CGPoint point) {
        return (point.x * pt.x + point.y);
    }

    /**
     * Returns the angle counterclockwise from +x within [0, 2π]: (0,1) gives π/2, (0,-1) gives
     * 3π/2, and (1,0) gives 2π rather than 0.
     */
    public static float ArcFromVector(CGVector vector, double lenght) {
        double arc, acosarc;
        acosarc = vector.dx / lenght;
        if (vector.dy <= 0) {
            acosarc = -acosarc;
        }
        // Clamping keeps acos defined when rounding or a mismatched lenght pushes the ratio past
        // ±1.
        if (acosarc > 1.0) {
            acosarc = 1.0f;
        }
        if (acosarc < -1.0) {
            acosarc = -1.0;
        }
        arc = Math.acos(acosarc);
        if (vector.dy <= 0) {
            arc += M_PI;
        }
        return (float) arc;
    }

    public static CGPoint CenterCGPointromRect(RectF rect) {
        return new CGPoint(rect.centerX(), rect.centerY());
    }

    /**
     * Only a Long converts; null, Integer, Double and strings all give -1.
     */
    public static double convertDouble(Object str) {
        double returnVal = -1;

        if (str instanceof Long) {
            //noinspection ConstantConditions
            returnVal = (double) ((long) str);
        }
        return returnVal;
    }

    private static double returnValueBasedOnLanguage(String str, AppSettings appSettings) {

        NumberFormat numberFormat = NumberFormat.getInstance(appSettings.getLocale());
        Number number = null;

        try {
            // Strings with a dot are parsed independently of locale, and all others use the locale
            // format. Unparsable or empty strings yield 0.
            if (str.contains(".")) {
                return Double.parseDouble(str);
            } else {
                number = numberFormat.parse(str);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return number != null ? number.doubleValue() : 0;
    }

    public static String formatValue(double value, AppSettings appSettings) {
        NumberFormat numberFormat = NumberFormat.getInstance(appSettings.getLocale());
        // With grouping off and at least one integer digit, 1234.5 at one decimal place formats as
        // "1234.5", or "1234,5" in a comma locale, and 0.5 never becomes ".5".
        numberFormat.setMaximumFractionDigits(appSettings.getDecimalPlaces());
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(1);
        return numberFormat.format(value);
    }

    private static double convertValue(double value, boolean withZeroValue, AppSettings appSettings) {
        String defaultValue;
        // The round trip through the unit formatter makes the number match what is displayed,
        // rounding included; non-positive values come back as 0.
        value = appSettings.getUnit().fromValue(value);
        defaultValue = formatValue(value, withZeroValue, appSettings);
        value = returnValueBasedOnLanguage(defaultValue, appSettings);
        return value;
    }

    public static String formatValue(double value, boolean showZero, AppSettings appSettings) {
        // NaN and all values <= 0 fall through to "0" or the empty string.
        if (value > 0) {
            return appSettings.getUnitFormatter().format(value);
        }

        if (showZero) {
            return "0";
        }

        return "";
    }


    public static double numberConvertor(String value, AppSettings appSettings) {
        Number number = null;

        try {
            // Parse failures are logged and read as 0.
            number = appSettings.getUnitFormatter().parse(value);
        } catch (ParseException e) {
            Log.e("ClaculatorListAdapter", "ParseException ", e);
        }

        return number != null ? number.doubleValue() : 0;
    }

    public static double calculateArea(ItemCalculator itemCalculator, AppSettings appSettings) {
        double calcWDou, calcHDou, countDou, output;

        // Width, height and quantity are rounded to display precision before multiplying, and any
        // non-positive or unparsable input makes the area 0. Example with an identity unit: 2 × 3
        // × 4 = 24.
        calcWDou = convertValue(numberConvertor(itemCalculator.getWidth(), appSettings), false, appSettings);
        calcHDou = convertValue(numberConvertor(itemCalculator.getHeight(), appSettings), false, appSettings);
        countDou = returnValueBasedOnLanguage(formatValue(itemCalculator.getQuantity(), false, appSettings), appSettings);
        output = (calcWDou * calcHDou) * countDou;
        return output;
    }
}
