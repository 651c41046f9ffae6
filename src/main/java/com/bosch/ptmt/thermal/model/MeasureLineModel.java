/*
 * A movable line segment on a drawing, holding start and end points and deriving center, length
 * and two angles from them. Both construction paths, from two points or from JSON through
 * fromJSON, end in calculateInternals so the derived fields match the endpoints. The setters for
 * start, end, center and measured length return early when nothing changes. Otherwise, when the
 * UndoManager has registration enabled, they record an UndoEntry holding the previous value before
 * mutating, and undoing replays that entry through the same setters. hitTest checks the end, then
 * the start, then the segment body against a touch radius, and toJSON writes the flat keys that
 * fromJSON reads.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.enums.LineTouchPos;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureLineModel {

    /**
     * Angle of the start-to-end vector from MathUtils.ArcFromVector, or 0 for a zero-length line.
     */
    private double lineArc;
    private double lineLength;
    /**
     * lineArc turned by half a turn when it lies in [π/2, 3π/2): 3π/4 becomes 7π/4 and 5π/4
     * becomes π/4.
     */
    private double orientedArc;
    private String identifier;
    private CGPoint centerPoint;
    private CGPoint endPoint;
    private CGPoint startPoint;
    private UndoManager undoManager;
    /**
     * Measured length attached to the line; 0 means none, and only positive values are serialized.
     */
    private float measureLength;
    private DistanceMeasurement distanceMeasurement;

    /**
     * Returns null when any required key is missing or not numeric, while measureLength is
     * optional and defaults to 0. The stored identifier replaces the one generated by the private
     * constructor.
     */
    public static MeasureLineModel fromJSON(JSONObject json, UndoManager undoManager, int version) {
        final MeasureLineModel measureLine = new MeasureLineModel(undoManager);
        try {
            measureLine.identifier = json.getString("identifier");
            measureLine.startPoint.x = (float) json.getDouble("startPoint.x");
            measureLine.startPoint.y = (float) json.getDouble("startPoint.y");
            measureLine.endPoint.x = (float) json.getDouble("endPoint.x");
            measureLine.endPoint.y = (float) json.getDouble("endPoint.y");
            measureLine.measureLength = (float) json.optDouble("measureLength", 0.0);
            // Fields are written directly rather than through the setters, so no undo entries are
            // created and the derived values must be computed here.
            measureLine.calculateInternals();
            return measureLine;
        } catch (final JSONException e) {
            Log.e("MeasureLineModel ", "JSONException ", e);
            return null;
        }
    }

    /**
     * instantiate a line model
     *
     * @param start
     * @param end
     * @param undoManager
     */
    public MeasureLineModel(final CGPoint start, final CGPoint end, final UndoManager undoManager) {
        this(undoManager);
        this.startPoint.set(start);
        this.endPoint.set(end);
        // Fills center, length and angles; construction registers nothing with the undo manager.
        this.calculateInternals();
    }

    /**
     * Allocates fresh points and a new identifier; derived fields stay 0 until calculateInternals
     * runs.
     */
    private MeasureLineModel(final UndoManager undoManager) {
        this.undoManager = undoManager;
        this.identifier = JsonUtils.createIdentifier();
        this.centerPoint = new CGPoint();
        this.startPoint = new CGPoint();
        this.endPoint = new CGPoint();
    }

    /**
     * return distance to point
     *
     * @param point
     * @return
     */
    private double distanceFromPoint(final CGPoint point) {
        // first get normal distance to the line defined by start and end
        final double distanceToLine = Math.abs(MathUtils.DistanceBetweenPointAndLine(point, this.startPoint, this.endPoint));
        // This distance is valid if the pedal point of the tangent lies between start and end
        final double distanceToStart = MathUtils.DistanceBetweenPoints(this.startPoint, point);
        // The square root is the distance along the line from start to the perpendicular's foot.
        // If it exceeds lineLength, the start distance is returned. Example: start (0,0), end
        // (10,0), point (13,4) gives line distance 4, start distance √185 ≈ 13.6, along-line
        // distance 13 > 10, so 13.6 is returned. If rounding makes the difference negative, sqrt
        // yields NaN, the comparison is false and the code falls through.
        if (Math.sqrt((distanceToStart * distanceToStart) - (distanceToLine * distanceToLine)) > this.lineLength) {
            // return distance to start
            return distanceToStart;
        } else {
            // now check if distance to end is smaller
            final double distanceToEnd = MathUtils.DistanceBetweenPoints(this.endPoint, point);
            // Same test measured from the end, for a foot lying beyond the start.
            if (Math.sqrt((distanceToEnd * distanceToEnd) - (distanceToLine * distanceToLine)) > this.lineLength) {
                return distanceToEnd;
            }
        }
        // return standard distance
        return distanceToLine;
    }

    /**
     * @return centerPoint
     */
    public CGPoint getCenterPoint() {
        // Returns the live object, so changing it bypasses undo registration and
        // calculateInternals; the same holds for the start and end getters.
        return this.centerPoint;
    }

    /**
     * @return endPoint
     */
    public CGPoint getEndPoint() {
        return this.endPoint;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * @return lineArc
     */
    public double getLineArc() {
        return this.lineArc;
    }

    /**
     * @return lineLength
     */
    public double getLineLength() {
        return this.lineLength;
    }

    public float getMeasureLength() {
        return measureLength;
    }

    /**
     * getter for orientedArc
     *
     * @return double
     */
    public double getOrientedArc() {
        return this.orientedArc;
    }

    /**
     * @return startPoint
     */
    public CGPoint getStartPoint() {
        return this.startPoint;
    }

    /**
     * checks graphics point for endPoint, startPoint, centerPoint or None
     *
     * @param point
     * @param hitSize
     * @param orthogonal
     * @return
     */
    public LineTouchPos hitTest(final CGPoint point, final float hitSize, final boolean orthogonal) {
        // first check endpoint
        final float xEnd = this.endPoint.x - point.x;
        final float yEnd = this.endPoint.y - point.y;
        // Squared distances avoid a square root. The end is tested first, so when both endpoints
        // lie within hitSize of the touch, End wins.
        if (xEnd * xEnd + yEnd * yEnd <= hitSize * hitSize) {
            return LineTouchPos.End;
        }
        final float xStart = this.startPoint.x - point.x;
        final float yStart = this.startPoint.y - point.y;
        if (xStart * xStart + yStart * yStart <= hitSize * hitSize) {
            return LineTouchPos.Start;
        }
        // Center means anywhere along the body within hitSize, not only near the midpoint.
        if (this.distanceFromPoint(point) <= hitSize) {
            return LineTouchPos.Center;
        }
        return LineTouchPos.None;
    }

    /**
     * isValid - line is considered valid if its length is larger than 10
     *
     * @return
     */
    public boolean isValid() {
        // The threshold of 10 is in the same units as the point coordinates.
        return MathUtils.DistanceBetweenPoints(this.startPoint, this.endPoint) > 10.0;
    }

    /**
     * @param center centerPoint
     */
    public void setCenterPoint(final CGPoint center) {
        this.setCenterPoint(center.x, center.y);
    }

    /**
     * set a new center point
     *
     * @param centerX
     * @param centerY
     */
    public void setCenterPoint(final float centerX, final float centerY) {
        // check equality
        if (MathUtils.CGPointEqualToPoint(this.centerPoint, centerX, centerY)) {
            // Skipping unchanged values keeps empty entries out of the undo stack.
            return;
        }
        // Half extents are taken before centerPoint changes, so the segment is translated with its
        // length and direction unchanged. Example: start (0,0), end (4,2), new center (10,10)
        // gives halves (2,1), start (8,9) and end (12,11). Translation leaves length and angles as
        // they were, so calculateInternals is not called.
        final float dxHalf = (this.endPoint.x - this.startPoint.x) / 2.0f;
        final float dyHalf = (this.endPoint.y - this.startPoint.y) / 2.0f;
        // check undo
        if (this.undoManager.isUndoRegistrationEnabled()) {
            // Registered before mutation so the entry holds a copy of the old center for replay
            // through setCenterPoint.
            this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set center point", UndoEntry.setCenterPoint, this.centerPoint.copy()));
        }
        this.centerPoint.set(centerX, centerY);

        this.startPoint.set(CGPoint.Make(this.centerPoint.x - dxHalf, this.centerPoint.y - dyHalf));
        this.endPoint.set(CGPoint.Make(this.centerPoint.x + dxHalf, this.centerPoint.y + dyHalf));
    }

    public void setEndPoint(final CGPoint end) {
        this.setEndPoint(end.x, end.y);
    }

    public void setEndPoint(final float endX, final float endY) {
        // check equality
        if (MathUtils.CGPointEqualToPoint(this.endPoint, endX, endY)) {
            return;
        }
        // check undo
        if (this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set end point", UndoEntry.setEndPoint, this.endPoint.copy()));
        }
        this.endPoint.set(endX, endY);
        this.calculateInternals();
    }

    public void setMeasureLength(final float measureLength, final DistanceMeasurement distanceMeasurement) {
        // check equality
        if (this.measureLength == measureLength) {
            return;
        }
        // check undo
        if (this.undoManager.isUndoRegistrationEnabled()) {
            // The old length is boxed to Float by the varargs call and stored together with the
            // old measurement object.
            this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set measure length", UndoEntry.setMeasureLength, this.measureLength, this.distanceMeasurement));
            final String measurementKey = this.getIdentifier() + "_" + "MEASURE_LINE_LENGTH";
            // The key combines the identifier with a fixed suffix; this call also runs only while
            // registration is enabled.
            this.undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, measureLength, this.measureLength, measurementKey);
        }
        this.measureLength = measureLength;
        this.distanceMeasurement = distanceMeasurement;
    }

    public void setStartPoint(final CGPoint start) {
        this.setStartPoint(start.x, start.y);
    }

    public void setStartPoint(final float startX, final float startY) {
        // check equality
        if (MathUtils.CGPointEqualToPoint(this.startPoint, startX, startY)) {
            return;
        }
        // check undo
        if (this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set start point", UndoEntry.setStartPoint, this.startPoint.copy()));
        }
        this.startPoint.set(startX, startY);
        this.calculateInternals();
    }

    /**
     * serialize this instance into json representation
     *
     * @return
     */
    public JSONObject toJSON() {
        // Keys are flat strings with dots in them, not nested objects, matching fromJSON.
        final JSONObject json = new JSONObject();
        try {
            json.put("identifier", this.identifier);
            json.put("startPoint.x", this.startPoint.x);
            json.put("startPoint.y", this.startPoint.y);
            json.put("endPoint.x", this.endPoint.x);
            json.put("endPoint.y", this.endPoint.y);
            // A length of 0 or less is omitted, and fromJSON reads a missing key as 0, so a
            // negative length comes back as 0.
            if (this.measureLength > 0.0f) {
                json.put("measureLength", this.measureLength);
            }
        } catch (final JSONException e) {
            // On failure the partly filled object is still returned.
            Log.e("MeasureLineModel ", "JSONException ", e);
        }
        return json;
    }

    /*
     * (non-Javadoc)
     * @see
     * java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // One decimal for both lengths, with the identifier printed after a literal 0x.
        return String.format("<MeasureLineModel: 0x%s %s - %s, %.1fmm %.1fmm>", this.identifier, MathUtils.StringFromCGPoint(this.startPoint), MathUtils.StringFromCGPoint(this.endPoint), this.lineLength, this.measureLength);
    }

    /**
     * calculate from the start and endPoints, distance between, length of line etc
     */
    private void calculateInternals() {
        final CGVector vector = new CGVector(this.startPoint, this.endPoint);
        MathUtils.CGPointCenter(this.centerPoint, this.startPoint, this.endPoint);
        this.lineLength = MathUtils.CGVectorLength(vector);
        // A zero-length line, where start equals end, gets both angles 0 instead of an arc from a
        // zero vector.
        if (this.lineLength <= 0.0) {
            this.lineArc = 0.0;
            this.orientedArc = 0.0;
        } else {
            final double vectorArc = (this.lineLength > 0.0) ? MathUtils.ArcFromVector(vector, this.lineLength) : 0.0;
            this.lineArc = vectorArc;
            this.orientedArc = vectorArc;
            // Angles in [π/2, π) move up by π and angles in [π, 3π/2) move down by π; all others
            // stay as they are.
            if (vectorArc >= Math.PI * 0.5 && vectorArc < Math.PI) {
                this.orientedArc = vectorArc + Math.PI;
            } else if (vectorArc >= Math.PI && vectorArc < Math.PI * 1.5) {
                this.orientedArc = vectorArc - Math.PI;
            }
        }
    }

    /**
     * undoEntry is simple class for use with undo manager, storing and undoing actions with values
     */
    private class UndoEntry implements UndoManager.IUndoEntry {

        /**
         * Action codes that execute dispatches on.
         */
        private static final int setCenterPoint = 2;
        private static final int setEndPoint = 3;
        static final int setMeasureLength = 4;
        private static final int setStartPoint = 1;
        private final int action;
        private final MeasureLineModel target;
        private final String actionName;
        /**
         * A CGPoint for the point actions; a Float and a DistanceMeasurement for setMeasureLength.
         */
        private final Object[] data;

        /**
         * @param target
         * @param data
         */
        UndoEntry(final MeasureLineModel target, final String actionName, final int action, final Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            // Replays through the public setters, which record the current value in turn if
            // registration is enabled at that moment. An unknown action code does nothing.
            switch (this.action) {
                case setStartPoint:
                    this.target.setStartPoint((CGPoint) this.data[0]);
                    break;
                case setEndPoint:
                    this.target.setEndPoint((CGPoint) this.data[0]);
                    break;
                case setCenterPoint:
                    this.target.setCenterPoint((CGPoint) this.data[0]);
                    break;
                case setMeasureLength:
                    this.target.setMeasureLength((Float) this.data[0], (DistanceMeasurement) this.data[1]);
                    break;
            }
        }

        @Override
        public String getActionName() {
            return this.actionName;
        }
    }

}
