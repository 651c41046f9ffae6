/*
 * Models an angle drawn from three points, with Point2 as the vertex where an arc is drawn and
 * Point1 and Point3 as the ends of the two legs. Point changes arrive through the PointModel
 * listener callbacks, which call calculateInternals to rebuild the derived values (center, vector,
 * length, arcs) and then invalidateCorners to clear the cached paths. Drawing, hit testing and
 * distance queries read those derived values, so they are only current after a recompute. Every
 * undoable setter records the value it replaces in an UndoEntry whose execute calls that same
 * setter back. fromJSON and toJSON round-trip the points by identifier.
 */
package com.bosch.ptmt.thermal.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.utils.Colors;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.Screen;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WallDrawAngleModel
        implements PointModel.OnPointChangeListener, Comparable<WallDrawAngleModel>, UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification {
    /**
     * Palette filled once from Colors.array() in the static block below.
     */
    public static final int[] wallColors;
    /**
     * Default line thickness in pixels, and also, converted from dp, the touch radius hitTest uses
     * around each point.
     */
    private static final float LINE_THICKNESS = 20f;
    /**
     * Sort keys for getComparator, where the sign of the option chooses ascending or descending
     * order.
     */
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_CREATED = 2;
    private static final int SORT_BY_MODIFIED = 3;
    /**
     * Tolerance in dp that hitTest allows between a touch and either leg of the angle.
     */
    private static final int DP_SHAPE_BOUND_DISTANCE = 15;

    static {
        wallColors = Colors.array();
    }

    RectF rect;
    final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap thumbImage;
    private File imagesFolder;
    /**
     * Point2 is the vertex, because the arc in getArcPath is centred on it, while Point1 and
     * Point3 end the two legs.
     */
    private PointModel Point1;
    private PointModel Point2;
    private PointModel Point3;
    private String name;
    private AngleTypeSelection sideSelection;
    private int color;                   // wall color
    private String identifier;           // unique id for wall
    private double thickness;
    private String projectIdentifier;
    private Date createdDate;        // creation date
    private Date modifiedDate;        // date drawable is modified
    private Date undoDate;                // last saved undo date
    private boolean modified;            // whether wall was modified
    private UndoManager undoManager;
    private double measureLength1;                    // measurement properties
    private double measureLength2;
    private double measureAngle;
    private double measureHeight1;
    private int measurementType = 4;
    private double measureStartArc;
    private double measureEndArc;
    private boolean selected;
    /**
     * Midpoint of Point1 and Point2 only, rebuilt by calculateInternals; the vector getters
     * measure from here.
     */
    private CGPoint centerPoint;        // centerpoint between Point1 and Point2
    private double wallLength;                    // length of wall
    /**
     * Direction of Point1→Point2 in radians from MathUtils.ArcFromVector, though getOrientArc1 and
     * getOrientArc2 also overwrite it.
     */
    private double wallArc;                        // arc of wall vector
    /**
     * wallArc folded by calculateInternals so that walls pointing into the left half share a
     * direction with their reverse.
     */
    private double orientedArc;                        // arc of oriented vector
    private CGVector normalizedVector;            // vector of wall (normalized)
    private double endArc;
    private double startArc;
    /**
     * Reused path objects that are rewound, not reallocated, on each recompute, so anything that
     * appended them must copy them first.
     */
    private final Path fillPath, strokePath;
    /**
     * Keyed by UndoEntry action codes, this holds the measurement last paired with each value, so
     * an undo can restore both the number and the measurement it came from.
     */
    private final HashMap<Integer, DistanceMeasurement> measureMeasurements = new HashMap<>();
    private boolean circular;
    private CGVector wallVector;
    private boolean isDeleted;

    /**
     * Base constructor used by fromJSON and the public constructor; it leaves all three points
     * null, so geometry only becomes valid once points are set and calculateInternals runs.
     */
    private WallDrawAngleModel(UndoManager anUndoManager) {
        super();
        identifier = JsonUtils.createIdentifier();
        setModified(true);
        createdDate = new Date();
        undoManager = anUndoManager;
        thickness = LINE_THICKNESS;
        startArc = measureStartArc = measureEndArc = 0;
        selected = false;
        wallLength = 0;
        wallArc = 0;
        orientedArc = 0;
        normalizedVector = new CGVector(1, 0);
        startArc = endArc = 0;
        fillPath = new Path();
        strokePath = new Path();
        color = getDefaultWallColor();
    }

    /**
     * Used only by newInstance; unlike the other constructor it presets wallLength but leaves
     * centerPoint and normalizedVector null until calculateInternals runs with two points.
     */
    private WallDrawAngleModel(String aName, UndoManager anUndoManager) {
        super();
        identifier = JsonUtils.createIdentifier();
        setModified(true);
        createdDate = new Date();
        name = aName;
        undoManager = anUndoManager;
        thickness = LINE_THICKNESS;
        wallLength = 2450.0;
        fillPath = new Path();
        strokePath = new Path();
        color = getDefaultWallColor();
    }

    /**
     * Fixed ARGB colour used for new walls and as the fallback when JSON has no colour.
     */
    private static int getDefaultWallColor() {
        return -14116612;
    }

    /**
     * getString throws when any of the three point keys is absent; that is caught, logged and
     * turned into null. A wall is only returned when both Point1 and Point2 resolve in the map,
     * while Point3 may stay null if its identifier is unknown. Derived geometry is not serialised,
     * so it is recomputed before returning.
     */
    public static WallDrawAngleModel fromJSON(JSONObject jsonObject, UndoManager anUndoManager, int pointPosition, HashMap<String, PointModel> hashMap) {
        if (jsonObject == null) return null;
        try {
            WallDrawAngleModel wall = new WallDrawAngleModel(anUndoManager);
            // Replaces the identifier generated by the constructor, so references by id survive a
            // save and load.
            wall.identifier = jsonObject.getString("identifier");
            wall.Point1 = hashMap.get(jsonObject.getString("startPoint.identifier"));
            wall.Point2 = hashMap.get(jsonObject.getString("endPoint.identifier"));
            wall.Point3 = hashMap.get(jsonObject.getString("Point3.identifier"));
            wall.name = jsonObject.optString("name");
            wall.createdDate = JsonUtils.dateFromRfc3339(jsonObject.optString("createdDate"));
            wall.modifiedDate = JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate"));
            if (wall.Point1 != null && wall.Point2 != null) {
                // The stored colour is forced opaque here, so any alpha that toJSON wrote is
                // dropped on load.
                wall.color = Colors.opaque(jsonObject.optInt("color", getDefaultWallColor()));
                wall.thickness = jsonObject.optDouble("thickness", wall.thickness);
                // optional measurement values
                wall.measureLength1 = jsonObject.optDouble("measureValue1", 0);
                wall.measureLength2 = jsonObject.optDouble("measureValue2", 0);
                wall.measureAngle = jsonObject.optDouble("measureAngle", 0);
                wall.measureStartArc = jsonObject.optDouble("measureStartArc", 0);
                wall.measureEndArc = jsonObject.optDouble("measureEndArc", 0);
                wall.measureHeight1 = jsonObject.optDouble("measureHeight1", 0);
                wall.circular = jsonObject.optBoolean("circular");
                // A position of 0 discards the stored thickness in favour of the default 20.
                if (pointPosition == 0) {
                    wall.thickness = LINE_THICKNESS;
                }
                wall.calculateInternals();
                return wall;
            }
        } catch (JSONException e) {
            Log.e("WallDrawAngleModel ", "JSONException ", e);
        }
        return null;
    }

    /**
     * The UndoManager is passed in directly, so the lazy registration in getUndoManager never runs
     * for it and this wall gets no will-close or stack-changed notifications from it.
     */
    public static WallDrawAngleModel newInstance(String name) {
        WallDrawAngleModel wallModel = new WallDrawAngleModel(name, new UndoManager());
        wallModel.setName(name);
        wallModel.setModified(true);
        // Created, modified and undo dates all end up as the same Date instance.
        wallModel.setCreatedDate(wallModel.getModifiedDate());
        wallModel.undoDate = wallModel.modifiedDate;
        return wallModel;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    private void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Date getUndoDate() {
        return undoDate;
    }

    /**
     * The comparison is by reference, not by Date value. The new date is stored only while undo
     * registration is enabled, so with registration off the call changes nothing.
     */
    public void setUndoDate(Date date) {
        UndoManager um = getUndoManager();
        if (getUndoDate() != date) {
            if (um.isUndoRegistrationEnabled()) {
                um.registerUndoWithTarget(new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, getUndoDate()));
                this.undoDate = date;
            }
        }
    }

    public String getName() {
        // A missing name reads as the empty string here, but the comparator reads the raw field.
        return name == null ? "" : name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public void setDeleteFlag(boolean flag) {
    }

    public Bitmap getThumbImage() {
        return thumbImage;
    }

    /**
     * A different bitmap replacing the current one recycles the old one, so callers must not draw
     * the previous bitmap afterwards; passing the same instance again leaves it untouched.
     */
    public void setThumbImage(Bitmap thumbImage) {
        // dispose old image if necessary
        if (this.thumbImage != null && this.thumbImage != thumbImage) {
            this.thumbImage.recycle();
            this.thumbImage = null;
        }
        this.thumbImage = thumbImage;
    }

    public File getImagesFolder() {
        return this.imagesFolder;
    }

    public void setImagesFolder(File imagesFolder) {
        this.imagesFolder = imagesFolder;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Whatever the flag, modifiedDate ends up as the current time, because the final setter call
     * runs unconditionally.
     */
    private void setModified(boolean modifiedVal) {
        this.modified = modifiedVal;
        if (modifiedVal) {
            modifiedDate = new Date();
        }
        setModifiedDate(new Date());
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    private void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    /**
     * startPoint must not be null, because a missing endpoint or third point is filled with a copy
     * of it. With such a copy the positions coincide, so isValid stays false until the copy moves.
     */
    public WallDrawAngleModel(PointModel startPoint, PointModel endPoint, PointModel point3, boolean isConnected, UndoManager anUndoManager) {
        this(anUndoManager);
        identifier = JsonUtils.createIdentifier();
        setModified(true);
        createdDate = new Date();
        Point1 = startPoint;
        Point2 = endPoint != null ? endPoint : startPoint.copy();
        Point3 = point3 != null ? point3 : startPoint.copy();
        calculateInternals();
    }

    /**
     * Gives the direction of the wall as seen from the given end: wallArc from Point1, otherwise
     * wallArc turned by π. For example wallArc 0.5 gives 0.5+π≈3.64 from the other end, and
     * wallArc 4.0 gives 4.0−π≈0.86. Any point that is not Point1, Point3 included, is treated as
     * the far end.
     */
    private double arcFromPoint(PointModel Point) {
        return (Point == Point1) ? wallArc : (wallArc + ((wallArc < Math.PI) ? Math.PI : -Math.PI));
    }

    /**
     * Both cached paths are cleared first, so an invalid wall returns null and leaves them empty.
     * Otherwise the stroke is the vertex arc followed by the polyline Point1→Point2→Point3.
     */
    public Path calculatePath() {
        fillPath.rewind();
        strokePath.rewind();

        if (!isValid()) {
            return null;
        }
        strokePath.addPath(getArcPath());
        strokePath.moveTo(Point1.getX(), Point1.getY());
        strokePath.lineTo(Point2.getX(), Point2.getY());
        strokePath.lineTo(Point3.getX(), Point3.getY());
        return strokePath;
    }

    /**
     * The angle is passed to Path.arcTo, so it is taken in degrees. The oval is a square of side
     * 2r centred on the vertex. Because the path is new and empty, arcTo starts with a move to the
     * arc's first point rather than a line from the origin.
     */
    private Path getArcPath() {
        Path result = new Path();
        double startAngle = Screen.getAngleBetweenPoints(Point1.getPosition(), Point2.getPosition(), false);
        RectF f = new RectF();
        float r = getArcRadius();
        float x1 = Point2.getX() - r;
        float x2 = Point2.getX() + r;
        float y1 = Point2.getY() - r;
        float y2 = Point2.getY() + r;
        f.set(x1, y1, x2, y2);
        result.arcTo(f, (float) startAngle, getAngle());
        return result;
    }

    /**
     * The radius is a quarter of the shorter leg, but never less than 40dp. For example legs of
     * 400px and 200px give 50px, and if 40dp is 120px on the device then 120px is used.
     */
    private float getArcRadius() {
        float result;
        float minRadius = Screen.dpToPx(40f);

        result = (float) Math.min(Screen.getDistance(getPoint1().getPosition(), getPoint2().getPosition()), Screen.getDistance(getPoint3().getPosition(), getPoint2().getPosition()));
        result /= 4f;

        if (minRadius > result) {
            result = minRadius;
        }

        return result;
    }

    /**
     * The sweep is the direction of Point3 minus the direction of Point1 around the vertex, moved
     * up by 360 when it is zero or negative. For example 300° and 30° give −270, then 90. Two legs
     * pointing the same way give 360, a full circle.
     */
    private float getAngle() {
        float result;
        double start = Screen.getAngleBetweenPoints(Point1.getPosition(), Point2.getPosition(), false);
        double end = Screen.getAngleBetweenPoints(Point3.getPosition(), Point2.getPosition(), false) - start;
        if (0 >= end) {
            end += 360;
        }
        result = (float) (end);
        return result;
    }

    /**
     * Builds a closed triangle with its tip at endPoint. The two base corners lie one length back
     * along the line and one length to each side. For example start (0,0), end (10,0) and length 2
     * give corners (8,2) and (8,−2). Base corners are truncated to whole pixels. Equal points
     * return an empty path, which avoids dividing by a zero length.
     */
    protected Path createArrowHeadPath(CGPoint startPoint, CGPoint endPoint, float length) {

        Path path = new Path();
        if (startPoint.equals(endPoint))
            return path;
        float deltaX = endPoint.x - startPoint.x;
        float deltaY = endPoint.y - startPoint.y;
        float frac = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

        // direction of the line scaled to the arrow head length
        float unitX = deltaX / frac * length;
        float unitY = deltaY / frac * length;
        int ax = (int) (endPoint.x - unitX - unitY);
        int ay = (int) (endPoint.y - unitY + unitX);
        int cx = (int) (endPoint.x - unitX + unitY);
        int cy = (int) (endPoint.y - unitY - unitX);

        path.moveTo(endPoint.x, endPoint.y);
        path.lineTo(ax, ay);
        path.lineTo(cx, cy);
        path.lineTo(endPoint.x, endPoint.y);
        path.close();
        return path;
    }

    /**
     * Walls sort by ascending z-order, so selected walls come last.
     */
    @Override
    public int compareTo(WallDrawAngleModel other) {
        // orders walls by their z-order
        int lz = getZOrder();
        int rz = other.getZOrder();
        return (lz < rz) ? -1 : ((lz == rz) ? 0 : 1);
    }

    /**
     * Only the two legs are added, without the arc, and nothing is added unless all three points
     * exist.
     */
    public void drawThumbnailToPath(Path path) {
        if (Point1 != null && Point2 != null && Point3 != null) {
            path.moveTo(Point1.getX(), Point1.getY());
            path.lineTo(Point2.getX(), Point2.getY());
            path.lineTo(getPoint3().getX(), getPoint3().getY());
        }
    }

    /**
     * The cached paths are rebuilt only when fillPath is empty, which happens after
     * invalidateCorners or recompute. Each non-null target receives a copy of the matching cached
     * path.
     */
    public void drawWallFillPath(Path path, Path strokePath) {
        if (!isValid()) {
            return;
        }
        if (fillPath.isEmpty()) {
            calculatePath();
        }
        if (path != null) {
            path.addPath(fillPath);
        }
        if (strokePath != null) {
            strokePath.addPath(this.strokePath);
        }
    }

    /**
     * Swaps the given point for another inside a single undo group, so one undo reverts both ends.
     * Only Point1 and Point2 are checked, so Point3 is never replaced. A null replacement or the
     * same point is ignored.
     */
    public void exchangeAllPoints(PointModel Point, PointModel with) {
        if (Point != with && with != null) {
            undoManager.beginUndoGrouping();
            if (Point1 == Point) {
                setPoint1(with);
            }
            if (Point2 == Point) {
                setPoint2(with);
            }
            undoManager.endUndoGrouping();
        }
    }

    /**
     * Ties go to Point1, and Point3 is not considered.
     */
    public PointModel findNearestPoint(CGPoint position) {
        return (Point1.distanceToPosition(position) <= Point2.distanceToPosition(position)) ? Point1 : Point2;
    }

    public CGPoint getCenterPoint() {
        return centerPoint;
    }

    public double getDistanceFromPoint(CGPoint p) {
        return getDistanceFromPoint(p.x, p.y);
    }

    /**
     * d is the perpendicular distance to the infinite Point1–Point2 line. The along-line offset
     * from each end follows from Pythagoras, and an offset past wallLength means the foot falls
     * outside the wall, so the nearer endpoint distance is returned instead. Inside the wall the
     * result is d minus half the thickness, for example 6−20/2=−4, negative when the point is on
     * the drawn band. wallLength is whatever was last stored, which getOrientArc1 and
     * getOrientArc2 can overwrite.
     */
    private double getDistanceFromPoint(float x, float y) {
        double distance;     // negative number if view is hit
        final double d = Math.abs(MathUtils.DistanceBetweenPointAndLine(x, y, Point1.getPosition(), Point2.getPosition()));

        distance = Point1.distanceToPosition(x, y);
        final double dx = Math.sqrt(distance * distance - d * d);
        if (dx > wallLength) {
            return Math.min(distance, Point2.distanceToPosition(x, y));
        }
        distance = Point2.distanceToPosition(x, y);
        final double dy = Math.sqrt(distance * distance - d * d);
        if (dy > wallLength) {
            return Math.min(distance, Point1.distanceToPosition(x, y));
        }
        return d - thickness / 2;
    }

    public double getEndArc() {
        return endArc;
    }

    public PointModel getPoint2() {
        return Point2;
    }

    public CGPoint getEndPosition() {
        return Point2.getPosition();
    }

    public CGVector getEndVector() {
        return new CGVector(centerPoint, Point2.getPosition());
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getMeasureEndArc() {
        return measureEndArc;
    }

    /**
     * An equal value returns early, so no undo entry is recorded. Otherwise the old arc is
     * recorded before it is overwritten.
     */
    private void setMeasureEndArc(double measureArc) {
        if (measureArc == measureEndArc) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureEndArc", UndoEntry.setMeasureEndArc, measureEndArc));
        }
        measureEndArc = measureArc;
    }

    public double getMeasureHeight1() {
        return measureHeight1;
    }

    private void setMeasureHeight1(double height) {
        if (measureHeight1 == height) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureHeight1", UndoEntry.setMeasureHeight1, measureHeight1));
        }
        measureHeight1 = height;
    }

    public double getMeasureLength1() {
        return measureLength1;
    }

    /**
     * The undo entry and the measurement undo are grouped, so one undo restores both the length
     * and its measurement. The map is read before the put below, so the entry captures the
     * previous measurement, not the new one. The '_START_LINE' suffix keeps this measurement
     * separate from the end line and the angle, which share the wall id.
     */
    public void setMeasureLength1(double length, DistanceMeasurement measurement) {
        if (measureLength1 == length) {
            return;
        }

        undoManager.beginUndoGrouping();

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength1", UndoEntry.setMeasureLength1, measureLength1, measureMeasurements.get(UndoEntry.setMeasureLength1)));
            String id = getIdentifier() + "_START_LINE";
            undoManager.undoMeasurementValue(measurement, measureMeasurements.get(UndoEntry.setMeasureLength1), length, measureLength1, id);
        }
        measureLength1 = length;
        measureMeasurements.put(UndoEntry.setMeasureLength1, measurement);

        undoManager.endUndoGrouping();

        calculateInternals();
    }

    public double getMeasureLength2() {
        return measureLength2;
    }

    /**
     * Same steps as setMeasureLength1 for the second leg, using its own map key and the
     * '_END_LINE' suffix.
     */
    public void setMeasureLength2(double length, DistanceMeasurement measurement) {
        if (measureLength2 == length) {
            return;
        }

        undoManager.beginUndoGrouping();

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength2", UndoEntry.setMeasureLength2, measureLength2, measureMeasurements.get(UndoEntry.setMeasureLength2)));
            String id = getIdentifier() + "_END_LINE";
            undoManager.undoMeasurementValue(measurement, measureMeasurements.get(UndoEntry.setMeasureLength2), length, measureLength2, id);
        }
        measureLength2 = length;
        measureMeasurements.put(UndoEntry.setMeasureLength2, measurement);

        undoManager.endUndoGrouping();

        calculateInternals();
    }

    public double getMeasureAngle() {
        return measureAngle;
    }

    /**
     * Same grouped undo steps as the length setters, keyed by the bare wall identifier.
     */
    public void setMeasureAngle(double angle, DistanceMeasurement measurement) {
        if (measureAngle == angle) {
            return;
        }

        undoManager.beginUndoGrouping();

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureAngle", UndoEntry.setMeasureAngle, measureAngle, measureMeasurements.get(UndoEntry.setMeasureAngle)));

            undoManager.undoMeasurementValue(measurement, measureMeasurements.get(UndoEntry.setMeasureAngle), angle, measureAngle, getIdentifier());
        }
        measureAngle = angle;
        measureMeasurements.put(UndoEntry.setMeasureAngle, measurement);

        undoManager.endUndoGrouping();

        calculateInternals();
    }

    public double getMeasureStartArc() {
        return measureStartArc;
    }

    private void setMeasureStartArc(double measureArc) {
        if (measureArc == measureStartArc) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureStartArc", UndoEntry.setMeasureStartArc, measureStartArc));
        }
        measureStartArc = measureArc;
    }

    /**
     * For every wall at the point, delta is its direction minus this wall's, wrapped into [0, 2π).
     * For example 0.5 against 1.0 gives −0.5+2π≈5.78. The smallest delta picks minWall and the
     * largest picks maxWall, and because the tests use <= and >= a later wall wins a tie. With no
     * walls both entries are null.
     */
    public WallDrawAngleModel[] getMinMaxWallsFromPoint(PointModel Point) {
        final double arc = arcFromPoint(Point);
        WallDrawAngleModel minWall = null;
        WallDrawAngleModel maxWall = null;
        double maxArc = 0;
        double minArc = Math.PI * 2;

        for (WallDrawAngleModel wall : getWallsAtPoint(Point)) {
            double delta = wall.arcFromPoint(Point) - arc;
            if (delta < 0) {
                delta += Math.PI * 2;
            }
            if (delta <= minArc) {
                minWall = wall;
                minArc = delta;
            }
            if (delta >= maxArc) {
                maxWall = wall;
                maxArc = delta;
            }
        }
        return new WallDrawAngleModel[]{minWall, maxWall};
    }

    public CGVector getNormalizedVector() {
        return normalizedVector;
    }

    public double getOrientedArc() {
        return orientedArc;
    }

    /**
     * Any point other than Point1, Point3 included, yields Point1.
     */
    public PointModel getOtherPoint(PointModel Point) {
        return (Point == Point1) ? Point2 : Point1;
    }

    public double getStartArc() {
        return startArc;
    }


    public PointModel getPoint1() {
        return Point1;
    }


    public CGPoint getPosition1() {
        return Point1.getPosition();
    }

    /**
     * All three vectors start at the midpoint of Point1 and Point2, not at the vertex.
     */
    public CGVector getStartVector() {
        return new CGVector(centerPoint, Point1.getPosition());
    }


    public CGVector getPoint2Vector() {
        return new CGVector(centerPoint, Point2.getPosition());
    }

    public CGVector getPoint3Vector() {
        return new CGVector(centerPoint, Point3.getPosition());
    }


    /**
     * The manager is created lazily, and this wall is registered for both notifications only when
     * it is created here. Only setUndoDate and the notification handler go through this getter;
     * the other setters use the field directly.
     */
    private UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    /**
     * Just before a group closes, the previous undo date is recorded inside that group and then
     * replaced with now. Undoing the group therefore also restores the earlier undo date through
     * setUndoDate.
     */
    @Override
    public void undoManagerWillCloseUndoGroupNotification() {
        UndoManager um = getUndoManager();
        if (um.isUndoRegistrationEnabled()) {
            um.registerUndoWithTarget(new UndoEntry(this, "Set Undo date", UndoEntry.setUndoDate, undoDate));
            undoDate = new Date();
        }
    }

    @Override
    public void undoStackChangedNotification() {
    }

    public double getWallArc() {
        return wallArc;
    }


    public int getWallColor() {
        return color;
    }

    /**
     * The old colour is stored as an Integer, which UndoEntry unboxes with an int cast.
     */
    public void setWallColor(int color) {
        // prevent changing color to same value
        if (this.color == color) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall color", UndoEntry.setWallColor, this.color));
        }
        this.color = color;
    }

    public double getWallLength() {
        return wallLength;
    }

    private List<WallDrawAngleModel> getWallsAtPoint(PointModel Point) {
        List<WallDrawAngleModel> result = new ArrayList<WallDrawAngleModel>();

        // other walls at the point are not looked up, the result stays empty
        for (String id : Point.getWallIdentifiers()) {
            id.equals(identifier);
        }

        return result;
    }

    public double getWallThickness() {
        return thickness;
    }

    public CGVector getWallVector() {
        return wallVector;
    }

    /**
     * Points take precedence, tested in the order Point1, Point2, Point3 within the 20dp touch
     * radius, and a missing point measures Integer.MAX_VALUE so it is never hit. Only when no
     * point is hit are the two legs tested. The second leg is checked last, so when a touch is
     * near both legs it reports STATE_TOUCH_LINE_TWO_THREE.
     */
    public AngleTypeSelection hitTest(CGPoint point, float sensitivity, boolean bMoveAll) {
        AngleTypeSelection hitResult = AngleTypeSelection.None;

        float minTouchDistance = (float) Screen.dpToPx(LINE_THICKNESS);

        double d1 = getDistance(point, getPoint1());
        double d2 = getDistance(point, getPoint2());
        double d3 = getDistance(point, getPoint3());


        if (minTouchDistance > d1) {
            hitResult = AngleTypeSelection.Point1;
        } else if (minTouchDistance > d2) {
            hitResult = AngleTypeSelection.Point2;
        } else if (minTouchDistance > d3) {
            hitResult = AngleTypeSelection.Point3;
        } else if (Point1 != null || Point2 != null || Point3 != null) {
            d1 = getDistance(Point1, Point2, point);
            // d2 is reused here to hold the line tolerance, not a distance.
            d2 = (float) Screen.dpToPx(DP_SHAPE_BOUND_DISTANCE);
            if (d2 > d1) {
                hitResult = AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO;
            }

            d1 = getDistance(Point2, Point3, point);
            if (d2 > d1) {
                hitResult = AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE;
            }
        }

        return hitResult;
    }

    /**
     * Clears both cached paths so the next draw rebuilds them, and resets the corner arcs.
     * wallVector must already exist, so calculateInternals has to have run at least once.
     */
    private void invalidateCorners() {
        fillPath.rewind();
        strokePath.rewind();

        final float t = (float) (thickness / 2);  // half thickness
        CGVector vt = MathUtils.CGVectorCrossProduct(wallVector);
        MathUtils.CGVectorWithLength(vt, t);

        // invalidate corners
        endArc = startArc = 0.0;
    }

    /**
     * A wall counts as aligned when it is within one pixel of horizontal or vertical, or when its
     * squared offsets differ by less than 1. For example dx=dy=100 is diagonal, while dx=100 and
     * dy=99 differ by 199 and is not.
     */
    public boolean isAligned() {
        float dx = Math.abs(Point1.getX() - Point2.getX());
        float dy = Math.abs(Point1.getY() - Point2.getY());
        //wall is axis aligned if for example dx is zero in this case
        boolean axisAligned = (dx < 1 || dy < 1);
        if (axisAligned) {
            return true;
        }

        //check for diagonal
        float sqDy = dx * dx;
        float sqDx = dy * dy;

        boolean isDiagonal = (Math.abs(sqDx - sqDy) < 1);
        if (isDiagonal) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Always false, so getZOrder can only return 3 or 0.
     */
    public boolean isConnected() {
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Point3 is not checked, so a wall can pass here and still fail isValidAngle.
     */
    public boolean isValid() {
       if (Point1 == null || Point2 == null ||
                Point1.getPosition().equals(Point2.getPosition())) {
            return false;
        }

        return true;
    }


    /**
     * Adds the rule that Point3 may not sit on Point1; Point3 must be non-null for this check.
     */
    public boolean isValidAngle() {
        if (Point1 == null || Point2 == null || Point1.getPosition().equals(Point2.getPosition()) || Point1.getPosition().equals(Point3.getPosition())) {
            return false;
        }

        return true;
    }

    @Override
    public void onInvalidateCorners(PointModel Point) {
        invalidateCorners();
    }

    @Override
    public void onPositionChanged(PointModel Point) {
        calculateInternals();
    }

    /**
     * Reverses wallVector whenever calculateInternals folded the arc, so the result points the way
     * orientedArc says. A value set through setOrientedArc also changes the outcome.
     */
    public CGVector orientedVector() {      // returns oriented wall vector
        CGVector v = new CGVector(wallVector);
        if (wallArc != orientedArc) {
            v.dx = -v.dx;
            v.dy = -v.dy;
        }
        return v;
    }

    /**
     * All three points must be non-null.
     */
    public void resetFlags() {
        selected = false;
        Point1.resetFlags();
        Point2.resetFlags();
        getPoint3().resetFlags();
    }

    public void setCenterPoint(CGPoint pt) {
        setCenterPoint(pt.x, pt.y);
    }

    /**
     * Moves Point1 and Point2 by the same offset so that they stay symmetric about the new centre.
     * For example P1 (0,0) and P2 (10,0) with a new centre (20,5) give P1 (15,5) and P2 (25,5).
     * Point3 is not moved. centerPoint is mutated in place, so calculateInternals must have
     * created it. Notifications are posted only after both positions are set, so listeners never
     * see a half-moved wall, and everything sits in one undo group.
     */
    private void setCenterPoint(float xRay, float yRay) {
        centerPoint.set(xRay, yRay);
        // move Point circles
        undoManager.beginUndoGrouping();
        final float dx = (Point2.getX() - Point1.getX()) / 2;
        final float dy = (Point2.getY() - Point1.getY()) / 2;
        Point1.setPosition(centerPoint.x - dx, centerPoint.y - dy, false);
        Point2.setPosition(centerPoint.x + dx, centerPoint.y + dy, false);
        Point1.postPositionChangedNotification();
        Point2.postPositionChangedNotification();
        Point3.postPositionChangedNotification();
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.setActionName("Move center point");
        }
        undoManager.endUndoGrouping();
    }

    /**
     * Nothing is propagated unless all three points exist.
     */
    public void setConnected(boolean flag) {
        if (Point1 == null || Point2 == null || getPoint3() == null) {
            return;
        }
        Point1.setConnected(flag);
        Point2.setConnected(flag);
        getPoint3().setConnected(flag);
    }

    /**
     * The entry keeps the replaced point. Undo passes it back through this setter, which records
     * the current point in turn when registration is enabled.
     */
    public void setPoint2(PointModel Point) {
        if (Point2 == Point) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall Point2", UndoEntry.setMidPoint, Point2));
        }
        Point2 = Point;
        calculateInternals();
    }

    /**
     * Not recomputed, and the next calculateInternals overwrites it.
     */
    public void setOrientedArc(double orientedArc) {
        this.orientedArc = orientedArc;
    }

    /**
     * The wall's own flag is always set, but it is pushed to the points only when all three exist.
     */
    public void setSelected(boolean flag) {
        selected = flag;
        if (Point2 == null || Point1 == null || getPoint3() == null) {
            return;
        }
        Point1.setSelected(flag);
        Point2.setSelected(flag);
        getPoint3().setSelected(flag);
    }

    public void setPoint1(PointModel Point) {
        if (Point1 == Point) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall startPoint", UndoEntry.setStartPoint, Point1));
        }
        Point1 = Point;
        calculateInternals();
    }

    /**
     * Undoable and notifies only the two wall ends. setThickness below records no undo entry and
     * also notifies Point3.
     */
    public void setWallThickness(double value) {
        if (thickness == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set wall thickness value", UndoEntry.setWallThickness, thickness));
        }
        thickness = value;

        calculateInternals();

        Point1.postInvalidateCornersNotification();
        Point2.postInvalidateCornersNotification();
    }

    public void setThickness(double value) {
        thickness = value;
        calculateInternals();
        Point1.postInvalidateCornersNotification();
        Point2.postInvalidateCornersNotification();
        getPoint3().postInvalidateCornersNotification();
    }

    /**
     * Keys mirror fromJSON. Point1 and Point3 must be non-null. A missing Point2 is written as a
     * freshly generated identifier. measureHeight1 is written only when positive and circular only
     * when true; both match the defaults fromJSON uses when the key is absent.
     */
    public JSONObject toJSON() {
        JSONObject model = new JSONObject();
        try {
            model.put("identifier", identifier);
            model.put("startPoint.identifier", Point1.getIdentifier());
            model.put("endPoint.identifier", (Point2 != null ? Point2.getIdentifier() : JsonUtils.createIdentifier()));
            model.put("Point3.identifier", getPoint3().getIdentifier());
            model.put("color", color);
            model.put("thickness", thickness);
            model.put("name", name);
            model.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            model.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            // measurement values
            model.put("measureValue1", measureLength1);
            model.put("measureValue2", measureLength2);
            model.put("measureAngle", measureAngle);
            if (measureHeight1 > 0) {
                model.put("measureHeight1", measureHeight1);
            }
            model.put("measureStartArc", measureStartArc);
            model.put("measureEndArc", measureEndArc);
            if (circular) {
                model.put("circular", circular);
            }
        } catch (JSONException x1) {
            x1.printStackTrace();
        }
        return model;
    }

    @Override
    public String toString() {
        // Both Point1 and Point2 must be non-null.
        return String.format("<WallLineModel: 0x%s %s - %s>", identifier, MathUtils.StringFromCGPoint(Point1.getPosition()), MathUtils.StringFromCGPoint(Point2.getPosition()));
    }

    /**
     * The central recompute, run after any point, length, angle or thickness change and from the
     * position callback; it needs Point1 and Point2 but not Point3. A zero length falls back to
     * arc 0 and a unit x vector so that dividing by the length is avoided. The fold turns arcs in
     * [π/2, π) up by π and arcs in [π, 3π/2) down by π. For example 2.0 becomes 5.14 and 4.0
     * becomes 0.86, while 0.5 and 5.0 are unchanged. It ends by clearing the cached paths.
     */
    private void calculateInternals() {
        if (Point1 == null || Point2 == null) {
            return;
        }

        centerPoint = new CGPoint((Point1.getX() + Point2.getX()) / 2, (Point1.getY() + Point2.getY()) / 2);
        wallVector = new CGVector(Point1.getPosition(), Point2.getPosition());
        wallLength = MathUtils.CGVectorLength(wallVector);
        if (wallLength <= 0) {
            wallArc = orientedArc = 0;
            normalizedVector = new CGVector(1, 0);
        } else {
            normalizedVector = new CGVector(wallVector);
            MathUtils.CGVectorMultiply(normalizedVector, 1 / wallLength);
            wallArc = MathUtils.ArcFromVector(wallVector, wallLength);
            orientedArc = wallArc;
            if (orientedArc >= Math.PI / 2 && orientedArc < Math.PI) {
                orientedArc += Math.PI;
            } else if (orientedArc >= Math.PI && orientedArc < 3 * Math.PI / 2) {
                orientedArc -= Math.PI;
            }
        }
        invalidateCorners();
    }

    // also updates wallLength and wallArc from the Point2-Point3 line
    public double getOrientArc2() {
        // Unlike calculateInternals, every arc of π or more is folded down by π. For example 5.0
        // becomes about 1.86. orientedArc and centerPoint are not touched.
        CGVector vector = new CGVector(Point2.getPosition(), Point3.getPosition());
        wallLength = MathUtils.CGVectorLength(vector);
        double arc = MathUtils.ArcFromVector(vector, wallLength);
        wallArc = arc;
        if (arc >= Math.PI / 2 && arc < Math.PI) {
            arc += Math.PI;
        } else if (arc >= Math.PI) {
            arc -= Math.PI;
        }
        return arc;
    }

    // also updates wallLength and wallArc from the Point1-Point2 line
    public double getOrientArc1() {
        // Same fold as getOrientArc2, applied to the first leg.
        CGVector vector = new CGVector(Point1.getPosition(), Point2.getPosition());
        wallLength = MathUtils.CGVectorLength(vector);
        double arc = MathUtils.ArcFromVector(vector, wallLength);
        wallArc = arc;
        if (arc >= Math.PI / 2 && arc < Math.PI) {
            arc += Math.PI;
        } else if (arc >= Math.PI) {
            arc -= Math.PI;
        }
        return arc;
    }

    /**
     * A selected wall ranks highest. The connected branches depend on isConnected.
     */
    private int getZOrder() {
        int result;
        if (isSelected()) {
            result = 3;
        } else if (isConnected() && isAligned()) {
            result = 2;
        } else if (isConnected() && !isSelected()) {
            result = 1;
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * The absolute value of the option picks the key, and its sign picks the direction. A positive
     * 2 lists the newest created first, and −1 sorts names Z to A. An unknown key returns 0, which
     * leaves the order unchanged. The name branch uses the raw field, not getName.
     */
    public static Comparator<WallDrawAngleModel> getComparator(final int optionSort) {
        return new Comparator<WallDrawAngleModel>() {
            @Override
            public int compare(WallDrawAngleModel aModel, WallDrawAngleModel anotherModel) {
                int result = 0;

                switch (Math.abs(optionSort)) {
                    case SORT_BY_NAME:
                        result = aModel.name.compareTo(anotherModel.name);
                        break;
                    case SORT_BY_CREATED:
                        result = anotherModel.createdDate.compareTo(aModel.createdDate);
                        break;
                    case SORT_BY_MODIFIED:
                        result = aModel.modifiedDate.compareTo(anotherModel.modifiedDate);
                        break;
                }

                return result * (optionSort > 0 ? 1 : -1);
            }
        };
    }

    public PointModel getPoint3() {
        return Point3;
    }

    /**
     * Recorded under the setEndPoint code, and undo restores it through this setter.
     */
    public void setPoint3(PointModel point3) {
        if (Point3 == point3) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall Point3", UndoEntry.setEndPoint, Point3));
        }
        Point3 = point3;
        calculateInternals();
    }

    /**
     * Plain Euclidean distance. A missing side returns Integer.MAX_VALUE so that it loses every
     * comparison in hitTest.
     */
    private static double getDistance(CGPoint p1, PointModel p2) {
        if (p1 == null || p2 == null) return Integer.MAX_VALUE;

        return
                Math.sqrt((p1.x - p2.getX()) * (p1.x - p2.getX()) + (p1.y - p2.getY()) * (p1.y - p2.getY()));
    }

    private static double getDistance(PointModel v, PointModel w, CGPoint p) {
        // Return minimum distance between line segment vw and point p
        float result;
        float projection;

        // A missing endpoint counts as out of reach, so hitTest never treats it as a touch on that line.
        if (v == null || w == null) return Integer.MAX_VALUE;

        float dx = w.getX() - v.getX();
        float dy = w.getY() - v.getY();
        float px = p.x - v.getX();
        float py = p.y - v.getY();

        // A non-positive dot product means p lies behind v, so the distance to v is used.
        // Otherwise the vectors are taken from w, and when p is also in front of w the squared
        // projection is subtracted. For example v (0,0), w (10,0) and p (4,3) give 36+9−36=9, so
        // the distance is 3. A zero-length segment has dot 0 and falls back to v, which avoids
        // dividing by zero.
        if (px * dx + py * dy > 0) {
            // measure from w when p lies in direction of w
            px = dx - px;
            py = dy - py;
            float dot = px * dx + py * dy;
            projection = dot <= 0 ? 0 : dot * dot / (dx * dx + dy * dy);
        } else {
            projection = 0;
        }
        // Rounding can make the difference slightly negative, so it is clamped before the square
        // root.
        result = px * px + py * py - projection;
        return Math.sqrt(result < 0 ? 0 : result);
    }

    public AngleTypeSelection getSideSelection() {
        return sideSelection;
    }

    public void setSideSelection(AngleTypeSelection sideSelection) {
        this.sideSelection = sideSelection;
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(int measurementType) {
        this.measurementType = measurementType;
    }

    public void attachWallToPoints() {
    }

    /**
     * Stores the target, an action code and the values being replaced. execute feeds the first
     * stored value, plus a measurement for the measure setters, back into the matching setter.
     * Because those setters record what they overwrite when registration is enabled, running an
     * entry leaves a new entry behind for redo.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {

        /**
         * The codes double as keys in measureMeasurements and must stay distinct, since a
         * duplicate case label would not compile.
         */
        static final int setMidPoint = 7, // Point2
                setEndPoint = 8, // Point3
                setStartPoint = 9, // Point1
                setWallColor = 10, setMeasureStartArc = 11, setMeasureEndArc = 12, setMeasureHeight1 = 13, setWallThickness = 3, setMeasureLength1 = 1, setUndoDate = 15, setMeasureLength2 = 16, setMeasureAngle = 17;
        private final int action;
        private final WallDrawAngleModel target;
        private final String actionName;
        private final Object[] data;

        UndoEntry(WallDrawAngleModel aTarget, String anActionName, int anAction, Object... objects) {
            target = aTarget;
            actionName = anActionName;
            action = anAction;
            data = objects;
        }

        @Override
        public String getActionName() {
            return actionName;
        }

        @Override
        public void execute() {
            switch (action) {
                case setWallThickness:
                    target.setWallThickness((double) this.data[0]);
                    break;
                case setMeasureLength1:
                    target.setMeasureLength1((double) this.data[0], (DistanceMeasurement) this.data[1]);
                    break;
                case setMeasureLength2:
                    target.setMeasureLength2((double) this.data[0], (DistanceMeasurement) this.data[1]);
                    break;
                case setMeasureAngle:
                    // Only this case tolerates an entry without a stored measurement and passes
                    // null instead.
                    target.setMeasureAngle((double) this.data[0],
                            data != null && data.length > 1 ? (DistanceMeasurement) this.data[1] : null);
                    break;
                case setMidPoint:
                    target.setPoint2((PointModel) this.data[0]);
                    break;
                case setEndPoint:
                    target.setPoint3((PointModel) this.data[0]);
                    break;
                case setStartPoint:
                    target.setPoint1((PointModel) this.data[0]);
                    break;
                case setWallColor:
                    target.setWallColor((int) this.data[0]);
                    break;
                case setMeasureStartArc:
                    target.setMeasureStartArc((double) this.data[0]);
                    break;
                case setMeasureEndArc:
                    target.setMeasureEndArc((double) this.data[0]);
                    break;
                case setMeasureHeight1:
                    target.setMeasureHeight1((double) this.data[0]);
                    break;
                case setUndoDate:
                    target.setUndoDate((Date) this.data[0]);
                    break;
            }
        }
    }
}
