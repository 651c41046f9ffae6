/*
 * Represents one freehand highlighter stroke as a list of points, together with its colour,
 * thickness, dates, selection and deletion flags. The points are turned into a smoothed android
 * Path by calculatePath, and the same curve can be appended into a caller's path for thumbnails.
 * Colour changes are recorded in an UndoManager through a private UndoEntry that reapplies the old
 * colour. toJSON and fromJSON round-trip the stroke, and fromJSON rebuilds the path once more than
 * one point has been loaded. Natural ordering puts unselected strokes before selected ones, while
 * getComparator orders them by created or modified date.
 */
package com.bosch.ptmt.thermal.model;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.ptmt.thermal.utils.Colors;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighlighterModel implements Comparable<HighlighterModel>, UndoManager.UndoManagerUndoStackChangedNotification{

    private static final String TAG = "HighlighterModel";
    /**
     * Palette taken from Colors.array() once, when the class is loaded.
     */
    public static final int highlighterColors[] = Colors.array();
    private final static int SORT_BY_CREATED = 2;
    private final static int SORT_BY_MODIFIED = 3;
    public final static int SORT_BY_NAME = 1;

    private String identifier;
    private double thickness;
    private Path strokePath;
    private Path fillPath;
    private ArrayList<PointModel> highlighterPoints;
    private UndoManager undoManager;
    private int color;
    private boolean isDeleted;

    // Selection
    private boolean selected, modified;
    private Date modifiedDate, undoDate, createdDate;

    /**
     * The absolute value of sortOrder picks the key and its sign picks the direction. Creation
     * dates are compared newest-first before the sign is applied and modification dates
     * oldest-first, and a positive sortOrder then flips the result. For example, with sortOrder 2
     * and p1 created before p2, p2.compareTo(p1) is positive and times -1 gives a negative value,
     * so p1 comes first; with -2, p2 comes first. SORT_BY_NAME and any other value leave
     * comparison at 0. Both dates of the chosen key must be non-null.
     */
    public static Comparator<HighlighterModel> getComparator(final int sortOrder) {

        return new Comparator<HighlighterModel>() {

            @Override
            public int compare(HighlighterModel p1, HighlighterModel p2) {

                int comparison = 0;
                switch (Math.abs(sortOrder)) {
                    case SORT_BY_CREATED:
                        comparison = p2.createdDate.compareTo(p1.createdDate);
                        break;
                    case SORT_BY_MODIFIED:
                        comparison = p1.modifiedDate.compareTo(p2.modifiedDate);
                        break;

                }
                int direction = 1;
                if (sortOrder > 0) {
                    direction = -1;
                }
                return comparison * direction;
            }
        };
    }

    public HighlighterModel(UndoManager undoManager) {
        identifier = JsonUtils.createIdentifier();
        // setModified must run first, because createdDate is then taken from the modifiedDate it
        // has just set, so both fields hold the same Date object.
        setModified(true);
        createdDate = getModifiedDate();
        this.undoManager = undoManager;
        color =getDefaultHighlighterColor();
        strokePath = new Path();
        highlighterPoints = new ArrayList<>();

    }

    /**
     * Used only by fromJSON, which fills in every other field. Only strokePath is created here, so
     * fillPath stays null.
     */
    private HighlighterModel() {
        strokePath = new Path();
    }

    private Date getModifiedDate() {
        return modifiedDate;
    }

    private void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * modifiedDate is refreshed on every call, whether the flag is set to true or false, because
     * the final setModifiedDate runs unconditionally.
     */
    private void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            this.modifiedDate = new Date();
        }

        setModifiedDate(new Date());
    }

    public Path getStrokePath() {
        return strokePath;
    }

    public void setStrokePath(Path strokePath) {
        this.strokePath = strokePath;
    }

    public Path getFillPath() {
        return fillPath;
    }

    public void setFillPath(Path fillPath) {
        this.fillPath = fillPath;
    }

    /**
     * A manager is created lazily, and only a manager created here has this model registered for
     * stack-change notifications; one passed to the constructor or a setter is not registered
     * here.
     */
    public  UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    public ArrayList<PointModel> getHighlighterPoints() {
        return highlighterPoints;
    }

    public void setHighlighterPoints(ArrayList<PointModel> highlighterPoints) {
        this.highlighterPoints = highlighterPoints;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getColor() {
        return color;
    }

    /**
     * Assigning the current colour again records nothing. Otherwise the old colour is stored in an
     * undo entry before the field changes, so executing that entry calls setColor with the old
     * value and goes through this same registration path.
     */
    public void setColor(int c) {
        if (this.color == c) {
            return;
        }

        // register undo entry
        UndoManager um = getUndoManager();
        if (um.isUndoRegistrationEnabled()) {
            HighlighterModel.UndoEntry undo = new HighlighterModel.UndoEntry(this, "Set wall color", UndoEntry.setWallColor, this.color);
            um.registerUndoWithTarget(undo);
        }

        this.color = c;
    }

    public double getThickness() {
        return thickness;
    }

    /**
     * Throws IndexOutOfBoundsException when no points have been added; getEndPoint has the same
     * precondition.
     */
    public PointModel getStartPoint() {
        return getHighlighterPoints().get(0);
    }

    public PointModel getEndPoint() {
        return getHighlighterPoints().get(getHighlighterPoints().size() - 1);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    public void addPoint(PointModel p) {
        getHighlighterPoints().add(p);
    }

    /**
     * Each segment is a quadratic curve that uses the previous point as its control point and ends
     * at the midpoint to the next point, which smooths the corners of the stroke. For
     * (0,0),(10,0),(10,10) it gives moveTo(0,0), quadTo(0,0,5,0), quadTo(10,0,10,5) and
     * lineTo(10,10). The reset stops repeated calls from adding to an older curve. A single point
     * gives a moveTo and lineTo to the same spot.
     */
    public void calculatePath() {
        strokePath.reset();
        strokePath.moveTo(getStartPoint().getX(), getStartPoint().getY());
        float cx1,cy1,cx2,cy2;
        for (int index = 1; index <= getHighlighterPoints().size() - 1; index++) {
            cx2 = getHighlighterPoints().get(index).getX();
            cy2 = getHighlighterPoints().get(index).getY();
            cx1 = getHighlighterPoints().get(index - 1).getX();
            cy1 = getHighlighterPoints().get(index - 1).getY();
            strokePath.quadTo(cx1, cy1, (cx2 + cx1) / 2, (cy2 + cy1) / 2);
        }

        strokePath.lineTo(getEndPoint().getX(), getEndPoint().getY());
    }

    /**
     * Builds the same curve as calculatePath, but appends it to the caller's path without
     * resetting it, so several strokes can be collected into one path.
     */
    public void drawThumbnailToPath(Path path) {
        path.moveTo(getStartPoint().getX(), getStartPoint().getY());

        float cx1,cy1,cx2,cy2;
        for (int index = 1; index <= getHighlighterPoints().size() - 1; index++) {
            cx2 = getHighlighterPoints().get(index).getX();
            cy2 = getHighlighterPoints().get(index).getY();
            cx1 = getHighlighterPoints().get(index - 1).getX();
            cy1 = getHighlighterPoints().get(index - 1).getY();
            path.quadTo(cx1, cy1, (cx2 + cx1) / 2, (cy2 + cy1) / 2);
        }
        path.lineTo(getEndPoint().getX(), getEndPoint().getY());
    }

    /**
     * Only the stored points are tested, not the curve between them, so a touch between two widely
     * spaced points can miss. A distance equal to the tolerance counts as a hit.
     */
    public boolean hitTest(CGPoint p, float tolerance) {
        for (PointModel highlighterPoint : getHighlighterPoints()) {
            if (MathUtils.DistanceBetweenPoints(p, highlighterPoint.getPosition()) <= tolerance) {
                return true;
            }
        }
        return false;
    }

    public RectF getHighlighterBounds() {
        // The path is rebuilt first so the bounds match the current points. computeBounds with
        // false uses the path's control points rather than exact curve extents.
        calculatePath();
        RectF bounds = new RectF();
        getStrokePath().computeBounds(bounds, false);
        return bounds;
    }
    public JSONObject toJSON() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("identifier", identifier);
            jObj.put("color", color);
            jObj.put("thickness", thickness);
            // Writing fills in a missing date with the current time, and the filled value is kept
            // on the model.
            if(createdDate == null) {
                createdDate = new Date();
            }
            if(modifiedDate == null) {
                modifiedDate = new Date();
            }
            jObj.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            jObj.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            jObj.put("isDeleted",isDeleted);
            JSONArray jArr = new JSONArray();
            for (PointModel point : getHighlighterPoints()) {
                jArr.put(point.toJSON());
            }
            jObj.put("highlighterPoints",jArr);

        } catch (JSONException e) {
            Log.e("NoteModel ", "JSONException ", e);
        }
        return jObj;
    }

    /**
     * A null jObj returns null. A missing "identifier" or "highlighterPoints" key throws
     * JSONException, which is logged, and the model built so far is returned rather than null.
     * Points that PointModel.fromJSON cannot parse are skipped.
     */
    public static HighlighterModel fromJSON(JSONObject jObj, UndoManager undoManager, int version) {
        HighlighterModel highlighterModel = null;
            try {
                if (jObj != null) {
                    highlighterModel = new HighlighterModel();
                    highlighterModel.undoManager = undoManager;
                    highlighterModel.identifier = jObj.getString("identifier");
                    highlighterModel.createdDate = JsonUtils.dateFromRfc3339(jObj.optString("createdDate", ""));
                    highlighterModel.modifiedDate = JsonUtils.dateFromRfc3339(jObj.optString("modifiedDate", ""));
                    highlighterModel.setModifiedDate(highlighterModel.modifiedDate);
                    highlighterModel.highlighterPoints = new ArrayList<>();
                    int defaultColor =getDefaultHighlighterColor();
                    // Colors.opaque is applied to the stored colour, and the default colour is
                    // used when the key is absent.
                    highlighterModel.color = Colors.opaque(jObj.optInt("color", defaultColor));
                    highlighterModel.thickness = jObj.optDouble("thickness", 0);
                    JSONArray jsonPointsArray = jObj.getJSONArray("highlighterPoints");
                    PointModel pointModel;
                    if (jsonPointsArray != null) {
                        for (int index=0; index < jsonPointsArray.length(); index++) {
                            pointModel = PointModel.fromJSON(jsonPointsArray.optJSONObject(index), undoManager, version);
                            if (pointModel != null) {
                                highlighterModel.highlighterPoints.add(pointModel);
                            }
                        }
                    }

                    // With zero or one point the path is not built here, and strokePath stays
                    // empty until calculatePath is called.
                    if (highlighterModel.getHighlighterPoints().size() > 1) {
                        highlighterModel.calculatePath();
                    }
                }
            } catch (JSONException e) {
                Log.e("HighlighterModel ", "JSONException ", e);
            }

        return highlighterModel;
    }

    @Override
    public int compareTo(HighlighterModel o) {
        Integer a = this.getZOrder();
        Integer b = o.getZOrder();
        return a.compareTo(b);
    }

    /**
     * Selected strokes get 1 and the others 0, so an ascending sort places selected strokes last.
     */
    private int getZOrder() {
        int zOrder = 0;
        if (isSelected())
            zOrder = 1;
        return zOrder;
    }

    /**
     * Every point is moved by the same offset and the path is then rebuilt, so this needs at least
     * one point; otherwise getStartPoint throws.
     */
    public void offsetHighlighterBy(float dx, float dy) {

        for (PointModel point : highlighterPoints) {
            point.setPosition(CGPoint.Make(point.getX() + dx, point.getY() + dy), true);
        }
        calculatePath();
    }

    private static int getDefaultHighlighterColor() {
        return 0xFFFAE42A;
    }

    @Override
    public void undoStackChangedNotification() {

    }

    /**
     * Holds one reversible action. data[0] keeps the boxed colour that execute reapplies through
     * setColor.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        static final int setWallColor = 1;  // object is HighlighterModel

        private final HighlighterModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        UndoEntry(HighlighterModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            if (action == setWallColor) {
                target.setColor((Integer) data[0]);
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }
}
