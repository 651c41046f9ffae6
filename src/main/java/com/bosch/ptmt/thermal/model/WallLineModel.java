package com.bosch.ptmt.thermal.model;

import android.graphics.Path;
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
 * A measuring line drawn on a picture or plan: two points, a thickness and a colour, and the
 * measured length. It is the two-point sibling of WallDrawAngleModel, with start and end points
 * as in WallModel. Attached to its points, it is told when they move.
 */
public class WallLineModel implements PointModel.OnPointChangeListener, Comparable<WallLineModel> {
    public static final int[] wallColors = Colors.array();
    private static final float LINE_THICKNESS = 20f;

    private final Path fillPath = new Path();
    private final Path strokePath = new Path();
    private PointModel startPoint;
    private PointModel endPoint;
    private String identifier;
    private int color;
    private double thickness;
    private Date createdDate;
    private Date modifiedDate;
    private UndoManager undoManager;
    private double measureLength1;
    private int measurementType = 1;
    private DistanceMeasurement distanceMeasurement;
    private boolean selected;
    private boolean connected;
    private CGVector wallVector;
    private CGVector normalizedVector;
    private double wallLength;
    private double wallArc;

    private WallLineModel(UndoManager anUndoManager) {
        identifier = JsonUtils.createIdentifier();
        createdDate = new Date();
        modifiedDate = createdDate;
        undoManager = anUndoManager;
        thickness = LINE_THICKNESS;
        color = getDefaultWallColor();
        normalizedVector = new CGVector(1, 0);
        wallVector = new CGVector(0, 0);
    }

    /**
     * A missing end point starts as a copy of the start point, so the line is invalid until the
     * end is moved away. needAdjustment and isThermalPicture do not change a line.
     */
    public WallLineModel(PointModel start, PointModel end, boolean needAdjustment, UndoManager anUndoManager,
                         boolean isThermalPicture) {
        this(anUndoManager);
        startPoint = start;
        endPoint = end != null ? end : start.copy();
        calculateInternals();
    }

    public static int getDefaultWallColor() {
        return wallColors[0];
    }

    /**
     * Points are looked up by identifier in the map that the owner read first. Returns null when
     * either point is missing.
     */
    public static WallLineModel fromJSON(JSONObject jsonObject, UndoManager anUndoManager, int version,
                                         HashMap<String, PointModel> points) {
        if (jsonObject == null) {
            return null;
        }
        try {
            WallLineModel line = new WallLineModel(anUndoManager);
            line.identifier = jsonObject.getString("identifier");
            line.startPoint = points.get(jsonObject.getString("startPoint.identifier"));
            line.endPoint = points.get(jsonObject.getString("endPoint.identifier"));
            if (line.startPoint == null || line.endPoint == null) {
                return null;
            }
            line.createdDate = JsonUtils.dateFromRfc3339(jsonObject.optString("createdDate"));
            line.modifiedDate = JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate"));
            line.color = Colors.opaque(jsonObject.optInt("color", getDefaultWallColor()));
            line.thickness = jsonObject.optDouble("thickness", line.thickness);
            line.measureLength1 = jsonObject.optDouble("measureValue1", 0);
            line.measurementType = jsonObject.optInt("measurementType", line.measurementType);
            // As a wall read from JSON, the line listens to its points at once.
            line.startPoint.attachWall(line);
            line.endPoint.attachWall(line);
            line.calculateInternals();
            return line;
        } catch (JSONException e) {
            Log.e("WallLineModel ", "JSONException ", e);
        }
        return null;
    }

    public JSONObject toJSON() {
        JSONObject model = new JSONObject();
        try {
            model.put("identifier", identifier);
            model.put("startPoint.identifier", startPoint.getIdentifier());
            model.put("endPoint.identifier", endPoint.getIdentifier());
            model.put("color", color);
            model.put("thickness", thickness);
            model.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            model.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            model.put("measureValue1", measureLength1);
            model.put("measurementType", measurementType);
        } catch (JSONException e) {
            Log.e("WallLineModel ", "JSONException ", e);
        }
        return model;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public PointModel getStartPoint() {
        return startPoint;
    }

    public PointModel getEndPoint() {
        return endPoint;
    }

    public CGPoint getStartPosition() {
        return startPoint.getPosition();
    }

    public CGPoint getEndPosition() {
        return endPoint.getPosition();
    }

    /**
     * Taken from the points as they are now, also for a line not yet attached to them.
     */
    public CGPoint getCenterPoint() {
        return new CGPoint((startPoint.getX() + endPoint.getX()) / 2, (startPoint.getY() + endPoint.getY()) / 2);
    }

    public void setCenterPoint(CGPoint point) {
        setCenterPoint(point.x, point.y);
    }

    /**
     * Moves both points by the same amount as one undo group, so the line keeps its length and
     * direction. Listeners hear of the move only after both points are in place.
     */
    public void setCenterPoint(float x, float y) {
        final float dx = (endPoint.getX() - startPoint.getX()) / 2;
        final float dy = (endPoint.getY() - startPoint.getY()) / 2;
        undoManager.beginUndoGrouping();
        startPoint.setPosition(x - dx, y - dy, false);
        endPoint.setPosition(x + dx, y + dy, false);
        startPoint.postPositionChangedNotification();
        endPoint.postPositionChangedNotification();
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.setActionName("Move center point");
        }
        undoManager.endUndoGrouping();
        calculateInternals();
    }

    public void attachWallToPoints() {
        startPoint.attachWall(this);
        endPoint.attachWall(this);
    }

    public void detachWallFromPoints() {
        startPoint.detachWall(this);
        endPoint.detachWall(this);
    }

    public void invalidateCorners() {
        fillPath.rewind();
        strokePath.rewind();
    }

    public void resetFlags() {
        selected = false;
        connected = false;
        startPoint.resetFlags();
        endPoint.resetFlags();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean flag) {
        selected = flag;
        startPoint.setSelected(flag);
        endPoint.setSelected(flag);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean flag) {
        connected = flag;
        startPoint.setConnected(flag);
        endPoint.setConnected(flag);
    }

    public boolean isValid() {
        return startPoint != null && endPoint != null && !startPoint.getPosition().equals(endPoint.getPosition());
    }

    /**
     * True for lines within 1 unit of horizontal or vertical, and for near-diagonal lines, as for
     * walls.
     */
    public boolean isAligned() {
        float dx = Math.abs(startPoint.getX() - endPoint.getX());
        float dy = Math.abs(startPoint.getY() - endPoint.getY());
        if (dx < 1 || dy < 1) {
            return true;
        }
        return Math.abs(dx * dx - dy * dy) < 1;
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
        calculateInternals();
    }

    public CGVector getNormalizedVector() {
        return normalizedVector;
    }

    public double getWallArc() {
        return wallArc;
    }

    public double getMeasureLength1() {
        return measureLength1;
    }

    /**
     * The length and its source measurement undo as one step, and the measurement manager keeps
     * the reference of the line to the measurement.
     */
    public void setMeasureLength1(double length, DistanceMeasurement measurement) {
        if (measureLength1 == length) {
            return;
        }
        undoManager.beginUndoGrouping();
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength1", UndoEntry.setMeasureLength1, measureLength1, distanceMeasurement));
            undoManager.undoMeasurementValue(measurement, distanceMeasurement, length, measureLength1, getIdentifier());
        }
        measureLength1 = length;
        distanceMeasurement = measurement;
        modifiedDate = new Date();
        undoManager.endUndoGrouping();
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(int measurementType) {
        this.measurementType = measurementType;
    }

    /**
     * The stroke is the outline of the line drawn with its thickness; the fill is the same band.
     * Returns null for an invalid line.
     */
    public Path calculatePath() {
        calculateInternals();
        if (!isValid()) {
            return null;
        }
        CGVector half = MathUtils.CGVectorCrossProduct(normalizedVector);
        MathUtils.CGVectorWithLength(half, thickness / 2);
        CGPoint s1 = MathUtils.CGPointFromPointAndVector(startPoint.getPosition(), half);
        CGPoint s2 = MathUtils.CGPointFromPointSubVector(startPoint.getPosition(), half);
        CGPoint e1 = MathUtils.CGPointFromPointAndVector(endPoint.getPosition(), half);
        CGPoint e2 = MathUtils.CGPointFromPointSubVector(endPoint.getPosition(), half);
        fillPath.moveTo(s1.x, s1.y);
        fillPath.lineTo(e1.x, e1.y);
        fillPath.lineTo(e2.x, e2.y);
        fillPath.lineTo(s2.x, s2.y);
        fillPath.close();
        strokePath.addPath(fillPath);
        return strokePath;
    }

    public void drawThumbnailToPath(Path path) {
        if (startPoint != null && endPoint != null) {
            path.moveTo(startPoint.getX(), startPoint.getY());
            path.lineTo(endPoint.getX(), endPoint.getY());
        }
    }

    /**
     * Adds the fill band and the stroke outline to the given paths; either may be null. The
     * paths are rebuilt from the points, as a line being drawn is not attached to them yet.
     */
    public void drawWallFillPath(Path fill, Path stroke) {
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
     * With withEnd the end points are tried first (End before Start, within the radius or half the
     * thickness), then the line body within the radius of its band.
     */
    public WallTouchPos hitTest(CGPoint point, float radius, boolean withEnd) {
        if (withEnd) {
            double endRadius = Math.max(radius, thickness / 2);
            if (endPoint.distanceToPosition(point) <= endRadius) {
                return WallTouchPos.End;
            }
            if (startPoint.distanceToPosition(point) <= endRadius) {
                return WallTouchPos.Start;
            }
        }
        if (isValid() && distanceToSegment(point) - thickness / 2 <= radius) {
            return WallTouchPos.Wall;
        }
        return WallTouchPos.None;
    }

    private double distanceToSegment(CGPoint p) {
        float dx = endPoint.getX() - startPoint.getX();
        float dy = endPoint.getY() - startPoint.getY();
        float lengthSq = dx * dx + dy * dy;
        float t = lengthSq == 0 ? 0 : ((p.x - startPoint.getX()) * dx + (p.y - startPoint.getY()) * dy) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        return MathUtils.DistanceBetweenPoints(p.x, p.y, startPoint.getX() + t * dx, startPoint.getY() + t * dy);
    }

    private void calculateInternals() {
        if (startPoint == null || endPoint == null) {
            return;
        }
        wallVector = new CGVector(startPoint.getPosition(), endPoint.getPosition());
        wallLength = MathUtils.CGVectorLength(wallVector);
        if (wallLength <= 0) {
            wallArc = 0;
            normalizedVector = new CGVector(1, 0);
        } else {
            normalizedVector = new CGVector(wallVector);
            MathUtils.CGVectorMultiply(normalizedVector, 1 / wallLength);
            wallArc = MathUtils.ArcFromVector(wallVector, wallLength);
        }
        invalidateCorners();
    }

    /**
     * Orders by paint order, as WallDrawAngleModel does: selected last, then connected and
     * aligned, then connected, then the rest.
     */
    @Override
    public int compareTo(WallLineModel other) {
        return Integer.compare(getZOrder(), other.getZOrder());
    }

    private int getZOrder() {
        if (isSelected()) {
            return 3;
        } else if (isConnected() && isAligned()) {
            return 2;
        }
        return isConnected() ? 1 : 0;
    }

    @Override
    public void onInvalidateCorners(PointModel src) {
        invalidateCorners();
    }

    @Override
    public void onPositionChanged(PointModel src) {
        calculateInternals();
    }

    @Override
    public String toString() {
        return String.format("<WallLineModel: 0x%s %s - %s>", identifier, MathUtils.StringFromCGPoint(startPoint.getPosition()), MathUtils.StringFromCGPoint(endPoint.getPosition()));
    }

    /**
     * Replays through the setters, which register the reverse entry in turn.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        static final int setWallThickness = 1, setWallColor = 2, setMeasureLength1 = 3;
        private final WallLineModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        UndoEntry(WallLineModel target, String actionName, int action, Object... data) {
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
            switch (action) {
                case setWallThickness:
                    target.setWallThickness((double) data[0]);
                    break;
                case setWallColor:
                    target.setWallColor((int) data[0]);
                    break;
                case setMeasureLength1:
                    target.setMeasureLength1((double) data[0], (DistanceMeasurement) data[1]);
                    break;
            }
        }
    }
}
