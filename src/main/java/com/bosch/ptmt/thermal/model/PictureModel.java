/*
 * Holds the annotations drawn over one picture (wall lines, rectangles, circle markers, angles,
 * notes and highlighters) together with view, orientation and thermal metadata, and converts them
 * to and from JSON. Shapes share PointModel instances, so toJSON writes every point once into a
 * "points" array keyed by identifier, and fromJSON rebuilds those points before any shape so each
 * shape can relink to them by id. The shape maps are keyed by identifier and keep insertion order,
 * and that order decides which shape a hit test returns first. The add and remove methods record
 * the inverse action on one lazily created UndoManager before they change a map, and the same
 * manager is handed to every loaded or created child model. createPictureThermoImage renders a
 * thumbnail from the picture file plus the shapes, and calculatePictureBoundsAndPath returns
 * padded bounds with an aspect ratio of the square root of two.
 */
package com.bosch.ptmt.thermal.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.formatter.ImageFormatter;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPicturePlanHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanDragSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanHighlighterHandler;
import com.bosch.ptmt.thermal.ui.view.PictureBaseView;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;
import com.pdfjet.Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordered naturally by name through compareTo; the handler interfaces let gesture and plan code
 * run hit tests, create points and shapes, and add notes and highlighters on this picture
 * directly.
 */
public class PictureModel extends BasePictureModel implements Comparable<PictureModel>, UndoManager.UndoManagerWillCloseUndoGroupNotification,
        UndoManager.UndoManagerUndoStackChangedNotification, Serializable, IPlanHandler, IPicturePlanHandler, IPlanHighlighterHandler, IPlanDragSelector {

    private static final long serialVersionUID = 1L;

    private static final float PICTURE_THUMB_WIDTH = 200;
    /**
     * Chooses between the two rendering branches of createPictureThermoImage and, in newInstance,
     * whether the default content offset and the caller's creation date apply; saved under
     * "thermalPicture" and read back with a default of false.
     */
    private boolean isThermalPicture;
    private static final String TAG = "Picture Model";

    /**
     * The centre temperature label is kept in memory only; toJSON writes the minimum and maximum
     * labels but not this one, and fromJSON does not read it.
     */
    public void setGtcCenterTempValueLabel(float gtcCenterTempValueLabel) {
        this.gtcCenterTempValueLabel = gtcCenterTempValueLabel;
    }

    public float getGtcCenterTempValueLabel() {
        return gtcCenterTempValueLabel;
    }



    /**
     * Lets the owner supply AppSettings on demand instead of this model holding them.
     */
    public interface ShowBracketsNotificationListener{
        public AppSettings getAppSettings();
    }
    ShowBracketsNotificationListener showBracketsNotificationListener;

    public void setShowBracketsNotificationListener(ShowBracketsNotificationListener notificationListener){
        this.showBracketsNotificationListener=notificationListener;
    }

    /**
     * Returns null whenever no listener has been set, so any caller must handle a missing settings
     * object.
     */
    private AppSettings getAppSettings(){
        if (showBracketsNotificationListener != null){
            return showBracketsNotificationListener.getAppSettings();
        }
        return null;
    }

    /**
     * Instances come only from newInstance or fromJSON. The note and highlighter lists start empty
     * here so that add calls and toJSON's size checks always find a list.
     */
    private PictureModel() {
        super();
        allNotes = new ArrayList<NoteModel>();
        allHighlighters = new ArrayList<HighlighterModel>();
    }

    private String deviceName;
    private Font thermalHeader;
    /**
     * Serialized under "opacity"; fromJSON falls back to 0.0 when the key is absent.
     */
    private double opacity;

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public void setCenterSpot(boolean centerSpot) {
        this.isCenterSpot = centerSpot;
    }

    public boolean isCenterSpot() {
        return isCenterSpot;
    }

    /**
     * The centre-spot flag is not part of the JSON and is false again after every load.
     */
    private boolean isCenterSpot;

    public String getThermalName() {
        return thermalName;
    }

    public void setThermalName(String thermalName) {
        this.thermalName = thermalName;
    }

    /**
     * Saved under "thermalName" and read back with an empty-string default.
     */
    private String thermalName;

    public boolean isPopUpOpen() {
        return isPopUpOpen;
    }

    public void setPopUpOpen(boolean popUpOpen) {
        isPopUpOpen = popUpOpen;
    }

    /**
     * Transient UI state; it is not serialized.
     */
    private boolean isPopUpOpen = false;

    public boolean isSelected = false;

    public RectF getPicInPicRect() {
        return picInPicRect;
    }

    public void setPicInPicRect(RectF picInPicRect) {
        this.picInPicRect = picInPicRect;
    }

    /**
     * Public and not serialized, so a reloaded picture starts with this rectangle null.
     */
    public RectF picInPicRect;

    /**
     * Creates a fresh picture marked as modified, which also stamps modifiedDate with the current
     * time. For a non-thermal picture the caller's date is ignored: newInstance("A", someDate,
     * false) gets a created date equal to that new modified date and a content offset of (340,
     * 600). A thermal picture keeps the given date, and setCreatedDate substitutes the current
     * time if that date is null.
     */
    public static PictureModel newInstance(String name, Date creationDate, boolean isThermal) {
        PictureModel picture = new PictureModel();
        picture.setName(name);
        picture.setModified(true);
        picture.setThermalPicture(isThermal);
        if (!picture.isThermalPicture()) {
            picture.setContentOffset(new CGPoint(340.0f, 600.0f));
        }
        if (!isThermal) {
            creationDate = picture.getModifiedDate();
        }
        picture.setCreatedDate(creationDate);
        return picture;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public double getGtcMinTempValueLabel() {
        return gtcMinTempValueLabel;
    }

    public void setGtcMinTempValueLabel(double gtcMinTempValueLabel) {
        this.gtcMinTempValueLabel = gtcMinTempValueLabel;
    }

    public double getGtcMaxTempValueLabel() {
        return gtcMaxTempValueLabel;
    }

    public void setGtcMaxTempValueLabel(double gtcMaxTempValueLabel) {
        this.gtcMaxTempValueLabel = gtcMaxTempValueLabel;
    }

    private double gtcMinTempValueLabel;
    private double gtcMaxTempValueLabel;
    private float gtcCenterTempValueLabel;


    /**
     * Rebuilds a picture from its JSON form; a null object yields null. Only "identifier" is
     * required: getString throws when it is missing, the catch logs the exception, and the picture
     * comes back with only its version read and the random identifier it got at construction.
     * Every other key is read with an opt call and a default, so a missing key never stops
     * parsing.
     */
    public static PictureModel fromJSON(JSONObject json, float appVersion) {
        if (json == null) {
            return null;
        }
        PictureModel picture = new PictureModel();
        // Fetching the manager here creates it once, and it is passed to every child parser, so
        // undo entries raised by loaded shapes and notes land on this picture's stack.
        UndoManager undoManager = picture.getUndoManager();
        try {
            // The stored version, defaulting to 1, is handed to each child parser along with the
            // undo manager.
            picture.version = json.optInt("version", CONST_PLAN_DATA_VERSION);
            picture.identifier = json.getString("identifier");
            picture.name = json.optString("name");
            // Assigned straight to the field, bypassing setCreatedDate's null replacement;
            // getCreatedDate still returns the current time if this ends up null.
            picture.createdDate = JsonUtils.dateFromRfc3339(json.optString("createdDate"));
            picture.setModifiedDate(JsonUtils.dateFromRfc3339(json.optString("modifiedDate")));
            // Zoom, screen and draft scales default to 1.0 when their keys are absent.
            picture.zoomScale = (float) json.optDouble("zoomScale", 1.0);
            picture.screenScale = (float) json.optDouble("screenScale", 1.0);
            picture.contentOffset = JsonUtils.CGPointFromString(json.optString("contentOffset"));
            picture.pathToPicture = json.optString("pathToPicture", "");
            picture.draftScale = (float) json.optDouble("draftScale", 1.0);
            picture.rotationAngle = json.optInt("rotationAngle");
            picture.createRotationAngle = json.optInt("createRotationAngle");
            picture.taborientationCheck = json.optBoolean("taborientationCheck");
            picture.isLandscape = json.optBoolean("landscape");
            // A draft view size left at 0 makes createPictureThermoImage rotate the full bitmap
            // instead of a crop of it.
            picture.draftViewWidth = json.optInt("draftViewWidth");
            picture.draftViewHeight = json.optInt("draftViewHeight");
            picture.isThermalPicture = json.optBoolean("thermalPicture", false);
            // The points array is fetched now but parsed only after the scalar fields below, and
            // before any shape that refers to it.
            JSONArray jsonAllPoints = json.optJSONArray("points");
            picture.opacity = json.optDouble("opacity", 0.0);
            picture.gtcMinTempValueLabel = json.optDouble("gtc_min_temp", 0.0);
            picture.gtcMaxTempValueLabel = json.optDouble("gtc_max_temp", 0.0);
            picture.deviceName = json.optString("deviceName", "");

            // A later point with an identifier already in the map replaces the earlier one; null
            // results from PointModel.fromJSON are skipped.
            final HashMap<String, PointModel> allPoints = new HashMap<String, PointModel>();
            // Points konnen von WallLine und Rect referenziert werden, und in JSON haben sie deshalb ihren
            // eigenen Bereich. Sie werden erst erzeugt, und die Referenzen auf sie erst gefixt, nachdem sie alle
            // erzeugt wurden.
            if (null != jsonAllPoints) {
                for (int i = 0; i < jsonAllPoints.length(); i++) {
                    PointModel point = PointModel.fromJSON(jsonAllPoints.optJSONObject(i), undoManager, picture.version);
                    if (null != point) {
                        allPoints.put(point.getIdentifier(), point);
                    }
                }
            }
            // Each shape kind is parsed on its own; a shape that fails to parse comes back null
            // and is skipped, and a repeated identifier overwrites the earlier shape while keeping
            // that key's original position in the map.
            JSONArray jsonAllWallLines = json.optJSONArray("wall_lines");
            if (null != jsonAllWallLines) {
                for (int i = 0; i < jsonAllWallLines.length(); i++) {
                    WallLineModel wall = WallLineModel.fromJSON(jsonAllWallLines.optJSONObject(i), undoManager, picture.version, allPoints);
                    if (null != wall) {
                        picture.allWallLines.put(wall.getIdentifier(), wall);
                    }
                }
            }
            JSONArray jsonAllWallRect = json.optJSONArray("wall_rects");
            if (null != jsonAllWallRect) {
                for (int i = 0; i < jsonAllWallRect.length(); i++) {
                    WallRectModel wall = WallRectModel.fromJSON(jsonAllWallRect.optJSONObject(i),
                            undoManager,
                            picture.version,
                            allPoints);
                    if (null != wall) {
                        picture.allWallRects.put(wall.getIdentifier(), wall);
                    }
                }
            }
            // Circle markers share WallRectModel's JSON form and parser but are kept in their own
            // map, so they never show up in rect lookups or rect hit tests.
            JSONArray jsonAllCircleMarkers = json.optJSONArray("circle_markers");
            if (null != jsonAllCircleMarkers) {
                for (int i = 0; i < jsonAllCircleMarkers.length(); i++) {
                    WallRectModel wall = WallRectModel.fromJSON(jsonAllCircleMarkers.optJSONObject(i),
                            undoManager,
                            picture.version,
                            allPoints);
                    if (null != wall) {
                        picture.allCircleMarkers.put(wall.getIdentifier(), wall);
                    }
                }
            }
            JSONArray jsonAllWallAngles = json.optJSONArray("wall_angles");
            if (null != jsonAllWallAngles) {
                for (int i = 0; i < jsonAllWallAngles.length(); i++) {
                    WallDrawAngleModel wall = WallDrawAngleModel.fromJSON(jsonAllWallAngles.optJSONObject(i),
                            undoManager,
                            picture.version,
                            allPoints);
                    if (null != wall) {
                        picture.allWallAngles.put(wall.getIdentifier(), wall);
                    }
                }
            }
            // Notes and highlighters go into plain lists in array order, so duplicates are kept.
            JSONArray allJsonNotes = json.optJSONArray("notes");
            if (null != allJsonNotes) {
                for (int i = 0; i < allJsonNotes.length(); i++) {
                    NoteModel note = NoteModel.fromJSON(allJsonNotes.optJSONObject(i), undoManager, picture.version);
                    if (null != note) {
                        picture.allNotes.add(note);
                    }
                }
            }
            JSONArray allJsonHighlighter = json.optJSONArray("highlighters");
            if (null != allJsonHighlighter) {
                for (int i = 0; i < allJsonHighlighter.length(); i++) {
                    HighlighterModel note = HighlighterModel.fromJSON(allJsonHighlighter.optJSONObject(i), undoManager, picture.version);
                    if (null != note) {
                        picture.allHighlighters.add(note);
                    }
                }
            }
            // -1 is the default when no capture orientation was stored; the value is later passed
            // to DeviceUtils when the thumbnail is rotated.
            picture.capturedImageOrientationAngle = json.optInt("capturedImageOrientationAngle", -1);
            picture.imageOrientationTypeLandscape = json.optBoolean("imageOrientationTypeLandscape", false);
            picture.thermalName=json.optString("thermalName","");
        } catch (JSONException e) {
            Log.e("PictureModel ", "JSONException ", e);
        }
        return picture;
    }

    /**
     * Caches the rendered thumbnail. Once set, createPictureThermoImage returns it without
     * redrawing; only setThumbImage replaces it.
     */
    private Bitmap thumbImage;

    private Bitmap getThumbImage() {
        return thumbImage;
    }

    public boolean isHotSpot() {
        return isHotSpot;
    }

    public void setHotSpot(boolean hotSpot) {
        isHotSpot = hotSpot;
    }

    public boolean isColdSpot() {
        return isColdSpot;
    }

    public void setColdSpot(boolean coldSpot) {
        isColdSpot = coldSpot;
    }

    public float getHotSpotX() {
        return hotSpotX;
    }

    public void setHotSpotX(float hotSpotX) {
        this.hotSpotX = hotSpotX;
    }

    public float getHotSpotY() {
        return hotSpotY;
    }

    public void setHotSpotY(float hotSpotY) {
        this.hotSpotY = hotSpotY;
    }

    public float getColdSpotX() {
        return coldSpotX;
    }

    public void setColdSpotX(float coldSpotX) {
        this.coldSpotX = coldSpotX;
    }

    public float getColdSpotY() {
        return coldSpotY;
    }

    public void setColdSpotY(float coldSpotY) {
        this.coldSpotY = coldSpotY;
    }

    /**
     * Hot and cold spot positions and flags are in-memory only and are not written by toJSON.
     */
    private float hotSpotX;

    private float hotSpotY;

    private float coldSpotX;

    private float coldSpotY;

    public Font getThermalHeader() {
        return thermalHeader;
    }

    public void setThermalHeader(Font thermalHeader) {
        this.thermalHeader = thermalHeader;
    }

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }


    @Override
    public boolean isThermalPicture() {
        return isThermalPicture;
    }

    /**
     * Saved and restored under "taborientationCheck".
     */
    private boolean taborientationCheck;

    public boolean isTaborientationCheck() {
        return taborientationCheck;
    }

    public void setTaborientationCheck(boolean taborientationCheck) {
        this.taborientationCheck = taborientationCheck;
    }

    public int getCreateRotationAngle() {
        return createRotationAngle;
    }

    public void setCreateRotationAngle(int createRotationAngle) {
        this.createRotationAngle = createRotationAngle;
    }

    private boolean isHotSpot = false;

    private boolean isColdSpot = false;

    /**
     * toJSON always writes this constant as the version, whatever value fromJSON or setVersion put
     * into the version field.
     */
    private static final int CONST_PLAN_DATA_VERSION = 1;
    /**
     * Sort keys for getComparator; the sign of the value passed there selects the direction.
     */
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;

    private Rect bounds;

    /**
     * Updated in place by both setDraftOffset overloads, so a reference obtained from
     * getDraftOffset sees later changes.
     */
    private CGPoint draftOffset = new CGPoint();

    /**
     * Cleared to 0 by 0 whenever the draft image is deleted or replaced, together with
     * draftSizeDetermined.
     */
    private final CGSize draftSize = new CGSize();

    private int createRotationAngle = 0;

    private int version;

    private String name;

    private Date createdDate;

    private Date modifiedDate;

    private float screenScale;

    /**
     * Zero means unset, in which case getScreenScaleOld falls back to zoomScale.
     */
    private float screenScaleOld;

    private CGPoint contentOffset = new CGPoint();

    private String projectIdentifier;

    private float draftScale;

    private int rotationAngle;

    /**
     * Written by toJSON but not read by fromJSON, so it is false after a load.
     */
    private boolean draftSizeDetermined;

    /**
     * Like draftSizeDetermined, written to JSON under "isDeleted" but not restored by fromJSON.
     */
    private boolean isDeleted;

    private boolean modified;

    private boolean isLandscape;

    /**
     * Written under "draftVisibility" but not read back, so a loaded picture starts at 0.
     */
    private float draftVisibility = 0;

    private File imageFile;

    private File imagesFolder;

    private File audioFolder;


    /**
     * Keyed by shape identifier and insertion-ordered, so drawing, serialization and hit tests all
     * visit shapes in the order they were added, and one identifier can hold only one shape.
     */
    private final LinkedHashMap<String, WallLineModel> allWallLines = new LinkedHashMap<String, WallLineModel>();

    private final LinkedHashMap<String, WallRectModel> allWallRects = new LinkedHashMap<String, WallRectModel>();

    private final LinkedHashMap<String, WallDrawAngleModel> allWallAngles = new LinkedHashMap<String, WallDrawAngleModel>();

    /**
     * Staging lists for shapes being inserted; each setInsert method replaces the whole content,
     * none of them is serialized, and getAllPoints also collects the points of the staged wall
     * lines.
     */
    private final List<WallLineModel> insertWallLines = new ArrayList<WallLineModel>();

    private final List<HighlighterModel> insertHighlighters = new ArrayList<HighlighterModel>();

    private final List<WallRectModel> insertWallRects = new ArrayList<WallRectModel>();

    private final List<WallDrawAngleModel> insertWallAngles = new ArrayList<WallDrawAngleModel>();

    private final List<WallRectModel> insertCircleMarkers = new ArrayList<WallRectModel>();

    private final LinkedHashMap<String, WallRectModel> allCircleMarkers = new LinkedHashMap<String, WallRectModel>();




    /**
     * These key strings must stay equal to the literals fromJSON reads, because fromJSON spells
     * the keys out instead of using the constants.
     */
    private static final String JSON_KEY_V = "version";

    private static final String JSON_KEY_CREATED_DAT = "createdDate";

    private static final String JSON_KEY_MODIFIED_DATE = "modifiedDate";

    private static final String JSON_KEY_P = "pathToPicture";

    private static final String JSON_KEY_ZOOM_SCALE = "zoomScale";

    private static final String JSON_KEY_SCREEN_SCALE = "screenScale";

    private static final String JSON_KEY_CONTENT_OFFSET = "contentOffset";

    private static final String JSON_KEY_WALL_LINES = "wall_lines";

    private static final String JSON_KEY_WALL_RECT = "wall_rects";

    private static final String JSON_KEY_WALL_ANGLES = "wall_angles";

    private static final String JSON_KEY_CIRCLE_MARKERS = "circle_markers";

    private static final String JSON_KEY_POINTS = "points";

    private static final String JSON_KEY_DRAFT_SCREEN_SCALE = "draftScreenScale";

    private static final String JSON_KEY_DRAFT_SCALE = "draftScale";

    private static final String JSON_KEY_DRAFT_SIZE_DETER = "draftSizeDetermined";

    private static final String JSON_KEY_DRAFT_VIEW_HEIGHT = "draftViewHeight";

    private static final String JSON_KEY_DRAFT_VIEW_WIDTH = "draftViewWidth";

    private static final String JSON_KEY_DRAFT_IS_DELETED = "isDeleted";

    private static final String JSON_KEY_DRAFT_VISIBILITY = "draftVisibility";

    private static final String JSON_KEY_MODIFIED = "modified";

    private static final String JSON_KEY_IMAGE_FILE = "imageFile";

    private static final String JSON_KEY_IMAGE_FOLDER = "imagesFolder";

    private static final String JSON_KEY_AUDIO_FOLDER = "audioFolder";

    private static final String JSON_KEY_IDENTIFIER = "identifier";

    private static final String JSON_KEY_NAME = "name";

    /**
     * Written only when a draft image identifier is set; fromJSON does not read it back.
     */
    private static final String JSON_KEY_DRAFT_IMG_IDENTIFIER = "draftImageIdentifier";

    private static final String JSON_KEY_ROTATION_ANGLE = "rotationAngle";

    private static final String JSON_KEY_CREATE_ROTATION_ANGLE = "createRotationAngle";

    private static final String JSON_KEY_taborientationCheck = "taborientationCheck";

    private static final String JSON_KEY_THERMAL_PIC = "thermalPicture";

    private static final String JSON_KEY_OPACITY = "opacity";

    private static final String JSON_KEY_TEMP_MIN = "gtc_min_temp";

    private static final String JSON_KEY_TEMP_MAX = "gtc_max_temp";

    private static final String JSON_KEY_DEVICE_NAME= "deviceName";

    private static final String JSON_KEY_NOTES = "notes";

    private static final String JSON_KEY_HIGHLIGHTERS = "highlighters";

    private int pdfPageCounter;

    /**
     * Created lazily by getUndoManager and shared with every child model; setUndoManager can swap
     * it.
     */
    private UndoManager undoManager;

    /**
     * A separate stack, also created lazily, with this picture registered for the same two
     * notifications.
     */
    private UndoManager noteUndoManager;

    /**
     * Compared by reference in setUndoDate and copied from modifiedDate by clearUndoStack.
     */
    private Date undoDate;

    /**
     * Each new instance gets a random identifier; fromJSON and setIdentifier replace it.
     */
    private String identifier = UUID.randomUUID().toString();

    private float zoomScale = 1;

    @Override
    public void setPosition(CGPoint point, NoteModel note) {

    }

    @Override
    public CGPoint positionFromNote(NoteModel note) {
        return null;
    }

    @Override
    public void undoManagerWillCloseUndoGroupNotification() {

    }

    @Override
    public void undoStackChangedNotification() {

    }

    public Rect getBounds() {
        return bounds;
    }

    @Override
    public CGPoint getContentOffset() {
        return contentOffset;
    }

    /**
     * With no created date stored, each call returns a new current-time Date, so two calls can
     * differ and toJSON writes the time of serialization.
     */
    public Date getCreatedDate() {
        if (createdDate != null) {
            return createdDate;
        } else {
            return new Date();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public File getImageFile() {
        return imageFile;
    }

    /**
     * The base call gets the list, the undo manager and this picture as target, and allNotes takes
     * whatever list it returns; saveEmptyNote and addNote follow the same pattern.
     */
    public void removeNote(NoteModel note) {
        UndoManager undoManager = getUndoManager();
        allNotes = super.removeNote(allNotes, note, undoManager, this);
    }

    public void saveEmptyNote(NoteModel note) {
        UndoManager undoManager = getUndoManager();
        allNotes = super.saveEmptyNote(allNotes, note, undoManager, this);
    }

    @Override
    public void addNote(NoteModel note) {
        UndoManager undoManager = getUndoManager();
        allNotes = super.addNote(allNotes, note, undoManager, this);
    }

    /**
     * Highlighters are kept by the base model; this only supplies the undo manager and this
     * picture as the undo target.
     */
    @Override
    public void addHighlighter(HighlighterModel highlighter) {
        super.addHighlighter(highlighter, getUndoManager(), this);
    }

    public void removeHighlighter(HighlighterModel highlighter) {
        super.removeHighlighter(highlighter, getUndoManager(), this);
    }

    public File getImagesFolder() {
        return imagesFolder;
    }

    public File getAudioFolder() {
        return audioFolder;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public float getScreenScale() {
        return screenScale;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public float getZoomScale() {
        return zoomScale;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isModified() {
        return modified;
    }

    public void resetFlags() {
    }

    public void setBounds(Rect rect) {
        bounds = rect;
    }

    /**
     * Stores the reference itself, so the caller's point and this field are the same object
     * afterwards.
     */
    private void setContentOffset(CGPoint contentOffset) {
        this.contentOffset = contentOffset;
    }

    /**
     * A null date becomes the current time, so a picture made through newInstance always has a
     * created date.
     */
    private void setCreatedDate(Date createdDate) {
        if (createdDate != null) {
            this.createdDate = createdDate;
        } else {
            this.createdDate = new Date();
        }
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setScreenScale(float screenScale) {
        this.screenScale = screenScale;
    }

    /**
     * Replaces the draft image with the content behind the URI; a null URI leaves everything as it
     * was. The old file is deleted first, which also clears draftImageIdentifier and the stored
     * size, and the bytes are then copied into the file at pathToPicture.
     */
    public void setDraftImage(Context c, Uri uri) {
        if (uri == null) {
            return;
        }
        deleteDraftImageFile();
        File draftImageFile = getDraftImageFile();
        ContentResolver resolver = c.getContentResolver();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = resolver.openInputStream(uri);
            outputStream = new FileOutputStream(draftImageFile);
            IOUtils.copy(inputStream, outputStream);
            // The size is reset after a successful copy so that it is determined again from the
            // new file.
            resetDraftImageSize();
        } catch (IOException ex) {
            // A failed copy leaves the draft image unset.
        } finally {
            // Any exception while closing the streams is absorbed here, so the method never throws
            // from this block.
            try {
                inputStream.close();
                outputStream.close();
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
            catch (Exception e) {

            }
        }
    }

    public void setThermalPicture(boolean isThermalPicture) {
        this.isThermalPicture = isThermalPicture;
    }

    @Override
    public void displayDraftImage(ImageView imageView) {
        // Loads the picture file into the view, keyed by the draft image identifier.
        ImageFormatter.displayImage(getPathToPicture(), draftImageIdentifier, imageView);
    }

    /**
     * The file is deleted only when an images folder is set and a draft identifier exists; the
     * disk cache, the identifier and the stored size are cleared in every case.
     */
    public void deleteDraftImageFile() {
        if (null == imagesFolder || TextUtils.isEmpty(draftImageIdentifier)) {
            // Without any images there is nothing to delete; the flags are reset anyway.
        } else {
            File draftImageFile = getDraftImageFile();
            BitmapUtils.deleteImageFiles(draftImageFile);
        }
        ImageFormatter.clearDiskCache();
        draftImageIdentifier = null;
        resetDraftImageSize();
    }

    private void resetDraftImageSize() {

        draftSizeDetermined = false;
        draftSize.set(0.0, 0.0);
    }

    /**
     * Copies the coordinates into the existing draftOffset rather than keeping the caller's point.
     */
    public void setDraftOffset(CGPoint contentOffset) {
        draftOffset.set(contentOffset);
    }

    @Override
    public void setDraftOffset(float x, float y){
        draftOffset.set(x, y);
    }

    /**
     * The draft image file is the picture file itself, so deleteDraftImageFile and setDraftImage
     * both work on the file at pathToPicture.
     */
    private File getDraftImageFile() {
        return new File(pathToPicture);
    }

    public String getDraftImageFilename() {
        return getDraftImageFile().getAbsolutePath();
    }

    @Override
    public CGPoint getDraftOffset() {
        return draftOffset;
    }

    @Override
    public float getDraftScale() {
        return draftScale;
    }

    @Override
    public float getDraftVisibility() {
        return draftVisibility;
    }

    /**
     * False when no picture path is set; otherwise true only if the file exists on disk at the
     * moment of the call.
     */
    public boolean hasDraftImage() {
        if (pathToPicture == null) {
            return false;
        } else {
            return getDraftImageFile().exists();
        }
    }

    @Override
    public void setDraftScale(float scale) {
        draftScale = scale;
    }

    @Override
    public void setDraftVisibility(float visibility) {
        draftVisibility = visibility;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * This call passes no undo manager or target to the base model, unlike removeNote.
     */
    public void removeTextNote(NoteModel note) {

        allNotes = super.removeTextNote(allNotes, note);
    }

    @Override
    public void addEmptyTextNote(NoteModel note) {

        allNotes = super.addEmptyTextNote(allNotes, note);
    }

    @Override
    public NoteModel hitNoteTest(CGPoint point, float radius) {

        // Searches allNotes through the base model, with null as the last argument.
        return super.hitNoteTest(allNotes, point, radius, null);
    }

    /**
     * Also pushes the folder to every note already in allNotes; notes made later by
     * createNoteAtPosition receive the current folder through their constructor.
     */
    public void setImagesFolder(File imagesFolder) {
        this.imagesFolder = imagesFolder;
        super.setImagesFolder(allNotes, this.imagesFolder);
    }

    public void setAudioFolder(File audioFolder) {
        this.audioFolder = audioFolder;
        super.setAudioFolder(allNotes, this.audioFolder);
    }

    /**
     * Setting true stamps modifiedDate with the current time; setting false keeps the last date.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            modifiedDate = new Date();
        }
    }

    /**
     * Looks up by identifier; an unknown identifier gives null.
     */
    public WallLineModel getWallLineById(String lineModelIdentifier) {
        return allWallLines.get(lineModelIdentifier);
    }

    @Override
    public void displayDraftImage(String pathToPicture, ImageView imageV) {
        ImageFormatter.displayImage(pathToPicture, this.draftImageIdentifier, imageV);
    }

    public WallRectModel getWallRectById(String rectModelIdentifier) {
        return allWallRects.get(rectModelIdentifier);
    }

    public WallDrawAngleModel getWallAngleById(String angleModelIdentifier) {
        return allWallAngles.get(angleModelIdentifier);
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setZoomScale(float zoom) {
        zoomScale = zoom;
    }

    /**
     * With screenScaleOld still 0 and zoomScale 2 this returns 2; once a non-zero old scale is
     * set, that value is returned instead.
     */
    public float getScreenScaleOld() {
        return screenScaleOld == 0 ? zoomScale : screenScaleOld;
    }

    public void setScreenScaleOld(float screenScaleOld) {
        this.screenScaleOld = screenScaleOld;
    }

    public List<WallLineModel> getInsertWallLines() {
        return insertWallLines;
    }

    @Override
    public List<HighlighterModel> getInsertHighlighters() {
        return insertHighlighters;
    }

    public List<WallRectModel> getInsertCircleMarkers() {
        return insertCircleMarkers;
    }

    public List<WallRectModel> getInsertWallRects() {
        return insertWallRects;
    }

    public List<WallDrawAngleModel> getInsertWallAngles() {
        return insertWallAngles;
    }

    /**
     * Replaces the staged lines with exactly the given ones; calling it with no arguments empties
     * the list.
     */
    public void setInsertWallLines(WallLineModel... wallLineModels) {
        insertWallLines.clear();
        insertWallLines.addAll(Arrays.asList(wallLineModels));
    }

    @Override
    public void setInsertHighlighters(HighlighterModel... highlighterModels) {
        insertHighlighters.clear();
        insertHighlighters.addAll(Arrays.asList(highlighterModels));
    }

    public void setInsertWallRect(WallRectModel... wallRectModels) {
        insertWallRects.clear();
        insertWallRects.addAll(Arrays.asList(wallRectModels));
    }

    public WallRectModel getCircleMarkerById(String rectModelIdentifier) {
        return allCircleMarkers.get(rectModelIdentifier);
    }

    public void setInsertWallAngles(WallDrawAngleModel... wallAngleModels) {
        insertWallAngles.clear();
        insertWallAngles.addAll(Arrays.asList(wallAngleModels));
    }

    public void setInsertCircleMarkers(WallRectModel... wallCircleMarkers) {

        insertCircleMarkers.clear();
        insertCircleMarkers.addAll(Arrays.asList(wallCircleMarkers));
    }

    /**
     * Builds the JSON form that fromJSON reads. Each shape is written by its own toJSON, while
     * every point the shapes refer to is gathered into a map keyed by identifier and written once
     * under "points"; two lines meeting at one shared PointModel contribute three points, not
     * four.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONArray allJsonLines = new JSONArray();
        JSONArray allJsonRects = new JSONArray();
        JSONArray allJsonCircleMarkers = new JSONArray();
        JSONArray allJsonAngles = new JSONArray();
        JSONArray allJsonPoints = new JSONArray();
        HashMap<String, PointModel> allPoints = new HashMap<String, PointModel>();
        // Line and rect points are dereferenced without a check, so every such shape must have all
        // its points set.
        for (WallLineModel line : allWallLines.values()) {
            PointModel p = line.getStartPoint();
            allPoints.put(p.getIdentifier(), p);
            p = line.getEndPoint();
            allPoints.put(p.getIdentifier(), p);
            allJsonLines.put(line.toJSON());
        }
        for (WallRectModel rect : allWallRects.values()) {
            PointModel p = rect.getPoint1();
            allPoints.put(p.getIdentifier(), p);
            p = rect.getPoint2();
            allPoints.put(p.getIdentifier(), p);
            p = rect.getPoint3();
            allPoints.put(p.getIdentifier(), p);
            p = rect.getPoint4();
            allPoints.put(p.getIdentifier(), p);
            allJsonRects.put(rect.toJSON());
        }
        for (WallRectModel rect : allCircleMarkers.values()) {
            PointModel p = rect.getPoint1();
            allPoints.put(p.getIdentifier(), p);
            p = rect.getPoint2();
            allPoints.put(p.getIdentifier(), p);
            p = rect.getPoint3();
            allPoints.put(p.getIdentifier(), p);
            p = rect.getPoint4();
            allPoints.put(p.getIdentifier(), p);
            allJsonCircleMarkers.put(rect.toJSON());
        }
        // Angle points may be null; each null is stored under a freshly created identifier so it
        // cannot displace a real point, and the loop below skips null values.
        for (WallDrawAngleModel angle : allWallAngles.values()) {
            PointModel p = angle.getPoint1();
            allPoints.put(null == p ? JsonUtils.createIdentifier() : p.getIdentifier(), p);
            p = angle.getPoint2();
            allPoints.put(null == p ? JsonUtils.createIdentifier() : p.getIdentifier(), p);
            p = angle.getPoint3();
            allPoints.put(null == p ? JsonUtils.createIdentifier() : p.getIdentifier(), p);
            allJsonAngles.put(angle.toJSON());
        }
        // The HashMap gives the points array no fixed order; fromJSON resolves points by
        // identifier, so order does not matter there.
        for (PointModel point : allPoints.values()) {
            if (point != null) {
                allJsonPoints.put(point.toJSON());
            }
        }
        try {
            json.put(JSON_KEY_V, CONST_PLAN_DATA_VERSION);
            json.put(JSON_KEY_IDENTIFIER, identifier);
            json.put(JSON_KEY_NAME, name);
            json.put(JSON_KEY_CREATED_DAT, JsonUtils.dateToRfc3339(getCreatedDate()));
            json.put(JSON_KEY_MODIFIED_DATE, JsonUtils.dateToRfc3339(modifiedDate));
            json.put(JSON_KEY_ZOOM_SCALE, zoomScale);
            json.put(JSON_KEY_SCREEN_SCALE, screenScale);
            json.put(JSON_KEY_WALL_LINES, allJsonLines);
            json.put(JSON_KEY_WALL_RECT, allJsonRects);
            json.put(JSON_KEY_WALL_ANGLES, allJsonAngles);
            json.put(JSON_KEY_CIRCLE_MARKERS, allJsonCircleMarkers);
            json.put(JSON_KEY_POINTS, allJsonPoints);
            json.put(JSON_KEY_P, getPathToPicture());
            json.put(JSON_KEY_CONTENT_OFFSET, JsonUtils.pointToString(contentOffset));
            json.put(JSON_KEY_DRAFT_SCREEN_SCALE, draftScreenScale);
            json.put(JSON_KEY_DRAFT_SCALE, draftScale);
            json.put(JSON_KEY_DRAFT_SIZE_DETER, draftSizeDetermined);
            json.put(JSON_KEY_DRAFT_VIEW_HEIGHT, draftViewHeight);
            json.put(JSON_KEY_DRAFT_VIEW_WIDTH, draftViewWidth);
            json.put(JSON_KEY_DRAFT_IS_DELETED, isDeleted);
            json.put(JSON_KEY_DRAFT_VISIBILITY, draftVisibility);
            json.put(JSON_KEY_MODIFIED, modified);
            // The file and folder fields are written, but fromJSON does not restore them.
            json.put(JSON_KEY_IMAGE_FILE, imageFile);
            json.put(JSON_KEY_IMAGE_FOLDER, imagesFolder);
            json.put(JSON_KEY_AUDIO_FOLDER, audioFolder);
            json.put(JSON_KEY_ROTATION_ANGLE, rotationAngle);
            json.put(JSON_KEY_CREATE_ROTATION_ANGLE, createRotationAngle);
            json.put(JSON_KEY_taborientationCheck, taborientationCheck);
            json.put(JSON_KEY_THERMAL_PIC, isThermalPicture);
            json.put(JSON_KEY_OPACITY, opacity);
            json.put(JSON_KEY_TEMP_MIN, gtcMinTempValueLabel);
            json.put(JSON_KEY_TEMP_MAX, gtcMaxTempValueLabel);
            json.put(JSON_KEY_DEVICE_NAME, deviceName);

           // Written only when non-empty, so a picture without a draft image has no such key.
           if (!TextUtils.isEmpty(draftImageIdentifier)) {
               json.put(JSON_KEY_DRAFT_IMG_IDENTIFIER, draftImageIdentifier);
           }
            JSONArray allJsonNotes = null;
            // The notes key is left out entirely for a picture without notes; fromJSON treats a
            // missing array as no notes.
            if(allNotes.size()>0) {
                allJsonNotes = new JSONArray();
                for (NoteModel note : allNotes) {
                    allJsonNotes.put(note.toJSON());
                }
                json.put(JSON_KEY_NOTES, allJsonNotes);
            }
            JSONArray allJsonHighlighters = null;
            // A highlighter with fewer than two points is dropped from the output, so the array
            // can be empty even though the key is written whenever the list itself is non-empty.
            if(allHighlighters.size()>0) {
                allJsonHighlighters = new JSONArray();
                for (HighlighterModel highlighter : allHighlighters) {
                    if (highlighter.getHighlighterPoints().size() > 1) {
                        allJsonHighlighters.put(highlighter.toJSON());
                    }
                }
                json.put(JSON_KEY_HIGHLIGHTERS, allJsonHighlighters);
            }
            json.put("capturedImageOrientationAngle", capturedImageOrientationAngle);
            json.put("imageOrientationTypeLandscape", imageOrientationTypeLandscape);
            json.put("thermalName",thermalName);
        } catch (JSONException e) {
            Log.e("PictureModel ", "JSONException ", e);
        }

        return json;
    }

    /**
     * Only wall lines have corners invalidated here; rects, circle markers and angles are
     * untouched.
     */
    @Override
    public void invalidateAllWallCorners() {
        for (WallLineModel line : allWallLines.values()) {
            line.invalidateCorners();
        }
    }

    /**
     * Recomputes each highlighter's path in list order.
     */
    public void calculateAllHighlighterPaths() {
        for (HighlighterModel highlighter : allHighlighters) {
            highlighter.calculatePath();
        }
    }

    public void calculateAllWallCorners() {
        for (WallLineModel line : allWallLines.values()) {
            line.calculatePath();
        }
    }

    /**
     * A LinkedHashMap's values view is not a List, so a new ArrayList is built on every call in
     * insertion order; changing that list does not change the map.
     */
    public List<WallDrawAngleModel> getAllWallAngles() {
        Collection<WallDrawAngleModel> values = allWallAngles.values();
        return values instanceof List ? ((List<WallDrawAngleModel>) values) : (new ArrayList<WallDrawAngleModel>(values));
    }

    public List<WallRectModel> getAllWallRects() {
        Collection<WallRectModel> values = allWallRects.values();
        return values instanceof List ? ((List<WallRectModel>) values) : (new ArrayList<WallRectModel>(values));
    }

    public List<WallRectModel> getAllCircleMarkers() {
        Collection<WallRectModel> values = allCircleMarkers.values();
        return values instanceof List ? ((List<WallRectModel>) values) : (new ArrayList<WallRectModel>(values));
    }

    /**
     * True as soon as one wall line has a first measured length above zero; a picture with no
     * lines gives false.
     */
    public boolean hasWallMeasureLength() {
        for (WallLineModel line : allWallLines.values()) {
            if (line.getMeasureLength1() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null line, or one whose identifier is already stored, is ignored with no undo entry.
     * Otherwise an entry with the removeWallLine action is registered as the inverse before the
     * line is linked to its points and put into the map.
     */
    public void addWallLine(WallLineModel line) {
        if (null != allWallLines && null != line) {
            if (allWallLines.containsKey(line.getIdentifier())) {
                return;
            }
            UndoManager undoManager = getUndoManager();
            // First register the new line at the undo manager.
            if (undoManager.isUndoRegistrationEnabled()) {
                UndoEntry undoEntry = new BasePictureModel.UndoEntry(this, "Add Wall Line", UndoEntry.removeWallLine, line);
                undoManager.registerUndoWithTarget(undoEntry);
            }
            // Set the line to the points and the points to the line.
            line.attachWallToPoints();
            allWallLines.put(line.getIdentifier(), line);
        }


    }

    /**
     * Returns at once only when line1 is already stored; otherwise each line goes through
     * addWallLine, which skips a null or already stored line on its own.
     */
    public void addWallLines(WallLineModel line1, WallLineModel line2, WallLineModel line3) {

        if (null != allWallLines && null != line1 && null != allWallLines.get(line1.getIdentifier())) {
            return;
        }
        UndoManager undoManager = getUndoManager();
        undoManager.disableUndoRegistration();
        undoManager.enableUndoRegistration();
        addWallLine(line1);
        addWallLine(line2);
        addWallLine(line3);
    }

    public List<WallLineModel> getAllWallLines() {
        Collection<WallLineModel> values = allWallLines.values();
        return values instanceof List ? ((List<WallLineModel>) values) : (new ArrayList<WallLineModel>(values));
    }

    /**
     * Same rules as addWallLine: null or duplicate rects are ignored, and the removeWallRect
     * action is registered before the rect is linked to its points and stored.
     */
    public void addWallRect(WallRectModel rect) {
        if (null != allWallRects && null != rect) {
            if (allWallRects.containsKey(rect.getIdentifier())) {
                return;
            }
            UndoManager undoManager = getUndoManager();
            // First register the new rect at the undo manager.
            if (undoManager.isUndoRegistrationEnabled()) {
                BasePictureModel.UndoEntry undoEntry = new BasePictureModel.UndoEntry(this, "Add Rect ", UndoEntry.removeWallRect, rect);
                undoManager.registerUndoWithTarget(undoEntry);
            }

            rect.attachWallToPoints();
            allWallRects.put(rect.getIdentifier(), rect);
        }

    }

    /**
     * Circle markers follow the rect pattern but use their own map and the removeCircleMarker undo
     * action.
     */
    public void addCircleMarker(WallRectModel circle) {
        if (null != allCircleMarkers && null != circle) {
            if (allCircleMarkers.containsKey(circle.getIdentifier())) {
                return;
            }
            UndoManager undoManager = getUndoManager();
            // First register the new circle marker at the undo manager.
            if (undoManager.isUndoRegistrationEnabled()) {
                UndoEntry undoEntry = new BasePictureModel.UndoEntry(this, "Add CircleMarker ", UndoEntry.removeCircleMarker, circle);
                undoManager.registerUndoWithTarget(undoEntry);
            }

            circle.attachWallToPoints();
            allCircleMarkers.put(circle.getIdentifier(), circle);
        }

    }

    /**
     * Null or already stored angles are ignored; otherwise a removeAngle undo entry is recorded
     * first, then the angle is linked to its points and stored.
     */
    public void addWallAngles(WallDrawAngleModel angle) {

        if (null != allWallAngles && null != angle) {
            if (allWallAngles.containsKey(angle.getIdentifier())) {
                return;
            }
            UndoManager undoManager = getUndoManager();
            // First register the new angle at the undo manager.
            if (undoManager.isUndoRegistrationEnabled()) {
                BasePictureModel.UndoEntry undoEntry = new BasePictureModel.UndoEntry(this, "Add Angle ", UndoEntry.removeAngle, angle);
                undoManager.registerUndoWithTarget(undoEntry);
            }

            angle.attachWallToPoints();
            allWallAngles.put(angle.getIdentifier(), angle);
        }
    }

    /**
     * Does nothing if no undo manager exists yet and does not create one; otherwise undoDate is
     * set straight to modifiedDate, without the undo entry that setUndoDate records.
     */
    public void clearUndoStack() {
        if (null != undoManager) {
            undoManager.disableUndoRegistration();
            this.undoDate = modifiedDate;
            undoManager.enableUndoRegistration();
        }
    }

    /**
     * The note is only created, bound to this picture's identifier, undo manager and folders; it
     * becomes part of the picture once passed to addNote.
     */
    @Override
    public NoteModel createNoteAtPosition(String noteText, CGPoint p, NoteType noteType) {
        return new NoteModel(noteText, p, noteType, getUndoManager(), imagesFolder, audioFolder, getIdentifier());
    }

    /**
     * Text boxes get the images folder but no audio folder.
     */
    @Override
    public NoteModel createTextBoxAtPosition(String textBoxText, CGPoint p, NoteType noteType) {
        return new NoteModel(textBoxText, p, noteType, getUndoManager(), imagesFolder, null, getIdentifier());
    }

    /**
     * The new line starts selected and connected with the given colour and thickness and takes
     * over this picture's thermal flag; it is not stored until addWallLine is called.
     */
    public WallLineModel createLineWithStartPoint(PointModel point1, PointModel point2, boolean needAdjustment, int tempColorCode, float tempWallThickness) {
        WallLineModel drawLine = new WallLineModel(point1, point2, needAdjustment, getUndoManager(), isThermalPicture());
        drawLine.setSelected(true);
        drawLine.setConnected(true);
        drawLine.setWallColor(tempColorCode);
        drawLine.setWallThickness(tempWallThickness);
        return drawLine;
    }

    /**
     * Built like a line but without a thermal flag; the rect becomes part of the picture only
     * through addWallRect or addCircleMarker.
     */
    public WallRectModel createRectWithStartPoint(PointModel point1, PointModel point2, PointModel point3, PointModel point4, boolean needAdjustment, int tempColorCode, float tempWallThickness) {
        WallRectModel drawRect = new WallRectModel(point1, point2, point3, point4, needAdjustment, getUndoManager());
        drawRect.setSelected(true);
        drawRect.setConnected(true);
        drawRect.setWallColor(tempColorCode);
        drawRect.setWallThickness(tempWallThickness);
        return drawRect;
    }

    /**
     * Built selected and connected; it needs addWallAngles to become part of the picture.
     */
    public WallDrawAngleModel createAngleWithStartPoint(PointModel point1, PointModel point2, PointModel point3, boolean needAdjustment, int tempColorCode, float tempWallThickness) {

        WallDrawAngleModel drawAngle = new WallDrawAngleModel(point1, point2, point3, needAdjustment, getUndoManager());
        drawAngle.setSelected(true);
        drawAngle.setConnected(true);
        drawAngle.setWallColor(tempColorCode);
        drawAngle.setWallThickness(tempWallThickness);
        return drawAngle;
    }

    /**
     * The dates are compared by reference, so an equal but distinct Date still counts as a change.
     * When registration is enabled, the old date is recorded for undo and the new one stored; when
     * it is disabled, undoDate is left unchanged.
     */
    public void setUndoDate(Date undoDate) {

        UndoManager undoManager = getUndoManager();
        if (this.undoDate != undoDate && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, this.undoDate));

            this.undoDate = undoDate;
        }
    }

    /**
     * Created on first use and registered for both notifications, so every caller and child model
     * shares one instance until setUndoManager replaces it.
     */
    @Override
    public UndoManager getUndoManager() {

        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    public UndoManager getNoteUndoManager() {

        if (noteUndoManager == null) {
            noteUndoManager = new UndoManager();
            noteUndoManager.registerWillCloseUndoGroupNotification(this);
            noteUndoManager.registerUndoStackChangedNotification(this);
        }
        return noteUndoManager;
    }

    /**
     * A manager set here is used as given; this picture is not registered with it for
     * notifications.
     */
    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    /**
     * Orders by name only; a null argument sorts this picture after it, and a null name on either
     * side throws.
     */
    @Override
    public int compareTo(PictureModel another) {
        if (another != null) {
            return name.compareTo(another.name);
        } else {
            return 1;
        }
    }

    /**
     * With withEnd, a first pass accepts any touch including the end points, and only if none
     * matches does a second pass accept a touch on the line body itself; without it, any non-None
     * result from the body test wins. The first match in insertion order is returned, or null when
     * nothing is hit.
     */
    @Override
    public WallLineModel hitLineTest(CGPoint point, float radius, boolean withEnd) {

        WallLineModel candidate = null;
        if (withEnd) {
            // first check the endpoints
            for (WallLineModel line : allWallLines.values()) {
                if (line.hitTest(point, radius, true) != WallTouchPos.None) {
                    candidate = line;
                    return candidate;
                }
            }
            // then check the line itself
            for (WallLineModel line : allWallLines.values()) {
                if (line.hitTest(point, radius, false) == WallTouchPos.Wall) {
                    candidate = line;
                    return candidate;
                }
            }

        } else {
            // first check the line itself
            for (WallLineModel line : allWallLines.values()) {
                if (line.hitTest(point, radius, false) != WallTouchPos.None) {
                    candidate = line;
                    return candidate;
                }
            }

        }
        return null;
    }

    /**
     * Same two-pass order as hitLineTest, applied to rects only; circle markers have their own
     * test.
     */
    @Override
    public WallRectModel hitRectTest(CGPoint point, float radius, boolean withEnd) {

        WallRectModel candidate = null;
        if (withEnd) {
            // first check the endpoints
            for (WallRectModel rect : allWallRects.values()) {
                if (rect.hitTest(point, radius, true) != WallTouchPos.None) {
                    candidate = rect;
                    return candidate;
                }
            }
            // then check the line itself
            for (WallRectModel rect : allWallRects.values()) {
                if (rect.hitTest(point, radius, false) == WallTouchPos.Wall) {
                    candidate = rect;
                    return candidate;
                }
            }

        } else {
            // first check the line itself
            for (WallRectModel rect : allWallRects.values()) {
                if (rect.hitTest(point, radius, false) != WallTouchPos.None) {
                    candidate = rect;
                    return candidate;
                }
            }

        }
        return null;
    }

    /**
     * Returns the first note in list order that reports a hit, or null.
     */
    public NoteModel hitTest(CGPoint point, float radius) {

        for (NoteModel note : allNotes) {
            if (note.hitTest(point, radius)) {
                return note;
            }
        }
        return null;
    }

    /**
     * Radius and withEnd are not used; each circle marker decides through its own hitCircle test,
     * and the first hit in insertion order wins.
     */
    @Override
    public WallRectModel hitCircleRectTest(CGPoint point, float radius, boolean withEnd) {

        for (WallRectModel rect : allCircleMarkers.values()) {
            if (rect.hitCircle(point) != WallTouchPos.None) {
                return rect;
            }
        }
        return null;
    }

    /**
     * Besides returning the angle, this stores the touched part on it through setSideSelection.
     * With withEnd, the second pass accepts only touches on the side between points one and two or
     * between points two and three.
     */
    @Override
    public WallDrawAngleModel hitAngleTest(CGPoint point, float radius, boolean withEnd) {
        if (withEnd) {
            // first check the endpoints
            for (WallDrawAngleModel angle : allWallAngles.values()) {
                AngleTypeSelection retVal = angle.hitTest(point, radius, true);
                if (retVal != AngleTypeSelection.None) {
                    angle.setSideSelection(retVal);
                    return angle;
                }

            }
            // then check the line itself
            for (WallDrawAngleModel angle : allWallAngles.values()) {
                AngleTypeSelection retVal = angle.hitTest(point, radius, false);
                if (retVal == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO
                        ||
                        retVal == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                    angle.setSideSelection(retVal);
                    return angle;
                }

            }

        } else {
            // first check the line itself
            for (WallDrawAngleModel angle : allWallAngles.values()) {
                AngleTypeSelection retVal = angle.hitTest(point, radius, false);
                if (retVal != AngleTypeSelection.None) {
                    angle.setSideSelection(retVal);
                    return angle;
                }

            }

        }
        return null;
    }

    @Override
    public PointModel createPointWithPosition(CGPoint position) {
        return new PointModel(position, getUndoManager());
    }

    @Override
    public PointModel findNearestPoint(CGPoint position, float threshold, PointModel filterPoint) {

        return findNearestPoint(position.x, position.y, threshold, filterPoint);
    }

    /**
     * Searches only wall-line end points; rects and angles are not considered, and filterPoint is
     * skipped by reference. The best distance starts just above the threshold and the result is
     * kept only if it lies within it: with threshold 10 and distances 12 and 7, the point at 7 is
     * returned, while a single point at 10.5 is taken as candidate and then rejected.
     */
    private PointModel findNearestPoint(float x, float y, float threshold, PointModel filterPoint) {

        PointModel result = null;
        double thresholdDistance = threshold + 1;
        for (WallLineModel line : allWallLines.values()) {
            if (line.getStartPoint() != filterPoint) {
                double dist = line.getStartPoint().distanceToPosition(x, y);

                if (dist < thresholdDistance) {
                    result = line.getStartPoint();
                    thresholdDistance = dist;
                }
            }
            if (line.getEndPoint() != filterPoint) {
                double dist = line.getEndPoint().distanceToPosition(x, y);
                if (dist < thresholdDistance) {
                    result = line.getEndPoint();
                    thresholdDistance = dist;
                }
            }
        }
        if (thresholdDistance <= threshold) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Recomputes the path of every rect in insertion order; circle markers are not included.
     */
    public void calculateAllRectCorners() {
        for (WallRectModel rect : allWallRects.values()) {
            rect.calculatePath();
        }
    }

    public void calculateAllAngleCorners() {
        for (WallDrawAngleModel angle : allWallAngles.values()) {
            angle.calculatePath();
        }
    }

    /**
     * Staged lines are read first and committed ones after, so a point shared by both appears
     * once; the HashMap gives the list no fixed order.
     */
    public List<PointModel> getAllPoints() {
        HashMap<String, PointModel> allPoints = new HashMap<String, PointModel>();
        for (WallLineModel line : insertWallLines) {
            PointModel p = line.getStartPoint();
            allPoints.put(p.getIdentifier(), p);
            p = line.getEndPoint();
            allPoints.put(p.getIdentifier(), p);
        }
        for (WallLineModel line : allWallLines.values()) {
            PointModel p = line.getStartPoint();
            allPoints.put(p.getIdentifier(), p);
            p = line.getEndPoint();
            allPoints.put(p.getIdentifier(), p);
        }
        Collection<PointModel> values = allPoints.values();
        return values instanceof List ? ((List<PointModel>) values) : (new ArrayList<PointModel>(values));
    }

    /**
     * Returns the cached thumbnail if one exists. Otherwise it sizes a bitmap to the space
     * DeviceUtils reports for the screen, decodes the picture file and draws it fitted into that
     * bitmap, then overlays the annotations in one of two ways depending on isThermalPicture.
     */
    public Bitmap createPictureThermoImage(Context context) {

        if (getThumbImage() != null) {
            return getThumbImage();
        }
        // Set up the objects used to construct the bitmap
        Path path = new Path();
        Matrix pathMatrix = new Matrix();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas();

        // Construct the target bitmap
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int[] screenSize = DeviceUtils.getAvailableSpaceForPicture(displayMetrics, context);
        int pictureWidth = screenSize[0];
        int pictureHeight = screenSize[1];

        // Fills path with the thumbnail outlines of the picture's shapes.
        calculatePictureBoundsAndPath(path, true);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        // which leads to the null return below, and nothing is cached in that case.
        Bitmap srcPicThermo = BitmapFactory.decodeFile(getPathToPicture());

        // ARGB_4444 stores each pixel in 16 bits, half the memory of ARGB_8888.
        Bitmap pictureBitmap = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_4444);
        canvas.setBitmap(pictureBitmap);

        if (srcPicThermo != null) {
            // BitmapUtils computes the rectangle the source image is scaled into inside the target
            // size.
            RectF bitmapRect = BitmapUtils.getBitmapRect(srcPicThermo, pictureWidth, pictureHeight);

            canvas.save();
            canvas.drawBitmap(srcPicThermo, null, bitmapRect, null);

            // Draw the model onto the bitmap
            path.transform(pathMatrix);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xfffae42a);
            if (DeviceUtils.isTablet(context)) {
                paint.setStrokeWidth(8.0f);
            } else {
                paint.setStrokeWidth(5.0f);
            }
            // Non-thermal pictures are drawn through a PictureBaseView that receives this picture
            // as its plan in export mode and draws onto the canvas. The result is cropped from the
            // top-left corner to the stored draft view size, limited by the bitmap size, and
            // rotated by the angle DeviceUtils derives from the capture orientation and creation
            // rotation; a 1080 by 1600 bitmap with a 1000 by 2000 draft view gives a 1000 by 1600
            // crop. That rotated crop is cached and returned.
            if (!isThermalPicture()) {
                final PictureBaseView view = new PictureBaseView(context);
                view.setPlan(this);
                view.setDisplayMode(DisplayMode.Export);
                view.setJpegExport(false);
                view.setPicturePdfExport(true);
                view.setDrawImageFlag(true);
                view.setPictureThumbnail(true);
                view.setThumbNailDrawing(false);
                view.setActionMode(PlanActionMode.Draw);
                view.setRotation(0);
                view.setDrawImageFlag(true);
                view.draw(canvas);
                Matrix matrix = new Matrix();
                matrix.postRotate(DeviceUtils.retrieveRotationAngleInDegrees(context, getCapturedImageOrientationAngle(),isImageOrientationTypeLandscape(), getCreateRotationAngle()));
                Canvas c = new Canvas(pictureBitmap);
                Bitmap bitmap;
                // A zero draft width or height means no view size was stored, so the full bitmap
                // is rotated instead.
                if(getDraftViewWidth() != 0 && getDraftViewHeight() != 0){
                    int width = pictureBitmap.getWidth() < getDraftViewWidth()? pictureBitmap.getWidth() : getDraftViewWidth();
                    int height = pictureBitmap.getHeight() < getDraftViewHeight() ? pictureBitmap.getHeight() : getDraftViewHeight();

                    bitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, width,height, matrix, true);
                } else {
                    bitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), matrix, true);

                }
                // The rotated crop is also drawn back into the full bitmap within bitmapRect, but
                // the method returns the crop.
                c.drawBitmap(bitmap, null, bitmapRect, new Paint());
               setThumbImage(bitmap);
               return getThumbImage();
            } else {
               /*Draw paths to the canvas */
                int strokeWidth = 4;
                List<HighlighterModel> allHighlighters = getAllHighlighters();
                for (HighlighterModel line : allHighlighters) {
                    // The path is recomputed first so it matches the current points.
                    line.calculatePath();
                    Path strokePath = line.getStrokePath();
                    paint.setColor(line.getColor());
                    paint.setStrokeWidth(strokeWidth);
                    canvas.save();
                    if (null != strokePath) {
                        canvas.drawPath(strokePath, paint);
                    }
                    canvas.restore();
                }

                for (WallLineModel line : getAllWallLines()) {
                    Path path2 = line.calculatePath();

                    paint.setColor(line.getWallColor());
                    paint.setStrokeWidth(strokeWidth);
                    canvas.save();
                    if (null != path2) {
                        canvas.drawPath(path2, paint);
                    }
                    canvas.restore();
                }
                for (WallRectModel rect : getAllWallRects()) {
                    Path path2 = rect.calculatePath();
                    paint.setColor(rect.getWallColor());
                    paint.setStrokeWidth(strokeWidth);
                    canvas.save();
                    if (null != path2) {
                        canvas.drawPath(path2, paint);
                    }
                    canvas.restore();
                }
                for (WallRectModel rect : getAllCircleMarkers()) {
                    Path path2 = rect.calculatePath();
                    paint.setColor(rect.getWallColor());
                    paint.setStrokeWidth(strokeWidth);
                    canvas.save();
                    if (null != path2) {
                        canvas.drawPath(path2, paint);
                    }
                    canvas.restore();
                }
                for (WallDrawAngleModel angle : getAllWallAngles()) {
                    Path path2 = angle.calculatePath();
                    paint.setColor(angle.getWallColor());
                    paint.setStrokeWidth(strokeWidth);
                    canvas.save();
                    if (null != path2) {
                        canvas.drawPath(path2, paint);
                    }
                    canvas.restore();
                }
            }
         }else {
            return null;
        }

        return pictureBitmap;
    }

    /**
     * Builds one combined path of the picture's shapes and returns its bounds, padded and then
     * widened or heightened to an aspect ratio of the square root of two. A null path is replaced
     * by a local one that the caller never sees; a given path is reset first. With
     * beforePdfRendering true, thumbnail outlines of all shape kinds including highlighters are
     * used; otherwise only the fill paths of lines, rects and angles.
     */
    public RectF calculatePictureBoundsAndPath(Path p, boolean beforePdfRendering) {

        if (p == null) {
            p = new Path();
        } else {
            p.reset();
        }
        if (beforePdfRendering) {
            for (WallLineModel wall : getAllWallLines()) {
                wall.drawThumbnailToPath(p);
            }
            for (WallRectModel rect : getAllWallRects()) {
                rect.drawThumbnailToPath(p);
            }
            for (WallRectModel circleMarker : getAllCircleMarkers()) {
                circleMarker.drawThumbnailToPath(p);
            }
            for (WallDrawAngleModel angle : getAllWallAngles()) {
                angle.drawThumbnailToPath(p);
            }
            for (HighlighterModel highlighter : getAllHighlighters()) {
                highlighter.drawThumbnailToPath(p);
            }
            for (WallRectModel circleMarker : getAllCircleMarkers()) {
                circleMarker.drawThumbnailToPath(p);
            }
        } else {
            for (WallLineModel wall : getAllWallLines()) {
                wall.drawWallFillPath(p, null);
            }
            for (WallRectModel rect : getAllWallRects()) {
                rect.drawWallFillPath(p, null);
            }
            for (WallDrawAngleModel angle : getAllWallAngles()) {
                angle.drawWallFillPath(p, null);
            }
        }
        RectF pathBounds = new RectF();
        p.computeBounds(pathBounds, true);

        // Negative insets grow the rectangle: each side moves out by 2% of that dimension plus 25.
        // A 100 by 50 path becomes 154 by 102, and the fixed 25 keeps the height above zero for
        // the division below, even when the path is a single horizontal line.
        float percentageInset = 0.02f;

        // Always inset the bounds of the path by 25 + 2% because otherwise some bounds
        // might touch the frame edge.
        pathBounds.inset(-(pathBounds.width() * percentageInset + 25f),
                -(pathBounds.height() * percentageInset + 25f));
        // Inset the bounds in order to achieve our desired A4 aspect ratio of 1:sqrt(2)
        float pathBoundsAspectRatio = pathBounds.width() / pathBounds.height();
        float a4AspectRatio = 1.4142135f;
        // If path bounds aspect ratio is greater than the one we need, then our path is wider than high
        if (a4AspectRatio < pathBoundsAspectRatio) {
            // The path is rather wide, so expand the top and the path bottom edge
            float height = pathBounds.height();
            // Continuing the example, 154 / 102 is about 1.51, above 1.4142, so the height grows
            // to 154 / 1.4142, about 108.9, with the extra split evenly above and below.
            float newHeight = pathBoundsAspectRatio * height / a4AspectRatio;
            float heightDifferenceToInset = (newHeight - height) / 2;
            pathBounds.top -= heightDifferenceToInset;
            pathBounds.bottom = pathBounds.top + newHeight;
        } else if (a4AspectRatio > pathBoundsAspectRatio) {
            float width = pathBounds.width();
            // Here the box is taller than the target ratio, so the width grows to 1.4142 times the
            // height, split evenly left and right; a padded 100 by 100 box becomes about 141.4
            // wide.
            float newWidth = a4AspectRatio * width / pathBoundsAspectRatio;
            float widthDifferenceToInset = (newWidth - width) / 2;
            pathBounds.left -= widthDifferenceToInset;
            pathBounds.right = pathBounds.left + newWidth;

        }

        return pathBounds;

    }


    /**
     * The maps are final and set at construction, so the null check cannot fail and each of these
     * tests reduces to a non-empty check.
     */
    public boolean hasWallLines() {
        return null != allWallLines && allWallLines.size() > 0;
    }

    public boolean hasWallRects() {
        return null != allWallRects && allWallRects.size() > 0;
    }

    public boolean hasCircleMarkers() {
        return null != allCircleMarkers && allCircleMarkers.size() > 0;
    }

    public boolean hasWallAngles() {
        return null != allWallAngles && allWallAngles.size() > 0;
    }


    /**
     * The absolute value of sortOrder picks the key and its sign the direction. Positive values
     * put the newest first for both dates and sort names Z to A; negative values give the reverse,
     * and an unknown key makes all pictures compare equal. Names and dates are read from the
     * fields directly, so a null value throws instead of falling back as getCreatedDate does.
     */
    public static Comparator<PictureModel> getComparator(final int sortOrder) {
        return new Comparator<PictureModel>() {
            @Override
            public int compare(PictureModel object1, PictureModel object2) {
                int result;
                switch (Math.abs(sortOrder)) {
                    case SORT_BY_NAME:
                        result = object1.name.compareTo(object2.name);
                        break;
                    case SORT_BY_CREATED:
                        result = object2.createdDate.compareTo(object1.createdDate);
                        return result * (sortOrder > 0 ? 1 : -1);
                    case SORT_BY_MODIFIED:
                        result = object1.modifiedDate.compareTo(object2.modifiedDate);
                        return result * (sortOrder > 0 ? -1 : 1);
                    default:
                        result = 0;
                }
                return result * (sortOrder > 0 ? -1 : 1);
            }
        };
    }

    /**
     * An absent or null line is ignored; otherwise an addWallLine undo entry is recorded before
     * the map entry is removed. No call is made on the line's points here, unlike
     * attachWallToPoints in addWallLine.
     */
    public void removeWallLine(WallLineModel line) {
        if (null != allWallLines && null != line) {
            if (!allWallLines.containsKey(line.getIdentifier())) {
                return;
            }
            // First register the removal at the undo manager.
            UndoManager undoManager = getUndoManager();
            if (undoManager.isUndoRegistrationEnabled()) {
                BasePictureModel.UndoEntry undoEntry = new BasePictureModel.UndoEntry(this, "Remove line model", UndoEntry.addWallLine, line);
                undoManager.registerUndoWithTarget(undoEntry);
            }

            allWallLines.remove(line.getIdentifier());
        }


    }

    /**
     * Same as removeWallLine for rects, recording addWallRect as the undo action.
     */
    public void removeWallRect(WallRectModel rect) {
        if (null != allWallRects && null != rect) {
            if (!allWallRects.containsKey(rect.getIdentifier())) {
                return;
            }
            UndoManager undoManager = getUndoManager();
            if (undoManager.isUndoRegistrationEnabled()) {
                BasePictureModel.UndoEntry undoEntry = new BasePictureModel.UndoEntry(this, "Remove Rect model", UndoEntry.addWallRect, rect);
                undoManager.registerUndoWithTarget(undoEntry);
            }

            allWallRects.remove(rect.getIdentifier());
        }

    }

    /**
     * Circle markers use their own map and record the addCircleMarker undo action.
     */
    public void removeCircleMarker(WallRectModel rect) {
        if (null != allCircleMarkers && null != rect) {
            if (!allCircleMarkers.containsKey(rect.getIdentifier())) {
                return;
            }
            UndoManager undoManager = getUndoManager();
            if (undoManager.isUndoRegistrationEnabled()) {
                BasePictureModel.UndoEntry undoEntry = new BasePictureModel.UndoEntry(this, "Remove CircleMarker", UndoEntry.addCircleMarker, rect);
                undoManager.registerUndoWithTarget(undoEntry);
            }

            allCircleMarkers.remove(rect.getIdentifier());
        }

    }

    /**
     * Same pattern for angles, recording addWallAngle as the undo action.
     */
    public void removeWallAngle(WallDrawAngleModel angle) {
        if (null != allWallAngles && null != angle) {
            if (!allWallAngles.containsKey(angle.getIdentifier())) {
                return;
            }
            UndoManager undoManager = getUndoManager();
            if (undoManager.isUndoRegistrationEnabled()) {
                BasePictureModel.UndoEntry undoEntry = new BasePictureModel.UndoEntry(this, "Remove Angle model", UndoEntry.addWallAngle, angle);
                undoManager.registerUndoWithTarget(undoEntry);
            }

            allWallAngles.remove(angle.getIdentifier());
        }
    }

    /**
     * Rewinds the path, then adds the outlines of rects, lines and angles in that order; circle
     * markers and highlighters are left out, unlike calculatePictureBoundsAndPath.
     */
    public void getThumbnailPath(Path path) {
        path.rewind();
        for (WallRectModel rect : getAllWallRects()) {
            rect.drawThumbnailToPath(path);
        }
        for (WallLineModel line : getAllWallLines()) {
            line.drawThumbnailToPath(path);
        }
        for (WallDrawAngleModel angle : getAllWallAngles()) {
            angle.drawThumbnailToPath(path);
        }
    }

    /**
     * Saved and read back under "rotationAngle".
     */
    public int getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(int rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    /**
     * Read from the "landscape" key in fromJSON; toJSON writes no such key.
     */
    public boolean isLandscape() {
        return isLandscape;
    }

}
