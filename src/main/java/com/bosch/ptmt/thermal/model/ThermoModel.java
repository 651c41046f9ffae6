/*
 * Holds one picture with its crosshair measurements, highlighter strokes and notes, and turns that
 * state into a thumbnail bitmap and a JSON object. createThermoThumbImage draws the picture file,
 * then a colour-keyed icon and a running number for each crosshair, then every highlighter stroke,
 * and caches the result. toJSON and fromJSON write and read the same keys, and fromJSON rebuilds
 * the child lists with undo registration switched off. Adding or removing notes, highlighters and
 * crosshairs goes through one lazily created UndoManager, which also creates the notes and
 * crosshairs made here. Images, audio and the draft image live in folders that the setters pass on
 * to the children.
 */
package com.bosch.ptmt.thermal.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.GISMeasurementColor;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairType;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.formatter.ImageFormatter;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanDragSelector;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanHighlighterHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IThermoPlanHandler;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;
import com.pdfjet.Font;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermoModel extends BasePictureModel implements Comparable<ThermoModel>, UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification, Serializable, IPlanHandler,
        IPlanHighlighterHandler, IThermoPlanHandler,IPlanDragSelector
{

    /**
     * Always written as "version" by toJSON, whatever the version field holds, and used as the
     * default when fromJSON finds no "version" key.
     */
    private static final int CONST_PLAN_DATA_VERSION = 1;
    private static final long serialVersionUID       = 1L;

    public static final int WALL_COLOR = -0x00000001;

    /**
     * Sort keys for getComparator. The comparator looks them up by absolute value, and the sign of
     * the requested order picks the direction.
     */
    private static final int SORT_BY_NAME     = 1;
    private static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED  = 3;

    /**
     * Keyed by crosshair identifier and kept in insertion order. toJSON and hitTest follow that
     * order, while getAllCrossHairs returns a date-sorted copy. addCrossHair ignores an identifier
     * already present.
     */
    public LinkedHashMap<String, CrossHairModel> allCrossHairs;

    /**
     * True once draftSize has been read from the draft image file. resetDraftImageSize clears it
     * so the size is read again.
     */
    private boolean           draftSizeDetermined;
    /**
     * Replaced as a whole by setInsertHighlighters and never written to JSON.
     */
    private List<HighlighterModel> insertHighlighters;
    private RectF             wallRect;
    /**
     * Filled on first successful decode by getPlanImage, and getPlanThumb fills planThumb the same
     * way. Later calls return the cached bitmap whatever size they ask for.
     */
    private Bitmap planImage;
    private Bitmap planThumb;
    private Rect bounds;

    /**
     * Loaded lazily by getExportSettings. returnCrossHairNormal can choose the export icon only
     * after this is non-null.
     */
    private ExportSettings expSettings;

    private int rotationAngle;

    private File imagesFolder;

    private int version;
    private String identifier;
    private String name;
    private String projectIdentifier;

    private Date   modifiedDate;
    private Date   createdDate;
    private Date   undoDate;
    private float  zoomScale;
    private float  screenScale;
    private String pathToPicture;
    private boolean            taborientationCheck;

    /**
     * undoManager serves the model and every child it creates. noteUndoManager is a separate
     * instance, created only by getNoteUndoManager.
     */
    private UndoManager undoManager, noteUndoManager;
    private File        imageFile;

    private Drawable           draftImage;
    private Bitmap             thumbImage;
    /**
     * Final and updated in place, so the object returned by getDraftImageSize changes when the
     * size is re-read or reset to 0 by 0.
     */
    private final CGSize       draftSize       = new CGSize();
    private File               audioFolder;
    private Path               fillPath;
    private Font thermalHeader;

    private Paint              objFillPaint;
    private boolean            modified;

    Canvas canvas;

    private CGPoint contentOffset;
    /**
     * Zero means unset; getScreenScaleOld then reports 1.0.
     */
    private float   zoomScaleOld;
    private boolean isDeleted;
    private int     createRotationAngle;

    private boolean isPopUpOpen = false;

    /**
     * Constructor
     *
     * @param name name of the thermo picture
     */
    public ThermoModel(String name)
    {
        // This constructor assigns no identifier, so identifier stays null until setIdentifier or
        // fromJSON sets it; only the private constructor generates a UUID.
        rotationAngle = 0;
        this.createRotationAngle = 0;
        this.name = name;
        this.init();
    }

    private Bitmap getThumbImage()
    {
        return thumbImage;
    }

    public void setThumbImage(Bitmap thumbImage)
    {
        this.thumbImage = thumbImage;
    }

    public Font getThermalHeader()
    {
        return thermalHeader;
    }

    public void setThermalHeader(Font thermalHeader)
    {
        this.thermalHeader = thermalHeader;
    }

    /**
     * Returns the cached thumbnail if there is one. Otherwise it allocates a bitmap sized by
     * DeviceUtils for the current display and draws the picture file into it. Then come the
     * crosshair icons with their numbers and, last, the highlighter strokes, so strokes lie on top
     * of icons. If the picture file cannot be decoded it returns null and caches nothing, so the
     * next call tries again.
     */
    public Bitmap createThermoThumbImage(Context context)
    {
        if (getThumbImage() != null)
        {
            return getThumbImage();
        }
        Path transformedFillPath = new Path();
        Matrix pathMatrix = new Matrix();
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF bitmapRect = new RectF();
        Path pathToPicture = new Path();
        Canvas stageOffscreenCanvas;
        stageOffscreenCanvas = new Canvas();

        DisplayMetrics dm = new DisplayMetrics();
        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int[] sizing = DeviceUtils.getAvailableSpaceForPicture(dm, context);
        int wd = sizing[0];
        int ht = sizing[1];

        // ARGB_8888 takes four bytes per pixel; a 1000 by 800 area, for example, needs about 3.2
        // MB.
        Bitmap bitmapThermoThumb = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
        stageOffscreenCanvas.setBitmap(bitmapThermoThumb);

        // BitmapFactory.decodeFile yields null for a null path, a missing file or unreadable data,
        // which leads to the null return below.
        Bitmap imageProject = BitmapFactory.decodeFile(this.getPathToPicture());
        if (imageProject != null)
        {
            int imageProjectSize = imageProject.getWidth();

            // The target rectangle comes from BitmapUtils for the available width and height.
            // Passing null as the source rectangle scales the whole picture into it.
            bitmapRect = BitmapUtils.getBitmapRect(imageProject, wd, ht);
            stageOffscreenCanvas.save();

            stageOffscreenCanvas.drawBitmap(imageProject, null, bitmapRect, null);
            stageOffscreenCanvas.restore();

            transformedFillPath.transform(pathMatrix);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeCap(Paint.Cap.ROUND);
            fillPaint.setStrokeJoin(Paint.Join.ROUND);
            fillPaint.setColor(-0x051BD6);

            // Draw Cross Hair
            int crosshairIndex = 0;
            for (CrossHairModel crosshair : this.getAllCrossHairs())
            {

                if ((crosshair.getThermoMeasurement() != null))
                {
                    crosshairIndex++;
                }

                // Fills expSettings, but with DisplayMode.None the export icon is never picked
                // here. The icon depends only on the measurement's colour key.
                expSettings = this.getExportSettings(context);
                int crossHairImage = this.returnCrossHairNormal(crosshair.getThermoMeasurement(), DisplayMode.None);
                final Bitmap crossHairBitmap = BitmapFactory.decodeResource(context.getResources(), crossHairImage);

                final CGPoint point = crosshair.getPosition();
                float[] point1 = new float[2];
                point1[0] = point.x;
                point1[1] = point.y;

                // Divides the stored position by the draft screen scale. For example, scale 2 and
                // position (400, 300) give (200, 150) on the thumbnail.
                float scale = getDraftScreenScale();
                Matrix matrixInverted = new Matrix();
                matrixInverted.preScale(1.0f / scale, 1.0f / scale);
                matrixInverted.mapPoints(point1);

                float hxBounds = (float) (crossHairBitmap.getWidth());
                float hyBounds = (float) (crossHairBitmap.getHeight());

                RectF targetRect = new RectF();
                Path PathTemp = new Path();

                // Centres a rectangle of the icon's own size on the point, then grows it by 5 on
                // every side. A 40 by 40 icon at (200, 150) gives (180, 130, 220, 170), then (175,
                // 125, 225, 175), so the icon is drawn scaled to 50 by 50.
                float hxLeft = point1[0] - hxBounds / 2.0f;
                float hxRight = point1[0] + hxBounds / 2.0f;
                float hyTop = point1[1] - hyBounds / 2.0f;
                float hyBottom = point1[1] + hyBounds / 2.0f;
                targetRect.set(hxLeft, hyTop, hxRight, hyBottom);
                PathTemp.rewind();

                targetRect.inset(-5.0f, -5.0f);
                PathTemp.addOval(targetRect, Path.Direction.CW);

                stageOffscreenCanvas.save();
                stageOffscreenCanvas.drawBitmap(crossHairBitmap, null, targetRect, null);
                stageOffscreenCanvas.restore();
                // Draw white numbers on Image
                onAddingIndexMeasurement(stageOffscreenCanvas, point1, crosshair.getThermoMeasurement(), crosshairIndex);

            }

            // calculatePath runs before getStrokePath so that the stroke path reflects the
            // highlighter's points. One paint is reused, taking each highlighter's colour with a 4
            // px width.
            for (HighlighterModel highlighter : getAllHighlighters())
            {
                highlighter.calculatePath();
                Path strokePath = highlighter.getStrokePath();
                fillPaint.setColor(highlighter.getColor());
                fillPaint.setStrokeWidth(4.0f);
                stageOffscreenCanvas.save();
                stageOffscreenCanvas.drawPath(strokePath, fillPaint);
                stageOffscreenCanvas.restore();
            }

            // Cached in thumbImage, so later calls return this bitmap even if crosshairs or
            // highlighters change, until setThumbImage replaces it.
            setThumbImage(bitmapThermoThumb);
            return getThumbImage();
        }

        return null;
    }

    // Get the exporting settings
    private ExportSettings getExportSettings(Context context)
    {
        if (this.expSettings == null)
        {
            if (context != null)
            {
                this.expSettings = ThermalApp.getSettingsManager((Activity) context).getExportSettings();

            }
        }

        return this.expSettings;
    }

    /**
     * Centres the number on the point: x moves left by half the text width and y moves down by
     * half the text height, because drawText treats y as the baseline. Bounds of 13 by 17 at (200,
     * 150) put the text at (193.5, 158.5). Nothing is drawn when there is no measurement.
     */
    private void onAddingIndexMeasurement(Canvas canvasPointer, float[] point, ThermoMeasurement thermoMeasurement, int crosshairIndex)
    {
        Paint textPainter = new Paint();
        textPainter.setTextSize(23.0f);
        textPainter.setAntiAlias(true);
        textPainter.setColor(Color.WHITE);
        textPainter.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        if (thermoMeasurement != null)
        {
            Rect bounds = new Rect();
            // Measures with one paint and draws with another, and both are set up identically, so
            // the measured bounds match the drawn text.
            getIndexFontPaint().getTextBounds(String.valueOf(crosshairIndex), 0, String.valueOf(crosshairIndex).length(), bounds);
            canvasPointer.save();
            canvasPointer.drawText(String.valueOf(crosshairIndex), point[0] - bounds.width() / 2f, point[1] + bounds.height() / 2f, getIndexFontPaintAdapter());
            canvasPointer.restore();
        }
    }

    /**
     * New 23 px bold white anti-aliased paint on each call, matching getIndexFontPaint.
     */
    private Paint getIndexFontPaintAdapter()
    {
        Paint textPainter = new Paint();
        textPainter.setTextSize(23.0f);
        textPainter.setAntiAlias(true);
        textPainter.setColor(Color.WHITE);
        textPainter.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        return textPainter;
    }

    private Paint getIndexFontPaint()
    {
        Paint textPainter = new Paint();
        textPainter.setTextSize(23.0f);
        textPainter.setAntiAlias(true);
        textPainter.setColor(Color.WHITE);
        textPainter.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        return textPainter;
    }

    /**
     * Starts from the black icon and switches to the grey export icon only when export settings
     * are loaded and the mode is Export. A measurement's colour key then overrides either choice,
     * and a key with no case here keeps the earlier pick.
     */
    public int returnCrossHairNormal(ThermoMeasurement measurementData, DisplayMode displayMode)
    {
        int crossHair = R.drawable.icon_crossline_black_normal;

        if (this.expSettings != null && displayMode == DisplayMode.Export)
        {
            crossHair = R.drawable.icon_cross_hair_grey_export;
        }

        if (measurementData != null)
        {
            GISMeasurementColor colorkey = measurementData.colorKeyForMeasurement();
            switch (colorkey)
            {
                case GISMeasurementColorDefault:
                    crossHair = R.drawable.icon_crossline_grey_normal;
                    break;
                case GISMeasurementColorGreen:
                    crossHair = R.drawable.icon_crossline_green_normal;
                    break;
                case GISMeasurementColorOrange:
                    crossHair = R.drawable.icon_crossline_orange_normal;
                    break;
                case GISMeasurementColorRed:
                    crossHair = R.drawable.icon_crossline_red_normal;
                    break;
            }

        }
        return crossHair;
    }

    /**
     * Active-state counterpart of returnCrossHairNormal without an export case. No measurement, or
     * a key not handled, gives the black active icon.
     */
    public int returnCrossHairActive(ThermoMeasurement measurementData)
    {
        if (measurementData != null)
        {
            GISMeasurementColor colorkey = measurementData.colorKeyForMeasurement();

            switch (colorkey)
            {
                case GISMeasurementColorDefault:
                    return R.drawable.icon_crossline_grey_active;
                case GISMeasurementColorGreen:
                    return R.drawable.icon_crossline_green_active;
                case GISMeasurementColorOrange:
                    return R.drawable.icon_crossline_orange_active;
                case GISMeasurementColorRed:
                    return R.drawable.icon_crossline_red_active;
                default:
                    break;
            }

        }

        return R.drawable.icon_crossline_black_active;
    }

    /**
     * Create a new picture with the specified name
     *
     * @param name name of the new picture
     * @return plan model instance
     */
    public static ThermoModel newInstance(String name)
    {
        // The private constructor generates a fresh UUID identifier. setModified(true) stamps
        // modifiedDate with the current time, and createdDate copies it, so both dates start
        // equal.
        ThermoModel planModel = new ThermoModel();
        planModel.setName(name);
        planModel.setModified(true);
        planModel.setContentOffset(new CGPoint(340, 600));
        planModel.setCreatedDate(planModel.getModifiedDate());
        return planModel;
    }

    /**
     * Constructor
     */
    private ThermoModel()
    {
        // Random UUID string, so each model created here gets its own identifier.
        this.identifier = UUID.randomUUID().toString();
        this.init();
    }

    /**
     * Initializes this class
     */
    private void init()
    {
        this.zoomScale = 1.0f;
        this.contentOffset = new CGPoint();
        this.allNotes = new ArrayList<>();
        this.draftVisibility = 0.0f;
        this.allCrossHairs = new LinkedHashMap<>();
        this.allHighlighters = new ArrayList<>();
        this.insertHighlighters = new ArrayList<>();
    }

    public Rect getBounds()
    {
        return this.bounds;
    }

    @Override
    public CGPoint getContentOffset()
    {
        return this.contentOffset;
    }

    /**
     * A missing createdDate is not stored; each call returns a new current Date. toJSON therefore
     * writes the serialisation time when no creation date was set.
     */
    public Date getCreatedDate()
    {
        if (this.createdDate != null)
        {
            return this.createdDate;
        }
        return new Date();
    }

    /**
     * @return draft image drawable
     */
    public Drawable getDraftImage()
    {
        return this.draftImage;
    }

    public String getIdentifier()
    {
        return this.identifier;
    }

    /**
     * @return plan image file
     */
    public File getImageFile()
    {
        return this.imageFile;
    }

    @Override
    public NoteModel createTextBoxAtPosition(String identifier, CGPoint position, NoteType type)
    {
        return new NoteModel(identifier, position, type, getUndoManager(), this.imagesFolder, null, this.getIdentifier());
    }

    @Override
    public NoteModel createNoteAtPosition(String identifier, CGPoint position, NoteType type)
    {
        return new NoteModel(identifier, position, type, getUndoManager(), this.imagesFolder, this.audioFolder, this.getIdentifier());
    }

    public boolean isPopUpOpen()
    {
        return this.isPopUpOpen;
    }

    public void setPopUpOpen(boolean value)
    {
        this.isPopUpOpen = value;
    }

    /**
     * @return folder of the plan images
     */
    public File getImagesFolder()
    {
        return this.imagesFolder;
    }

    public File getAudioFolder()
    {
        return this.audioFolder;
    }

    /**
     * Returns the date of the last modification
     *
     * @return date
     */
    public Date getModifiedDate()
    {
        return this.modifiedDate;
    }

    /**
     * Returns the name of this plan
     *
     * @return name
     */
    public String getName()
    {
        return this.name;
    }

    public float getScreenScale()
    {
        return this.screenScale;
    }

    /**
     * Returns the path of the plan picture
     *
     * @return path
     */
    @Override
    public String getPathToPicture()
    {
        return this.pathToPicture;
    }

    /**
     * Decodes the image file at the given size only while nothing is cached. It needs both
     * imageFile and a non-null context, otherwise it returns the cached value or null.
     */
    public Bitmap getPlanImage(Context context, int wd, int ht)
    {
        if (this.planImage == null)
        {
            if (this.imageFile != null && context != null)
            {
                this.planImage = BitmapUtils.getThumbImage(this.imageFile, wd, ht, false);
            }
        }

        return this.planImage;
    }

    /**
     * Same decode as getPlanImage but cached in planThumb, so the two can hold separately sized
     * bitmaps of the same file.
     */
    public Bitmap getPlanThumb(Context context, int wd, int ht)
    {
        if (this.planThumb == null)
        {
            if (this.imageFile != null && context != null)
            {
                this.planThumb = BitmapUtils.getThumbImage(this.imageFile, wd, ht, false);
            }
        }

        return this.planThumb;
    }

    public String getProjectIdentifier()
    {
        return this.projectIdentifier;
    }

    /**
     * Returns the version of the this plan
     *
     * @return version
     */
    public int getVersion()
    {
        return this.version;
    }

    @Override
    public float getZoomScale()
    {
        return this.zoomScale;
    }

    public float getScreenScaleOld()
    {
        // Compares against 0.0 so an unset value reads as 1.0. A stored 0.5 is returned as 0.5.
        return this.zoomScaleOld == 0.0 ? 1.0f : this.zoomScaleOld;
    }

    public void setScreenScaleOld(float value)
    {
        this.zoomScaleOld = value;
    }

    public boolean isDeleted()
    {
        return this.isDeleted;
    }

    public boolean isModified()
    {
        return this.modified;
    }

    public void setBounds(Rect boundsP)
    {
        this.bounds = boundsP;
    }

    private void setContentOffset(CGPoint contentOffsetP)
    {
        this.contentOffset = contentOffsetP;
    }

    /**
     * A null argument stores the current time, so createdDate is never left null by this setter.
     */
    private void setCreatedDate(Date createdDateP)
    {
        if (createdDateP != null)
        {
            this.createdDate = createdDateP;
        }
        else
        {
            this.createdDate = new Date();
        }
    }

    /**
     * @param deleted true if this {@link com.bosch.ptmt.thermal.model.ThermoModel} must be marked deleted
     */
    public void setDeleted(boolean deleted)
    {
        this.isDeleted = deleted;
    }

    public void setDraftImage(Drawable draftImageP)
    {
        this.draftImage = draftImageP;
    }

    @Override
    public void addNote(NoteModel noteP)
    {
        UndoManager undoManager = this.getUndoManager();
        this.allNotes = addNote(allNotes, noteP, undoManager, this);
    }

    public void removeNote(NoteModel noteP)
    {
        UndoManager undoManager = this.getUndoManager();
        this.allNotes = removeNote(allNotes, noteP, undoManager, this);
    }

    @Override
    public void addHighlighter(HighlighterModel highlighterP)
    {
        // Routes through the base class with this model's undo manager so the change can be
        // undone.
        super.addHighlighter(highlighterP, getUndoManager(), this);
    }

    public void removeHighlighter(HighlighterModel highlighterP)
    {
        super.removeHighlighter(highlighterP, getUndoManager(), this);
    }

    public void saveEmptyNote(NoteModel noteP)
    {
        UndoManager undoManager = this.getUndoManager();
        this.allNotes = saveEmptyNote(allNotes, noteP, undoManager, this);
    }

    /**
     * Passes the folder to every current note (through the base class) and every current
     * crosshair. Highlighters are not touched, and crosshairs added later receive the folder only
     * through createCrossHairAtPosition.
     */
    public void setImagesFolder(File imagesFolderP)
    {

        this.imagesFolder = imagesFolderP;
        super.setImagesFolder(this.allNotes, this.imagesFolder);
        for (CrossHairModel crossHairModel : this.allCrossHairs.values())
        {
            crossHairModel.setImagesFolder(this.imagesFolder);
        }
    }

    /**
     * Only notes receive the audio folder.
     */
    public void setAudioFolder(File audioFolderP)
    {
        this.audioFolder = audioFolderP;
        super.setAudioFolder(this.allNotes, this.audioFolder);
    }

    public int getCreateRotationAngle()
    {
        return this.createRotationAngle;
    }

    public void setCreateRotationAngle(int _createRotationAngle)
    {
        this.createRotationAngle = _createRotationAngle;
    }

    public boolean isTaborientationCheck()
    {
        return this.taborientationCheck;
    }

    public void setTaborientationCheck(boolean _taborientationCheck)
    {
        this.taborientationCheck = _taborientationCheck;
    }

    public void resetFlags()
    {
    }

    @Override
    public void undoStackChangedNotification()
    {
    }

    @Override
    public void undoManagerWillCloseUndoGroupNotification()
    {
    }

    @Override
    public void invalidateAllWallCorners()
    {
    }

    public void setScreenScale(float scaleP)
    {
        this.screenScale = scaleP;
    }

    /**
     * Deletes the draft image file only when both the images folder and a draft identifier are
     * set. The disk cache is cleared and the identifier and cached size are reset in every case,
     * so the next getDraftImageSize reads the file again.
     */
    public void deleteDraftImageFile()
    {
        if (imagesFolder != null && !TextUtils.isEmpty(draftImageIdentifier))
        {
            File draftImageFile = this.getDraftImageFile();
            BitmapUtils.deleteImageFiles(draftImageFile);
        }
        ImageFormatter.clearDiskCache();
        draftImageIdentifier = null;
        resetDraftImageSize();
    }

    private void resetDraftImageSize()
    {
        draftSizeDetermined = false;
        draftSize.set(0, 0);
    }

    private String getDraftImageFilename()
    {
        return getDraftImageFile().getAbsolutePath();
    }

    /**
     * Assigns a new upper-case UUID to draftImageIdentifier when it is empty, so hasDraftImage and
     * getDraftImageSize can set it as a side effect and toJSON will then write it. The file is
     * always "thermo.jpg" inside imagesFolder.
     */
    private File getDraftImageFile()
    {
        if (TextUtils.isEmpty(draftImageIdentifier))
        {
            draftImageIdentifier = UUID.randomUUID().toString().toUpperCase(Locale.US);
        }
        return new File(imagesFolder, "thermo.jpg");
    }

    /**
     * Reads only the header of the file, so no pixels are allocated, and caches the result. A 4000
     * by 3000 file gives (4000, 3000). When the file does not exist the size stays (0, 0) and the
     * flag stays false, so a later call checks again.
     */
    public CGSize getDraftImageSize()
    {
        if (hasDraftImage() && !draftSizeDetermined)
        {
            // Decode only the bounds to read the image dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getDraftImageFilename(), options);
            draftSize.set(options.outWidth, options.outHeight);
            draftSizeDetermined = true;
        }
        return draftSize;
    }

    private boolean hasDraftImage()
    {
        return getDraftImageFile().exists();
    }

    public void removeTextNote(NoteModel noteP)
    {
        this.allNotes = removeTextNote(allNotes, noteP);
    }

    @Override
    public void addEmptyTextNote(NoteModel noteP)
    {
        allNotes = addEmptyTextNote(allNotes, noteP);
    }

    @Override
    public NoteModel hitNoteTest(CGPoint positionP, float deltaP)
    {
        return hitNoteTest(allNotes, positionP, deltaP, null);
    }

    @Override
    public CGPoint positionFromNote(NoteModel note)
    {
        return null;
    }

    @Override
    public void setPosition(CGPoint position, NoteModel note)
    {
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public void setImageFile(File imageFileP)
    {
        this.imageFile = imageFileP;
    }

    /**
     * Passing true stamps modifiedDate with the current time. Passing false clears the flag but
     * keeps the date.
     */
    public void setModified(boolean modifiedP)
    {
        this.modified = modifiedP;
        if (modifiedP)
        {
            this.modifiedDate = new Date();
        }
    }

    public void setModifiedDate(Date modifiedDate)
    {
        this.modifiedDate = modifiedDate;
    }

    public void setName(String planNameP)
    {
        this.name = planNameP;
    }

    @Override
    public void setPathToPicture(String pathToPictureP)
    {
        this.pathToPicture = pathToPictureP;
    }

    public void setProjectIdentifier(String projectUUID)
    {
        this.projectIdentifier = projectUUID;
    }

    public void setVersion(int planVersion)
    {
        this.version = planVersion;
    }

    public void setZoomScale(float zoomScaleP)
    {
        this.zoomScale = zoomScaleP;
    }

    @Override
    public List<HighlighterModel> getInsertHighlighters()
    {
        return insertHighlighters;
    }

    @Override
    public void setInsertHighlighters(HighlighterModel... insertHighlighters)
    {
        this.insertHighlighters.clear();
        List<HighlighterModel> highlighterModels = Arrays.asList(insertHighlighters);
        this.insertHighlighters.addAll(highlighterModels);
    }

    /**
     * Creates a {@link org.json.JSONObject} and adds this {@link com.bosch.ptmt.thermal.model.ThermoModel} to it.
     *
     * @return a {@link org.json.JSONObject} with all attributes of this instance
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        JSONArray wallAngles = new JSONArray();
        JSONArray pointsArray = new JSONArray();

        try
        {
            jsonObject.put("version", CONST_PLAN_DATA_VERSION);
            jsonObject.put("identifier", this.identifier);
            jsonObject.put("name", this.name);
            jsonObject.put("createdDate", JsonUtils.dateToRfc3339(this.getCreatedDate()));
            jsonObject.put("modifiedDate", JsonUtils.dateToRfc3339(this.modifiedDate));
            jsonObject.put("zoomScale", this.zoomScale);
            jsonObject.put("screenScale", this.screenScale);
            jsonObject.put("wall_angles", wallAngles);
            jsonObject.put("points", pointsArray);
            jsonObject.put("pathToPicture", this.getPathToPicture());
            jsonObject.put("contentOffset", JsonUtils.pointToString(this.contentOffset));
            jsonObject.put("draftScreenScale", this.draftScreenScale);
            jsonObject.put("draftScale", this.draftScale);
            jsonObject.put("draftSizeDetermined", this.draftSizeDetermined);
            jsonObject.put("draftViewHeight", this.draftViewHeight);
            jsonObject.put("draftViewWidth", this.draftViewWidth);
            jsonObject.put("isDeleted", this.isDeleted);
            jsonObject.put("draftVisibility", this.draftVisibility);
            jsonObject.put("modified", this.modified);
            jsonObject.put("imageFile", this.imageFile);
            jsonObject.put("imagesFolder", this.imagesFolder);
            jsonObject.put("rotationAngle", this.rotationAngle);
            jsonObject.put("createRotationAngle", this.createRotationAngle);
            jsonObject.put("taborientationCheck", this.taborientationCheck);
            if (!TextUtils.isEmpty(this.draftImageIdentifier))
                jsonObject.put("draftImageIdentifier", this.draftImageIdentifier);

            if (this.allNotes.size() > 0)
            {
                JSONArray notesArray = new JSONArray();
                for (NoteModel note : this.allNotes)
                {
                    notesArray.put(note.toJSON());
                }
                jsonObject.put("notes", notesArray);
            }
            if (this.allCrossHairs.size() > 0)
            {
                JSONArray crossHairArray = new JSONArray();

                for (CrossHairModel crossHairModel : this.allCrossHairs.values())
                {
                    crossHairArray.put(crossHairModel.toJSON());
                }
                jsonObject.put("cross_hairs", crossHairArray);
            }
            if (this.allHighlighters.size() > 0)
            {
                JSONArray highlighterArray = new JSONArray();
                for (HighlighterModel highligter : this.allHighlighters)
                {
                    if (highligter.getHighlighterPoints().size() > 1)
                        highlighterArray.put(highligter.toJSON());
                }
                jsonObject.put("highlighters", highlighterArray);
            }
            jsonObject.put("capturedImageOrientationAngle", this.capturedImageOrientationAngle);
            jsonObject.put("imageOrientationTypeLandscape", imageOrientationTypeLandscape);
        }
        catch (JSONException e)
        {
            Log.e("ThermoModel ", "JSONException ", e);
        }

        return jsonObject;

    }

    /**
     * Creates and configures a new instance of {@link com.bosch.ptmt.thermal.model.ThermoModel} from the given values.
     *
     * @param json {@link org.json.JSONObject} with all data to create a new {@link com.bosch.ptmt.thermal.model.ThermoModel}
     * @return new {@link com.bosch.ptmt.thermal.model.ThermoModel} instance with the given data
     */
    public static ThermoModel fromJSON(JSONObject json, float scale, UndoManager undoManager)
    {
        if (json == null)
        {
            return null;
        }

        ThermoModel thermoModel = new ThermoModel();
        UndoManager manager = thermoModel.getUndoManager();
        // Undo registration is switched off while the child lists load, so rebuilding crosshairs,
        // highlighters and notes records no undo steps. It is switched back on after all three
        // lists have been read, or when parsing fails.
        manager.disableUndoRegistration();

        try
        {
            // general properties
            thermoModel.version = json.optInt("version", CONST_PLAN_DATA_VERSION);
            thermoModel.identifier = json.getString("identifier");
            thermoModel.name = json.optString("name");
            thermoModel.createdDate = JsonUtils.dateFromRfc3339(json.optString("createdDate"));
            thermoModel.modifiedDate = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
            thermoModel.setModifiedDate(thermoModel.modifiedDate);
            // Defaults for missing keys: zoomScale 1.0, screenScale 0.0, draftScale 1.0 and
            // draftScreenScale 1. pathToPicture becomes null when absent.
            thermoModel.zoomScale = (float) json.optDouble("zoomScale", 1.0);
            thermoModel.screenScale = (float) json.optDouble("screenScale", 0.0);
            thermoModel.contentOffset = JsonUtils.CGPointFromString(json.optString("contentOffset"));
            thermoModel.pathToPicture = json.optString("pathToPicture", null);
            thermoModel.draftScale = (float) json.optDouble("draftScale", 1.0);

            thermoModel.createRotationAngle = json.optInt("createRotationAngle");
            thermoModel.taborientationCheck = json.optBoolean("taborientationCheck");
            thermoModel.draftViewWidth = json.getInt("draftViewWidth");
            thermoModel.draftViewHeight = json.getInt("draftViewHeight");
            thermoModel.draftScreenScale = (float) json.optDouble("draftScreenScale", 1);
            thermoModel.rotationAngle = json.optInt("rotationAngle");

            JSONArray crossHairs = json.optJSONArray("cross_hairs");
            if (crossHairs != null)
            {
                for (int i = 0; i < crossHairs.length(); i++)
                {
                    CrossHairModel crossHairModel = CrossHairModel.fromJSON(crossHairs.optJSONObject(i), manager, thermoModel.version);
                    if (crossHairModel != null)
                    {
                        // An identifier that repeats replaces the earlier crosshair but keeps the
                        // first one's position in the map order, as LinkedHashMap does on
                        // re-insertion.
                        thermoModel.allCrossHairs.put(crossHairModel.getIdentifier(), crossHairModel);
                    }
                }
            }

            JSONArray highlighters = json.optJSONArray("highlighters");
            if (highlighters != null)
            {
                for (int i = 0; i < highlighters.length(); i++)
                {
                    HighlighterModel highlighterModel = HighlighterModel.fromJSON(highlighters.optJSONObject(i), manager, thermoModel.version);
                    if (highlighterModel != null)
                    {
                        thermoModel.allHighlighters.add(highlighterModel);
                    }
                }
            }

            JSONArray notes = json.optJSONArray("notes");
            if (notes != null)
            {
                for (int i = 0; i < notes.length(); i++)
                {
                    NoteModel note = NoteModel.fromJSON(notes.optJSONObject(i), manager, thermoModel.version);
                    if (note != null)
                    {
                        thermoModel.allNotes.add(note);
                    }
                }
            }

            manager.enableUndoRegistration();

            // -1 when the key is absent; the landscape flag defaults to false.
            thermoModel.capturedImageOrientationAngle = json.optInt("capturedImageOrientationAngle", -1);
            thermoModel.imageOrientationTypeLandscape = json.optBoolean("imageOrientationTypeLandscape", false);

        }
        catch (JSONException e)
        {
            Log.e("ThermoModel ", "JSONException ", e);
            manager.enableUndoRegistration();
        }
        return thermoModel;
    }

    @Override
    public PointModel createPointWithPosition(CGPoint position)
    {
        // The point shares this model's undo manager but is not stored by the model.
        return new PointModel(position, getUndoManager());
    }

    /**
     * Does nothing until the undo manager exists. Otherwise it copies modifiedDate into undoDate
     * with registration switched off, so no undo entry records the change.
     */
    public void clearUndoStack()
    {
        if (this.undoManager != null)
        {
            this.undoManager.disableUndoRegistration();
            this.undoDate = modifiedDate;

            this.undoManager.enableUndoRegistration();
        }
    }

    /**
     * Compares by reference, so an equal but distinct Date still counts as a change. The old date
     * is registered for undo before it is replaced. While registration is disabled the date is
     * left unchanged.
     */
    public void setUndoDate(Date undoDateP)
    {
        UndoManager undoManager = this.getUndoManager();
        if ((this.undoDate != undoDateP) && (undoManager.isUndoRegistrationEnabled()))
        {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, this.undoDate));
            this.undoDate = undoDateP;
        }
    }

    /**
     * Returns the undo manager of this {@link com.bosch.ptmt.thermal.model.ThermoModel},
     * creating it on first use.
     *
     * @return undo manager
     */
    @Override
    public UndoManager getUndoManager()
    {
        if (this.undoManager == null)
        {
            this.undoManager = new UndoManager();
            this.undoManager.registerWillCloseUndoGroupNotification(this);
            this.undoManager.registerUndoStackChangedNotification(this);
        }
        return this.undoManager;
    }

    public UndoManager getNoteUndoManager()
    {
        if (this.noteUndoManager == null)
        {
            this.noteUndoManager = new UndoManager();
            this.noteUndoManager.registerWillCloseUndoGroupNotification(this);
            this.noteUndoManager.registerUndoStackChangedNotification(this);
        }
        return this.noteUndoManager;
    }

    @Override
    public int compareTo(ThermoModel other)
    {
        return other != null ? this.name.compareTo(other.name) : 1;
    }

    @Override
    public PointModel findNearestPoint(CGPoint pointP, float maxDistanceP, PointModel minPointP)
    {
        return findNearestPoint(pointP.x, pointP.y, maxDistanceP, minPointP);
    }

    /**
     * Builds the list from a freshly created empty map, so the result is an empty ArrayList.
     */
    public List<PointModel> getAllPoints()
    {
        Map<String, PointModel> allThermoMeasurements = new HashMap<>();
        Collection<PointModel> values = allThermoMeasurements.values();
        return (values instanceof List) ? (List<PointModel>) values : new ArrayList<>(values);
    }

    /**
     * The absolute value picks the key, and a positive order reverses the base comparison. With 1,
     * names "A" and "B" compare -1, flipped to 1, giving descending names; -1 gives ascending. The
     * created-date base is newest first, so 2 sorts oldest first. An unknown key returns 0 for
     * every pair.
     */
    public static Comparator<ThermoModel> getComparator(final int sortOrderP)
    {
        return new Comparator<ThermoModel>()
        {
            @Override
            public int compare(ThermoModel planModel1P, ThermoModel planModel2P)
            {
                int compareResult = 0;
                switch (Math.abs(sortOrderP))
                {
                    case SORT_BY_NAME:
                        compareResult = planModel1P.name.compareTo(planModel2P.name);
                        break;
                    case SORT_BY_CREATED:
                        compareResult = planModel2P.createdDate.compareTo(planModel1P.createdDate);
                        break;
                    case SORT_BY_MODIFIED:
                        compareResult = planModel1P.modifiedDate.compareTo(planModel2P.modifiedDate);
                        break;
                }

                return compareResult * (sortOrderP > 0 ? -1 : 1);
            }
        };
    }

    // A thermo picture holds no points, so no nearest point is ever found
    private PointModel findNearestPoint(float xP, float yP, float maxDistanceP, PointModel minPointP)
    {
        double delta = 1.0f;
        final int compareToResult = ((maxDistanceP + delta < maxDistanceP) ? -1 : (maxDistanceP + delta == maxDistanceP) ? 0 : 1);
        return null;
    }

    /**
     * An identifier already present is ignored and no undo entry is made. Otherwise a removeThermo
     * entry is registered before the insert, so undoing removes this crosshair.
     */
    @Override
    public void addCrossHair(CrossHairModel crossHair)
    {
        if (allCrossHairs.containsKey(crossHair.getIdentifier()))
            return;

        UndoManager undoManager = getUndoManager();
        if (undoManager.isUndoRegistrationEnabled())
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Add thermo", UndoEntry.removeThermo, crossHair));

        allCrossHairs.put(crossHair.getIdentifier(), crossHair);
    }

    /**
     * A LinkedHashMap's values view is not a List, so a new ArrayList copy is sorted earliest date
     * first. The map's own order stays unchanged.
     */
    public List<CrossHairModel> getAllCrossHairs()
    {
        List<CrossHairModel> allModel = new ArrayList<>();
        Collection<CrossHairModel> values = allCrossHairs.values();
        allModel = (values instanceof List) ? (List<CrossHairModel>) values : new ArrayList<>(values);

        Collections.sort(allModel, new Comparator<CrossHairModel>()
        {
            @Override
            public int compare(CrossHairModel object1, CrossHairModel object2)
            {
                // Crosshairs without a date sort after dated ones and keep their order among
                // themselves.
                Date date1 = object1.getMeasurementDate();
                Date date2 = object2.getMeasurementDate();
                if (date1 == null || date2 == null)
                    return date1 == null ? (date2 == null ? 0 : 1) : -1;

                return date1.compareTo(date2);
            }
        });

        return allModel;
    }

    public CrossHairModel getCrossHairById(String index)
    {
        // Returns null for an unknown identifier.
        return allCrossHairs.get(index);
    }

    public boolean hasCrossHairs()
    {
        return allCrossHairs != null && allCrossHairs.size() > 0;
    }

    /**
     * Checks crosshairs in insertion order and returns the first one whose own hitTest accepts the
     * point, so where crosshairs overlap the earliest added wins.
     */
    @Override
    public CrossHairModel hitTest(CGPoint point, float delta)
    {
        for (CrossHairModel crossHair : allCrossHairs.values())
        {
            if (crossHair.hitTest(point, delta))
                return crossHair;
        }
        return null;
    }

    /**
     * An unknown identifier is ignored. Otherwise an addThermo entry is prepared before removal so
     * undoing restores the crosshair.
     */
    public void removeCrossHair(CrossHairModel crossHair)
    {
        if (!allCrossHairs.containsKey(crossHair.getIdentifier()))
            return;

        UndoManager undoManager = getUndoManager();
        if (undoManager.isUndoRegistrationEnabled())
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Remove thermo", UndoEntry.addThermo, crossHair));

        allCrossHairs.remove(crossHair.getIdentifier());
    }

    /**
     * Create crosshair with position and image folder
     *
     * @param position The position of the crosshair against plan image
     * @return CrossHairModel object
     */
    @Override
    public CrossHairModel createCrossHairAtPosition(CGPoint position, CrossHairType crossHairTypeP)
    {
        return new CrossHairModel(position, crossHairTypeP, imagesFolder, getUndoManager());
    }

    @Override
    public boolean isThermalPicture()
    {
        return false;
    }

    public int getRotationAngle()
    {
        return rotationAngle;
    }

    public void setRotationAngle(int rotationAngle)
    {
        this.rotationAngle = rotationAngle;
    }

    public void getThumbnailPath(Path pathToRotate)
    {
    }

}
