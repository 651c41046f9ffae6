/*
 * Keeps one rectangle or circle marker on a picture as four corner points plus color, thickness,
 * dates and a measured result, and turns them into drawing paths, hit tests, JSON and undo
 * entries. The undoable setters store the old state in an UndoEntry before changing it, and
 * replaying an entry calls the same setters, so undo and redo run through one code path. Each
 * corner or thickness change rewinds the cached fill and stroke paths; calculatePath rebuilds them
 * from the current corners, and drawWallFillPath copies them into the caller's paths. fromJSON
 * needs the owner to have read the corner points into a map keyed by identifier first, since
 * toJSON writes only those identifiers.
 */
package com.bosch.ptmt.thermal.model;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.utils.Colors;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rectangle, or with circular set the circle marker inside it, drawn on a picture. Point1 is the
 * start corner, Point4 the opposite one, Point2 shares Point1's y and Point3 shares Point1's x,
 * so the outline runs Point1, Point2, Point4, Point3. It is the four-point sibling of
 * WallDrawAngleModel and holds the measured area or volume.
 */
public class WallRectModel implements Comparable<WallRectModel> {
    /**
     * Default thickness for new rects and for JSON without a "thickness" key; with 20 the fill
     * band reaches 10 units to each side of an edge, and the hitTest corner radius is at least 10.
     */
    private static final float LINE_THICKNESS = 20f;

    /**
     * Cached geometry owned by this rect; rewound on each corner or thickness change and refilled
     * only by calculatePath, so the paths are empty between a change and the next draw.
     */
    private final Path fillPath = new Path();
    private final Path strokePath = new Path();
    private PointModel point1;
    private PointModel point2;
    private PointModel point3;
    private PointModel point4;
    private String identifier;
    private int color;
    private double thickness;
    private Date createdDate;
    private Date modifiedDate;
    private UndoManager undoManager;
    private boolean circular;
    private boolean selected;
    private boolean connected;
    private double measureLength1;
    /**
     * Default 2, which DistanceMeasurement.getDimensionType maps to DIMENSION_AREA; fromJSON keeps
     * this default when the key is missing.
     */
    private int measurementType = 2;
    private boolean isManualEntry;
    private DistanceMeasurement resultMeasurement;
    /**
     * Device record behind resultMeasurement; set only through setResultMeasurement and never
     * written by toJSON, so a rect read by fromJSON has it null.
     */
    private DistanceMeasurement distanceMeasurement;

    /**
     * Shared start for both construction paths: a fresh identifier, equal created and modified
     * dates, default thickness and color; fromJSON then overwrites these from the stored values.
     */
    private WallRectModel(UndoManager anUndoManager) {
        identifier = JsonUtils.createIdentifier();
        createdDate = new Date();
        modifiedDate = createdDate;
        undoManager = anUndoManager;
        thickness = LINE_THICKNESS;
        color = getDefaultWallColor();
    }

    /**
     * isCircular makes the shape a circle marker; a missing corner starts as a copy of point1.
     */
    public WallRectModel(PointModel p1, PointModel p2, PointModel p3, PointModel p4, boolean isCircular,
                         UndoManager anUndoManager) {
        // p1 must be non-null, since missing corners are copied from it. With p2 to p4 null all
        // four corners sit at one position, so isValid stays false until point4 is moved away,
        // while each copy is its own object and can be moved alone.
        this(anUndoManager);
        point1 = p1;
        point2 = p2 != null ? p2 : p1.copy();
        point3 = p3 != null ? p3 : p1.copy();
        point4 = p4 != null ? p4 : p1.copy();
        circular = isCircular;
    }

    /**
     * Delegates to WallLineModel, so rects and lines start with the same color.
     */
    public static int getDefaultWallColor() {
        return WallLineModel.getDefaultWallColor();
    }

    /**
     * The corners are looked up by identifier in the map that the owner read first. Returns null
     * when a corner is missing.
     */
    public static WallRectModel fromJSON(JSONObject jsonObject, UndoManager anUndoManager, int version,
                                         HashMap<String, PointModel> points) {
        if (jsonObject == null) {
            return null;
        }
        try {
            WallRectModel rect = new WallRectModel(anUndoManager);
            rect.identifier = jsonObject.getString("identifier");
            // A missing key makes getString throw JSONException, which the catch below logs before
            // returning null; a key naming no loaded point gives null and is rejected just below.
            rect.point1 = points.get(jsonObject.getString("point1.identifier"));
            rect.point2 = points.get(jsonObject.getString("point2.identifier"));
            rect.point3 = points.get(jsonObject.getString("point3.identifier"));
            rect.point4 = points.get(jsonObject.getString("point4.identifier"));
            if (rect.point1 == null || rect.point2 == null || rect.point3 == null || rect.point4 == null) {
                return null;
            }
            rect.createdDate = JsonUtils.dateFromRfc3339(jsonObject.optString("createdDate"));
            rect.modifiedDate = JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate"));
            // The stored color is forced opaque, so any alpha saved in it is dropped.
            rect.color = Colors.opaque(jsonObject.optInt("color", getDefaultWallColor()));
            rect.thickness = jsonObject.optDouble("thickness", rect.thickness);
            rect.circular = jsonObject.optBoolean("circular");
            rect.measureLength1 = jsonObject.optDouble("measureValue1", 0);
            rect.measurementType = jsonObject.optInt("measurementType", rect.measurementType);
            rect.isManualEntry = jsonObject.optBoolean("manualEntry");
            // Only the result's value, type and manual flag are restored; a missing value reads as
            // 0.
            JSONObject result = jsonObject.optJSONObject("resultMeasurement");
            if (result != null) {
                rect.resultMeasurement = new DistanceMeasurement();
                rect.resultMeasurement.setResultValue((float) result.optDouble("resultValue", 0));
                rect.resultMeasurement.setResultType(result.optInt("resultType"));
                rect.resultMeasurement.setResultManual(result.optBoolean("resultManual"));
            }
            return rect;
        } catch (JSONException e) {
            Log.e("WallRectModel ", "JSONException ", e);
        }
        return null;
    }

    /**
     * Corners are written as identifiers only, so the owner must save the PointModel objects
     * itself for fromJSON to find them again. On JSONException the error is logged and the keys
     * written so far are returned.
     */
    public JSONObject toJSON() {
        JSONObject model = new JSONObject();
        try {
            model.put("identifier", identifier);
            model.put("point1.identifier", point1.getIdentifier());
            model.put("point2.identifier", point2.getIdentifier());
            model.put("point3.identifier", point3.getIdentifier());
            model.put("point4.identifier", point4.getIdentifier());
            model.put("color", color);
            model.put("thickness", thickness);
            model.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            model.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            model.put("circular", circular);
            model.put("measureValue1", measureLength1);
            model.put("measurementType", measurementType);
            model.put("manualEntry", isManualEntry);
            if (resultMeasurement != null) {
                JSONObject result = new JSONObject();
                result.put("resultValue", resultMeasurement.getResultValue());
                result.put("resultType", resultMeasurement.getResultType());
                result.put("resultManual", resultMeasurement.isResultManual());
                model.put("resultMeasurement", result);
            }
        } catch (JSONException e) {
            Log.e("WallRectModel ", "JSONException ", e);
        }
        return model;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public PointModel getPoint1() {
        return point1;
    }

    public PointModel getPoint2() {
        return point2;
    }

    public PointModel getPoint3() {
        return point3;
    }

    public PointModel getPoint4() {
        return point4;
    }

    public void setStartPoint(PointModel point) {
        setPoint1(point);
    }

    public void setPoint1(PointModel point) {
        // Compared by identity, not position: passing another PointModel at the same spot still
        // records an undo step.
        if (point1 == point) {
            return;
        }
        // Captures all four current corners before the change, so undo restores the whole set
        // through setRectPositions.
        registerCorners("Set rect point1");
        point1 = point;
        invalidateCorners();
    }

    public void setPoint2(PointModel point) {
        if (point2 == point) {
            return;
        }
        registerCorners("Set rect point2");
        point2 = point;
        invalidateCorners();
    }

    public void setPoint3(PointModel point) {
        if (point3 == point) {
            return;
        }
        registerCorners("Set rect point3");
        point3 = point;
        invalidateCorners();
    }

    public void setPoint4(PointModel point) {
        if (point4 == point) {
            return;
        }
        registerCorners("Set rect point4");
        point4 = point;
        invalidateCorners();
    }

    /**
     * Replaces all four corners as one undo step.
     */
    public void setRectPositions(PointModel p1, PointModel p2, PointModel p3, PointModel p4) {
        // No sameness check here, so each call records an undo step even if nothing changes.
        registerCorners("Set rect positions");
        point1 = p1;
        point2 = p2;
        point3 = p3;
        point4 = p4;
        invalidateCorners();
    }

    /**
     * Must run before the fields change, since the entry stores the corners as they are now;
     * replaying it calls setRectPositions, which registers the reverse entry for redo.
     */
    private void registerCorners(String actionName) {
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, actionName, UndoEntry.setRectPositions,
                    point1, point2, point3, point4));
        }
        modifiedDate = new Date();
    }

    public CGPoint getCenterPoint() {
        // Midpoint of the Point1 to Point4 diagonal; corners (0,0) and (10,20) give (5,10). Point2
        // and Point3 are not used.
        return new CGPoint((point1.getX() + point4.getX()) / 2, (point1.getY() + point4.getY()) / 2);
    }

    /**
     * A point keeps only wall and line listeners, so a rect is not attached to its corners; its
     * paths are built from the corners each time they are drawn.
     */
    public void attachWallToPoints() {
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean flag) {
        // Selection and connection are pushed to the four corner points too, so the corners show
        // the same state as the rect.
        selected = flag;
        point1.setSelected(flag);
        point2.setSelected(flag);
        point3.setSelected(flag);
        point4.setSelected(flag);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean flag) {
        connected = flag;
        point1.setConnected(flag);
        point2.setConnected(flag);
        point3.setConnected(flag);
        point4.setConnected(flag);
    }

    public boolean isCircular() {
        return circular;
    }

    /**
     * Valid once the opposite corners lie apart.
     */
    public boolean isValid() {
        // Compares positions with equals, so a rect whose point4 is still an unmoved copy of
        // point1, the public constructor's default, is invalid.
        return point1 != null && point4 != null && !point1.getPosition().equals(point4.getPosition());
    }

    /**
     * True when the rect is axis aligned, each edge within 1 unit of horizontal or vertical.
     */
    public boolean isAligned() {
        // Example: point1 (0,0), point2 (10,0.5), point3 (0.2,8), point4 (10.4,8.3) passes since
        // every difference is below 1; point2 at (10,1) fails the first test.
        return Math.abs(point1.getY() - point2.getY()) < 1 && Math.abs(point1.getX() - point3.getX()) < 1
                && Math.abs(point4.getX() - point2.getX()) < 1 && Math.abs(point4.getY() - point3.getY()) < 1;
    }

    public int getWallColor() {
        return color;
    }

    public void setWallColor(int value) {
        if (color == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall color", UndoEntry.setWallColor, color));
        }
        color = value;
        modifiedDate = new Date();
    }

    public void setWallThickness(double value) {
        if (thickness == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set wall thickness value", UndoEntry.setWallThickness, thickness));
        }
        thickness = value;
        // Thickness sets the band width, so the cached paths are rewound as for a corner change;
        // the modified date is left as it was.
        invalidateCorners();
    }

    public double getMeasureLength1() {
        return measureLength1;
    }

    public void setMeasureLength1(double value) {
        if (measureLength1 == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength1", UndoEntry.setMeasureLength1, measureLength1));
        }
        measureLength1 = value;
        modifiedDate = new Date();
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(int measurementType) {
        // Unlike the undoable setters, this and setIsManualEntry record no undo step and leave the
        // modified date unchanged.
        this.measurementType = measurementType;
    }

    public boolean getIsManualEntry() {
        return isManualEntry;
    }

    public void setIsManualEntry(boolean manualEntry) {
        isManualEntry = manualEntry;
    }

    public DistanceMeasurement getResultMeasurement() {
        return resultMeasurement;
    }

    /**
     * result holds the area or volume shown for the rect; measurement is the device record it came
     * from, whose reference the measurement manager keeps. Both undo as one step.
     */
    public void setResultMeasurement(DistanceMeasurement result, DistanceMeasurement measurement, float value,
                                     boolean manualEntry) {
        // Grouping wraps both this rect's entry and the measurement manager's entry so one undo
        // reverts them together; begin and end run even when registration is off.
        undoManager.beginUndoGrouping();
        if (undoManager.isUndoRegistrationEnabled()) {
            // The old value is the current result's value, or 0 when there is no result or its
            // value is null.
            double oldValue = resultMeasurement != null && resultMeasurement.getResultValue() != null
                    ? resultMeasurement.getResultValue() : 0;
            // The entry holds the previous result, device record, value and manual flag, so
            // replaying it calls this method again with the old state.
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set result measurement",
                    UndoEntry.setResultMeasurement, resultMeasurement, distanceMeasurement, (float) oldValue, isManualEntry));
            undoManager.undoMeasurementValue(measurement, distanceMeasurement, value, oldValue, getIdentifier());
        }
        resultMeasurement = result;
        distanceMeasurement = measurement;
        isManualEntry = manualEntry;
        modifiedDate = new Date();
        undoManager.endUndoGrouping();
    }

    private void invalidateCorners() {
        // Rewind clears the paths but keeps their storage for the next rebuild.
        fillPath.rewind();
        strokePath.rewind();
    }

    /**
     * The stroke is the outline through the four corners. The fill is a band of the thickness
     * along each edge; a circle marker has none, its oval is drawn by the view. Returns null for
     * an invalid rect.
     */
    public Path calculatePath() {
        // Clearing first keeps repeated calls from appending the outline again onto the same
        // paths.
        invalidateCorners();
        if (!isValid()) {
            return null;
        }
        // The order Point1, Point2, Point4, Point3 walks around the rect; taking the corners in
        // field order would cross the diagonals.
        PointModel[] outline = {point1, point2, point4, point3};
        strokePath.moveTo(point1.getX(), point1.getY());
        // i runs 1 to 4 and to is outline[i % 4], so the edges are p1-p2, p2-p4, p4-p3 and last
        // p3-p1 back to the start, with from the entry before to.
        for (int i = 1; i <= outline.length; i++) {
            PointModel from = outline[i - 1];
            PointModel to = outline[i % outline.length];
            strokePath.lineTo(to.getX(), to.getY());
            // A circle marker gets the outline only; its fillPath stays empty after the rewind.
            if (!circular) {
                addBand(from, to);
            }
        }
        strokePath.close();
        return strokePath;
    }

    private void addBand(PointModel from, PointModel to) {
        CGVector vector = new CGVector(from.getPosition(), to.getPosition());
        double length = MathUtils.CGVectorLength(vector);
        // A zero-length edge, as when two corners coincide, has no direction to offset from, so it
        // adds no band.
        if (length <= 0) {
            return;
        }
        // The vector from CGVectorCrossProduct is scaled to half the thickness and applied both
        // ways at each end: thickness 20 offsets each side by 10, giving the quad s1, e1, e2, s2
        // centred on the edge.
        CGVector half = MathUtils.CGVectorCrossProduct(vector);
        MathUtils.CGVectorWithLength(half, thickness / 2);
        CGPoint s1 = MathUtils.CGPointFromPointAndVector(from.getPosition(), half);
        CGPoint s2 = MathUtils.CGPointFromPointSubVector(from.getPosition(), half);
        CGPoint e1 = MathUtils.CGPointFromPointAndVector(to.getPosition(), half);
        CGPoint e2 = MathUtils.CGPointFromPointSubVector(to.getPosition(), half);
        fillPath.moveTo(s1.x, s1.y);
        fillPath.lineTo(e1.x, e1.y);
        fillPath.lineTo(e2.x, e2.y);
        fillPath.lineTo(s2.x, s2.y);
        fillPath.close();
    }

    public void drawThumbnailToPath(Path path) {
        // Checks all four corners, unlike isValid; there is no rewind, so the shape is appended to
        // whatever the caller's path already holds.
        if (point1 == null || point2 == null || point3 == null || point4 == null) {
            return;
        }
        if (circular) {
            // The oval fills the bounding box of all four corners, whichever corner is upper left.
            path.addOval(bounds(), Path.Direction.CW);
            return;
        }
        path.moveTo(point1.getX(), point1.getY());
        path.lineTo(point2.getX(), point2.getY());
        path.lineTo(point4.getX(), point4.getY());
        path.lineTo(point3.getX(), point3.getY());
        // Returns to point1 with a line rather than close(), so the subpath stays open.
        path.lineTo(point1.getX(), point1.getY());
    }

    /**
     * Adds the fill band and the outline to the given paths; either may be null. The paths are
     * rebuilt from the corners each time.
     */
    public void drawWallFillPath(Path fill, Path stroke) {
        // Rebuilds the cached paths from the current corners on each call; an invalid rect adds
        // nothing to either path.
        if (calculatePath() == null) {
            return;
        }
        if (fill != null) {
            fill.addPath(fillPath);
        }
        if (stroke != null) {
            stroke.addPath(strokePath);
        }
    }

    /**
     * Corners are tried first (Point1 to Point4, within the radius or half the thickness), then
     * the outline of a rect, or the inside of a circle marker. withEnd does not change the
     * result.
     */
    public WallTouchPos hitTest(CGPoint point, float sensitivity, boolean withEnd) {
        // Example: sensitivity 15 and thickness 20 give a corner radius of 15 here and an edge
        // reach of 25 below.
        double cornerRadius = Math.max(sensitivity, thickness / 2);
        // Corners are tried in order, so when several lie within the radius, as with the copied
        // corners of a new rect, the lowest numbered one wins.
        if (point1.distanceToPosition(point) <= cornerRadius) {
            return WallTouchPos.Point1;
        } else if (point2.distanceToPosition(point) <= cornerRadius) {
            return WallTouchPos.Point2;
        } else if (point3.distanceToPosition(point) <= cornerRadius) {
            return WallTouchPos.Point3;
        } else if (point4.distanceToPosition(point) <= cornerRadius) {
            return WallTouchPos.Point4;
        }
        if (circular) {
            return hitCircle(point);
        }
        // Edges use sensitivity plus half the thickness, so a touch counts anywhere on the drawn
        // band plus the tolerance.
        double reach = sensitivity + thickness / 2;
        // The four edges follow the same outline order as calculatePath.
        if (distanceToSegment(point, point1, point2) <= reach || distanceToSegment(point, point2, point4) <= reach
                || distanceToSegment(point, point4, point3) <= reach || distanceToSegment(point, point3, point1) <= reach) {
            return WallTouchPos.Wall;
        }
        return WallTouchPos.None;
    }

    /**
     * Wall when the point lies inside the oval bounded by the corners.
     */
    public WallTouchPos hitCircle(CGPoint point) {
        RectF bounds = bounds();
        // Semi-axes of the oval; a flat box with zero width or height returns None, which also
        // avoids dividing by zero.
        double a = bounds.width() / 2;
        double b = bounds.height() / 2;
        if (a <= 0 || b <= 0) {
            return WallTouchPos.None;
        }
        double dx = (point.x - bounds.centerX()) / a;
        double dy = (point.y - bounds.centerY()) / b;
        // Normalized ellipse test: bounds 0..20 by 0..10 give a=10, b=5, centre (10,5); point
        // (15,5) gives 0.25, inside, while (21,5) gives 1.21, outside.
        return dx * dx + dy * dy <= 1 ? WallTouchPos.Wall : WallTouchPos.None;
    }

    private RectF bounds() {
        // Starts as an empty box at point1 and grows by each other corner, so the result holds
        // however the corners are arranged.
        RectF bounds = new RectF(point1.getX(), point1.getY(), point1.getX(), point1.getY());
        bounds.union(point2.getX(), point2.getY());
        bounds.union(point3.getX(), point3.getY());
        bounds.union(point4.getX(), point4.getY());
        return bounds;
    }

    private static double distanceToSegment(CGPoint p, PointModel v, PointModel w) {
        float dx = w.getX() - v.getX();
        float dy = w.getY() - v.getY();
        float lengthSq = dx * dx + dy * dy;
        // t is the projection of p onto the line through v and w as a fraction of the segment; a
        // zero-length segment uses t=0, the distance to v.
        float t = lengthSq == 0 ? 0 : ((p.x - v.getX()) * dx + (p.y - v.getY()) * dy) / lengthSq;
        // Clamping keeps the nearest point on the segment: v (0,0), w (10,0), p (15,5) gives t
        // 1.5, clamped to 1, nearest point (10,0), distance about 7.07.
        t = Math.max(0, Math.min(1, t));
        return MathUtils.DistanceBetweenPoints(p.x, p.y, v.getX() + t * dx, v.getY() + t * dy);
    }

    /**
     * Orders by paint order, as WallDrawAngleModel does: selected last, then connected and
     * aligned, then connected, then the rest.
     */
    @Override
    public int compareTo(WallRectModel other) {
        return Integer.compare(getZOrder(), other.getZOrder());
    }

    private int getZOrder() {
        // Selected outranks the rest whatever its connection; equal ranks compare as 0, so their
        // order is left to the sort that uses this comparison.
        if (isSelected()) {
            return 3;
        } else if (isConnected() && isAligned()) {
            return 2;
        }
        return isConnected() ? 1 : 0;
    }

    /**
     * Replays through the setters, which register the reverse entry in turn.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        /**
         * Action codes chosen by the setters and switched on in execute; data holds that action's
         * old values in the order execute casts them.
         */
        static final int setRectPositions = 1, setWallColor = 2, setWallThickness = 3, setMeasureLength1 = 4,
                setResultMeasurement = 5;
        private final WallRectModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        UndoEntry(WallRectModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public String getActionName() {
            return actionName;
        }

        @Override
        public void execute() {
            // Each case unboxes data in the layout its setter stored, e.g. setWallColor stored the
            // old int color as data[0]; an unknown code does nothing.
            switch (action) {
                case setRectPositions:
                    target.setRectPositions((PointModel) data[0], (PointModel) data[1], (PointModel) data[2], (PointModel) data[3]);
                    break;
                case setWallColor:
                    target.setWallColor((int) data[0]);
                    break;
                case setWallThickness:
                    target.setWallThickness((double) data[0]);
                    break;
                case setMeasureLength1:
                    target.setMeasureLength1((double) data[0]);
                    break;
                case setResultMeasurement:
                    target.setResultMeasurement((DistanceMeasurement) data[0], (DistanceMeasurement) data[1], (float) data[2], (boolean) data[3]);
                    break;
            }
        }
    }
}
