/*
 * Models one wall as a segment between two shared PointModel endpoints, and caches the geometry
 * derived from them: the center, the direction vector, the length, the arcs and four corner
 * points. The cache is refilled by calculateInternals whenever an endpoint moves or the thickness
 * changes. calculatePath then builds the fill and stroke outlines from those corners. It mitres
 * each corner against the neighbouring walls, which it finds through the endpoints' wall
 * identifiers and the shared WallsContainer. Almost every user edit goes through the UndoManager:
 * the setter pushes an UndoEntry holding the old value, and executing that entry calls the same
 * setter again, which in turn registers the inverse. Two JSON formats are read and written, the
 * plan format (fromJSON/toJSON, endpoints resolved from a point map) and the single-wall format
 * (fromWallJSON/toWallJSON, fixed-coordinate endpoints), and the wall also keeps its notes, wall
 * objects and a per-side thumbnail.
 */
package com.bosch.ptmt.thermal.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.Log;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.utils.Colors;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;
import com.pdfjet.Font;

import static com.bosch.ptmt.thermal.utils.MathUtils.ArcFromVector;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGPointCenter;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGPointFromPointAndVector;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGPointFromPointSubVector;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGPointLineLineIntersection;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGRectMake;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGVectorCrossProduct;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGVectorLength;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGVectorMultiply;
import static com.bosch.ptmt.thermal.utils.MathUtils.CGVectorWithLength;
import static com.bosch.ptmt.thermal.utils.MathUtils.DistanceBetweenPointAndLine;
import static com.bosch.ptmt.thermal.utils.MathUtils.DistanceBetweenPoints;
import static com.bosch.ptmt.thermal.utils.MathUtils.distanceBetweenRectAndPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a listener on both endpoints, so moving a point recomputes this wall and a neighbour's
 * thickness change resets its corners. Walls sort by a z-order computed from the selected,
 * connected and aligned flags. It also receives undo-group notifications so it can stamp undoDate.
 */
public class WallModel extends BasePlanModel implements PointModel.OnPointChangeListener, Comparable<WallModel>,
        UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification,
        IPlanHandler {
    /**
     * Colour palette taken from Colors.array(); getDefaultWallColor returns element 0, which new
     * walls and fromJSON fall back to.
     */
    public static final int[] wallColors = Colors.array();

    private static final String TAG = "WallModel";

    /**
     * The sort keys are positive codes; getComparator picks the key with Math.abs(sortOrder) and
     * uses the sign of sortOrder to choose the direction, so -1 and 1 both sort by name but in
     * opposite orders.
     */
    private static final int SORT_BY_NAME = 1;

    public static final int SORT_BY_CREATED = 2;

    public static final int SORT_BY_MODIFIED = 3;

    /**
     * Shared stroke paint for the energy symbol in drawObjectEnergy; drawObject sets its alpha
     * before each object is drawn.
     */
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Read from the "fromFloorPlan" JSON key and written back by toJSON; fromJSON forces it to
     * true when its own fromFloorPlan argument is true.
     */
    private boolean fromFloorPlan;

    // region fields

    private String wallTextureImageName1;

    private String wallTextureImageName2;

    private WallSideModel wallSideModel;

    private WallSlopeModel wallSlopeInfoModel;

    private boolean isWallDrag;

    /**
     * Text paint whose alpha drawObject sets to 128; none of the drawing methods here draw text
     * with it.
     */
    private TextPaint paintFont = new TextPaint();

    private String name;

    private Bitmap thumbImage;

    /**
     * Stored as a copy by setContentOffset, so later changes to the caller's point do not move the
     * offset; newInstance sets a fixed starting value.
     */
    private CGPoint contentOffset;

    private boolean modified;

    private boolean isDeleted;

    /**
     * folder for local 'path' of note image
     */
    private File imagesFolder;

    /**
     * folder for local 'path' of note audio
     */
    private File audioFolder;

    private Date createdDate;

    private Date modifiedDate;

    private String projectIdentifier;

    /**
     * Time of the latest undoable change: each time an undo group closes while registration is
     * enabled, the old value is registered for undo and this is set to now.
     */
    private Date undoDate;

    /**
     * Main undo manager for wall edits. Many setters use this field directly instead of
     * getUndoManager, so it must be non-null before they run; getUndoManager creates one lazily
     * when it is null.
     */
    private UndoManager undoManager;

    /**
     * Separate undo manager, created lazily by getNoteUndoManager and subscribed to the same two
     * notifications as the main one.
     */
    private UndoManager noteUndoManager;

    /**
     * Converts each note's canvas position into wall-relative coordinates: x is kept and y is
     * measured up from the wall's bottom. For example, with wallHeight 2500 a note at y 400 gets
     * yFromWall 2100. refreshNotePositions later places notes from these stored values.
     */
    public void calculateNotePositions(double wallHeight) {
        for (NoteModel note : getAllNotes()) {
            note.setyFromWall(wallHeight - note.getPosition().y);
            note.setxFromWall(note.getPosition().x);
        }
    }

    /**
     * pdfjet font held for report output; only the getter and setter below touch it.
     */
    private Font thermalHeader;

    public Font getThermalHeader() {
        return thermalHeader;
    }

    public void setThermalHeader(Font thermalHeader) {
        this.thermalHeader = thermalHeader;
    }

    public WallSlopeModel getWallSlopeInfoModel() {
        return wallSlopeInfoModel;
    }

    public void setWallSlopeInfoModel(WallSlopeModel wallSlopeInfoModel) {
        this.wallSlopeInfoModel = wallSlopeInfoModel;
    }

    public boolean isFromFloorPlan() {
        return fromFloorPlan;
    }

    public void setFromFloorPlan(boolean fromFloorPlan) {
        this.fromFloorPlan = fromFloorPlan;
    }

    /**
     * Base constructor used by fromJSON, fromWallJSON and the public constructor. It gives the
     * wall a fresh identifier, a default thickness of 200, zeroed measurements and arcs, a unit x
     * normalized vector, empty paths, empty object and note lists and the default colour. The side
     * model is linked back to this wall. The endpoints are left unset, so callers must assign both
     * before any geometry method runs.
     */
    private WallModel(UndoManager undoManager) {
        identifier = JsonUtils.createIdentifier();
        this.undoManager = undoManager;
        thickness = 200.f;
        measureLength1 = 0.f;
        measureLength2 = 0.f;
        measureStartArc = 0.f;
        measureEndArc = 0.f;
        selected = false;
        connected = false;
        wallSlopeInfoModel = new WallSlopeModel(undoManager);
        wallSideModel = new WallSideModel();
        wallSideModel.setWall(this);
        wallLength = 0.f;
        wallArc = 0.f;
        orientedArc = 0.f;
        normalizedVector = new CGVector(1.f, 0.f);
        endArc = 0.f;
        startArc = 0.f;
        fillPath = new Path();
        strokePath = new Path();
        color = getDefaultWallColor();
        allWallObjects = new ArrayList<>();
        allNotes = new ArrayList<>();
    }

    /**
     * Constructor used only by newInstance. It sets a name, a preset wallLength and zero suspended
     * heights but assigns no endpoints, so startPoint and endPoint stay null on walls made this
     * way.
     */
    private WallModel(String name, UndoManager undoManager) {
        identifier = JsonUtils.createIdentifier();
        this.name = name;
        this.undoManager = undoManager;
        thickness = 200.f;
        wallLength = 2450f;
        suspendedHeightTop1 = 0f;
        suspendedHeightTop2 = 0f;
        suspendedHeightBottom1 = 0f;
        suspendedHeightBottom2 = 0f;
        fillPath = new Path();
        strokePath = new Path();
        wallSlopeInfoModel = new WallSlopeModel(undoManager);
        wallSideModel = new WallSideModel();
        color = getDefaultWallColor();
        allWallObjects = new ArrayList<>();
        allNotes = new ArrayList<>();

    }

    /**
     * Builds a plan wall from JSON. Both endpoint identifiers must already be keys in points; if
     * either lookup fails the method returns null. It also returns null when wallJson is null or a
     * required getString key is missing, which raises JSONException. Optional values fall back to
     * defaults, all through WithoutUndo setters or direct field writes, so loading never registers
     * undo. The wall is attached to its points and its geometry computed only after every field is
     * read.
     */
    public static WallModel fromJSON(JSONObject wallJson, UndoManager undoManager, int version,
            HashMap<String, PointModel> points, WallsContainer wallsContainer, boolean fromFloorPlan) {
        if (wallJson == null) {
            return null;
        }

        try {
            final WallModel wall = new WallModel(undoManager);
            wall.undoManager = undoManager;
            wall.identifier = wallJson.getString("identifier");
            // The map lookups return null for unknown identifiers; that is checked just below,
            // after the name has been read.
            wall.startPoint = points.get(wallJson.getString("startPoint.identifier"));
            wall.endPoint = points.get(wallJson.getString("endPoint.identifier"));

            wall.name = wallJson.optString("name");

            if (wall.startPoint == null || wall.endPoint == null) {
                return null;
            }

            // An absent colour falls back to the first palette colour; in both cases the value
            // passes through Colors.opaque.
            wall.color = Colors.opaque(wallJson.optInt("color", getDefaultWallColor()));
            // An absent thickness keeps the constructor's 200; for version 0 projects it is
            // overwritten again further down.
            wall.thickness = wallJson.optDouble("thickness", wall.thickness);

            wall.measureLength1 = wallJson.optDouble("measureValue1", 0);
            wall.measureLength2 = wallJson.optDouble("measureValue2", 0);
            wall.measureStartArc = wallJson.optDouble("measureStartArc", 0);
            wall.measureEndArc = wallJson.optDouble("measureEndArc", 0);
            wall.measureHeight1 = wallJson.optDouble("measureHeight1", 0);
            wall.measureHeight2 = wallJson.optDouble("measureHeight2", 0);
            wall.suspendedHeightTop1 = (float) wallJson.optDouble("suspendedHeightTop1", 0);
            wall.suspendedHeightTop2 = (float) wallJson.optDouble("suspendedHeightTop2", 0);
            wall.suspendedHeightBottom1 = (float) wallJson.optDouble("suspendedHeightBottom1", 0);
            wall.suspendedHeightBottom2 = (float) wallJson.optDouble("suspendedHeightBottom2", 0);
            // WithoutUndo variants are used so that loading a project leaves the undo stack empty.
            wall.setWallTextureImageNameForSide1WithoutUndo(wallJson.optString("wallTextureImageNameSide1"));
            wall.setWallTextureImageNameForSide2WithoutUndo(wallJson.optString("wallTextureImageNameSide2"));
            wall.measureLock1 = wallJson.optBoolean("measureLock1");
            wall.measureLock2 = wallJson.optBoolean("measureLock2");
            // optDouble without a default returns NaN for a missing key, so side lengths and
            // offsets absent from older JSON reach the side model as NaN rather than 0.
            if (wall.wallSideModel != null) {
                wall.wallSideModel.setWallSideLengthWithoutUndo(wallJson.optDouble("wallSideLength"));
                wall.wallSideModel.setWallSideLeftOffset(wallJson.optDouble("wallLeftOffset"));
                wall.wallSideModel.setWallSideRightOffset(wallJson.optDouble("wallRightOffset"));
                wall.wallSideModel.setWallSideLeftOffset2(wallJson.optDouble("wallLeftOffset2"));
                wall.wallSideModel.setWallSideRightOffset2(wallJson.optDouble("wallRightOffset2"));
            }

            // Each of the twelve slope points is parsed from its own key. optJSONObject returns
            // null when the key is missing or holds a non-object, which covers the empty strings
            // toJSON writes for absent points.
            if (wall.wallSlopeInfoModel != null) {
                wall.wallSlopeInfoModel.setOriginalRightCenterPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightCenterPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightTopPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightTopPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightBottomPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightBottomPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftCenterPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftCenterPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftTopPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftTopPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftBottomPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftBottomPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightCenterPointSecond(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightCenterPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightTopPointSecond(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightTopPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightBottomPointSecond(WallViewPointModel.fromJSON(
                        wallJson.optJSONObject("rightBottomPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftCenterPointSecond(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftCenterPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftTopPointSecond(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftTopPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftBottomPointSecond(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftBottomPointSecond"), undoManager));

                // A missing key gives NaN here; toJSON writes 0 in place of NaN, so a saved and
                // reloaded wall carries 0.
                wall.wallSlopeInfoModel.setReferenceWallLengthWithoutUndo((float) wallJson.optDouble("referenceWallLength"));
            }

            wall.circular = wallJson.optBoolean("circular");

            // Objects are read from "objects" first, with "allObjects" as a fallback key; entries
            // that ObjectModel.fromJSON rejects with null are skipped.
            JSONArray jsonArray = wallJson.optJSONArray("objects");

            if (jsonArray == null) {
                jsonArray = wallJson.optJSONArray("allObjects");
            }

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    final ObjectModel object = ObjectModel.fromJSON(jsonArray.optJSONObject(i), undoManager, version,
                            wall.identifier);

                    if (object != null) {
                        wall.allWallObjects.add(object);
                    }
                }
            }

            wall.fromFloorPlan = wallJson.optBoolean("fromFloorPlan", false);

            // The argument only ever raises the flag; a false argument leaves the value read from
            // JSON in place.
            if (fromFloorPlan) {
                wall.setFromFloorPlan(fromFloorPlan);
            }

            jsonArray = wallJson.optJSONArray("notes");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    final JSONObject noteJson = jsonArray.optJSONObject(i);
                    final NoteModel note;
                    // Floor-plan notes go through a separate parser that takes the wall's images
                    // folder instead of the project version.
                    if (fromFloorPlan) {
                        note = NoteModel.fromFloorPlanJSON(noteJson, undoManager, wall.getImagesFolder());
                    } else {
                        note = NoteModel.fromJSON(noteJson, undoManager, version);
                    }
                    if (note != null) {
                        note.setWallIdentifier(wall.identifier);
                        wall.allNotes.add(note);
                        if (note.getNoteType() == NoteType.Todos) {
                            for (NoteTodoModel todo : note.getTodos()) {
                                todo.setWallIdentifier(wall.identifier);
                            }
                        }
                    }
                }
            }

            // project version 0 uses a fixed wall thickness
            if (version == 0) {
                // Version 0 projects ignore any stored thickness and use 200.
                wall.thickness = 200.0;
            }

            // The container must be set before the wall is drawn, because calculatePath resolves
            // neighbouring walls through it; calculateInternals then fills centerPoint, the
            // vectors, the arcs and the plain corners.
            wall.wallsContainer = wallsContainer;
            wall.startPoint.attachWall(wall);
            wall.endPoint.attachWall(wall);

            wall.calculateInternals();

            return wall;
        } catch (JSONException exception) {
            Log.e("WallModel ", "JSONException ", exception);
        }

        return null;
    }

    /**
     * Reads the single-wall JSON written by toWallJSON. The endpoints are new points at fixed
     * coordinates, (500,200) and (1672,200), the same pair toWallJSON creates, so the wall is a
     * horizontal segment 1172 units long whatever geometry it had when saved. Child objects and
     * notes are parsed as version 0. No WallsContainer is assigned here. Colour, locks, circular
     * and fromFloorPlan are not read.
     */
    public static WallModel fromWallJSON(JSONObject wallJson, UndoManager undoManager) {
        if (wallJson == null) {
            return null;
        }

        try {
            final WallModel wall = new WallModel(undoManager);
            wall.identifier = wallJson.getString("identifier");
            wall.name = wallJson.optString("name");
            wall.suspendedHeightTop1 = (float) wallJson.optDouble("suspendedHeightTop1", 0);
            wall.suspendedHeightTop2 = (float) wallJson.optDouble("suspendedHeightTop2", 0);
            wall.suspendedHeightBottom1 = (float) wallJson.optDouble("suspendedHeightBottom1", 0);
            wall.suspendedHeightBottom2 = (float) wallJson.optDouble("suspendedHeightBottom2", 0);
            wall.startPoint = new PointModel(new CGPoint(500f, 200f), null);
            wall.endPoint = new PointModel(new CGPoint(1672f, 200f), null);
            wall.createdDate = JsonUtils.dateFromRfc3339(wallJson.optString("createdDate"));
            // undoDate starts equal to the stored modification date, so a freshly loaded wall has
            // no change newer than its save.
            wall.undoDate = wall.modifiedDate = JsonUtils.dateFromRfc3339(wallJson.optString("modifiedDate"));
            wall.thickness = wallJson.optDouble("thickness", wall.thickness);

            wall.measureLength1 = wallJson.optDouble("measureValue1", 0);
            wall.measureLength2 = wallJson.optDouble("measureValue2", 0);

            wall.measureStartArc = wallJson.optDouble("measureStartArc", 0);
            wall.measureEndArc = wallJson.optDouble("measureEndArc", 0);

            wall.measureHeight1 = wallJson.optDouble("measureHeight1", 0);

            wall.measureHeight2 = wallJson.optDouble("measureHeight2", 0);

            wall.setWallTextureImageNameForSide1WithoutUndo(wallJson.optString("wallTextureImageNameSide1"));
            wall.setWallTextureImageNameForSide2WithoutUndo(wallJson.optString("wallTextureImageNameSide2"));
            if (wall.wallSideModel != null) {
                wall.wallSideModel.setWallSideLengthWithoutUndo(wallJson.optDouble("wallSideLength"));
                wall.wallSideModel.setWallSideLeftOffset(wallJson.optDouble("wallLeftOffset"));
                wall.wallSideModel.setWallSideRightOffset(wallJson.optDouble("wallRightOffset"));
                wall.wallSideModel.setWallSideLeftOffset2(wallJson.optDouble("wallLeftOffset2"));
                wall.wallSideModel.setWallSideRightOffset2(wallJson.optDouble("wallRightOffset2"));
            }

            if (wall.wallSlopeInfoModel != null) {
                wall.wallSlopeInfoModel.setOriginalRightCenterPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightCenterPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightTopPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightTopPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightBottomPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightBottomPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftCenterPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftCenterPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftTopPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftTopPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftBottomPoint(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftBottomPoint"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightCenterPointSecond(WallViewPointModel
                        .fromJSON(wallJson.optJSONObject("rightCenterPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightTopPointSecond(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("rightTopPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalRightBottomPointSecond(WallViewPointModel
                        .fromJSON(wallJson.optJSONObject("rightBottomPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftCenterPointSecond(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftCenterPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftTopPointSecond(
                        WallViewPointModel.fromJSON(wallJson.optJSONObject("leftTopPointSecond"), undoManager));
                wall.wallSlopeInfoModel.setOriginalLeftBottomPointSecond(WallViewPointModel
                        .fromJSON(wallJson.optJSONObject("leftBottomPointSecond"), undoManager));
                wall.wallSlopeInfoModel
                        .setReferenceWallLengthWithoutUndo((float) wallJson.optDouble("referenceWallLength"));
            }

            JSONArray jsonArray = wallJson.optJSONArray("objects");

            if (jsonArray == null) {
                jsonArray = wallJson.optJSONArray("allObjects");
            }

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    final ObjectModel object = ObjectModel.fromJSON(jsonArray.optJSONObject(i), undoManager, 0,
                            wall.identifier);

                    if (object != null) {
                        wall.allWallObjects.add(object);
                    }
                }
            }

            jsonArray = wallJson.optJSONArray("notes");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    final JSONObject noteJson = jsonArray.optJSONObject(i);
                    final NoteModel note = NoteModel.fromJSON(noteJson, undoManager, 0);
                    if (note != null) {
                        note.setWallIdentifier(wall.identifier);
                        wall.allNotes.add(note);
                        if (note.getNoteType() == NoteType.Todos) {
                            for (NoteTodoModel todo : note.getTodos()) {
                                todo.setWallIdentifier(wall.identifier);
                            }
                        }
                    }
                }
            }
            wall.startPoint.attachWall(wall);
            wall.endPoint.attachWall(wall);
            wall.calculateInternals();

            return wall;
        } catch (JSONException exception) {
            Log.e("WallModel ", "JSONException ", exception);
        }

        return null;
    }

    /**
     * Returns the first entry of wallColors.
     */
    public static int getDefaultWallColor() {
        return wallColors[0];
    }

    /**
     * Creates a new named wall with its own UndoManager. setModified(true) stamps modifiedDate,
     * and the creation date and undoDate are copied from it, so all three start equal. The slope
     * model from the constructor is replaced by one bound to the same manager. No endpoints are
     * assigned.
     */
    public static WallModel newInstance(String name) {
        final UndoManager undoManager = new UndoManager();
        final WallModel wall = new WallModel(name, undoManager);
        wall.setName(name);
        wall.setModified(true);
        wall.setCreatedDate(wall.getModifiedDate());
        wall.setContentOffset(new CGPoint(1443f, 1020f));
        wall.setWallSlopeInfoModel(new WallSlopeModel(wall.getUndoManager()));
        wall.undoDate = wall.modifiedDate;
        return wall;
    }

    public File getAudioFolder() {
        return audioFolder;
    }

    /**
     * Propagates the folder to the notes present at call time only; notes added later do not get
     * it from this method.
     */
    public void setImagesFolder(File imagesFolder) {
        this.imagesFolder = imagesFolder;

        for (NoteModel note : allNotes) {
            note.setImagesFolder(this.imagesFolder);
        }
    }

    public File getImagesFolder() {
        return this.imagesFolder;
    }

    /**
     * Same propagation as setImagesFolder, for the audio folder.
     */
    public void setAudioFolder(File audioFolder) {
        this.audioFolder = audioFolder;

        for (NoteModel note : allNotes) {
            note.setAudioFolder(this.audioFolder);
        }
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    private void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    private void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    public Date getUndoDate() {
        return undoDate;
    }

    /**
     * Changes the date only while undo registration is enabled and the new Date is a different
     * object; in that case the old date is registered so undo restores it. With registration
     * disabled the call does nothing.
     */
    public void setUndoDate(Date undoDate) {
        final UndoManager undoManager = this.getUndoManager();
        if (this.undoDate != undoDate && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, this.undoDate));
            this.undoDate = undoDate;
        }

    }

    public boolean isModified() {
        return modified;
    }

    /**
     * modifiedDate is stamped with the current time whether the flag becomes true or false,
     * because the final setModifiedDate call runs unconditionally.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            this.modifiedDate = new Date();
        }
        setModifiedDate(new Date());
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Creates a wall between two existing points, with a fresh identifier and new side and slope
     * models. A null endPoint is replaced by a copy of startPoint, giving a zero-length wall that
     * isValid rejects until one end moves. In that case calculateInternals uses arc 0 and the unit
     * x vector. Both points get this wall attached before the geometry is computed.
     */
    public WallModel(PointModel startPoint, PointModel endPoint, boolean copy, UndoManager undoManager,
            WallsContainer wallsContainer) {
        this(undoManager);
        this.identifier = JsonUtils.createIdentifier();
        this.startPoint = startPoint;
        wallSideModel = new WallSideModel();
        wallSideModel.setWall(this);
        wallSlopeInfoModel = new WallSlopeModel(undoManager);

        startPoint.attachWall(this);
        if (endPoint == null) {
            endPoint = startPoint.copy();
        }
        this.endPoint = endPoint;
        endPoint.attachWall(this);

        this.wallsContainer = wallsContainer;
        calculateInternals();
    }

    /**
     * Used to turn the wall identifiers stored on a point into WallModel instances when finding
     * neighbours and their thicknesses.
     */
    private WallsContainer wallsContainer;

    private String identifier;

    private PointModel startPoint;

    private PointModel endPoint;

    /**
     * Midpoint of the two endpoints; setCenterPoint mutates this object in place before moving the
     * endpoints.
     */
    private CGPoint centerPoint;

    /**
     * Vector from the start position to the end position; its perpendicular, scaled to half the
     * thickness, gives the corner offsets.
     */
    private CGVector wallVector;

    /**
     * wallVector divided by wallLength, or (1,0) for a zero-length wall; used as the direction of
     * this wall's side lines in the corner intersections.
     */
    private CGVector normalizedVector;

    /**
     * Scratch rectangle reused by the thumbnail drawing methods, which overwrite it for every
     * object drawn.
     */
    private RectF rect;

    private boolean circular;

    private double wallLength;

    private double thickness;

    /**
     * Measured side lengths; 0 means no measurement, so the locks and the bracket checks only
     * apply when the value is positive.
     */
    private double measureLength1;

    private double measureHeight1;

    private double measureLength2;

    private double measureHeight2;

    private double suspendedHeightTop1;

    private double suspendedHeightTop2;

    private double suspendedHeightBottom1;

    private double suspendedHeightBottom2;

    private double measureStartArc;

    private double measureEndArc;

    private boolean measureLock1;

    private boolean measureLock2;

    /**
     * Direction of the wall in radians, as returned by ArcFromVector for wallVector.
     */
    private double wallArc;

    /**
     * wallArc moved by π when needed so that, for arcs in [0, 2π), it falls in [0, π/2) or [3π/2,
     * 2π); orientedVector reverses the wall vector exactly when this differs from wallArc.
     */
    private double orientedArc;

    private boolean selected;

    private boolean connected;

    // wall path attributes

    private double startArc;

    private double endArc;

    private final Path fillPath;

    private final Path strokePath;

    /**
     * Corner points of the wall outline: ps1 and pe1 lie on the side where the perpendicular
     * offset is added, ps2 and pe2 on the side where it is subtracted. invalidateCorners sets them
     * to square corners, and calculatePath replaces them with mitred ones.
     */
    private CGPoint ps1;

    private CGPoint ps2;

    private CGPoint pe1;

    private CGPoint pe2;

    private int color;

    // endregion

    private final HashMap<Integer, DistanceMeasurement> measureMeasurements = new HashMap<>();

    // region wall objects

    /**
     * all objects on the lines of the wall
     */
    private final ArrayList<ObjectModel> allWallObjects;

    // endregion

    public String getWallTextureImageName1() {
        return wallTextureImageName1;
    }

    public String getWallTextureImageName2() {
        return wallTextureImageName2;
    }

    /**
     * The old name is compared by reference, so an equal but distinct string still registers an
     * undo entry. The undo entry is prepared with the previous name inside its own undo group;
     * when executed it calls this method again, which registers the reverse step.
     */
    public void setWallTextureImageNameForSide1(String wallTextureImageNameSide1) {
        if (this.wallTextureImageName1 == wallTextureImageNameSide1) {
            return;
        }
        getUndoManager().beginUndoGrouping();

        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager()
                    .prepareWithInvocationTarget(new UndoEntry(this, "Set imageNameSide1", UndoEntry.setWallTextureForSide1, this.wallTextureImageName1));
        }
        getUndoManager().endUndoGrouping();
        this.wallTextureImageName1 = wallTextureImageNameSide1;
    }

    public boolean isWallDrag() {
        return isWallDrag;
    }

    public void setWallDrag(boolean wallDrag) {
        isWallDrag = wallDrag;
    }

    /**
     * Used while loading from JSON so that no undo entry is created.
     */
    private void setWallTextureImageNameForSide1WithoutUndo(String wallTextureImageNameSide1) {
        this.wallTextureImageName1 = wallTextureImageNameSide1;
    }

    public void setWallTextureImageNameForSide2(String wallTextureImageNameSide2) {
        if (this.wallTextureImageName2 == wallTextureImageNameSide2) {
            return;
        }
        getUndoManager().beginUndoGrouping();

        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager()
                    .prepareWithInvocationTarget(new UndoEntry(this, "Set imageNameSide2", UndoEntry.setWallTextureForSide2, this.wallTextureImageName2));
        }
        getUndoManager().endUndoGrouping();
        this.wallTextureImageName2 = wallTextureImageNameSide2;
    }

    private void setWallTextureImageNameForSide2WithoutUndo(String wallTextureImageNameSide2) {
        this.wallTextureImageName2 = wallTextureImageNameSide2;
    }

    public WallSideModel getWallSideModel() {
        return wallSideModel;
    }

    public void setWallSideModel(WallSideModel wallSideModel) {
        this.wallSideModel = wallSideModel;
    }

    /**
     * Never returns null; a missing name comes back as an empty string.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getThumbImage() {
        return thumbImage;
    }

    /**
     * Replaces the stored bitmap; the previous bitmap is only dropped from this field, not
     * recycled.
     */
    public void setThumbImage(Bitmap thumbImage) {
        if (this.thumbImage != null && this.thumbImage != thumbImage) {
            this.thumbImage = null;
        }
        this.thumbImage = thumbImage;
    }

    public CGPoint getContentOffset() {
        return contentOffset;
    }

    public void setContentOffset(CGPoint contentOffset) {
        this.contentOffset = contentOffset != null ? contentOffset.copy() : null;
    }

    /**
     * Adds the side-one face (ps1 to pe1) as a single segment; the corner points must already be
     * computed or this throws on null.
     */
    public void drawThumbnailToPathInterior(Path path) {

        path.moveTo(this.getPs1().x, this.getPs1().y);

        path.lineTo(this.getPe1().x, this.getPe1().y);
    }

    /**
     * Delegates to the list helper in BasePlanModel, which returns the list to keep; the result is
     * assigned back because the helper may return a different list.
     */
    @Override
    public void addNote(NoteModel noteModel) {
        final UndoManager undoManager = this.getUndoManager();
        this.allNotes = addNote(this.allNotes, noteModel, undoManager, this);
    }

    /**
     * Same pattern as addNote, using the base helper for notes that have no content yet.
     */
    public void saveEmptyNote(NoteModel noteModel) {
        final UndoManager undoManager = this.getUndoManager();
        this.allNotes = saveEmptyNote(this.allNotes, noteModel, undoManager, this);
    }

    /**
     * Adding an object already in the list is a no-op. Otherwise a removeObject entry is
     * registered first, so undo takes the object out again.
     */
    public void addObject(ObjectModel objectModel) {
        if (allWallObjects.contains(objectModel)) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Add object", UndoEntry.removeObject, objectModel));
        }

        allWallObjects.add(objectModel);
    }

    /**
     * Returns the direction of the wall as seen leaving the given point. At the start point that
     * is wallArc; at any other point the direction is reversed by π while staying in [0, 2π). For
     * example 0.5 becomes 3.64 and 4.0 becomes 0.86.
     */
    private double arcFromPoint(PointModel point) {
        if (point == startPoint) {
            return wallArc;
        }
        return wallArc + ((wallArc >= Math.PI) ? -Math.PI : Math.PI);
    }

    public void attachWallToPoints() {
        startPoint.attachWall(this);
        endPoint.attachWall(this);
    }

    /**
     * Builds the fill and stroke outlines. The two neighbouring walls at each endpoint are found
     * by angle. This wall's side lines are intersected with the neighbours' side lines to get
     * mitred corners. Any corner that lands more than 1000 units beyond the wall's ends is
     * rejected and replaced by the plain square corner. It reads the neighbours' current corner
     * points, so their corners must already be set.
     */
    public void calculatePath() {

        // Paths are emptied first so an invalid wall ends up with empty paths; drawWallFillPath
        // treats an empty fill path as a cue to run this method again.
        fillPath.rewind();
        strokePath.rewind();

        if (!isValid()) {
            return;
        }

        // For each end, index 0 is the neighbour with the smallest angle difference from this wall
        // and index 1 the one with the largest; both are null when no other wall shares the point.
        final WallModel[] startMinMaxWalls = getMinMaxWallsFromPoint(startPoint);
        final WallModel ws1 = startMinMaxWalls[0];
        final WallModel ws2 = startMinMaxWalls[1];

        final WallModel[] endMinMaxWalls = getMinMaxWallsFromPoint(endPoint);
        final WallModel we1 = endMinMaxWalls[0];
        final WallModel we2 = endMinMaxWalls[1];

        // vi is the perpendicular offset of half the thickness; longVi is the wall direction
        // stretched to 1000 units, used to mark limits beyond each end.
        final float halfThickness = (float) (thickness / 2);
        final CGVector vi = CGVectorCrossProduct(wallVector);
        CGVectorWithLength(vi, halfThickness);

        final CGVector longVi = wallVector.copy();
        CGVectorWithLength(longVi, 1000);

        // p01/p00 are the square corners at the start and p10/p11 those at the end. p03/p02 lie
        // 1000 units before the start and p12/p13 1000 units after the end. The segments p03–p02
        // and p12–p13 therefore form two parallel cross lines bounding the area where a mitred
        // corner is accepted.
        final CGPoint p01 = CGPointFromPointAndVector(startPoint.getPosition(), vi);
        final CGPoint p00 = CGPointFromPointSubVector(startPoint.getPosition(), vi);
        final CGPoint p03 = CGPointFromPointSubVector(p01, longVi);
        final CGPoint p02 = CGPointFromPointSubVector(p00, longVi);

        final CGPoint p10 = CGPointFromPointAndVector(endPoint.getPosition(), vi);
        final CGPoint p11 = CGPointFromPointSubVector(endPoint.getPosition(), vi);
        final CGPoint p12 = CGPointFromPointAndVector(p10, longVi);
        final CGPoint p13 = CGPointFromPointAndVector(p11, longVi);

        boolean startOk = true;
        boolean endOK = true;

        // x positions of the start and end lines, used when these lines are vertical
        double startX = 0;
        // A vertical cross line has no slope-intercept form, so its x value is kept here for the
        // x-range test used instead. For example, a horizontal wall from (0,0) to (2000,0) gives
        // startX -1000 and endX 3000.
        if (p02.x - p03.x == 0)
            startX = p03.x;

        double endX = 0;
        if (p13.x - p12.x == 0)
            endX = p12.x;

        // Slope-intercept forms of the two cross lines, handed to
        // calculatePointBetweenParallelLines when neither line is vertical.
        CGPoint linePs = MathUtils.getSlopeInterceptFromPoints(p03, p02);
        CGPoint linePe = MathUtils.getSlopeInterceptFromPoints(p12, p13);

        // calculate start path
        if (ws1 != null && ws2 != null) {
            double startAngle1;
            final CGPoint p1;
            // The neighbour's corner at the shared point is taken according to how that neighbour
            // is oriented: ps1 or ps2 if it starts here, pe2 or pe1 if it ends here.
            if (startPoint == ws1.startPoint) {
                p1 = ws1.ps1;
            } else {
                p1 = ws1.pe2;
            }
            final CGPoint p2;
            if (startPoint == ws2.startPoint) {
                p2 = ws2.ps2;
            } else {
                p2 = ws2.pe1;
            }
            // The current ps1 and ps2 are used only as points on this wall's side lines, so the
            // intersection is the same whether they hold square or previously mitred corners. ps1
            // meets the larger-angle neighbour's side, and ps2 the smaller one's.
            ps1 = CGPointLineLineIntersection(ps1, normalizedVector, p2, ws2.normalizedVector);
            ps2 = CGPointLineLineIntersection(ps2, normalizedVector, p1, ws1.normalizedVector);

            // In the vertical case a corner passes only if its x lies in (min, max] of the two
            // cross-line x values. With the example above, x -50 passes and x -1500 fails, so the
            // square corner is used.
            if (p13.x - p12.x != 0 && p02.x - p03.x != 0)
                startOk = MathUtils.calculatePointBetweenParallelLines(ps1, ps2, linePs, linePe);
            else
                startOk = ps1.x <= Math.max(endX, startX) && ps1.x > Math.min(endX, startX) &&
                        ps2.x <= Math.max(endX, startX) && ps2.x > Math.min(endX, startX);

            // startArc is the angle from the larger-angle neighbour's outgoing direction to this
            // wall's arc, normalised to [0, 2π). For example, with wallArc 0 and a neighbour
            // starting here at π/2, it becomes 3π/2.
            startAngle1 = ws2.wallArc;

            // flip the other wall's arc if it does not start at this point
            if (startPoint != ws2.startPoint) {
                if (startAngle1 >= Math.PI) {
                    startAngle1 -= Math.PI;
                } else {
                    startAngle1 += Math.PI;
                }
            }

            this.startArc = this.wallArc - startAngle1;
            if (this.startArc < 0.0)
                this.startArc += 2 * Math.PI;
        }

        // calculate end path
        if (we1 != null && we2 != null) {
            // Same neighbour and corner selection as at the start, with ps1 paired to the
            // smaller-angle neighbour at this end.
            final CGPoint p1;
            if (endPoint == we1.startPoint) {
                p1 = we1.ps1;
            } else {
                p1 = we1.pe2;
            }

            final CGPoint p2;
            if (endPoint == we2.startPoint) {
                p2 = we2.ps2;
            } else {
                p2 = we2.pe1;
            }

            pe1 = CGPointLineLineIntersection(pe1, normalizedVector, p1, we1.normalizedVector);

            pe2 = CGPointLineLineIntersection(pe2, normalizedVector, p2, we2.normalizedVector);

            if (p13.x - p12.x != 0 && p02.x - p03.x != 0)
                endOK = MathUtils.calculatePointBetweenParallelLines(pe1, pe2, linePs, linePe);
            else
                endOK = pe1.x <= Math.max(endX, startX) && pe1.x > Math.min(endX, startX) &&
                        pe2.x <= Math.max(endX, startX) && pe2.x > Math.min(endX, startX);

            // The neighbour's arc is turned by π when that neighbour starts at this wall's end
            // point, and endArc is this wall's arc minus it, again normalised to [0, 2π).
            double endAngle1 = we2.wallArc;

            // flip the other wall's arc if it does not end at this point
            if (endPoint != we2.endPoint) {
                if (endAngle1 >= Math.PI) {
                    endAngle1 -= Math.PI;
                } else {
                    endAngle1 += Math.PI;
                }
            }

            endArc = wallArc - endAngle1;
            if (endArc < 0.0)
                endArc += 2 * Math.PI;
        }

        // fall back to the plain wall corners at the start point
        if (!startOk) {
            // A rejected start corner pair is replaced by the square corners, so an extreme mitre
            // at a very acute joint cannot stretch the outline far away.
            ps1 = p01;
            ps2 = p00;
        }

        // fall back to the plain wall corners at the end point
        if (!endOK) {
            pe1 = p10;
            pe2 = p11;
        }

        // The fill runs start → ps1 → pe1 → end → pe2 → ps2 and closes. Including the two
        // centre-line endpoints keeps the mitred corners on both sides inside one polygon.
        fillPath.moveTo(this.startPoint.getX(), this.startPoint.getY());
        fillPath.lineTo(ps1.x, ps1.y);
        fillPath.lineTo(pe1.x, pe1.y);
        fillPath.lineTo(this.endPoint.getX(), this.endPoint.getY());
        fillPath.lineTo(pe2.x, pe2.y);
        fillPath.lineTo(ps2.x, ps2.y);
        fillPath.close();

        // draw strokePath
        // ps1-->pe1, pe1-->pe2, pe2-->ps2, ps2-->ps1

        strokePath.moveTo(ps1.x, ps1.y);
        strokePath.lineTo(pe1.x, pe1.y);

        if (we1 == null)
            strokePath.lineTo(pe2.x, pe2.y);
        else
            strokePath.moveTo(pe2.x, pe2.y);

        strokePath.lineTo(ps2.x, ps2.y);

        if (ws1 == null)
            strokePath.lineTo(ps1.x, ps1.y);

    }

    @Override
    public int compareTo(WallModel another) {
        int zOrder1 = this.getZOrder();
        int zOrder2 = another.getZOrder();
        return zOrder1 < zOrder2 ? -1 : (zOrder1 == zOrder2 ? 0 : 1);
    }

    /**
     * Creates a new wall from the given point to this wall's end point and copies colour and
     * thickness with undo registration switched off. This wall's own end point is not changed
     * here; the caller has to shorten it. Because thickness is assigned as a field after
     * construction, the new wall's corners stay as computed with the default thickness until its
     * geometry is recomputed.
     */
    public WallModel createSplitWallAtPoint(PointModel point) {
        WallModel wall = new WallModel(point, this.endPoint, false, this.undoManager, this.wallsContainer);
        this.undoManager.disableUndoRegistration();
        wall.color = this.color;
        wall.thickness = this.thickness;
        this.undoManager.enableUndoRegistration();
        return wall;
    }

    /**
     * Counterpart of attachWallToPoints; both endpoints drop this wall.
     */
    public void detachWallFromPoints() {
        this.startPoint.detachWall(this);
        this.endPoint.detachWall(this);
    }

    /**
     * Adds the centre line only, start to end, with no thickness.
     */
    public void drawThumbnailToPath(Path path) {

        path.moveTo(this.startPoint.getX(), this.startPoint.getY());

        path.lineTo(this.endPoint.getX(), this.endPoint.getY());
    }

    @Override
    public CGPoint positionFromNote(NoteModel noteModel) {
        return null;
    }

    /**
     * Adds the side-two face (ps2 to pe2) as a single segment.
     */
    public void drawThumbnailToPathExterior(Path path) {

        path.moveTo(this.getPs2().x, this.getPs2().y);

        path.lineTo(this.getPe2().x, this.getPe2().y);
    }

    /**
     * Appends the cached outlines to the caller's paths, computing them first when the fill cache
     * is empty. Passing null for either path skips it, and an invalid wall adds nothing.
     */
    public void drawWallFillPath(Path fillPath, Path strokePath) {

        if (!isValid()) {
            return;
        }

        if (this.fillPath.isEmpty()) {
            calculatePath();
        }

        if (fillPath != null) {
            fillPath.addPath(this.fillPath);
        }

        if (strokePath != null) {
            strokePath.addPath(this.strokePath);
        }
    }

    /**
     * Replaces every endpoint equal to oldPoint within one undo group, so a wall whose two ends
     * are both oldPoint gets both replaced by one undoable step. A null newPoint is ignored.
     */
    public void exchangeAllPoints(PointModel oldPoint, PointModel newPoint) {

        if (oldPoint == newPoint) {
            return;
        }

        if (newPoint == null) {
            return;
        }

        undoManager.beginUndoGrouping();

        if (this.startPoint == oldPoint) {
            this.setStartPoint(newPoint);
        }
        if (this.endPoint == oldPoint) {
            this.setEndPoint(newPoint);
        }

        undoManager.endUndoGrouping();
    }

    /**
     * Compares distances to both endpoints; a tie returns the start point.
     */
    public PointModel findNearestPoint(CGPoint point) {
        return (this.startPoint.distanceToPosition(point) <= this.endPoint.distanceToPosition(point)) ? this.startPoint
                : this.endPoint;
    }

    /**
     * Returns the internal list itself, so changes made by callers bypass the undo registration of
     * addObject and removeObject.
     */
    public List<ObjectModel> getAllObjects() {
        return allWallObjects;
    }

    public List<NoteTodoModel> getAllOpenTodos() {
        final List<NoteTodoModel> list = new ArrayList<>();
        for (NoteModel note : allNotes) {
            list.addAll(note.getAllOpenTodos());
        }
        return list;
    }

    public List<NoteTodoModel> getAllTodos() {
        final List<NoteTodoModel> list = new ArrayList<>();
        for (NoteModel note : allNotes) {
            // only evaluate note type todo
            if (note.getNoteType() == NoteType.Todos) {
                list.addAll(note.getTodos());
            }
        }
        return list;
    }

    public List<ObjectModel> getAllWallObjects() {
        return allWallObjects;
    }

    public CGPoint getCenterPoint() {
        return centerPoint;
    }

    private double getDistanceFromPoint(CGPoint point) {
        return getDistanceFromPoint(point.x, point.y);
    }

    /**
     * Measures the distance from (x, y) to the wall. sqrt(d² − ds²) with d the perpendicular
     * distance and ds the distance to an endpoint is how far along the line the foot lies from
     * that endpoint. If it exceeds wallLength from either end, the foot lies past the opposite end
     * and the nearer endpoint distance is returned. Otherwise the result is the perpendicular
     * distance minus half the thickness, which is negative inside the wall. Example: wall
     * (0,0)–(1000,0) with thickness 200 and point (500,60) gives 60 − 100 = −40; point (1300,0)
     * gives min(1300,300) = 300.
     */
    public double getDistanceFromPoint(float x, float y) {

        // Because we usually asks, if a point touches the wall - we take the
        // thickness into account
        final double distance = Math
                .abs(DistanceBetweenPointAndLine(x, y, this.startPoint.getPosition(), this.endPoint.getPosition()));

        final double distanceStart = this.startPoint.distanceToPosition(x, y);

        // Rounding can make the value under the root slightly negative, giving NaN; a NaN
        // comparison is false, so the method then falls through to the next check.
        if (Math.sqrt((distanceStart * distanceStart) - (distance * distance)) > this.wallLength) {
            return Math.min(distanceStart, this.endPoint.distanceToPosition(x, y));
        }

        final double distanceEnd = this.endPoint.distanceToPosition(x, y);
        if (Math.sqrt((distanceEnd * distanceEnd) - (distance * distance)) > this.wallLength) {
            return Math.min(distanceEnd, distanceStart);
        }

        return distance - this.thickness / 2.0;
    }

    public double getEndArc() {
        return this.endArc;
    }

    public PointModel getEndPoint() {
        return this.endPoint;
    }

    public CGPoint getEndPosition() {
        return this.endPoint.getPosition();
    }

    /**
     * Vector from the centre to the end point, i.e. half of wallVector; getStartVector gives the
     * opposite half.
     */
    public CGVector getEndVector() {
        return new CGVector(centerPoint, this.endPoint.getPosition());
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getMeasureEndArc() {
        return measureEndArc;
    }

    public double getMeasureHeight1() {
        return measureHeight1;
    }

    public double getMeasureHeight2() {
        return measureHeight2;
    }

    public double getMeasureLength1() {
        return measureLength1;
    }

    public double getMeasureLength2() {
        return measureLength2;
    }

    public double getMeasureStartArc() {
        return measureStartArc;
    }

    public double getSuspendedHeightTop2() {
        return suspendedHeightTop2;
    }

    public double getSuspendedHeightBottom1() {
        return suspendedHeightBottom1;
    }

    public double getSuspendedHeightBottom2() {
        return suspendedHeightBottom2;
    }

    public double getSuspendedHeightTop1() {
        return suspendedHeightTop1;
    }

    /**
     * Finds, among the other walls at a point, the ones whose outgoing direction makes the
     * smallest and the largest angle to this wall's own outgoing direction. Differences are
     * brought into [0, 2π). Because the tests use <= and >=, ties go to the later wall in the
     * list. Example: this wall at 0 and others at π/2 and 3π/2 gives min = the π/2 wall and max =
     * the 3π/2 wall. With a single neighbour both entries are that neighbour.
     */
    private WallModel[] getMinMaxWallsFromPoint(PointModel point) {
        final double localarc = arcFromPoint(point);
        double minarc = 2 * Math.PI;
        double maxarc = 0;
        WallModel w1 = null; // min
        WallModel w2 = null; // max
        double diff;

        final List<WallModel> walls = getWallsAtPoint(point);
        for (WallModel wall : walls) {

            final double arc = wall.arcFromPoint(point);

            diff = arc - localarc;
            if (diff < 0) // fix bad calculated angles
                diff += 2 * Math.PI;

            // The smallest difference
            if (diff <= minarc) {
                minarc = diff;
                w1 = wall;
            }

            // The biggest difference
            if (diff >= maxarc) {
                maxarc = diff;
                w2 = wall;
            }
        }

        // If there is only one wall, then w1 is equal w2.
        // If there is no wall, w1 and w2 are still null

        return new WallModel[]{w1, w2};
    }

    public CGVector getNormalizedVector() {
        return this.normalizedVector;
    }

    public double getOrientedArc() {
        return this.orientedArc;
    }

    public PointModel getOtherPoint(PointModel one) {
        return (one == startPoint) ? this.endPoint : this.startPoint;
    }

    public CGPoint getPe1() {
        return pe1;
    }

    public CGPoint getPe2() {
        return pe2;
    }

    public CGPoint getPs1() {
        return ps1;
    }

    public CGPoint getPs2() {
        return ps2;
    }

    /**
     * Returns null when the point lists at most one wall identifier, and the sole neighbour when
     * exactly one other wall resolves. Otherwise it returns the wall with the largest angle
     * difference, computed as in getMinMaxWallsFromPoint. If none of the other identifiers
     * resolve, the loop never runs and the result is null.
     */
    public WallModel getRightmostWallFromPoint(PointModel point) {

        if (point.getWallIdentifiers().size() <= 1) {
            return null;
        }

        List<WallModel> allWalls = getWallsAtPoint(point);

        if (allWalls.size() == 1) {
            return allWalls.iterator().next();
        }

        final double localArc = arcFromPoint(point);
        WallModel w = null;
        double maxArc = 0;

        for (WallModel wall : allWalls) {

            double diff = wall.arcFromPoint(point) - localArc;
            if (diff < 0) // fix bad calculated angles
                diff += 2 * Math.PI;

            if (diff >= maxArc) {
                maxArc = diff;
                w = wall;
            }
        }
        return w;
    }

    public double getStartArc() {
        return this.startArc;
    }

    public PointModel getStartPoint() {
        return this.startPoint;
    }

    public CGPoint getStartPosition() {
        return this.startPoint.getPosition();
    }

    public CGVector getStartVector() {
        return new CGVector(this.centerPoint, this.startPoint.getPosition());
    }

    /**
     * A manager created here is subscribed to this wall's notifications. A manager passed in
     * through a constructor or setUndoManager is stored as is, without subscribing.
     */
    @Override
    public UndoManager getUndoManager() {
        if (this.undoManager == null) {
            this.undoManager = new UndoManager();
            this.undoManager.registerWillCloseUndoGroupNotification(this);
            this.undoManager.registerUndoStackChangedNotification(this);
        }

        return this.undoManager;
    }

    public UndoManager getNoteUndoManager() {
        if (noteUndoManager == null) {
            noteUndoManager = new UndoManager();
            noteUndoManager.registerWillCloseUndoGroupNotification(this);
            noteUndoManager.registerUndoStackChangedNotification(this);
        }
        return noteUndoManager;
    }

    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    @Override
    public void undoManagerWillCloseUndoGroupNotification() {
        final UndoManager undoManager = this.getUndoManager();
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set Undo date", UndoEntry.setUndoDate, this.undoDate));
            this.undoDate = new Date();
        }
    }

    public double getWallArc() {
        return wallArc;
    }

    public int getWallColor() {
        return this.color;
    }

    public double getWallLength() {
        return wallLength;
    }

    /**
     * Resolves every identifier on the point except this wall's own through wallsContainer,
     * skipping any that are not found. wallsContainer must be set whenever the point lists other
     * walls.
     */
    private List<WallModel> getWallsAtPoint(PointModel point) {
        final ArrayList<WallModel> allWalls = new ArrayList<>();

        for (String wallIdentifier : point.getWallIdentifiers()) {
            if (wallIdentifier.equals(this.identifier)) {
                continue;
            }
            final WallModel wall = this.wallsContainer.getWallWithIdentifier(wallIdentifier);
            if (wall != null) {
                allWalls.add(wall);
            }
        }

        return allWalls;
    }

    /**
     * Returns 0 when no other wall is attached to the point.
     */
    public double getMaxWallThicknessOfWallsFromPoint(PointModel point) {
        double maxThickness = 0.f;
        for (String wallIdentifier : point.getWallIdentifiers()) {
            if (wallIdentifier.equals(this.identifier)) {
                continue;
            }
            final WallModel wall = this.wallsContainer.getWallWithIdentifier(wallIdentifier);
            if (wall != null && wall.getWallThickness() > maxThickness) {
                maxThickness = wall.getWallThickness();
            }
        }

        return maxThickness;
    }

    /**
     * Returns the midpoint of the chosen face, ps1–pe1 for First and ps2–pe2 for Second; any other
     * selection returns the wall's centre point.
     */
    public CGPoint getWallSideCenter(WallSideSelection wallSide) {

        CGPoint p1 = centerPoint;
        CGPoint p2 = centerPoint;

        if (wallSide == WallSideSelection.First) {
            p1 = this.ps1;
            p2 = this.pe1;
        } else if (wallSide == WallSideSelection.Second) {
            p1 = this.ps2;
            p2 = this.pe2;
        } else {
            return centerPoint;
        }

        return CGPointCenter(p1, p2);
    }

    /**
     * Measures how far a face corner sticks out beyond the wall end along the wall direction. The
     * Matrix applies the translation first, moving the reference endpoint to the origin, then the
     * rotation, so the wall lies on the x axis. With wallArc 0, end (1000,0) and pe1 (1050,20),
     * the 180° turn maps the corner to (−50,−20), giving 50. Side Two does the same with ps2
     * against the start point and no extra half turn.
     */
    public double getWallSideLeftOffset(WallSideSelection wallSide) {

        if (wallSide == WallSideSelection.First) {
            Matrix tr = new Matrix();
            tr.preRotate((float) Math.toDegrees(-this.wallArc + Math.PI));
            tr.preTranslate(-this.getEndPoint().getX(), -this.getEndPoint().getY());
            float[] distArray = new float[2];
            distArray[0] = pe1.x;
            distArray[1] = pe1.y;
            tr.mapPoints(distArray);

            return -distArray[0];
        } else if (wallSide == WallSideSelection.Second) {
            Matrix tr2 = new Matrix();
            tr2.preRotate((float) Math.toDegrees(-this.wallArc));
            tr2.preTranslate(-this.getStartPoint().getX(), -this.getStartPoint().getY());
            float[] distArray2 = new float[2];
            distArray2[0] = ps2.x;
            distArray2[1] = ps2.y;
            tr2.mapPoints(distArray2);
            return -distArray2[0];
        }
        return 0.0;
    }

    /**
     * Length of the chosen face between its corners, which differs from wallLength once corners
     * are mitred; any other selection returns wallLength.
     */
    public double getWallSideLength(WallSideSelection wallSide) {
        CGPoint p1 = centerPoint;
        CGPoint p2 = centerPoint;

        if (wallSide == WallSideSelection.First) {
            p1 = this.ps1;
            p2 = this.pe1;
        } else if (wallSide == WallSideSelection.Second) {
            p1 = this.ps2;
            p2 = this.pe2;
        } else {
            return wallLength;
        }

        return DistanceBetweenPoints(p1, p2);
    }

    /**
     * Mirror of getWallSideLeftOffset: side First measures ps1 from the start point, side Second
     * measures pe2 from the end point with the extra half turn.
     */
    public double getWallSideRightOffset(WallSideSelection wallSide) {

        if (wallSide == WallSideSelection.First) {
            Matrix tr = new Matrix();
            tr.preRotate((float) Math.toDegrees(-this.wallArc));
            tr.preTranslate(-this.getStartPoint().getX(), -this.getStartPoint().getY());
            float[] distArray = new float[2];
            distArray[0] = ps1.x;
            distArray[1] = ps1.y;
            tr.mapPoints(distArray);
            return -distArray[0];
        } else if (wallSide == WallSideSelection.Second) {
            Matrix tr2 = new Matrix();
            tr2.preRotate((float) Math.toDegrees(-this.wallArc + Math.PI));
            tr2.preTranslate(-this.getEndPoint().getX(), -this.getEndPoint().getY());
            float[] distArray2 = new float[2];
            distArray2[0] = pe2.x;
            distArray2[1] = pe2.y;
            tr2.mapPoints(distArray2);
            return -distArray2[0];
        }
        return 0.0;
    }

    public double getWallThickness() {
        return thickness;
    }

    public CGVector getWallVector() {
        return wallVector;
    }

    /**
     * True as soon as one note is assigned to the given side.
     */
    public boolean hasNotesOnWallSide(WallSideSelection side) {
        for (NoteModel note : allNotes) {
            if (note.getWallSide() == side) {
                return true;
            }
        }

        return false;
    }

    /**
     * Energy objects only count on their own side, while every other object type counts for both
     * sides. For example, a single window makes this true for First and Second alike.
     */
    public boolean hasObjectsOnWallSide(WallSideSelection side) {
        for (ObjectModel object : allWallObjects) {
            if (object.getObjectType() == ObjectType.Energy && object.getWallSide() != side) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the first object whose rectangle from breakThroughRectForObject lies within
     * maxThickness of the point; the list order decides between overlapping candidates.
     */
    public ObjectModel hitBreakThroughTest(CGPoint point, float maxThickness) {

        ObjectModel resultObject = null;

        for (ObjectModel object : this.allWallObjects) {
            final RectF breakThroughRect = breakThroughRectForObject(object);

            float distanceFromPoint = (float) distanceBetweenRectAndPoint(breakThroughRect, point);

            if (distanceFromPoint <= maxThickness) {
                resultObject = object;
                break;
            }
        }

        return resultObject;
    }

    /**
     * For breakthrough objects this builds a box that spans the wall thickness plus a margin of 10
     * on each side, and the object width along the wall. It is centred leftReferenceToWall units
     * back from leftOrBottomMostPoint. Example for a vertical wall at x 300 with thickness 200,
     * reference point y 2000, reference 500 and width 800: centre y 1500, box at (190, 1100), size
     * 220 × 800. Every non-vertical wall is laid out as if horizontal, using the start point's y.
     */
    public RectF breakThroughRectForObject(ObjectModel object) {

        final RectF breakThroughRect = new RectF();

        if (object.getObjectType() != ObjectType.Breakthrough) {
            return breakThroughRect;
        }

        final PointModel sortedPoint = leftOrBottomMostPoint();

        final float margin = 10;

        // Wall is vertical
        if (isWallVertical()) {
            final float centerY = sortedPoint.getY() - object.getLeftReferenceToWall();
            final CGPoint objectCenter = CGPoint.Make(this.getStartPoint().getX(), centerY);
            breakThroughRect.set(CGRectMake(
                    objectCenter.x - (this.getWallThickness() / 2.0) - margin,
                    objectCenter.y - (object.getSize().getWidth() / 2.0),
                    this.getWallThickness() + 2 * margin, object.getSize().getWidth()));
        } else {
            final float centerX = sortedPoint.getX() - object.getLeftReferenceToWall();
            final CGPoint objectCenter = CGPoint.Make(centerX, this.getStartPoint().getY());
            breakThroughRect.set(CGRectMake(objectCenter.x - (object.getSize().getWidth() / 2.0),
                    objectCenter.y - (this.getWallThickness() / 2.0) - margin, object.getSize().getWidth(),
                    this.getWallThickness() + 2 * margin));
        }

        return breakThroughRect;
    }

    /**
     * Compares rounded coordinates, so the x values must round to the same integer and the y
     * values to different ones; a zero-length wall is never vertical.
     */
    public boolean isWallVertical() {
        return isValid() && Math.round(this.getStartPoint().getX()) == Math.round(this.getEndPoint().getX())
                && Math.round(this.getStartPoint().getY()) != Math.round(this.getEndPoint().getY());
    }

    public boolean isWallHorizontal() {
        return isValid() && Math.round(this.getStartPoint().getX()) != Math.round(this.getEndPoint().getX())
                && Math.round(this.getStartPoint().getY()) == Math.round(this.getEndPoint().getY());
    }

    /**
     * Returns the endpoint with the larger x for a horizontal wall and the one with the larger y
     * otherwise; ties return the end point.
     */
    public PointModel leftOrBottomMostPoint() {

        PointModel sortedPoint;
        if (isWallHorizontal()) {
            sortedPoint = this.getStartPoint().getX() > this.getEndPoint().getX() ? this.getStartPoint()
                    : this.getEndPoint();
        } else {
            sortedPoint = this.getStartPoint().getY() > this.getEndPoint().getY() ? this.getStartPoint()
                    : this.getEndPoint();
        }

        return sortedPoint;
    }

    /**
     * Asks each object in list order to hit-test itself and returns the first match, or null.
     */
    public ObjectModel hitObjectTest(CGPoint point, float maxThickness) {
        for (ObjectModel object : this.allWallObjects) {
            if (object.hitTest(point, maxThickness)) {
                return object;
            }
        }
        return null;
    }

    /**
     * @param point the tap point
     * @return which part was hit
     */
    public WallTouchPos hitTest(CGPoint point, float maxThickness, boolean justWall) {
        // check first endpoint, then starting point
        // then check the wall itself

        float dx = this.endPoint.getX() - point.x;
        // The end point is tested before the start, so on a wall shorter than the touch radius
        // both ends are in reach and End wins. Squared distances avoid a square root.
        float dy = this.endPoint.getY() - point.y;
        if (dx * dx + dy * dy <= (maxThickness * maxThickness)) {
            return WallTouchPos.End;
        }

        dx = this.startPoint.getX() - point.x;
        dy = this.startPoint.getY() - point.y;
        if (dx * dx + dy * dy <= (maxThickness * maxThickness)) {
            return WallTouchPos.Start;
        }

        // With justWall set only the endpoints can be hit; otherwise the wall body counts when
        // getDistanceFromPoint, which is negative inside the wall, is within maxThickness.
        if (!justWall) {
            double distance = this.getDistanceFromPoint(point);

            if (distance <= maxThickness) {
                return WallTouchPos.Wall;
            }
        }

        return WallTouchPos.None;
    }

    /**
     * Resets the corners to plain square corners half the thickness to each side of the endpoints
     * and zeroes the joint arcs. It also empties both paths, so the next drawWallFillPath runs
     * calculatePath and mitres again. For a horizontal wall of thickness 200 the corners sit 100
     * above and below each end.
     */
    public void invalidateCorners() {

        this.fillPath.rewind();
        this.strokePath.rewind();

        final float halfThickness = (float) (this.thickness / 2);
        final CGVector vi = CGVectorCrossProduct(this.wallVector);
        CGVectorWithLength(vi, halfThickness);

        ps1 = CGPointFromPointAndVector(this.startPoint.getPosition(), vi);
        ps2 = CGPointFromPointSubVector(this.startPoint.getPosition(), vi);

        pe1 = CGPointFromPointAndVector(this.endPoint.getPosition(), vi);
        pe2 = CGPointFromPointSubVector(this.endPoint.getPosition(), vi);

        endArc = 0.0;
        startArc = 0.0;
    }

    /**
     * True when the wall is within 1 unit of an axis, or when dx² and dy² differ by less than 1,
     * i.e. an almost exact diagonal. dx 300 with dy 300 passes, but dy 301 gives |90000 − 90601| =
     * 601 and fails.
     */
    public boolean isAligned() {
        float dx = Math.abs(this.startPoint.getX() - this.endPoint.getX());
        float dy = Math.abs(this.startPoint.getY() - this.endPoint.getY());

        boolean is90Degrees = dx < 1.0f || dy < 1.0f;
        return !is90Degrees ? Math.abs((dx * dx) - (dy * dy)) < 1.0f : is90Degrees;
    }

    /**
     * Tests only that the y difference is under 1 unit.
     */
    public boolean isAlignedVertical() {
        return Math.abs(this.startPoint.getY() - this.endPoint.getY()) < 1.0f;
    }

    /**
     * Tests only that the x difference is under 1 unit.
     */
    public boolean isAlignedHorizontal() {
        return Math.abs(this.startPoint.getX() - this.endPoint.getX()) < 1.0f;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Compares endpoint objects by identity, so two walls whose distinct points sit at the same
     * position are not connected; null gives false.
     */
    public boolean isConnectedWall(WallModel wall) {
        return !(wall == null || (this.startPoint != wall.startPoint && this.startPoint != wall.endPoint
                && this.endPoint != wall.startPoint && this.endPoint != wall.endPoint));
    }

    /**
     * A lock set without a positive measured length reports false, and toJSON omits it in that
     * case too.
     */
    public boolean isMeasureLock1() {
        return measureLength1 > 0 && measureLock1;
    }

    public boolean isMeasureLock2() {
        return measureLength2 > 0 && measureLock2;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Reports whether the measured side-one length is more than 1 unit off the drawn face ps1–pe1
     * and logs both values when it is. A zero measurement never shows brackets.
     */
    public boolean isShowBrackets1() {
        if (measureLength1 == 0.0) {
            return false;
        }

        final double actualLength = DistanceBetweenPoints(ps1, pe1);
        final boolean result = Math.abs(measureLength1 - actualLength) > 1;
        if (result) {
            Log.d("WallModel", String.format("showBrackets1: measure:%f - length:%f", measureLength1, actualLength));
        }

        return result;
    }

    public boolean isShowBrackets2() {
        if (measureLength2 == 0.0) {
            return false;
        }

        final double actualLength = DistanceBetweenPoints(ps2, pe2);
        final boolean result = Math.abs(measureLength2 - actualLength) > 1;
        if (result) {
            Log.d("WallModel", String.format("showBrackets2: measure:%f - length:%f", measureLength2, actualLength));
        }
        return result;
    }

    /**
     * A wall is valid only when its two endpoints sit at different positions, as tested by
     * CGPoint.equals.
     */
    public boolean isValid() {
        return !this.startPoint.getPosition().equals(this.endPoint.getPosition());
    }

    /**
     * Registration is disabled on this wall's manager around the add, so when both walls share a
     * manager only the moveNote entry below is recorded. That entry targets the destination wall
     * with this wall as destination, so undo moves the note back. The note is removed from this
     * wall last, after it is already in the destination's list.
     */
    public void moveNote(NoteModel note, WallModel toWall) {
        if (!this.allNotes.contains(note) || toWall == null) {
            return;
        }

        // Disable undo registration, because the following add noteModel will register too
        this.undoManager.disableUndoRegistration();
        toWall.addNote(note);
        this.undoManager.enableUndoRegistration();

        if (this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager
                    .prepareWithInvocationTarget(new UndoEntry(toWall, "Move note", UndoEntry.moveNote, note, this));
        }

        this.allNotes.remove(note);
    }

    /**
     * Follows the same steps as moveNote. Only breakthrough objects have their stored wall
     * identifier rewritten to the destination; undo runs the same branch again, which restores it.
     */
    public void moveObject(ObjectModel object, WallModel toWall) {
        if (!this.allWallObjects.contains(object) || toWall == null) {
            return;
        }

        // Disable undo registration, because the following add object will register too
        this.undoManager.disableUndoRegistration();
        toWall.addObject(object);
        this.undoManager.enableUndoRegistration();

        if (object.getObjectType() == ObjectType.Breakthrough) {
            object.setWallIdentifier(toWall.getIdentifier());
        }

        if (this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager
                    .prepareWithInvocationTarget(
                            new UndoEntry(toWall, "Move object", UndoEntry.moveObject, object, this));
        }

        this.allWallObjects.remove(object);
    }

    public NoteModel noteWithIdentifier(String noteIdentifier) {
        for (NoteModel note : allNotes) {
            if (note.getIdentifier().equals(noteIdentifier)) {
                return note;
            }
        }
        return null;
    }

    /**
     * Called when a neighbour at one of the endpoints changed thickness; resetting the corners
     * forces the next draw to mitre against the new neighbour outline.
     */
    @Override
    public void onInvalidateCorners(PointModel point) {
        invalidateCorners();
    }

    /**
     * Recomputes all derived geometry whenever either endpoint moves.
     */
    @Override
    public void onPositionChanged(PointModel point) {
        calculateInternals();
    }

    /**
     * Returns a copy of wallVector, reversed when orientedArc was shifted from wallArc, i.e. for
     * arcs in [π/2, 3π/2).
     */
    public CGVector orientedVector() {
        CGVector result = wallVector.copy();

        if (wallArc != orientedArc) {
            result.dx = -result.dx;
            result.dy = -result.dy;
        }

        return result;
    }

    public void removeNote(NoteModel noteModel) {
        final UndoManager undoManager = this.getUndoManager();
        this.allNotes = removeNote(this.allNotes, noteModel, undoManager, this);
    }

    public NoteModel hitNoteTest(CGPoint point, float maxThickness, WallSideSelection wallSide) {
        return hitNoteTest(this.allNotes, point, maxThickness, wallSide);
    }

    /**
     * Base helper variant that takes no undo manager.
     */
    public void removeTextNote(NoteModel noteModel) {
        this.allNotes = removeTextNote(this.allNotes, noteModel);
    }

    @Override
    public NoteModel hitNoteTest(CGPoint pt, float maxThickness) {
        // Uses the side currently selected on the side model.
        return hitNoteTest(pt, maxThickness, this.getWallSideModel().getWallSide());
    }

    @Override
    public NoteModel createNoteAtPosition(String identifier, CGPoint position, NoteType type) {
        // Note and text-box creation are delegated to the side model, which works in the
        // coordinates of the selected side.
        return wallSideModel.createNoteAtPosition(identifier, position, type);
    }

    @Override
    public NoteModel createTextBoxAtPosition(String identifier, CGPoint position, NoteType type) {
        return wallSideModel.createTextBoxAtPosition(identifier, position, type);
    }

    @Override
    public void addEmptyTextNote(NoteModel noteModel) {
        this.allNotes = addEmptyTextNote(this.allNotes, noteModel);
    }

    /**
     * Inverse of addObject: an unknown object is ignored, otherwise an addObject entry is
     * registered so undo puts it back.
     */
    public void removeObject(ObjectModel object) {
        if (!allWallObjects.contains(object)) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove object", UndoEntry.addObject, object));
        }

        allWallObjects.remove(object);
    }

    /**
     * Clears this wall's own flags and those of both endpoints.
     */
    public void resetFlags() {
        this.selected = false;
        this.connected = false;
        this.startPoint.resetFlags();
        this.endPoint.resetFlags();
    }

    public void setCenterPoint(CGPoint point) {
        setCenterPoint(point.x, point.y);
    }

    /**
     * Moves the wall so that its centre lands on (x, y) while keeping its length and direction.
     * Both points are placed with false passed to setPosition, and the position-changed
     * notifications are posted afterwards, once both points are in place. Example: start (0,0),
     * end (1000,0), new centre (600,100) gives half vector (500,0), start (100,100) and end
     * (1100,100). Everything runs inside one undo group named for the move.
     */
    public void setCenterPoint(float x, float y) {

        this.centerPoint.set(x, y);

        this.undoManager.beginUndoGrouping();

        // setup new startPoint and endPoint
        final float dx = (this.endPoint.getX() - this.startPoint.getX()) / 2;
        final float dy = (this.endPoint.getY() - this.startPoint.getY()) / 2;

        this.startPoint.setPosition(this.centerPoint.x - dx, this.centerPoint.y - dy, false);
        this.endPoint.setPosition(this.centerPoint.x + dx, this.centerPoint.y + dy, false);

        this.startPoint.postPositionChangedNotification();
        this.endPoint.postPositionChangedNotification();

        if (this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.setActionName("Move center point");
        }

        this.undoManager.endUndoGrouping();
    }

    /**
     * Applies the flag to the wall and both endpoints alike.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        this.startPoint.setConnected(connected);
        this.endPoint.setConnected(connected);
    }

    public void setDeleteFlag(boolean deleteFlag) {

    }

    @Override
    public void setPosition(CGPoint point, NoteModel noteModel) {

    }

    /**
     * set end point new.
     *
     * @param pt the new end point
     */
    public void setEndPoint(PointModel pt) {

        // Registers the old end point for undo, detaches it and attaches the new one before
        // recomputing geometry. The old point stays attached when it is also the start point,
        // since the wall still uses it there.
        if (this.endPoint == pt) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall endPoint", UndoEntry.setEndPoint, this.endPoint));
        }

        if (this.endPoint != this.startPoint) {
            this.endPoint.detachWall(this);
        }
        this.endPoint = pt;
        this.endPoint.attachWall(this);

        this.calculateInternals();
    }

    /**
     * Registers the old height and the measurement last stored for it. undoMeasurementValue is
     * given the new and old values under a key built from the wall identifier and side 1, and that
     * key is the same on every call. The new measurement is then stored under the same action
     * code, and notes on the current side are repositioned.
     */
    public void setMeasureHeight1(double measureHeight1, DistanceMeasurement measurement) {
        if (this.measureHeight1 == measureHeight1) {
            return;
        }

        if (this.getUndoManager().isUndoRegistrationEnabled()) {
            this.getUndoManager().prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measureHeight1", UndoEntry.setMeasureHeight1, this.measureHeight1,
                            this.measureMeasurements.get(UndoEntry.setMeasureHeight1)));

            // create a constant key
            final String key = this.getIdentifier() + "_SIDE_" + 1 + "_HEIGHT";
            this.undoManager.undoMeasurementValue(measurement, this.measureMeasurements.get(UndoEntry.setMeasureHeight1), measureHeight1,
                    this.measureHeight1, key);
        }
        this.measureHeight1 = measureHeight1;
        this.measureMeasurements.put(UndoEntry.setMeasureHeight1, measurement); // set latest measurement
        refreshNotePositions();
    }

    /**
     * Places every note on the current side at its stored xFromWall/yFromWall, with registration
     * disabled so the repositioning is not undoable on its own.
     */
    private void refreshNotePositions() {
        getUndoManager().disableUndoRegistration();
        if (getWallSideModel() != null && getWallSideModel().getWall() != null)
            for (NoteModel noteModel : getWallSideModel().getWall().getAllNotes()) {
                if (noteModel.getWallSide() == getWallSideModel().getWallSide()) {
                    getWallSideModel().setPositionWithoutRefreshingRelativePosition(
                            CGPoint.Make(noteModel.getxFromWall(), noteModel.getyFromWall()), noteModel);
                }
            }
        getUndoManager().enableUndoRegistration();
    }

    /**
     * Same steps as setMeasureHeight1 for side 2, with its own measurement slot and key.
     */
    public void setMeasureHeight2(double measureHeight2, DistanceMeasurement measurement) {
        if (this.measureHeight2 == measureHeight2) {
            return;
        }

        if (this.getUndoManager().isUndoRegistrationEnabled()) {
            this.getUndoManager().prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measureHeight2", UndoEntry.setMeasureHeight2, this.measureHeight2, this.measureMeasurements.get(UndoEntry.setMeasureHeight2)));

            // create a constant key
            final String key = this.getIdentifier() + "_SIDE_" + 2 + "_HEIGHT";
            this.undoManager.undoMeasurementValue(measurement, this.measureMeasurements.get(UndoEntry.setMeasureHeight2), measureHeight2,
                    this.measureHeight2, key);

        }
        this.measureHeight2 = measureHeight2;
        this.measureMeasurements.put(UndoEntry.setMeasureHeight2, measurement);
        refreshNotePositions();
    }

    /**
     * Sets both side lengths to the same value within one undo group, and a value of 0 or less
     * clears both locks. Two setWallLength entries are registered, one with each old length. When
     * executed, each entry writes its stored value into both lengths.
     */
    public void changeWallLength(double measureLength1, DistanceMeasurement measurement) {
        if (this.measureLength1 == measureLength1) {
            return;
        }

        this.getUndoManager().beginUndoGrouping();

        if (measureLength1 <= 0.0) {
            // if measureLength is 0 then also switch the lock off
            this.setMeasureLock1(false);
            this.setMeasureLock2(false);
        }

        if (this.getUndoManager().isUndoRegistrationEnabled()) {
            this.getUndoManager()
                    .prepareWithInvocationTarget(
                            new UndoEntry(this, "Set measureLength1", UndoEntry.setWallLength, this.measureLength1, this.measureMeasurements.get(UndoEntry.setMeasureLength1)));

            // create a constant key
            final String key = this.getIdentifier() + "_WALL_SIDE" + 1 + "_LENGTH";
            this.undoManager.undoMeasurementValue(measurement, this.measureMeasurements.get(UndoEntry.setMeasureLength1), measureLength1,
                    this.measureLength1, key);
        }

        if (this.getUndoManager().isUndoRegistrationEnabled()) {
            this.getUndoManager()
                    .prepareWithInvocationTarget(
                            new UndoEntry(this, "Set measureLength2", UndoEntry.setWallLength, measureLength2, this.measureMeasurements.get(UndoEntry.setMeasureLength2)));

            // create a constant key
            final String key = this.getIdentifier() + "_WALL_SIDE" + 2 + "_LENGTH";
            this.undoManager.undoMeasurementValue(measurement, this.measureMeasurements.get(UndoEntry.setMeasureLength2), measureLength1,
                    measureLength2, key);
        }
        this.measureLength1 = measureLength1;
        this.measureLength2 = measureLength1;
        this.measureMeasurements.put(UndoEntry.setMeasureLength1, measurement);
        this.measureMeasurements.put(UndoEntry.setMeasureLength2, measurement);

        this.getUndoManager().endUndoGrouping();
    }

    /**
     * A non-positive length also clears lock 1, inside the same undo group, so one undo restores
     * both the length and the lock. The entry carries the old length and its previous measurement.
     */
    public void setMeasureLength1(double measureLength1, DistanceMeasurement measurement) {
        if (this.measureLength1 == measureLength1) {
            return;
        }

        this.getUndoManager().beginUndoGrouping();

        if (measureLength1 <= 0.0) {
            // if measureLength is 0 then also switch the lock off
            this.setMeasureLock1(false);
        }

        if (this.getUndoManager().isUndoRegistrationEnabled()) {
            this.getUndoManager()
                    .prepareWithInvocationTarget(
                            new UndoEntry(this, "Set measureLength1", UndoEntry.setMeasureLength1, this.measureLength1, this.measureMeasurements.get(UndoEntry.setMeasureLength1)));

            // create a constant key
            final String key = this.getIdentifier() + "_WALL_SIDE" + 1 + "_LENGTH";
            this.undoManager.undoMeasurementValue(measurement, this.measureMeasurements.get(UndoEntry.setMeasureLength1), measureLength1,
                    this.measureLength1, key);
        }
        this.measureLength1 = measureLength1;
        this.measureMeasurements.put(UndoEntry.setMeasureLength1, measurement);

        this.getUndoManager().endUndoGrouping();
    }

    /**
     * Side-2 counterpart of setMeasureLength1 with its own lock, measurement slot and key.
     */
    public void setMeasureLength2(double measureLength2, DistanceMeasurement measurement) {
        if (this.measureLength2 == measureLength2) {
            return;
        }

        this.getUndoManager().beginUndoGrouping();

        if (measureLength2 <= 0.0) {
            // if measureLength is 0 then also switch the lock off
            this.setMeasureLock2(false);
        }

        if (this.getUndoManager().isUndoRegistrationEnabled()) {
            this.getUndoManager()
                    .prepareWithInvocationTarget(
                            new UndoEntry(this, "Set measureLength2", UndoEntry.setMeasureLength2, this.measureLength2, this.measureMeasurements.get(UndoEntry.setMeasureLength2)));

            // create a constant key
            final String key = this.getIdentifier() + "_WALL_SIDE" + 2 + "_LENGTH";
            this.undoManager.undoMeasurementValue(measurement, this.measureMeasurements.get(UndoEntry.setMeasureLength2), measureLength2,
                    this.measureLength2, key);

        }
        this.measureLength2 = measureLength2;
        this.measureMeasurements.put(UndoEntry.setMeasureLength2, measurement);

        this.getUndoManager().endUndoGrouping();
    }

    /**
     * Registers the old lock state so that undo executes this setter with it; setting the same
     * value again records nothing.
     */
    public void setMeasureLock1(boolean measureLock1) {
        if (this.measureLock1 == measureLock1) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measureLock1", UndoEntry.setMeasureLock1, this.measureLock1));
        }
        this.measureLock1 = measureLock1;
    }

    public void setMeasureLock2(boolean measureLock2) {
        if (this.measureLock2 == measureLock2) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measureLock2", UndoEntry.setMeasureLock2, this.measureLock2));
        }
        this.measureLock2 = measureLock2;
    }

    /**
     * Registers the old arc for undo; equal values are ignored.
     */
    public void setMeasureStartArc(double measureStartArc2) {
        if (measureStartArc2 == this.measureStartArc) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measureStartArc", UndoEntry.setMeasureStartArc, this.measureStartArc));
        }
        this.measureStartArc = measureStartArc2;
    }

    public void setMeasureEndArc(double measureEndArc2) {
        if (measureEndArc2 == this.measureEndArc) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measureStartArc", UndoEntry.setMeasureEndArc, this.measureEndArc));
        }
        this.measureEndArc = measureEndArc2;
    }

    /**
     * Registers the old height with its measurement and records the value change under a fixed key
     * for side 2, top.
     */
    public void setSuspendedHeightTop2(double suspendedHeightTop2, DistanceMeasurement measureHeight2) {
        if (this.suspendedHeightTop2 == suspendedHeightTop2) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set Suspended Height", UndoEntry.setSuspendedHeightTop2, this.suspendedHeightTop2, this.measureMeasurements.get(UndoEntry.setSuspendedHeightTop2)));
            // create a constant key
            final String key = this.getIdentifier() + "_WALL_SIDE" + 2 + "_SUSPENSION" + "_TOP";
            this.undoManager.undoMeasurementValue(measureHeight2, this.measureMeasurements.get(UndoEntry.setSuspendedHeightTop2), suspendedHeightTop2,
                    this.suspendedHeightTop2, key);
        }
        this.suspendedHeightTop2 = suspendedHeightTop2;
        this.measureMeasurements.put(UndoEntry.setSuspendedHeightTop2, measureHeight2);
    }

    /**
     * Writes the new value to both bottom heights, while the undo entry and measurement slot cover
     * only the first.
     */
    public void setSuspendedHeightBottom1(double suspendedHeightBottom1, DistanceMeasurement measureHeight1) {
        if (this.suspendedHeightBottom1 == suspendedHeightBottom1) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set Suspended Height", UndoEntry.setSuspendedHeightBottom1,
                            this.suspendedHeightBottom1, this.measureMeasurements.get(UndoEntry.setSuspendedHeightBottom1)));
            // create a constant key
            final String key = this.getIdentifier() + "_WALL_SIDE" + 1 + "_SUSPENSION" + "_BOTTOM";
            this.undoManager.undoMeasurementValue(measureHeight1, this.measureMeasurements.get(UndoEntry.setSuspendedHeightBottom1), suspendedHeightBottom1,
                    this.suspendedHeightBottom1, key);
        }
        this.suspendedHeightBottom1 = suspendedHeightBottom1;
        this.suspendedHeightBottom2 = suspendedHeightBottom1;
        this.measureMeasurements.put(UndoEntry.setSuspendedHeightBottom1, measureHeight1);
    }

    public void setSuspendedHeightBottom2(double suspendedHeightBottom2, DistanceMeasurement measureHeight2) {
        if (this.suspendedHeightBottom2 == suspendedHeightBottom2) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set Suspended Height", UndoEntry.setSuspendedHeightBottom2,
                            this.suspendedHeightBottom2, this.measureMeasurements.get(UndoEntry.setSuspendedHeightBottom2)));
            // create a constant key
            final String key = this.getIdentifier() + "_WALL_SIDE" + 2 + "_SUSPENSION" + "_BOTTOM";
            this.undoManager.undoMeasurementValue(measureHeight2, this.measureMeasurements.get(UndoEntry.setSuspendedHeightBottom2), suspendedHeightBottom2,
                    this.suspendedHeightBottom2, key);
        }
        this.suspendedHeightBottom2 = suspendedHeightBottom2;
        this.measureMeasurements.put(UndoEntry.setSuspendedHeightBottom2, measureHeight2);
    }

    /**
     * Side-1 top counterpart of setSuspendedHeightTop2 with its own key.
     */
    public void setSuspendedHeightTop1(double suspendedHeightTop1, DistanceMeasurement measureHeight1) {
        if (this.suspendedHeightTop1 == suspendedHeightTop1) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set Suspended Height", UndoEntry.setSuspendedHeightTop1,
                            this.suspendedHeightTop1, this.measureMeasurements.get(UndoEntry.setSuspendedHeightTop1)));
            // create a constant key
            final String key = this.getIdentifier() + "_WALL_SIDE" + 1 + "_SUSPENSION" + "_TOP";
            this.undoManager.undoMeasurementValue(measureHeight1, this.measureMeasurements.get(UndoEntry.setSuspendedHeightTop1), suspendedHeightTop1,
                    this.suspendedHeightTop1, key);
        }
        this.suspendedHeightTop1 = suspendedHeightTop1;
        this.measureMeasurements.put(UndoEntry.setSuspendedHeightTop1, measureHeight1);
    }

    /**
     * Applies the flag to the wall and both endpoints alike.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        this.startPoint.setSelected(selected);
        this.endPoint.setSelected(selected);
    }

    /**
     * set start point new.
     *
     * @param pt the new start point
     */
    public void setStartPoint(PointModel pt) {

        // Mirror of setEndPoint: the old start is kept attached when it is also the end point.
        if (this.startPoint == pt) {
            return;
        }

        UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall startPoint", UndoEntry.setStartPoint, this.startPoint));
        }

        if (this.startPoint != this.endPoint) {
            this.startPoint.detachWall(this);
        }

        this.startPoint = pt;
        this.startPoint.attachWall(this);

        this.calculateInternals();
    }

    /**
     * Changes thickness without undo. It recomputes this wall and asks both endpoints to notify
     * their walls, so each neighbour resets its corners and mitres again against the new width.
     */
    public void setThickness(double thickness) {
        this.thickness = thickness;
        this.calculateInternals();

        // Force all connected walls to calculate their paths
        this.startPoint.postInvalidateCornersNotification();
        this.endPoint.postInvalidateCornersNotification();
    }

    /**
     * Registers the old colour so undo runs this setter with it; the same colour is ignored.
     */
    public void setWallColor(int newColor) {
        if (this.color == newColor) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall color", UndoEntry.setWallColor, this.color));
        }

        this.color = newColor;
    }

    /**
     * Undoable counterpart of setThickness. It registers the old thickness with its measurement
     * and records the value change under a fixed per-wall key. It then recomputes this wall and
     * notifies both endpoints so joined walls redo their corners.
     */
    public void setWallThickness(double newThickness, DistanceMeasurement measure) {
        if (this.thickness == newThickness) {
            return;
        }

        final UndoManager undoManager = this.undoManager;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set wall thickness value", UndoEntry.setWallThickness, this.thickness,
                            this.measureMeasurements.get(UndoEntry.setWallThickness)));

            // create a constant key
            final String key = this.getIdentifier() + "_WALL_THICKNESS";
            undoManager.undoMeasurementValue(measure, this.measureMeasurements.get(UndoEntry.setWallThickness), newThickness, this.thickness, key);
        }

        this.thickness = newThickness;
        this.measureMeasurements.put(UndoEntry.setWallThickness, measure);

        // wall thickness changes the bounding box => reduce the cache to
        // invalid
        this.calculateInternals();

        // Force all connected walls to calculate their paths
        this.startPoint.postInvalidateCornersNotification();
        this.endPoint.postInvalidateCornersNotification();
    }

    /**
     * Writes the plan-format JSON that fromJSON reads. Measurements and suspended heights are
     * written only when positive, and locks only with a positive length; absent keys read back as
     * 0 or false. A JSONException is logged and the partly filled object is still returned.
     */
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        try {
            json.put("identifier", this.identifier);
            json.put("startPoint.identifier", this.startPoint.getIdentifier());
            json.put("endPoint.identifier", this.endPoint.getIdentifier());
            json.put("color", this.color);
            json.put("thickness", this.thickness);
            json.put("name", this.name);
            if (this.wallSideModel != null) {
                json.put("wallLeftOffset", this.wallSideModel.getWallSideLeftOffset());
                json.put("wallRightOffset", this.wallSideModel.getWallSideRightOffset());
                json.put("wallLeftOffset2", this.wallSideModel.getWallSideLeftOffset2());
                json.put("wallRightOffset2", this.wallSideModel.getWallSideRightOffset2());
                json.put("wallSideLength", this.wallSideModel.getWallSideLength());
            }
            if (getWallTextureImageName1() != null && !getWallTextureImageName1().isEmpty()) {
                json.put("wallTextureImageNameSide1", getWallTextureImageName1());
            }

            if (getWallTextureImageName2() != null && !getWallTextureImageName2().isEmpty()) {
                json.put("wallTextureImageNameSide2", getWallTextureImageName2());
            }

            if (this.measureLength1 > 0) {
                json.put("measureValue1", this.measureLength1);
            }

            if (this.measureLength2 > 0) {
                json.put("measureValue2", this.measureLength2);
            }

            if (this.measureHeight1 > 0) {
                json.put("measureHeight1", this.measureHeight1);
            }

            if (this.measureHeight2 > 0) {
                json.put("measureHeight2", this.measureHeight2);
            }

            if (this.getSuspendedHeightTop1() > 0) {
                json.put("suspendedHeightTop1", this.getSuspendedHeightTop1());
            }

            if (this.getSuspendedHeightTop2() > 0) {
                json.put("suspendedHeightTop2", this.getSuspendedHeightTop2());
            }

            if (this.getSuspendedHeightBottom1() > 0) {
                json.put("suspendedHeightBottom1", this.getSuspendedHeightBottom1());
            }

            if (this.getSuspendedHeightBottom2() > 0) {
                json.put("suspendedHeightBottom2", this.getSuspendedHeightBottom2());
            }

            if (this.measureLength1 > 0 && this.measureLock1) {
                json.put("measureLock1", true);
            }

            if (this.measureLength2 > 0 && this.measureLock2) {
                json.put("measureLock2", true);
            }

            // A missing slope point is written as an empty string, which optJSONObject turns back
            // into null on load. The reference length is written as 0 instead of NaN, because JSON
            // numbers cannot be NaN.
            if (this.wallSlopeInfoModel != null) {
                json.put("rightCenterPoint", this.wallSlopeInfoModel.getOriginalRightCenterPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalRightCenterPoint().toJSON() : "");
                json.put("rightTopPoint", this.wallSlopeInfoModel.getOriginalRightTopPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalRightTopPoint().toJSON() : "");
                json.put("rightBottomPoint", this.wallSlopeInfoModel.getOriginalRightBottomPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalRightBottomPoint().toJSON() : "");
                json.put("leftCenterPoint", this.wallSlopeInfoModel.getOriginalLeftCenterPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftCenterPoint().toJSON() : "");
                json.put("leftTopPoint", this.wallSlopeInfoModel.getOriginalLeftTopPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftTopPoint().toJSON() : "");
                json.put("leftBottomPoint", this.wallSlopeInfoModel.getOriginalLeftBottomPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftBottomPoint().toJSON() : "");
                json.put("rightCenterPointSecond", this.wallSlopeInfoModel.getOriginalRightCenterPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalRightCenterPointSecond().toJSON() : "");
                json.put("rightTopPointSecond", this.wallSlopeInfoModel.getOriginalRightTopPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalRightTopPointSecond().toJSON() : "");
                json.put("rightBottomPointSecond", this.wallSlopeInfoModel.getOriginalRightBottomPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalRightBottomPointSecond().toJSON() : "");
                json.put("leftCenterPointSecond", this.wallSlopeInfoModel.getOriginalLeftCenterPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftCenterPointSecond().toJSON() : "");
                json.put("leftTopPointSecond", this.wallSlopeInfoModel.getOriginalLeftTopPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftTopPointSecond().toJSON() : "");
                json.put("leftBottomPointSecond", this.wallSlopeInfoModel.getOriginalLeftBottomPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftBottomPointSecond().toJSON() : "");
                json.putOpt("referenceWallLength", !Float.isNaN(this.wallSlopeInfoModel.getReferenceWallLength())
                        ? this.wallSlopeInfoModel.getReferenceWallLength() : 0.f);
            }

            json.put("measureStartArc", this.measureStartArc);
            json.put("measureEndArc", this.measureEndArc);
            if (this.circular) {
                json.put("circular", this.circular);
            }

            // add wall objects
            if (this.allWallObjects.size() > 0) {
                final JSONArray jsonArray = new JSONArray();
                for (ObjectModel object : this.allWallObjects) {
                    jsonArray.put(object.toJSON());
                }

                json.put("objects", jsonArray);
            }

            // add wall notes
            if (this.allNotes.size() > 0) {
                final JSONArray jsonArray = new JSONArray();
                for (NoteModel noteModel : this.allNotes) {
                    jsonArray.put(noteModel.toJSON());
                }

                json.put("notes", jsonArray);
            }
            json.put("fromFloorPlan",isFromFloorPlan());
        } catch (JSONException e) {
            Log.e("WallModel ", "JSONException ", e);
        }

        return json;
    }

    /**
     * Writes the single-wall format read by fromWallJSON. The endpoint identifiers come from two
     * newly created points at the same fixed coordinates fromWallJSON uses, not from this wall's
     * real endpoints. Creation and modification dates are included, while colour, locks, circular
     * and fromFloorPlan are not written.
     */
    public JSONObject toWallJSON() {
        final JSONObject json = new JSONObject();
        try {
            final PointModel startPoint = new PointModel(new CGPoint(500f, 200f), null);
            final PointModel endPoint = new PointModel(new CGPoint(1672f, 200f), null);
            this.wallSideModel = getWallSideModel();
            if (this.wallSideModel != null) {
                json.put("wallLeftOffset", this.wallSideModel.getWallSideLeftOffset());
                json.put("wallRightOffset", this.wallSideModel.getWallSideRightOffset());
                json.put("wallLeftOffset2", this.wallSideModel.getWallSideLeftOffset2());
                json.put("wallRightOffset2", this.wallSideModel.getWallSideRightOffset2());
                json.put("wallSideLength", this.wallSideModel.getWallSideLength());
            }

            if (this.wallSlopeInfoModel != null) {
                json.put("rightCenterPoint", this.wallSlopeInfoModel.getOriginalRightCenterPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalRightCenterPoint().toJSON() : "");
                json.put("rightTopPoint", this.wallSlopeInfoModel.getOriginalRightTopPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalRightTopPoint().toJSON() : "");
                json.put("rightBottomPoint", this.wallSlopeInfoModel.getOriginalRightBottomPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalRightBottomPoint().toJSON() : "");
                json.put("leftCenterPoint", this.wallSlopeInfoModel.getOriginalLeftCenterPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftCenterPoint().toJSON() : "");
                json.put("leftTopPoint", this.wallSlopeInfoModel.getOriginalLeftTopPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftTopPoint().toJSON() : "");
                json.put("leftBottomPoint", this.wallSlopeInfoModel.getOriginalLeftBottomPoint() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftBottomPoint().toJSON() : "");
                json.put("rightCenterPointSecond", this.wallSlopeInfoModel.getOriginalRightCenterPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalRightCenterPointSecond().toJSON() : "");
                json.put("rightTopPointSecond", this.wallSlopeInfoModel.getOriginalRightTopPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalRightTopPointSecond().toJSON() : "");
                json.put("rightBottomPointSecond", this.wallSlopeInfoModel.getOriginalRightBottomPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalRightBottomPointSecond().toJSON() : "");
                json.put("leftCenterPointSecond", this.wallSlopeInfoModel.getOriginalLeftCenterPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftCenterPointSecond().toJSON() : "");
                json.put("leftTopPointSecond", this.wallSlopeInfoModel.getOriginalLeftTopPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftTopPointSecond().toJSON() : "");
                json.put("leftBottomPointSecond", this.wallSlopeInfoModel.getOriginalLeftBottomPointSecond() != null
                        ? this.wallSlopeInfoModel.getOriginalLeftBottomPointSecond().toJSON() : "");
                json.putOpt("referenceWallLength", !Float.isNaN(this.wallSlopeInfoModel.getReferenceWallLength())
                        ? this.wallSlopeInfoModel.getReferenceWallLength() : 0.f);
            }
            json.put("startPoint.identifier", startPoint.getIdentifier());
            json.put("endPoint.identifier", endPoint.getIdentifier());
            json.put("identifier", this.identifier);
            json.put("thickness", this.thickness);
            json.put("name", this.name);

            if (getWallTextureImageName1() != null && !getWallTextureImageName1().isEmpty()) {
                json.put("wallTextureImageNameSide1", getWallTextureImageName1());
            }

            if (getWallTextureImageName2() != null && !getWallTextureImageName2().isEmpty()) {
                json.put("wallTextureImageNameSide2", getWallTextureImageName2());
            }

            if (this.measureLength1 > 0) {
                json.put("measureValue1", this.measureLength1);
            }

            if (this.measureLength2 > 0) {
                json.put("measureValue2", this.measureLength2);
            }

            if (this.measureHeight1 > 0) {
                json.put("measureHeight1", this.getMeasureHeight1());
            }

            if (this.measureHeight2 > 0) {
                json.put("measureHeight2", this.getMeasureHeight2());
            }

            if (this.getSuspendedHeightTop1() > 0) {
                json.put("suspendedHeightTop1", this.getSuspendedHeightTop1());
            }

            if (this.getSuspendedHeightTop2() > 0) {
                json.put("suspendedHeightTop2", this.getSuspendedHeightTop2());
            }

            if (this.getSuspendedHeightBottom1() > 0) {
                json.put("suspendedHeightBottom1", this.getSuspendedHeightBottom1());
            }

            if (this.getSuspendedHeightBottom2() > 0) {
                json.put("suspendedHeightBottom2", this.getSuspendedHeightBottom2());
            }

            json.put("measureStartArc", this.measureStartArc);
            json.put("measureEndArc", this.measureEndArc);
            json.put("createdDate", JsonUtils.dateToRfc3339(this.createdDate));
            json.put("modifiedDate", JsonUtils.dateToRfc3339(this.modifiedDate));

            // add wall objects
            if (this.allWallObjects.size() > 0) {
                final JSONArray jsonArray = new JSONArray();
                for (ObjectModel object : this.allWallObjects) {
                    jsonArray.put(object.toJSON());
                }

                json.put("objects", jsonArray);
            }

            // add wall notes
            if (this.allNotes.size() > 0) {
                final JSONArray jsonArray = new JSONArray();
                for (NoteModel noteModel : this.allNotes) {
                    jsonArray.put(noteModel.toJSON());
                }

                json.put("notes", jsonArray);
            }
        } catch (JSONException e) {
            Log.e("WallModel ", "JSONException ", e);
        }

        return json;
    }

    @Override
    public void undoStackChangedNotification() {

    }

    @Override
    public String toString() {
        // The identifier is printed after "0x" as text, followed by both endpoint positions.
        return String.format("<WallModel: 0x%s %s - %s>", identifier,
                MathUtils.StringFromCGPoint(this.startPoint.getPosition()),
                MathUtils.StringFromCGPoint(this.endPoint.getPosition()));
    }

    /**
     * Recomputes the centre, vector, length, unit direction and arcs from the current endpoint
     * positions, then resets the corners. A zero or negative length gets arc 0 and the unit x
     * vector instead of dividing by zero. Example for orientedArc: a wallArc of 2.0 lies in [π/2,
     * π) and becomes 5.14, while 3.5 lies in [π, 1.5π) and becomes 0.36.
     */
    private void calculateInternals() {

        this.centerPoint = new CGPoint((this.startPoint.getX() + this.endPoint.getX()) / 2,
                (this.startPoint.getY() + this.endPoint.getY()) / 2);

        this.wallVector = new CGVector(this.startPoint.getPosition(), this.endPoint.getPosition());

        this.wallLength = CGVectorLength(this.wallVector);

        if (wallLength <= 0.f) {
            this.wallArc = 0.f;
            this.orientedArc = 0.f;
            this.normalizedVector = new CGVector(1.f, 0.f);
        } else {

            this.normalizedVector = new CGVector(this.wallVector);
            CGVectorMultiply(this.normalizedVector, 1 / this.wallLength);

            // in radians
            this.wallArc = ArcFromVector(this.wallVector, this.wallLength);

            this.orientedArc = this.wallArc;

            if (this.wallArc >= Math.PI / 2 && this.wallArc < Math.PI) {
                this.orientedArc = this.wallArc + Math.PI;
            } else if (this.wallArc >= Math.PI && this.wallArc < Math.PI * 1.5) {
                this.orientedArc = this.wallArc - Math.PI;
            }
        }

        this.invalidateCorners();
    }

    /**
     * Selected walls rank 3, connected and aligned 2, other connected walls 1 and the rest 0.
     */
    private int getZOrder() {
        if (this.isSelected())
            return 3;

        if (this.isConnected() && this.isAligned())
            return 2;

        if (this.isConnected() && !this.isSelected())
            return 1;

        return 0;
    }

    /**
     * Draws the First side of the wall into a new ARGB bitmap sized side length × height, scaled.
     * The side is switched to First for drawing and then set back to what it was. For example,
     * scale 0.1 with length 4000 and height 2500 gives 400 × 250 pixels. Bitmap.createBitmap
     * throws when either size rounds to 0, and the method returns null when there is no side
     * model.
     */
    public Bitmap createWallThumbImage(float scale) {
        Bitmap resultBitmap = null;

        if (wallSideModel != null) {
            WallSideSelection wallSide = wallSideModel.getWallSide();

            if (wallSide != WallSideSelection.First) {
                wallSideModel.setWallSide(WallSideSelection.First);
            }

            // Create a new bitmap and a new canvas to draw on
            resultBitmap = Bitmap.createBitmap(
                    (int) (wallSideModel.getWallSideLength() * scale),
                    (int) (wallSideModel.getMeasureHeight() * scale), Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(resultBitmap);

            // Save the canvas to restore later
            canvas.save();

            // Just a Rect to store the objects future position and bounds
            final float wallSideLength = (float) (wallSideModel.getWallSideLength() * scale);
            final float heightLength = (float) (wallSideModel.getMeasureHeight() * scale);
            this.rect = new RectF();
            MathUtils.CGRectMake(this.rect, 0, 0, wallSideLength, heightLength);

            // paint the background (white)
            final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(4);
            fillPaint.setColor(Color.WHITE);
            canvas.drawRect(this.rect, fillPaint);

            // paint the border (black)
            fillPaint.setColor(Color.BLACK);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(4);
            canvas.drawRect(this.rect, fillPaint);

            // Paint the objects
            for (ObjectModel objectModel : this.wallSideModel.getWall().getAllObjects()) {
                drawObject(objectModel, canvas, scale);
            }

            // Restore the canvas state
            canvas.restore();
            this.wallSideModel.setWallSide(wallSide);
        }
        return resultBitmap;
    }

    /**
     * Dispatches by object type: doors and windows become white boxes with a black outline, energy
     * objects are drawn only when on the side being drawn, and other types are skipped.
     */
    private void drawObject(ObjectModel objectModel, Canvas canvas, float scale) {

        this.paintFill.setAlpha(128);
        this.paintStroke.setAlpha(128);
        this.paintFont.setAlpha(128);

        switch (objectModel.getObjectType()) {

            case Door:
                drawObjectDoor(objectModel, canvas, scale);
                break;

            case Window:
                drawObjectWindow(objectModel, canvas, scale);
                break;

            case Energy:
                if (objectModel.getWallSide() == this.wallSideModel.getWallSide()) {
                    drawObjectEnergy(objectModel, canvas, scale);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Takes the object's rectangle in side coordinates, scales it into this.rect and fills and
     * outlines it; the stroke width stays 2 whatever the scale.
     */
    private void drawObjectDoor(ObjectModel objectModel, Canvas context, float scale) {

        // Rect relative to the WallSide
        RectF tempRect = this.wallSideModel.rectFromObject(objectModel);

        Matrix tr = new Matrix();
        tr.preScale(scale, scale);
        tr.mapRect(this.rect, tempRect);

        // paint the background (white)
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(2);
        fillPaint.setColor(Color.WHITE);
        context.drawRect(this.rect, fillPaint);

        // paint the border (black)
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(2);
        context.drawRect(this.rect, fillPaint);
    }

    /**
     * Draws a window the same way as a door.
     */
    private void drawObjectWindow(ObjectModel objectModel, Canvas canvas, float scale) {
        // Rect relative to the WallSide
        RectF tempRect = this.wallSideModel.rectFromObject(objectModel);

        Matrix tr = new Matrix();
        tr.preScale(scale, scale);
        tr.mapRect(this.rect, tempRect);

        // paint the background (white)
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(2);
        fillPaint.setColor(Color.WHITE);
        canvas.drawRect(this.rect, fillPaint);

        // paint the border (black)
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(2);
        canvas.drawRect(this.rect, fillPaint);
    }

    /**
     * Draws a circle of radius 8 pixels at the scaled object position, plus a cross reaching 2
     * pixels beyond it, so the symbol keeps a fixed pixel size at any scale. The stroke pass draws
     * the path with the circle and the cross together.
     */
    private void drawObjectEnergy(ObjectModel objectModel, Canvas context, float scale) {
        final CGPoint pt = this.wallSideModel.positionFromObject(objectModel);
        final float centerX = pt.x * scale;
        final float centerY = pt.y * scale;
        final float objectSize = 8.f;

        final Path strokePath = new Path();
        strokePath.rewind();

        this.rect.set(centerX - objectSize, centerY - objectSize, centerX + objectSize, centerY + objectSize);
        strokePath.addOval(this.rect, Path.Direction.CW);

        this.paintStroke.setStrokeWidth(0.5f);
        this.paintFill.setColor(Color.rgb(232, 232, 232));
        this.paintStroke.setColor(Color.rgb(112, 112, 112));
        context.drawPath(strokePath, this.paintFill);

        strokePath.moveTo(centerX, centerY - objectSize - 2);
        strokePath.lineTo(centerX, centerY + objectSize + 2);

        strokePath.moveTo(centerX - objectSize - 2, centerY);
        strokePath.lineTo(centerX + objectSize + 2, centerY);
        context.drawPath(strokePath, this.paintStroke);
    }

    /**
     * Collects either the centre line or the wall outline into a path and measures its bounds. The
     * bounds are padded by 5 plus 2% of their size on each side. The shorter dimension is then
     * widened about the centre until width/height is √2. Example: 1000 × 400 pads to 1050 × 426,
     * and since 2.46 > 1.414 the height becomes 1050 / √2 ≈ 742.5.
     */
    private RectF calculateBoundsAndPath(Path inPath, boolean thumbnail) {
        final Path path;
        if (inPath == null) {
            path = new Path();
        } else {
            path = inPath;
            path.reset();
        }

        if (thumbnail) {
            drawThumbnailToPath(path);
        } else {
            drawWallFillPath(path, null);
        }

        // bounds in pixel coordinates
        final RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        // A negative inset grows the rectangle; an empty path still gains 5 on each side, so the
        // aspect division below never divides by 0.
        bounds.inset(-(5.f + bounds.width() * 0.02f), -(5.f + bounds.height() * 0.02f));

        // ensure an aspect ratio of sqrt(2)
        final float aspect = (bounds.width()) / bounds.height();
        if (1.4142135f < aspect) {
            final float height = bounds.height();
            final float newHeight = (height * aspect) / 1.4142135f;
            bounds.top -= (newHeight - height) / 2.f;
            bounds.bottom = bounds.top + newHeight;
        } else if (1.4142135f > aspect) {
            final float width = bounds.width();
            final float newWidth = (width * 1.4142135f) / aspect;
            bounds.left -= (newWidth - width) / 2.f;
            bounds.right = bounds.left + newWidth;
        }

        return bounds;
    }

    /**
     * Applies the same padding and √2 aspect adjustment to bounds computed from a path the caller
     * supplies; inPath must not be null.
     */
    public RectF calculateWallBoundsAndPath(Path inPath) {
        final Path path = inPath;
        final RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        bounds.inset(-(5.f + bounds.width() * 0.02f), -(5.f + bounds.height() * 0.02f));

        // ensure an aspect ratio of sqrt(2)
        final float aspect = (bounds.width()) / bounds.height();
        if (1.4142135f < aspect) {
            final float height = bounds.height();
            final float newHeight = (height * aspect) / 1.4142135f;
            bounds.top -= (newHeight - height) / 2.f;
            bounds.bottom = bounds.top + newHeight;
        } else if (1.4142135f > aspect) {
            final float width = bounds.width();
            final float newWidth = (width * 1.4142135f) / aspect;
            bounds.left -= (newWidth - width) / 2.f;
            bounds.right = bounds.left + newWidth;
        }

        return bounds;
    }

    /**
     * Sorts walls by modification date, name or creation date, chosen by |sortOrder|. A positive
     * sortOrder puts the newest dates first and names in descending order; a negative one reverses
     * that. Any other code compares as equal and leaves the order to the sorting algorithm.
     */
    public static Comparator<WallModel> getComparator(final int sortOrder) {
        return new Comparator<WallModel>() {
            @Override
            public int compare(WallModel wall1, WallModel wall2) {

                int result = 0;

                switch (Math.abs(sortOrder)) {
                    case SORT_BY_MODIFIED:
                        result = wall1.getModifiedDate().compareTo(wall2.getModifiedDate()) * (sortOrder <= 0 ? 1 : -1);
                        break;

                    case SORT_BY_NAME:
                        result = wall1.name.compareTo(wall2.name) * (sortOrder <= 0 ? 1 : -1);
                        break;

                    case SORT_BY_CREATED:
                        result = wall2.getCreatedDate().compareTo(wall1.getCreatedDate()) * (sortOrder > 0 ? 1 : -1);
                        break;
                }

                return result;
            }
        };
    }

    /**
     * Computes the same face length as getWallSideLength, with the distance written out by hand.
     */
    public double getWallSideLengthBasedOnWallSide(WallSideSelection wallSide) {
        double resultValue = 0;
        if (wallSide == WallSideSelection.First) {
            final double dx = ps1.x - pe1.x;
            final double dy = ps1.y - pe1.y;
            resultValue = Math.sqrt((dx * dx) + (dy * dy));
        } else if (wallSide == WallSideSelection.Second) {
            final double dx = ps2.x - pe2.x;
            final double dy = ps2.y - pe2.y;
            resultValue = Math.sqrt((dx * dx) + (dy * dy));
        } else {
            return wallLength;
        }

        return resultValue;
    }

    public void drawHelpLinesToPath(Path path) {
    }

    /**
     * With undoRegistration true it snapshots every note's current position as its previous
     * position. With false it restores those snapshots with registration disabled and recomputes
     * the wall-relative coordinates as calculateNotePositions does. The snapshot call must come
     * before the restore call.
     */
    public void calculatePreviousPositions(double wallHeight, boolean undoRegistration) {
        for (NoteModel note : allNotes) {
            if (undoRegistration) {
                CGPoint point = CGPoint.Make(note.getPosition().x, note.getPosition().y);
                note.setPreviousPosition(point.x, point.y);
            } else {
                undoManager.disableUndoRegistration();
                note.setPosition(CGPoint.Make(note.getPreviousPosition().x, note.getPreviousPosition().y));
                note.setyFromWall(wallHeight - note.getPosition().y);
                note.setxFromWall(note.getPosition().x);
                undoManager.enableUndoRegistration();
            }
        }
    }

    /**
     * Command object for wall undo. It stores the target, the action code and the old values, and
     * on execute calls the target's ordinary setter with them. That setter registers the reverse
     * step itself, which makes redo work. measureMeasurements also uses these codes as map keys,
     * so the codes must stay unique.
     */
    public static class UndoEntry implements UndoManager.IUndoEntry {

        private final String actionName;
        private final int action;
        private final Object[] data;
        private final WallModel target;

        // General Actions
        static final int setUndoDate = 15;

        public static final int setLeftCenterPoint = 27;
        public static final int setLeftTopPoint = 28;
        public static final int setLeftBottomPoint = 29;

        // Actions for WallModel
        static final int setMeasureLength1 = 1;
        static final int setMeasureLength2 = 2;
        static final int setWallThickness = 3;
        public static final int removeNote = 4;
        static final int removeObject = 5;
        public static final int addNote = 6;
        static final int addObject = 7;

        static final int setEndPoint = 8;
        static final int setStartPoint = 9;

        static final int setMeasureStartArc = 11;
        static final int setMeasureEndArc = 12;
        static final int setMeasureHeight1 = 13;
        static final int setMeasureHeight2 = 14;

        static final int moveObject = 16;
        static final int setMeasureLock1 = 17;
        static final int setMeasureLock2 = 18;
        static final int moveNote = 19;
        static final int setSuspendedHeightTop1 = 20;
        static final int setSuspendedHeightTop2 = 21;
        static final int setSuspendedHeightBottom1 = 22;
        static final int setSuspendedHeightBottom2 = 23;
        static final int setWallLength = 30;
        public static final int setRightCenterPoint = 24;
        public static final int setRightTopPoint = 25;
        public static final int setRightBottomoint = 26;

        static final int setWallColor = 10;
        static final int setWallTextureForSide1 = 31;
        static final int setWallTextureForSide2 = 32;

        /**
         * data holds, in order, the arguments the matching setter expects: the old value first
         * and, for measured values, the previous DistanceMeasurement second.
         */
        public UndoEntry(final WallModel target, final String actionName, final int action, final Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {

            // The casts expect the boxed types the setters stored: Double for measurements,
            // Integer for colour, Boolean for locks. Any action code without a case here leaves
            // the target unchanged.
            switch (action) {
                case setMeasureHeight1:
                    target.setMeasureHeight1((double) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureHeight2:
                    target.setMeasureHeight2((double) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureLength1:
                    target.setMeasureLength1((double) data[0], (DistanceMeasurement) data[1]);
                    break;
                // A setWallLength entry restores both side lengths to its single stored value,
                // matching how changeWallLength set them together.
                case setWallLength:
                    target.setMeasureLength1((double) data[0], (DistanceMeasurement) data[1]);
                    target.setMeasureLength2((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setMeasureLength2:
                    target.setMeasureLength2((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setWallThickness:
                    target.setWallThickness((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setStartPoint:
                    target.setStartPoint((PointModel) data[0]);
                    break;

                case setEndPoint:
                    target.setEndPoint((PointModel) data[0]);
                    break;

                case setWallColor:
                    target.setWallColor((int) data[0]);
                    break;

                case setMeasureStartArc:
                    target.setMeasureStartArc((double) data[0]);
                    break;

                case setMeasureEndArc:
                    target.setMeasureEndArc((double) data[0]);
                    break;

                case addNote:
                    target.addNote((NoteModel) data[0]);
                    break;

                case removeNote:
                    target.removeNote((NoteModel) data[0]);
                    break;

                case addObject:
                    target.addObject((ObjectModel) data[0]);
                    break;

                case removeObject:
                    target.removeObject((ObjectModel) data[0]);
                    break;

                // For move entries data[1] is the wall the item is moved to; the registering wall
                // passes itself, so executing moves the item back.
                case moveObject:
                    target.moveObject((ObjectModel) data[0], (WallModel) data[1]);
                    break;

                case moveNote:
                    target.moveNote((NoteModel) data[0], (WallModel) data[1]);
                    break;

                case setMeasureLock1:
                    target.setMeasureLock1((boolean) data[0]);
                    break;

                case setMeasureLock2:
                    target.setMeasureLock2((boolean) data[0]);
                    break;

                case setSuspendedHeightTop1:
                    target.setSuspendedHeightTop1((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setSuspendedHeightTop2:
                    target.setSuspendedHeightTop2((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setSuspendedHeightBottom1:
                    target.setSuspendedHeightBottom1((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setSuspendedHeightBottom2:
                    target.setSuspendedHeightBottom2((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setWallTextureForSide1:
                    this.target.setWallTextureImageNameForSide1((String) data[0]);
                    break;

                case setWallTextureForSide2:
                    this.target.setWallTextureImageNameForSide2((String) data[0]);
                    break;
            }
        }

        @Override
        public String getActionName() {
            return this.actionName;
        }
    }
}
