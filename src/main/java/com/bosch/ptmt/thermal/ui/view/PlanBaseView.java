/*
 * Renders a floor-plan model onto an Android canvas: onDraw calls drawPlan, which paints fixed
 * layers (draft image, rooms, angle arcs, walls with their objects, length labels, points, stairs,
 * areas, measure lines, crosshairs, notes), each gated by displayMode, actionMode and measureMode.
 * The canvas is panned and zoomed by translationDx, translationDy and translationScale, while
 * screenTransform shrinks plan coordinates into canvas units by 1/constScreenScale. A few Paint,
 * Path, Matrix and RectF objects are shared by all layers, so layers set the colour, width and
 * path contents they rely on before drawing. setPlan must run before anything is drawn.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectSubType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.PlanObjectType;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTextBoxModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.RoomModel;
import com.bosch.ptmt.thermal.model.WallAngleModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.Screen;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the settings listener so that, once registered in onAttachedToWindow, a settings
 * change triggers a full redraw through onSettingsChanged; labels read their unit and formatting
 * from appSettings at draw time.
 */
public class PlanBaseView extends View implements AppSettings.OnSettingsChangedListener {

    /**
     * Colour constants are packed ARGB ints handed straight to Paint.setColor. Several serve more
     * than one layer: HELPER_COLOR colours both the wall help lines and the plain point rings, and
     * SELECTED_COLOR marks selected walls, angles, measure lines, notes and stairs, so changing
     * one constant changes all of them.
     */
    private static final int HELPER_COLOR = 0x30000000;
    private static final int ALIGNED_COLOR = 0xFF20A020;
    private static final int HIGHLIGHTED_COLOR = 0x80285072;
    protected final int SMALL_OFFSET_VALUE = 10;
    public final static int LENGTH_COLOR = 0xFF505050;
    public final static int LOCK_ERROR_COLOR = 0xFFB00000;
    private final static int OBJECT_FILL_COLOR = 0xFFFFFFFF;
    private static final int WINDOW_FILL_COLOR = 0xFFF0F5FD;
    private static final int ROOM_COLOR = 0x403AB6FC;
    private static final int POSITION_COLOR = 0xB03AB6FC;
    private static final int GUIDE_LINE_COLOR = 0xFFFF0000;
    private static final int CYCLE_COLOR = 0xFF285072;
    private static final int MOVING_COLOR = 0xFFD0D0D0;
    private static final int MEASURE_COLOR = 0xFF2040D0;
    private static final int STEPS_FILL_COLOR = 0xFFFFFFFF;
    private static final int STEPS_STROKE_COLOR = 0xFF303030;
    private final static int WALL_COLOR = 0xFFFFFFFF;
    private final static int WALL_PATTERN_COLOR = 0xFF181818;
    private final static int WALL_FILL_COLOR = 0xFFE8E8E8;
    private final static int SELECTED2_COLOR = 0x402898FC;
    private final static int MEASUREMENT_LABLE_PADDING = 4;
    public static final int SELECTED_COLOR = 0xFF2898FC;
    /**
     * On tablets getMeasureFontSize supplies 14 for quick sketches and 10 otherwise; on phones
     * drawPlan multiplies wallPathScale by the literals 30 and 10, which equal the two PHONE
     * constants, so changing those constants alone does not change phone text.
     */
    private static final float MEASURE_FONT_SIZE_QUICKSKETCH = 14.0f;
    private int boschBlueColor;
    private static final float MEASURE_FONT_SIZE = 10.0f;
    private static final float MEASURE_FONT_SIZE_PHONE = 30.0f;
    private static final float STAIRCASE_MEASURE_FONT_SIZE_PHONE = 10.0f;
    /**
     * Display rotation as a Surface.ROTATION_* value, read from the WindowManager in init,
     * replaced by rotationView and refreshed inside drawMeasureValue for quick-sketch exports; the
     * label code compares it with DeviceUtils.isLandscape to pick text rotations.
     */
    private int rotation;
    private Context mContext;
    protected boolean isGuideLinesSet=false;
    /**
     * Plan units per canvas unit. screenTransform scales by its reciprocal, so with the default 15
     * a plan point at x = 1500 lands at canvas x = 100 before pan and zoom; the radius and
     * distance values below are multiples of it.
     */
    float constScreenScale = 15;
    PlanActionMode actionMode;
    WallDrawMode wallDrawMode;
    MeasureMode measureMode;
    NoteType noteType;
    private DisplayMode displayMode;
    /**
     * Model being drawn. drawPlan returns at once while it is null, but setScreenScale and the
     * label helpers dereference it without a check, so they need setPlan to have run first.
     */
    PlanModel plan;
    AppSettings appSettings;
    /**
     * Page count stored by the two-argument setScreenScale and passed again by the one-argument
     * overload.
     */
    private float screenPages = 4;
    /**
     * Zoom applied with canvas.scale in drawPlan. Many layers divide by it to keep on-screen sizes
     * steady, and the threshold 0.6 hides or thins angles, point rings, help lines, length labels,
     * stair labels and notes when zoomed further out.
     */
    private float translationScale;
    private ObjectModel selectedObject;
    private float translationDx;
    private float translationDy;
    /**
     * The *Old values are written by their setters and read back by the getters, which fall back
     * to the current value while the stored one is still zero.
     */
    private float translationScaleOld;
    private float translationDxOld;
    private float translationDyOld;
    private float constScreenScaleOld = 0;
    /**
     * Derived from constScreenScale at construction: with 15 they are 240, 270 and 180 plan units.
     * Both setScreenScale variants recompute them, using a factor of 10 for the align distance.
     * constCycleRadius divided by translationScale is the radius of the point rings and
     * measure-line end rings.
     */
    private float constCycleRadius = 16 * constScreenScale;
    private int constWallPatternWidth = 4;
    private float constMaxDistance = 18 * constScreenScale;
    private float constMaxAlignDistance = 12 * constScreenScale;

    /**
     * Scratch matrix for text-box notes: each pass copies screenTransform into it, adds the screen
     * rotation about the note's mapped position, then inverts it in place to map the box corners
     * back into plan coordinates, so its contents between uses carry no meaning.
     */
    private Matrix invertTransform;
    /**
     * Reusable matrices: rotateTransform and rotate2Transform hold a wall's or stair's rotation,
     * transform holds translate-then-rotate into wall-local space, and screenTransform the
     * plan-to-canvas scale; the first three are reset before each use.
     */
    private Matrix rotateTransform, rotate2Transform, transform, screenTransform;
    private TextPaint textPaint, lockPaint;
    private RectF wallRect;
    private Paint wallLinePaint, objFillPaint;
    private Paint wallHelpPaint;
    private Paint fillColorPaint;
    private Paint posLinePaint;
    private Paint guideColorPaint;
    /**
     * Scratch paths are rewound or reset before use; clipPath instead comes from setClipPath and
     * is applied in view pixels before pan and zoom.
     */
    private Path strokePath, fillPath, selectedPath, clipPath;
    private Paint textLabelPaint;
    private Paint textLabelFillpaint;
    /**
     * Bitmap cache keyed by drawable resource id, filled lazily by getImage(int).
     */
    private SparseArray<Bitmap> imageMap;
    protected CGPoint currentPosition;
    MeasureLineModel selectedMeasureLine;
    WallModel selectedWall;
    /**
     * Interaction state read by drawPlan: a drag point or wall adds crosshairs and highlightWalls,
     * dragMeasureLine enlarges its label, and selectedWallAngle picks the angle drawn as a filled
     * slice; any of them may be null.
     */
    private MeasureLineModel dragMeasureLine;
    private PointModel dragPoint;
    private WallAngleModel selectedWallAngle;
    private WallModel dragWall;
    NoteModel selectedNote;
    protected ObjectType objectType;
    PlanObjectModel selectedPlanObject;
    GuidingLines guidingLines;
    private ExportSettings exportSettings;
    private boolean userInteractionEnabled;
    protected ArrayList<PointModel> movedPointsOnDragging;
    /**
     * When set, this point is left out of the regular point loop in polygon draw mode and then
     * drawn both as a highlighted disc and a ring, whatever its own flags say.
     */
    private PointModel polygonLastPoint;
    private List<NoteModel> finishedNotes;
    /**
     * Padding around text-box notes, converted once from 5 dp to pixels in init and divided by
     * translationScale when used so it stays the same on screen.
     */
    private float textbox_padding_vert;
    private float textbox_padding_hori;
    /**
     * Reused per text-box note: textBounds receives the measured text size and mBounds the padded
     * box in canvas units.
     */
    private Rect textBounds;
    private RectF mBounds;

    /**
     * Each constructor stores the context and runs init. init reads the display rotation from the
     * context, and appSettings is loaded only when the context is an Activity; drawPlan and
     * onSettingsChanged also cast getContext() to Activity.
     */
    public PlanBaseView(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public PlanBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public PlanBaseView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(context);
    }

    public List<NoteModel> getFinishedNotes() {
        return finishedNotes;
    }

    public void setFinishedNotes(List<NoteModel> finishedNotes) {
        this.finishedNotes = finishedNotes;
    }

    /**
     * Draws one frame. Clipping, translation and scaling are applied to the canvas without save
     * and restore, so the canvas stays transformed after return; onDraw hands in the frame's
     * canvas, and any other caller has to save and restore around the call itself.
     */
    public void drawPlan(Canvas canvas) {
        if (plan == null) {
            return;
        }

        // Walls from getInsertWalls are stamped with the plan's floor-plan flag and appended, so
        // every later pass, including fills and labels, treats them like stored walls.
        List<WallModel> walls = plan.getAllWalls();
        List<WallModel> insertWalls = plan.getInsertWalls();
        for (WallModel w : insertWalls) {
            w.setFromFloorPlan(plan.isFromFloorPlan());
        }
        if (insertWalls.size() > 0) {
            walls.addAll(insertWalls);
        }

        // Sorting by WallModel's natural order fixes paint order: walls later in the list are
        // filled over earlier ones.
        Collections.sort(walls);
        wallLinePaint.setStrokeWidth(1);
        // Clip first, in view pixels, then pan, then zoom. With this order a canvas x appears at
        // translationDx + translationScale × x; for example dx 50 and zoom 2 put canvas x 100 at
        // pixel 250.
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }
        canvas.translate(translationDx, translationDy);
        canvas.scale(translationScale, translationScale);

        // wallPathScale shrinks labels and strokes more slowly than the zoom enlarges them.
        // Drawing uses 1/sqrt(zoom): at zoom 4 it is 0.5, so labels end up 2× their base size on
        // screen. Export uses max(1.1/sqrt(zoom), 1.1/zoom), which at zoom 0.25 is max(2.2, 4.4) =
        // 4.4. The factor max(1, 15/constScreenScale) then enlarges it when constScreenScale is
        // below 15, e.g. 1.5 at 10.
        float wallPathScale;
        if (displayMode == DisplayMode.Export) {
            wallPathScale = Math.max((float) (1.1 / Math.sqrt(translationScale)), 1.1f / translationScale);
        } else {
            wallPathScale = (float) (1.0 / Math.sqrt(translationScale));
        }
        wallPathScale *= Math.max(1.0f, 15f / constScreenScale);
        float textScale;
        float stairsTextScale;
        // Base text sizes in canvas units. Tablets use getMeasureFontSize for both; phones use 30
        // for wall and angle labels and 10 for stairs. Example: a phone at wallPathScale 0.5 gets
        // textScale 15 and stairsTextScale 5.
        if (DeviceUtils.isTablet(getContext())) {
            textScale = wallPathScale * getMeasureFontSize();
            stairsTextScale = wallPathScale * getMeasureFontSize();
        } else {
            textScale = wallPathScale * 30f;
            stairsTextScale = wallPathScale * 10f;
        }

        // Filled by the angle pass when it runs; the point-ring pass further down reuses it or
        // loads plan.getAllPoints itself when it is still null.
        List<PointModel> pointsToDraw = null;
        // Draft image, room fills, angle arcs, help lines and wall outlines all need at least one
        // wall; the passes after this block still run for an empty plan.
        if (walls.size() > 0) {
            if ((displayMode == DisplayMode.Export || displayMode == DisplayMode.Magnifier) && plan.hasDraftImage()) {
                // Draft opacity is (1 − max(visibility, 0)) × 0.8. Example: visibility 0.25 gives
                // 0.6, paint alpha 153; visibility 1 or more gives 0 or less, and the image is
                // skipped.
                double alpha = (1.0 - Math.max(plan.getDraftVisibility(), 0.0f)) * 0.8;
                if (alpha > 0.0) {
                    CGPoint p = plan.getDraftPosition();
                    CGSize d = plan.getDraftImageSize();
                    float s = plan.getDraftScale();
                    float w = (float) (d.getWidth() * s);
                    float h = (float) (s * d.getHeight());
                    // Needs an Activity context for the cast. Portrait is detected by width <
                    // height and then shifts the draft position down by the navigation bar height;
                    // in landscape, tablets shift x by navBar.y and phones shift y by navBar.x.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    Point navBar = DeviceUtils.getNavigationBarSize(mContext);
                    float points[] = null;
                    if (DeviceUtils.isTablet(getContext())) {
                        if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
                            points = new float[]{p.x, p.y + navBar.y};
                        } else {
                            points = new float[]{p.x + navBar.y, p.y};
                        }
                    } else {
                        if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
                            points = new float[]{p.x, p.y + navBar.y};
                        } else {
                            points = new float[]{p.x, p.y + navBar.x};
                        }
                    }
                    // Only the top-left corner goes through screenTransform; the scaled image
                    // size, e.g. 400 × 300 at draft scale 2 giving 800 × 600, is added after
                    // mapping.
                    screenTransform.mapPoints(points);
                    wallRect.set(points[0], points[1], points[0] + w, points[1] + h);
                    // The draft file is decoded on this call, so it is read again every frame the
                    // draft is shown; objFillPaint keeps the lowered alpha until the object pass
                    // sets it back to 255.
                    Bitmap bitmap = getImage(plan.getDraftImageFile());
                    objFillPaint.setAlpha((int) (alpha * 255));
                    canvas.drawBitmap(bitmap, null, wallRect, objFillPaint);
                }
            }
            // Area-measure mode outlines each detected room: the outline is built in plan
            // coordinates, mapped by screenTransform, then filled and stroked at 0.5/sqrt(zoom),
            // e.g. 0.25 canvas units (one pixel) at zoom 4.
            if (displayMode == DisplayMode.Drawing && actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area) {
                wallLinePaint.setStrokeWidth((float) (0.5 / Math.sqrt(translationScale)));
                List<RoomModel> detectedRooms = plan.getAllDetectedRooms();
                for (RoomModel r : detectedRooms) {
                    Set<String> wallIdentifiers = new HashSet<>();
                    for (PointModel p : r.getPoints()) {
                        wallIdentifiers.addAll(p.getWallIdentifiers());
                    }
                    // Rooms bordering a wall that shows brackets are skipped, the same rule the
                    // area-label pass applies further down.
                    if (checkIfWallBracketsPresent(wallIdentifiers))
                        continue;
                    boolean first = true;
                    strokePath.rewind();
                    for (PointModel p : r.getPoints()) {
                        if (first) {
                            first = false;
                            strokePath.moveTo(p.getX(), p.getY());
                        } else {
                            strokePath.lineTo(p.getX(), p.getY());
                        }
                    }
                    strokePath.close();
                    strokePath.transform(screenTransform);
                    wallLinePaint.setColor(CYCLE_COLOR);
                    fillColorPaint.setColor(ROOM_COLOR);
                    canvas.drawPath(strokePath, fillColorPaint);
                    canvas.drawPath(strokePath, wallLinePaint);
                }
            }
            // Angle arcs appear in Drawing or Magnifier for Select, Draw, or Measure in Angle mode
            // when zoomed in past 0.6, or in Export when the export settings ask for angles.
            if (((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier) && (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Draw || (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Angle)) && (translationScale > 0.6))
                    || ((displayMode == DisplayMode.Export) && exportSettings != null && exportSettings.isExportAngles())) {
                pointsToDraw = plan.getAllPoints();
                List<PointModel> anglePoints;
                // Outside Export, Select and Draw label only the selected wall's two end points
                // or, while a point is dragged, every connected point; with neither, the list
                // stays empty and no angle is drawn. Other cases label every point.
                if ((actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Draw) && !(displayMode == DisplayMode.Export)) {
                    anglePoints = new ArrayList<PointModel>();
                    if (selectedWall != null) {
                        anglePoints.add(selectedWall.getStartPoint());
                        anglePoints.add(selectedWall.getEndPoint());
                    } else if (dragPoint != null) {
                        for (PointModel pm : pointsToDraw) {
                            if (pm.isConnected()) {
                                anglePoints.add(pm);
                            }
                        }
                    }
                } else {
                    anglePoints = pointsToDraw;
                }
                if (anglePoints.size() > 0) {
                    // Angle text has no grouping and at most one decimal, with the locale's
                    // separator: 87.46 becomes "87.5" and 90.0 becomes "90".
                    NumberFormat formatter = NumberFormat.getInstance();
                    formatter.setGroupingUsed(false);
                    formatter.setMinimumIntegerDigits(1);
                    formatter.setMinimumFractionDigits(0);
                    formatter.setMaximumFractionDigits(1);
                    // Sizes in plan units, because the paths are mapped by screenTransform
                    // afterwards. Example: wallPathScale 0.5 and constScreenScale 15 give an arc
                    // radius of 345 (23 canvas units) and a label radius of 241.5.
                    float cycle_radius = (float) (46.0 * wallPathScale * constScreenScale);
                    float cycleTitleRadius = (float) (cycle_radius * 0.7);
                    float width = (float) (wallPathScale * 0.5);
                    // Labels are drawn at y − (offset − baseOffset)/2: on phones that is 9.5 ×
                    // wallPathScale below the anchor, on tablets 0.5 × wallPathScale above it.
                    float baseOffset;
                    if (DeviceUtils.isTablet(getContext())) {
                        baseOffset = 10f * wallPathScale;
                    } else {
                        baseOffset = 30f * wallPathScale;
                    }
                    // Quick sketches use the size as is; other plans pass it through
                    // fontSizeConstant, which adds a device-dependent amount.
                    textPaint.setTextSize(plan.isQuickSketch() ? textScale : fontSizeConstant(textScale));
                    float offset = (11f * wallPathScale);
                    strokePath.rewind();
                    wallLinePaint.setStrokeWidth(width);
                    for (PointModel pt : anglePoints) {
                        // A point joined to fewer than two walls has no corner, so it gets no
                        // angle.
                        if (pt.getWallIdentifiers().size() <= 1)
                            continue;
                        List<WallModel> connectedWalls = plan.getConnectedWallsForPoint(pt, null);
                        for (WallModel w : connectedWalls) {
                            w.drawWallFillPath(null, null);
                            CGPoint position = w.getPs1();
                            double arc = w.getStartArc();
                            double wallArc, measureArc;
                            wallArc = w.getWallArc();
                            measureArc = w.getMeasureStartArc();
                            boolean isStartPoint = false;
                            // The identity check decides which end of the wall meets this point.
                            // At the end point the corner Pe2 and the end arc are used, and the
                            // wall direction is turned by π so the arc starts from the direction
                            // leaving the point: 0.5 becomes 3.64 and 4.0 becomes 0.86.
                            if (w.getStartPoint() == pt) {
                                isStartPoint = true;
                            } else {
                                isStartPoint = false;
                            }
                            if (!isStartPoint) {
                                position = w.getPe2();
                                arc = w.getEndArc();
                                if (wallArc >= Math.PI) {
                                    wallArc = wallArc - Math.PI;
                                } else {
                                    wallArc = wallArc + Math.PI;
                                }
                                measureArc = w.getMeasureEndArc();
                            }
                            // Corners of 0.1 rad (about 5.7°) or less get neither arc nor label.
                            if (arc > 0.1) {
                                float titleRadius;
                                // The selected angle is drawn immediately as a closed slice 1.1×
                                // the normal radius, with a doubled outline and its label pushed
                                // out by 1.05×; every other arc is only appended to strokePath and
                                // stroked in one call after the loop.
                                if (selectedWallAngle != null && selectedWallAngle.getWall() == w && selectedWallAngle.useStartAngle() == isStartPoint) {
                                    float box_offset = cycle_radius * 1.1f;
                                    titleRadius = cycleTitleRadius * 1.05f;
                                    wallRect.set(position.x - box_offset, position.y - box_offset, position.x + box_offset, position.y + box_offset);
                                    fillPath.rewind();
                                    // addArc takes degrees, and a negative sweep runs
                                    // counter-clockwise on the canvas: wallArc π/2 with arc π/2
                                    // sweeps from 90° back to 0°.
                                    fillPath.addArc(wallRect, (float) Math.toDegrees(wallArc), (float) Math.toDegrees(-arc));
                                    fillPath.lineTo(wallRect.centerX(), wallRect.centerY());
                                    fillPath.close();
                                    fillPath.transform(screenTransform);
                                    wallLinePaint.setStrokeWidth(width * 2);
                                    wallLinePaint.setColor(SELECTED_COLOR);
                                    fillColorPaint.setColor(SELECTED2_COLOR);
                                    canvas.drawPath(fillPath, wallLinePaint);
                                    canvas.drawPath(fillPath, fillColorPaint);
                                    wallLinePaint.setStrokeWidth(width);
                                } else {
                                    wallRect.set(position.x - cycle_radius, position.y - cycle_radius, position.x + cycle_radius, position.y + cycle_radius);
                                    strokePath.addArc(wallRect, (float) Math.toDegrees(wallArc), (float) Math.toDegrees(-arc));
                                    titleRadius = cycleTitleRadius;
                                }
                                // A positive measureArc selects MEASURE_COLOR, a calculated angle
                                // LENGTH_COLOR.
                                textPaint.setColor(measureArc > 0 ? MEASURE_COLOR : LENGTH_COLOR);
                                String value, format;
                                // measured angles are shown as stored, calculated ones are converted to degrees
                                if (measureArc > 0) {
                                    value = formatter.format(measureArc);
                                } else {
                                    value = formatter.format(arc * 180.0 / Math.PI);
                                }
                                // Parentheses mark a measured angle whose value differs from arc
                                // by 0.002 or more; otherwise only the degree sign is added.
                                if (measureArc > 0 && !(Math.abs(arc - measureArc) < 0.002)) {
                                    format = "(%s°)";
                                } else {
                                    format = "%s°";
                                }
                                value = String.format(format, value);
                                // The label sits on the bisector, wallArc − arc/2: wallArc 0 with
                                // arc π/2 puts it at −π/4, titleRadius away from the corner.
                                double textArc = wallArc - arc / 2.0;
                                float x = position.x + (float) Math.cos(textArc) * titleRadius;
                                float y = position.y + (float) Math.sin(textArc) * titleRadius;
                                // A zero-size rectangle is mapped so that its left and top give
                                // the label point in canvas units.
                                wallRect.set(x, y, x, y);
                                screenTransform.mapRect(wallRect);
                                // The label is rotated about its own anchor. Export uses the
                                // plan's preview angle, except tablet floor plans, which use 0
                                // when orientation and rotation agree (landscape with 90/270 or
                                // portrait with 0/180) and 90 otherwise; drawing mode uses the
                                // device angle, minus 90 in those same agreeing cases. restore
                                // undoes the rotation before the next label.
                                canvas.save();
                                if (displayMode == DisplayMode.Export) {
                                    if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                                        if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                            canvas.rotate(0, wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f);
                                        } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                            canvas.rotate(0, wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f);
                                        } else {
                                            canvas.rotate(90, wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f);
                                        }
                                    } else {
                                        canvas.rotate(plan.getPreviewRotationAngle(), wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f);
                                    }
                                } else {
                                    if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                                        if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                            canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f);
                                        } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                            canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f);
                                        } else {
                                            canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext), wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f);
                                        }
                                    } else {
                                        canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext), wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f);
                                    }
                                }
                                canvas.drawText(value, wallRect.left, wallRect.top - (offset - baseOffset) / 2.0f, textPaint);
                                canvas.restore();
                            }
                        }
                    }
                    // All unselected arcs are stroked together here in LENGTH_COLOR.
                    if (!strokePath.isEmpty()) {
                        strokePath.transform(screenTransform);
                        wallLinePaint.setColor(LENGTH_COLOR);
                        canvas.drawPath(strokePath, wallLinePaint);
                    }
                }
            }
            // Help lines: in Drawing with Draw, or in Select in any display mode. Below zoom 0.6
            // only selected walls contribute. The width 1.5/zoom keeps them 1.5 pixels wide, e.g.
            // 0.5 canvas units at zoom 3.
            if (((displayMode == DisplayMode.Drawing && actionMode == PlanActionMode.Draw) || actionMode == PlanActionMode.Select)) {
                strokePath.rewind();
                strokePath.rewind();
                for (WallModel wall : walls) {
                    if (translationScale < 0.6 && !wall.isSelected())
                        continue;
                    wall.drawHelpLinesToPath(strokePath);
                }
                if (!strokePath.isEmpty()) {
                    strokePath.transform(screenTransform);
                    wallHelpPaint.setStrokeWidth(1.5f / getTranslationScale());
                    canvas.drawPath(strokePath, wallHelpPaint);
                }
            }

            // Outlines: each wall writes its outline into strokePath through
            // drawWallFillPath(null, strokePath) and is stroked in its own colour at width 1.
            wallLinePaint.setStrokeWidth(1.0f);
            for (WallModel walModel : walls) {
                strokePath.rewind();
                walModel.drawWallFillPath(null, strokePath);
                strokePath.transform(screenTransform);
                int wall_color = walModel.getWallColor();
                wallLinePaint.setColor(wall_color);
                canvas.drawPath(strokePath, wallLinePaint);
            }
        }
        // Full plans fill every wall and draw its objects here; quick sketches skip this and use
        // handleDrawingWalls further down.
        if (!plan.isQuickSketch()) {

            for (WallModel wall : walls) {
                fillPath.rewind();
                wall.drawWallFillPath(fillPath, null);
                fillPath.transform(screenTransform);
                // Guide lines appear only while editing (not Export) a selected, connected wall
                // that is not being dragged. They are drawn directly in canvas units (plan value /
                // constScreenScale) and span the visible area, found by undoing pan and zoom: with
                // dy −200, zoom 2 and height 1000 the span is 100 to 600.
                if (displayMode != DisplayMode.Export && wall.isConnected() && wall.isSelected() && !wall.isWallDrag()) {
                    // A horizontally aligned wall gets a vertical line through its start x (not in
                    // Magnifier) plus a horizontal line for each stored horizontal guide; the
                    // vertical case mirrors this.
                    if (wall.isAlignedHorizontal() && wall.getWallLength() > 0.0) {
                        float screenX = wall.getStartPoint().getX() / constScreenScale;
                        if (displayMode != DisplayMode.Export && displayMode != DisplayMode.Magnifier) {
                            canvas.drawLine(screenX, -translationDy / translationScale, screenX, (getMeasuredHeight() - translationDy) / translationScale, guideColorPaint);
                        }
                        for (CGPoint point : guidingLines.getHorizontalGuidingLines()) {
                            float screenY = point.y / constScreenScale;
                            canvas.drawLine((-translationDx / translationScale), screenY, (getMeasuredWidth() - translationDx) / translationScale, screenY, guideColorPaint);
                        }
                    }

                    if (wall.isAlignedVertical() && wall.getWallLength() > 0.0) {
                        float screenY = wall.getStartPoint().getY() / constScreenScale;
                        if (displayMode != DisplayMode.Export && displayMode != DisplayMode.Magnifier) {
                            canvas.drawLine((-translationDx / translationScale), screenY, (getMeasuredWidth() - translationDx) / translationScale, screenY, guideColorPaint);
                        }
                        for (CGPoint point : guidingLines.getVerticalGuidingLines()) {
                            float screenX = point.x / constScreenScale;
                            canvas.drawLine(screenX, -translationDy / translationScale, screenX, (getMeasuredHeight() - translationDy) / translationScale, guideColorPaint);
                        }
                    }

                }
                // Colour priority while editing: aligned, then connected but unselected, then
                // selected. In Navigator the wall's own colour is used, otherwise the default
                // fill; Export always reaches one of the last two.
                int color;
                if (wall.isConnected() && wall.isAligned() && displayMode != DisplayMode.Export) {
                    color = ALIGNED_COLOR;
                } else if (wall.isConnected() && !wall.isSelected() && displayMode != DisplayMode.Export) {
                    color = MOVING_COLOR;
                } else if (wall.isSelected() && displayMode != DisplayMode.Export) {
                    color = SELECTED_COLOR;
                } else if (actionMode == PlanActionMode.Navigator) {
                    color = wall.getWallColor();
                } else {
                    color = WALL_FILL_COLOR;
                }
                fillColorPaint.setColor(color);
                canvas.drawPath(fillPath, fillColorPaint);
                // Objects are clipped to the wall fill so they never spill past the wall.
                // transform moves to the wall's start point and rotates by the wall arc, so each
                // object rectangle is built in wall-local units: x along the wall, y across it
                // centred on the axis. Example: offset 1000, width 800, thickness 200 give (600,
                // −100) to (1400, 100).
                List<ObjectModel> objects = wall.getAllObjects();
                if (objects.size() > 0) {
                    canvas.save();
                    canvas.clipPath(fillPath);
                    objFillPaint.setAlpha(255);
                    wallLinePaint.setAlpha(255);
                    wallLinePaint.setColor(WALL_PATTERN_COLOR);
                    wallLinePaint.setStrokeWidth(0.25f);
                    rotateTransform.reset();
                    rotateTransform.preRotate((float) Math.toDegrees(wall.getWallArc()));
                    rotate2Transform.reset();
                    rotate2Transform.preRotate((float) Math.toDegrees(wall.getOrientedArc()));
                    transform.reset();
                    transform.preTranslate(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                    transform.preConcat(rotateTransform);
                    for (ObjectModel o : objects) {
                        // Energy objects are not drawn in the wall.
                        if (o.getObjectType() == ObjectType.Energy) {
                            continue;
                        }
                        objFillPaint.setColor(o.getObjectType() == ObjectType.Window ? WINDOW_FILL_COLOR : OBJECT_FILL_COLOR);
                        // The icon comes from the object's subtype on the Second wall side; a
                        // Breakthrough subtype is rotated by the oriented arc (rotate2Transform)
                        // instead of the wall arc.
                        ObjectSubType objectSubType = o.getObjectSubTypeForWallSide(WallSideSelection.Second);
                        float offset;
                        // getOffset places the object's centre along the wall in the same
                        // wall-local units.
                        offset = getOffset(wall, o);
                        MathUtils.CGRectMake(
                                wallRect,
                                (float) (offset - o.getSize().getWidth() / 2.0),
                                (float) (-wall.getWallThickness() / 2.0),
                                (float) o.getSize().getWidth(),
                                (float) wall.getWallThickness());
                        fillPath.rewind();
                        fillPath.addRect(wallRect, Path.Direction.CW);
                        fillPath.transform(transform);
                        fillPath.transform(screenTransform);
                        canvas.drawPath(fillPath, objFillPaint);
                        // Two cross lines close the ends of the rectangle, drawn at width 0.25 in
                        // WALL_PATTERN_COLOR.
                        strokePath.rewind();
                        strokePath.moveTo(wallRect.left, wallRect.top);
                        strokePath.lineTo(wallRect.left, wallRect.bottom);
                        strokePath.moveTo(wallRect.right, wallRect.top);
                        strokePath.lineTo(wallRect.right, wallRect.bottom);
                        strokePath.transform(transform);
                        strokePath.transform(screenTransform);
                        canvas.drawPath(strokePath, wallLinePaint);

                        // The icon is centred on the object: its centre (offset, 0) goes through
                        // the wall transform and screenTransform, the canvas is moved there,
                        // rotated and scaled to 30 %, so a 100-pixel bitmap spans 30 canvas units.
                        // A null bitmap is skipped.
                        Bitmap bitmap = getImage(o.getImageForObjectSubType(objectSubType));
                        canvas.save();
                        float[] pos = new float[]{offset, 0.0f};
                        transform.mapPoints(pos);
                        screenTransform.mapPoints(pos);
                        canvas.translate(pos[0], pos[1]);
                        canvas.concat(objectSubType == ObjectSubType.Breakthrough ? rotate2Transform : rotateTransform);
                        canvas.scale(0.3f, 0.3f);
                        if (bitmap != null)
                            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, fillColorPaint);
                        canvas.restore();
                    }
                    canvas.restore();
                }
            }
        }
        // Wall length labels, in Drawing, Magnifier or Export, for Draw, Select, Note or non-Angle
        // Measure modes, when zoomed past 0.6 or exporting; invalid walls get none. While a point
        // or wall is dragged, highlightWalls makes bracketed labels show the calculated length
        // beside the measured one.
        if ((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier || displayMode == DisplayMode.Export) && (actionMode == PlanActionMode.Draw || actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note || (actionMode == PlanActionMode.Measure && measureMode != MeasureMode.Angle)) && (translationScale > 0.6 || displayMode == DisplayMode.Export)) {
            boolean highlightWalls = false;
            if (dragPoint != null || dragWall != null) {
                highlightWalls = true;
            }
            for (WallModel w : walls) {
                if (!w.isValid()) {
                    continue;
                }
                boolean isSelected = w.isSelected() && displayMode != DisplayMode.Export;

                // Selected walls (never in Export) get 1.2× larger labels: on a tablet at
                // wallPathScale 0.5 normal text is 5 and selected text 6.
                float labelScale = isSelected ? wallPathScale * 1.2f : wallPathScale;
                float labelTextSize = textScale;
                if (DeviceUtils.isTablet(getContext())) {
                    if (isSelected) {
                        labelTextSize = labelScale * getMeasureFontSize();
                    }
                } else {
                    if (isSelected) {
                        labelTextSize = labelScale * 30f;
                    }
                }
                // In Export with only self-measured values requested, a side whose measured length
                // is not positive is left out; exportSettings must therefore be set before
                // exporting a plan with walls.
                if (!(displayMode == DisplayMode.Export && w.getMeasureLength1() <= 0 && exportSettings.isExportOnlySelfMeasured())) {
                    drawMeasureValue(canvas, labelScale, labelTextSize, w, true, highlightWalls, exportSettings);
                }
                if (!(displayMode == DisplayMode.Export && w.getMeasureLength2() <= 0 && exportSettings.isExportOnlySelfMeasured())) {
                    drawMeasureValue(canvas, labelScale, labelTextSize, w, false, highlightWalls, exportSettings);
                }
            }
        }

        // Point rings. The radius is constCycleRadius/zoom in plan units, 2.5× on phones: with
        // constScreenScale 15 and zoom 2 that is 120 plan units, 8 canvas units, 16 pixels on
        // tablets and 40 on phones. The stroke is 1/sqrt(zoom).
        if (((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier) && actionMode == PlanActionMode.Draw) || actionMode == PlanActionMode.Select) {
            float lineOffset;
            strokePath.rewind();
            selectedPath.rewind();
            fillPath.rewind();
            float pointStrokeWidth = (float) (1.0 / Math.sqrt(translationScale));
            if (DeviceUtils.isTablet(getContext())) {
                lineOffset = constCycleRadius / translationScale;
            } else {
                lineOffset = (float) (constCycleRadius / translationScale * 2.5);
            }
            wallLinePaint.setStrokeWidth(pointStrokeWidth);
            if (pointsToDraw == null) {
                pointsToDraw = plan.getAllPoints();
            }
            // A highlighted point gets a filled disc; selected, connected, highlighted or nearby
            // points get a ring; the rest get a helper ring only at zoom 0.6 or more, in Select
            // without a drag or in polygon drawing.
            for (PointModel point : pointsToDraw) {
                if (point == polygonLastPoint && actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Polygon) {
                    continue;
                }
                if (point.isHighlighted())
                    fillPath.addCircle(point.getX(), point.getY(), lineOffset, Path.Direction.CW);
                if (point.isSelected() || point.isConnected() || point.isHighlighted() || point.isNearby()) {
                    selectedPath.addCircle(point.getX(), point.getY(), lineOffset, Path.Direction.CW);
                } else if (translationScale >= 0.6f && actionMode == PlanActionMode.Select && dragPoint == null) {
                    strokePath.addCircle(point.getX(), point.getY(), lineOffset, Path.Direction.CW);
                } else if (translationScale >= 0.6f && actionMode == PlanActionMode.Draw && wallDrawMode == WallDrawMode.Polygon) {
                    strokePath.addCircle(point.getX(), point.getY(), lineOffset, Path.Direction.CW);
                }
            }
            if (polygonLastPoint != null) {
                fillPath.addCircle(polygonLastPoint.getX(), polygonLastPoint.getY(), lineOffset, Path.Direction.CW);
                selectedPath.addCircle(polygonLastPoint.getX(), polygonLastPoint.getY(), lineOffset, Path.Direction.CW);
            }
            // Paint order is discs, helper rings, then selection rings, so selection rings end up
            // on top.
            if (!fillPath.isEmpty()) {
                fillPath.transform(screenTransform);
                fillColorPaint.setColor(HIGHLIGHTED_COLOR);
                canvas.drawPath(fillPath, fillColorPaint);
            }
            if (!strokePath.isEmpty()) {
                strokePath.transform(screenTransform);
                wallLinePaint.setColor(HELPER_COLOR);
                canvas.drawPath(strokePath, wallLinePaint);
            }
            if (!selectedPath.isEmpty()) {
                selectedPath.transform(screenTransform);
                wallLinePaint.setColor(CYCLE_COLOR);
                canvas.drawPath(selectedPath, wallLinePaint);
            }
        }

        // Every Stairs object is drawn in any mode. Its rectangle is built around the origin,
        // rotated by the direction (degrees, converted to radians and back), moved to its position
        // and mapped to canvas units, then filled.
        List<PlanObjectModel> planObjects = plan.getAllPlanObjects();
        for (PlanObjectModel planObject : planObjects) {
            if (!PlanObjectType.Stairs.equals(planObject.getPlanObjectType()))
                continue;
            rotateTransform.reset();
            rotateTransform.setRotate((float) Math.toDegrees(planObject.getDirection() * Math.PI / 180));
            transform.reset();
            transform.setTranslate(planObject.getPosition().x, planObject.getPosition().y);
            MathUtils.CGRectMake(
                    wallRect,
                    -planObject.getSize().getWidth() / 2.0,
                    -planObject.getSize().getHeight() / 2.0,
                    planObject.getSize().getWidth(),
                    planObject.getSize().getHeight());
            fillPath.reset();
            fillPath.addRect(wallRect, Path.Direction.CW);
            fillPath.transform(rotateTransform);
            fillPath.transform(transform);
            fillPath.transform(screenTransform);
            fillColorPaint.setColor(STEPS_FILL_COLOR);
            canvas.drawPath(fillPath, fillColorPaint);

            if (planObject.getStages() > 1) {
                strokePath.reset();
                float h = (float) (planObject.getSize().getHeight() / planObject.getStages());
                for (int i = 1; i < planObject.getStages(); i++) {
                    strokePath.moveTo(wallRect.left, wallRect.top + i * h);
                    strokePath.lineTo(wallRect.right, wallRect.top + i * h);
                }
                strokePath.moveTo(wallRect.left, wallRect.bottom);
                strokePath.lineTo(0, wallRect.top);
                strokePath.moveTo(0, wallRect.top);
                strokePath.lineTo(wallRect.right, wallRect.bottom);
                strokePath.transform(rotateTransform);
                strokePath.transform(transform);
                strokePath.transform(screenTransform);
                wallLinePaint.setColor(STEPS_STROKE_COLOR);
                wallLinePaint.setStrokeWidth(0.5f);
                canvas.drawPath(strokePath, wallLinePaint);
            }
            // Stair labels are clipped to the stair rectangle. measureOffset (0.8 ×
            // stairsTextScale × constScreenScale, e.g. 60 at 5 and 15) sets how far inside an edge
            // the label sits: with height 3000, wallswitch is 60 − 1500 = −1440, near the top
            // edge.
            if (displayMode != DisplayMode.Background && ((translationScale > 0.6) || displayMode == DisplayMode.Export)) {
                canvas.save();
                canvas.clipPath(fillPath);
                double measureOffset = 0.8f * stairsTextScale * constScreenScale;
                float wallswitch = (float) (measureOffset - planObject.getSize().getHeight() / 2);
                float overwall = (float) (measureOffset - planObject.getSize().getWidth() / 2);
                double arc_new = planObject.getDirection() * Math.PI / 180;
                // The direction is reduced modulo 2π; Java's % keeps the sign of a negative angle.
                // Between π/4 and 1.25π the width label moves to the opposite edge, between 0.75π
                // and 1.75π the length label does, and angles in [π/2, 3π/2) are turned by π.
                // Example: 180° moves both labels and leaves arc_new at 0.
                arc_new = arc_new % (Math.PI * 2);
                if (arc_new > Math.PI / 4 && arc_new <= Math.PI * 2.5f / 2) {
                    wallswitch = -wallswitch;
                }
                if (arc_new > (3 * Math.PI / 4) && arc_new <= (7 * Math.PI / 4)) {
                    overwall = -overwall;
                }
                if (arc_new >= Math.PI / 2 && arc_new < 3 * Math.PI / 2) {
                    arc_new = (float) ((arc_new + Math.PI) % (Math.PI * 2));
                }
                // The width label sits at (0, wallswitch) in stair-local space, rotated with the
                // stair; the length label at (overwall, 0) uses the angle turned a further π/2 and
                // normalised the same way, so arc_new 0 gives 3π/2.
                float points[] = new float[]{0.0f, wallswitch};
                rotateTransform.mapPoints(points);
                drawStairsMeasures(canvas, stairsTextScale, planObject.getPosition().x + points[0], planObject.getPosition().y + points[1], arc_new, planObject.getSize().getWidth(), planObject.getMeasureWidth(), false);
                double arc = arc_new + Math.PI / 2;
                if (arc >= Math.PI / 2 && arc < 3 * Math.PI / 2) {
                    arc = (arc + Math.PI);
                }
                arc = (float) ((arc) % (2 * Math.PI));
                points[0] = overwall;
                points[1] = 0.0f;
                rotateTransform.mapPoints(points);
                drawStairsMeasures(canvas, stairsTextScale, planObject.getPosition().x + points[0], planObject.getPosition().y + points[1], arc, planObject.getSize().getHeight(), planObject.getMeasureLength(), false);
                // Because && binds tighter than ||, the area label appears either in Export with
                // Area measuring or whenever export settings request areas. Its measured value
                // counts as set when either the measured length or width is positive.
                boolean areaVal = exportSettings != null && exportSettings.isExportAreas();
                if (MeasureMode.Area.equals(measureMode) && PlanActionMode.Measure.equals(actionMode) && DisplayMode.Export.equals(displayMode) || areaVal) {
                    drawStairsMeasures(canvas, stairsTextScale, planObject.getPosition().x, planObject.getPosition().y
                            , arc, planObject.getSize().getHeight() * planObject.getSize().getWidth(), (planObject.getMeasureLength() > 0 || planObject.getMeasureWidth() > 0 ? planObject.getSize().getHeight() * planObject.getSize().getWidth() : 0), true);
                }
                canvas.restore();
            }
            // The outline is stroked after the clip is restored, so it is not cut off; the
            // selected stair uses SELECTED_COLOR.
            wallLinePaint.setColor(selectedPlanObject == planObject ? SELECTED_COLOR : STEPS_STROKE_COLOR);
            wallLinePaint.setStrokeWidth(1.0f);
            canvas.drawPath(fillPath, wallLinePaint);
        }
        // Area labels for full plans, in Area-measure drawing or when export requests areas;
        // bracketed rooms are skipped as in the room fill pass. Text is areaScale × 18 on tablets
        // or 37 on phones, and in Export 24 or 36, raised to 36 or 54 at zoom 0.5 or less.
        // Example: zoom 4 gives areaScale 0.5 and tablet text 9.
        if (!plan.isQuickSketch()) {
            if ((((displayMode == DisplayMode.Drawing) && (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area)) || (displayMode == DisplayMode.Export) && exportSettings != null && exportSettings.isExportAreas())) {
                float areaScale = (float) (1.0 / Math.sqrt(translationScale));
                float offset = 16 * areaScale;
                List<RoomModel> detectedRooms = plan.getAllDetectedRooms();
                for (RoomModel r : detectedRooms) {
                    Set<String> wallIdentifiers = new HashSet<>();
                    for (PointModel p : r.getPoints()) {
                        wallIdentifiers.addAll(p.getWallIdentifiers());
                    }
                    if (checkIfWallBracketsPresent(wallIdentifiers))
                        continue;
                    textPaint.setColor(MEASURE_COLOR);
                    if (DeviceUtils.isTablet(getContext())) {
                        textPaint.setTextSize((float) (areaScale * 18.0));
                    } else {
                        textPaint.setTextSize((float) (areaScale * 37.0));
                    }
                    if (displayMode == DisplayMode.Export) {
                        if (DeviceUtils.isTablet(getContext())) {
                            textPaint.setTextSize(24 * areaScale);
                            if (translationScale <= 0.5)
                                textPaint.setTextSize(36 * areaScale);
                        } else {
                            textPaint.setTextSize(36 * areaScale);
                            if (translationScale <= 0.5)
                                textPaint.setTextSize(54 * areaScale);
                        }
                    }
                    // The surface is multiplied by the current unit factor, then formatted in the
                    // export unit and decimals when export settings exist. When the unit's short
                    // name equals the unit_taiwanese_foot string, that name is swapped for a fixed
                    // character; otherwise a suffix character is appended.
                    double value = r.getSurface() + 0.0;
                    String valString;
                    if (exportSettings != null) {
                        valString = appSettings.getFormattedUnitValue(value * appSettings.getUnit().getFactor(), true, false, exportSettings.getUnit(), exportSettings.getDecimalPlaces());
                        if (exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                            valString = valString.replace(getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
                        else
                            valString = valString + "\u00B2";
                    } else {
                        valString = appSettings.getFormattedUnitValue(value * appSettings.getUnit().getFactor(), true, false);
                        if (appSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))
                            valString = valString.replace(getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
                        else
                            valString = valString + "\u00B2";
                    }
                    // The label is placed at the room's centre, mapped to canvas units and moved
                    // down by offset/2 (8 × areaScale), then rotated about that point by the same
                    // orientation rules as the other labels.
                    CGPoint position = r.getCenterPosition();
                    float[] points = new float[]{position.x, position.y};
                    screenTransform.mapPoints(points);
                    float textX = points[0];
                    float textY = points[1] + offset / 2;
                    canvas.save();
                    if (displayMode == DisplayMode.Export) {
                        canvas.rotate(plan.getPreviewRotationAngle(), textX, textY);
                    } else {
                        if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                            if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, textX, textY);
                            } else if (DeviceUtils.isLandscape(mContext)) {
                                canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext), textX, textY);
                            } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, textX, textY);
                            } else {
                                canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext), textX, textY);
                            }
                        } else {
                            canvas.rotate(DeviceUtils.getScreenRotationAngle(mContext), textX, textY);
                        }
                    }
                    canvas.drawText(valString, textX, textY, textPaint);
                    canvas.restore();
                }
            }
        }
        // Quick sketches draw their walls here, after areas and stairs, so their fills cover
        // anything drawn earlier at the same spot.
        if (plan.isQuickSketch()) {
            handleDrawingWalls(canvas, walls);
        }
        // Measure lines: in Drawing or Magnifier for Point2Point measuring or Select, or in Export
        // with settings. The list is copied so the line being inserted can be appended without
        // changing the plan's own list; in Export with only self-measured values, unmeasured lines
        // are dropped.
        if (((displayMode == DisplayMode.Drawing || displayMode == DisplayMode.Magnifier) && (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Point2Point || actionMode == PlanActionMode.Select)) || displayMode == DisplayMode.Export && exportSettings != null) {
            List<MeasureLineModel> measureLines = new ArrayList<>(plan.getAllMeasureLines());
            if (plan.getInsertMeasureLine() != null) {
                measureLines.add(plan.getInsertMeasureLine());
            }
            for (MeasureLineModel m : measureLines) {
                if (displayMode == DisplayMode.Export && m.getMeasureLength() == 0 && exportSettings.isExportOnlySelfMeasured()) {
                    continue;
                }
                boolean isSelected = (m == selectedMeasureLine || m == dragMeasureLine) && displayMode != DisplayMode.Export;
                float labelScale = isSelected ? wallPathScale * 1.2f : wallPathScale;
                float labelTextSize = textScale;
                if (DeviceUtils.isTablet(getContext())) {
                    if (isSelected) {
                        labelTextSize = labelScale * getMeasureFontSize();
                    }
                } else {
                    if (isSelected) {
                        labelTextSize = labelScale * 30f;
                    }
                }
                drawMeasureLine(canvas, labelScale, labelTextSize, m, isSelected, exportSettings);
                // The selected or dragged line gets a ring at each end of radius
                // constCycleRadius/zoom, the same size as the tablet point rings.
                if (isSelected) {
                    strokePath.rewind();
                    float wallSize = (float) (1.0 / Math.sqrt(translationScale));
                    float cycleSize = constCycleRadius / translationScale;
                    CGPoint a = m.getStartPoint();
                    strokePath.addCircle(a.x, a.y, cycleSize, Path.Direction.CW);
                    a = m.getEndPoint();
                    strokePath.addCircle(a.x, a.y, cycleSize, Path.Direction.CW);
                    strokePath.transform(screenTransform);
                    wallLinePaint.setStrokeWidth(wallSize);
                    wallLinePaint.setColor(CYCLE_COLOR);
                    canvas.drawPath(strokePath, wallLinePaint);
                }
            }
        }
        // While a wall or point is dragged in Drawing, a crosshair spanning the visible area marks
        // each dragged point; the width 1.5/zoom keeps it 1.5 pixels wide.
        if ((displayMode == DisplayMode.Drawing && ((actionMode == PlanActionMode.Draw || actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note) && (dragWall != null || dragPoint != null)))) {
            strokePath.rewind();
            if (dragWall != null) {
                drawCrossToPath(strokePath, dragWall.getStartPoint());
                drawCrossToPath(strokePath, dragWall.getEndPoint());
            } else {
                drawCrossToPath(strokePath, dragPoint);
            }
            posLinePaint.setStrokeWidth(1.5f / translationScale);
            canvas.drawPath(strokePath, posLinePaint);
        }

        // Note markers in Drawing for Select or Note, zoomed past 0.6, in three passes: text-type
        // markers, then other non-text-box markers, then text boxes, so later kinds paint over
        // earlier ones. offset (5/zoom) is the ring margin, 5 pixels on screen.
        if ((displayMode == DisplayMode.Drawing && ((actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Note)))) {
            if (translationScale > 0.6) {
                float offset = 5.0f / translationScale;
                wallLinePaint.setStrokeWidth(1.3f / translationScale);
                fillColorPaint.setColor(0xFFEAF2FC);
                List<NoteModel> markers = plan.getAllNotes();
                boolean isSelected = false;
                for (NoteModel note : markers) {
                    int resId;
                    if (selectedNote == note) {
                        isSelected = true;
                    } else {
                        isSelected = false;
                    }

                    if (note.getNoteType() == NoteType.TextBox) {
                        continue;
                    }
                    if (note.getNoteType() == NoteType.Text) {
                        resId = isSelected ? R.drawable.ic_plan_notes_active : R.drawable.ic_plan_notes_default;
                        if (note.getNoteType() == NoteType.Image) {
                            resId = isSelected ? R.drawable.ic_plan_photos_active : R.drawable.ic_plan_photos_default;
                        } else if (note.getNoteType() == NoteType.Todos) {
                            resId = isSelected ? R.drawable.ic_plan_todo_active : R.drawable.ic_plan_todo_default;
                        }
                        Bitmap bitmap = getImage(resId);
                        if (selectedNote == note) {
                            wallLinePaint.setColor(SELECTED_COLOR);
                        } else
                            wallLinePaint.setColor(boschBlueColor);
                        CGPoint position = note.getPosition();
                        float[] points = new float[]{position.x, position.y};
                        screenTransform.mapPoints(points);

                        // Dividing the bitmap size by the zoom keeps the marker at its native
                        // pixel size: a 48-pixel icon at zoom 2 spans 24 canvas units. A rotated
                        // copy of the bitmap is created for each marker on each frame.
                        float w = (float) bitmap.getWidth() / translationScale;
                        float h = (float) bitmap.getHeight() / translationScale;

                        Matrix matrix = new Matrix();
                        if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                            if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90);
                            } else if (DeviceUtils.isLandscape(mContext)) {
                                matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
                            } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90);
                            } else {
                                matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
                            }
                        } else {
                            matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
                        }
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // The rectangle is grown by offset to build the ring oval and shrunk back
                        // so the icon fills the inner area.
                        wallRect.set(points[0] - w / 2, points[1] - h / 2, points[0] + w / 2, points[1] + h / 2);
                        fillPath.rewind();
                        wallRect.inset(-offset, -offset);
                        fillPath.addOval(wallRect, Path.Direction.CW);
                        wallRect.inset(offset, offset);
                        canvas.drawPath(fillPath, fillColorPaint);
                        canvas.drawPath(fillPath, wallLinePaint);
                        canvas.drawBitmap(rotatedBitmap, null, wallRect, null);
                    }
                }
                for (NoteModel note : markers) {
                    int resId;
                    if (selectedNote == note) {
                        isSelected = true;
                    } else {
                        isSelected = false;
                    }

                    if (note.getNoteType() != NoteType.TextBox && note.getNoteType() != NoteType.Text) {
                        resId = isSelected ? R.drawable.ic_plan_notes_active : R.drawable.ic_plan_notes_default;
                        if (note.getNoteType() == NoteType.Image) {
                            resId = isSelected ? R.drawable.ic_plan_photos_active : R.drawable.ic_plan_photos_default;
                        } else if (note.getNoteType() == NoteType.Todos) {
                            resId = isSelected ? R.drawable.ic_plan_todo_active : R.drawable.ic_plan_todo_default;
                        }
                        Bitmap bitmap = getImage(resId);
                        if (selectedNote == note) {
                            wallLinePaint.setColor(SELECTED_COLOR);
                        } else
                            wallLinePaint.setColor(boschBlueColor);
                        CGPoint position = note.getPosition();
                        float[] points = new float[]{position.x, position.y};
                        screenTransform.mapPoints(points);

                        float w = (float) bitmap.getWidth() / translationScale;
                        float h = (float) bitmap.getHeight() / translationScale;

                        Matrix matrix = new Matrix();
                        if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                            if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90);
                            } else if (DeviceUtils.isLandscape(mContext)) {
                                matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
                            } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90);
                            } else {
                                matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
                            }
                        } else {
                            matrix.postRotate(DeviceUtils.getScreenRotationAngle(mContext));
                        }
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        wallRect.set(points[0] - w / 2, points[1] - h / 2, points[0] + w / 2, points[1] + h / 2);
                        fillPath.rewind();
                        wallRect.inset(-offset, -offset);
                        fillPath.addOval(wallRect, Path.Direction.CW);
                        wallRect.inset(offset, offset);
                        canvas.drawPath(fillPath, fillColorPaint);
                        canvas.drawPath(fillPath, wallLinePaint);
                        canvas.drawBitmap(rotatedBitmap, null, wallRect, null);
                    }
                }
                // Text boxes show the text of their first element. The size comes from the
                // text_label_text_size integer in dp, converted to pixels and divided by zoom.
                for (NoteModel note : markers) {
                    if (note.getNoteType() == NoteType.TextBox) {
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        float textsize = Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.text_label_text_size));
                        textsize = textsize / translationScale;
                        String valString = "";
                        if (note.getNoteTextBoxElements() != null && note.getNoteTextBoxElements().size() > 0) {
                            NoteTextBoxModel mModel = note.getNoteTextBoxElements().get(0);
                            valString = mModel.getText();
                        }
                        // invertTransform becomes screenTransform followed by the screen rotation
                        // about the note's mapped position; mapping the position through it again
                        // yields that same point, since a rotation leaves its pivot fixed.
                        invertTransform.reset();
                        invertTransform.set(screenTransform);
                        CGPoint position = note.getPosition();
                        float[] points = new float[]{position.x, position.y};
                        screenTransform.mapPoints(points);
                        if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                            if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, points[0], points[1]);
                            } else if (DeviceUtils.isLandscape(mContext)) {
                                invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext), points[0], points[1]);
                            } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, points[0], points[1]);
                            } else {
                                invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext), points[0], points[1]);
                            }
                        } else {
                            invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext), points[0], points[1]);
                        }
                        points = new float[]{position.x, position.y};
                        invertTransform.mapPoints(points);
                        canvas.save();
                        textLabelFillpaint.setPathEffect(new CornerPathEffect(10 / translationScale));
                        textLabelPaint.setTextSize(textsize);
                        textLabelPaint.setTextAlign(Paint.Align.CENTER);
                        if (textBounds != null) {
                            textBounds.setEmpty();
                        }
                        textLabelPaint.getTextBounds(valString, 0, valString.length(), textBounds);
                        if (mBounds != null) {
                            mBounds.setEmpty();
                        }
                        // The padded box in canvas units: with text 100 × 20, 10-pixel padding and
                        // zoom 2, it extends 55 left and right and 15 up and down from the anchor.
                        mBounds.top = points[1] - textBounds.height() / 2.0f - textbox_padding_vert / translationScale;
                        mBounds.left = points[0] - textBounds.width() / 2.0f - textbox_padding_hori / translationScale;
                        mBounds.bottom = points[1] + textBounds.height() / 2.0f + textbox_padding_vert / translationScale;
                        mBounds.right = points[0] + textBounds.width() / 2.0f + textbox_padding_hori / translationScale;
                        // After inversion the box corners map back into plan coordinates, and
                        // note.setBounds stores them with the rotation angle and text height.
                        invertTransform.invert(invertTransform);
                        float[] points2 = new float[]{mBounds.left, mBounds.top, mBounds.right, mBounds.bottom};
                        invertTransform.mapPoints(points2);
                        if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                            if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                note.setBounds(points2, DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()) - 90, textBounds.height());
                            } else if (DeviceUtils.isLandscape(mContext)) {
                                note.setBounds(points2, DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()), textBounds.height());
                            } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                note.setBounds(points2, DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()) - 90, textBounds.height());
                            } else {
                                note.setBounds(points2, DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()), textBounds.height());
                            }
                        } else {
                            note.setBounds(points2, DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()), textBounds.height());
                        }
                        // The light grey background is drawn only for non-empty text; the baseline
                        // sits a third of the text size below the anchor.
                        if (!valString.equals("")) {
                            if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                                if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                    canvas.rotate(DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()) - 90, points[0], points[1]);
                                } else if (DeviceUtils.isLandscape(mContext)) {
                                    canvas.rotate(DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()), points[0], points[1]);
                                } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                    canvas.rotate(DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()) - 90, points[0], points[1]);
                                } else {
                                    canvas.rotate(DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()), points[0], points[1]);
                                }
                            } else {
                                canvas.rotate(DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()), points[0], points[1]);
                            }
                            canvas.drawRect(mBounds, textLabelFillpaint);
                        }
                        canvas.drawText(valString, points[0], points[1] + textsize / 3, textLabelPaint);
                        canvas.restore();
                    }
                }
            }
        }

        // Export draws text boxes in its own pass, using the text_label_text_size_for_pdf size and
        // the plan's preview rotation, independent of the drawing-mode note passes above.
        if (displayMode == DisplayMode.Export && exportSettings != null) {
            for (NoteModel note : plan.getAllNotes()) {
                if (note.getNoteType() == NoteType.TextBox) {
                    if (note.getNoteType() == NoteType.TextBox) {
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        float textsize = Screen.dpToPixel(getContext(), getResources().getInteger(R.integer.text_label_text_size_for_pdf));
                        textsize = textsize / translationScale;
                        String valString = "";
                        if (note.getNoteTextBoxElements() != null && note.getNoteTextBoxElements().size() > 0) {
                            NoteTextBoxModel mModel = note.getNoteTextBoxElements().get(0);
                            valString = mModel.getText();
                        }
                        invertTransform.reset();
                        invertTransform.set(screenTransform);
                        CGPoint position = note.getPosition();
                        float[] points = new float[]{position.x, position.y};
                        screenTransform.mapPoints(points);
                        if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                            if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, points[0], points[1]);
                            } else if (DeviceUtils.isLandscape(mContext)) {
                                invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext), points[0], points[1]);
                            } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext) - 90, points[0], points[1]);
                            } else {
                                invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext), points[0], points[1]);
                            }
                        } else {
                            invertTransform.postRotate(DeviceUtils.getScreenRotationAngle(mContext), points[0], points[1]);
                        }
                        points = new float[]{position.x, position.y};
                        invertTransform.mapPoints(points);
                        canvas.save();
                        textLabelFillpaint.setPathEffect(new CornerPathEffect(10 / translationScale));
                        textLabelPaint.setTextSize(textsize);
                        textLabelPaint.setTextAlign(Paint.Align.CENTER);
                        if (textBounds != null) {
                            textBounds.setEmpty();
                        }
                        textLabelPaint.getTextBounds(valString, 0, valString.length(), textBounds);
                        if (mBounds != null) {
                            mBounds.setEmpty();
                        }
                        mBounds.top = points[1] - textBounds.height() / 2.0f - textbox_padding_vert / translationScale;
                        mBounds.left = points[0] - textBounds.width() / 2.0f - textbox_padding_hori / translationScale;
                        mBounds.bottom = points[1] + textBounds.height() / 2.0f + textbox_padding_vert / translationScale;
                        mBounds.right = points[0] + textBounds.width() / 2.0f + textbox_padding_hori / translationScale;
                        invertTransform.invert(invertTransform);
                        float[] points2 = new float[]{mBounds.left, mBounds.top, mBounds.right, mBounds.bottom};
                        invertTransform.mapPoints(points2);
                        if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                            if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                                note.setBounds(points2, DeviceUtils.getScreenRotationAngle(mContext) - 90, textBounds.height());
                            } else if (DeviceUtils.isLandscape(mContext)) {
                                note.setBounds(points2, DeviceUtils.getScreenRotationAngle(mContext), textBounds.height());
                            } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                                note.setBounds(points2, DeviceUtils.getScreenRotationAngle(mContext) - 90, textBounds.height());
                            } else {
                                note.setBounds(points2, DeviceUtils.getScreenRotationAngle(mContext), textBounds.height());
                            }
                        } else {
                            note.setBounds(points2, DeviceUtils.getScreenRotationAngle(mContext), textBounds.height());
                        }
                        canvas.save();
                        if (!valString.equals("")) {
                            if (displayMode == DisplayMode.Export) {
                                canvas.rotate(plan.getPreviewRotationAngle(), points[0], points[1]);
                                canvas.drawRect(mBounds, textLabelFillpaint);
                                canvas.drawText(valString, points[0], points[1] + textsize / 3, textLabelPaint);
                                canvas.restore();
                            } else {
                                canvas.rotate(DeviceUtils.getScreenRotationAngle(ThermalApp.getActivity()), points[0], points[1]);
                                canvas.drawRect(mBounds, textLabelFillpaint);
                                canvas.drawText(valString, points[0], points[1] + textsize / 3, textLabelPaint);
                                canvas.restore();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tablet label base size; dereferences plan, so it needs a model.
     */
    private float getMeasureFontSize() {
        if (plan.isQuickSketch()) {
            return MEASURE_FONT_SIZE_QUICKSKETCH;
        }
        return MEASURE_FONT_SIZE;
    }

    /**
     * Quick-sketch walls are filled black unless aligned, connected or selected while editing, and
     * every stored guide line is drawn again for each wall. Each object is shown by the rectangle
     * from breakThroughRectForObject, and only when it lies strictly between the wall's end
     * points.
     */
    private void handleDrawingWalls(Canvas canvas, List<WallModel> walls) {
        canvas.save();
        for (WallModel wall : walls) {
            fillPath.rewind();
            wall.drawWallFillPath(fillPath, null);
            fillPath.transform(screenTransform);
            int color;
            if (wall.isConnected() && wall.isAligned() && displayMode != DisplayMode.Export) {
                color = ALIGNED_COLOR;
            } else if (wall.isConnected() && !wall.isSelected() && displayMode != DisplayMode.Export) {
                color = MOVING_COLOR;
            } else if (wall.isSelected() && displayMode != DisplayMode.Export) {
                color = SELECTED_COLOR;
            } else if (actionMode == PlanActionMode.Navigator) {
                color = Color.BLACK;
            } else {
                color = Color.BLACK;
            }
            fillColorPaint.setColor(color);
            canvas.drawPath(fillPath, fillColorPaint);
            for (CGPoint point : guidingLines.getHorizontalGuidingLines()) {
                float screenY = point.y / constScreenScale;
                canvas.drawLine((-translationDx / translationScale), screenY, (getMeasuredWidth() - translationDx) / translationScale, screenY, guideColorPaint);
            }
            for (CGPoint point : guidingLines.getVerticalGuidingLines()) {
                float screenX = point.x / constScreenScale;
                canvas.drawLine(screenX, -translationDy / translationScale, screenX, (getMeasuredHeight() - translationDy) / translationScale, guideColorPaint);
            }
            List<ObjectModel> objects = wall.getAllObjects();
            if (objects.size() > 0) {
                for (ObjectModel o : objects) {
                    canvas.save();
                    objFillPaint.setAlpha(255);
                    wallLinePaint.setAlpha(255);
                    objFillPaint.setColor(WALL_PATTERN_COLOR);
                    // objFillPaint uses FILL style, so the stroke width set here has no visible
                    // effect; only the highlight or selection colour shows.
                    objFillPaint.setStrokeWidth(o.isSelected ? 3.0f : .25f);
                    objFillPaint.setColor(o.isHighlighted ? ContextCompat.getColor(getContext(), R.color.bosch_grey) : o.isSelected ? 0xFF0099FF : 0xFFF9F9FF);
                    RectF breakThroughRect = wall.breakThroughRectForObject(o);
                    PointModel minPoint = wall.leftOrBottomMostPoint();
                    PointModel otherPoint = wall.getOtherPoint(minPoint);
                    boolean isObjBreakout = false;
                    // Vertical walls are tested along y, others along x: the rectangle must start
                    // past otherPoint and end before the left-or-bottom-most point. Example:
                    // otherPoint y 0, that point y 3000, top 1000 and height 800 pass since 1800 <
                    // 3000.
                    if (wall.isWallVertical()) {
                        isObjBreakout = breakThroughRect.top > otherPoint.getY() && (breakThroughRect.top + o.getSize().getHeight() < minPoint.getY());
                    } else {
                        isObjBreakout = breakThroughRect.left > otherPoint.getX() && (breakThroughRect.left + o.getSize().getWidth() < minPoint.getX());
                    }
                    if (isObjBreakout) {
                        fillPath.rewind();
                        fillPath.addRect(breakThroughRect, Path.Direction.CW);
                        // transform is reset to identity, so the rectangle is taken as plan
                        // coordinates and only screenTransform moves it.
                        transform.reset();
                        fillPath.transform(transform);
                        fillPath.transform(screenTransform);
                        canvas.drawPath(fillPath, objFillPaint);
                        canvas.restore();

                        // Extension lines: the near edge moves back 30 and the far field becomes
                        // thickness + 60, used as a length, so each line runs from 30 before the
                        // rectangle to thickness + 30 past that edge, at both ends of the object.
                        wallLinePaint.setStrokeWidth(2.0f);
                        canvas.save();
                        wallLinePaint.setColor(o.isHighlighted ? ContextCompat.getColor(getContext(), R.color.bosch_grey) : o.isSelected ? 0xFF0099FF : 0xFF1E85FF);
                        if (wall.isWallVertical()) {
                            breakThroughRect.left -= 30.0f;
                            breakThroughRect.right = (float) (wall.getWallThickness() + 60.0f);
                            strokePath.rewind();
                            strokePath.moveTo(breakThroughRect.left, breakThroughRect.top);
                            strokePath.lineTo(breakThroughRect.left + breakThroughRect.right, breakThroughRect.top);
                            strokePath.moveTo(breakThroughRect.left, breakThroughRect.bottom);
                            strokePath.lineTo(breakThroughRect.left + breakThroughRect.right, breakThroughRect.bottom);
                        } else if (wall.isWallHorizontal()) {
                            breakThroughRect.top -= 30.0f;
                            breakThroughRect.bottom = (float) (wall.getWallThickness() + 60.0f);
                            strokePath.rewind();
                            strokePath.moveTo(breakThroughRect.left, breakThroughRect.top);
                            strokePath.lineTo(breakThroughRect.left, breakThroughRect.top + breakThroughRect.bottom);
                            strokePath.moveTo(breakThroughRect.right, breakThroughRect.top);
                            strokePath.lineTo(breakThroughRect.right, breakThroughRect.top + breakThroughRect.bottom);
                        }
                        strokePath.transform(screenTransform);
                        canvas.drawPath(strokePath, wallLinePaint);
                        canvas.restore();
                    }
                }
            }
        }
        canvas.restore();
    }

    /**
     * Returns an object's centre position along the wall, measured from the wall's start, for the
     * wall-local drawing in drawPlan. First-side objects count from the side's far end (side
     * length − x), second-side objects from x; both are shifted by a corner offset from the wall
     * side model. Sign tests run in order and the first match wins, so zero offsets take their
     * side's first branch. No match, or another side value, gives 0.
     */
    private float getOffset(WallModel wall, ObjectModel o) {
        double objDistance;
        double offset;
        double finOffset;
        if (o.getWallSide() == WallSideSelection.First) {
            // Each comparison rounds both values to whole numbers as locale-formatted strings, so
            // 1000.4 and 999.6 both read "1000" and count as equal. Example: left2 50, right2 20,
            // side 4000, x 1000: equal gives 3000 + 20 = 3020, unequal 3000 − 90 = 2910.
            if (wall.getWallSideModel().getWallSideLeftOffset2() >= 0 && wall.getWallSideModel().getWallSideRightOffset2() >= 0) {
                objDistance = wall.getWallSideLength(o.getWallSide()) - o.getX();
                offset = String.format(appSettings.getLocale(), "%.0f", o.getX())
                        .equals(String.format(appSettings.getLocale(), "%.0f", wall.getWallSideModel().positionFromObject(o).x))
                        ? wall.getWallSideModel().getWallSideRightOffset2()
                        : wall.getWallSideModel().getWallSideRightOffset2() * -2.0 - wall.getWallSideModel().getWallSideLeftOffset2();
                finOffset = objDistance + offset;
            } else if (wall.getWallSideModel().getWallSideLeftOffset() <= 0 &&
                    wall.getWallSideModel().getWallSideRightOffset2() <= 0) {
                objDistance = wall.getWallSideLength(o.getWallSide()) - o.getX();
                offset = String.format(appSettings.getLocale(), "%.0f", o.getX())
                        .equals(String.format(appSettings.getLocale(), "%.0f", wall.getWallSideModel().positionFromObject(o).x))
                        ? wall.getWallSideModel().getWallSideRightOffset()
                        : wall.getWallSideModel().getWallSideLeftOffset2();
                finOffset = objDistance - offset;
            } else if (wall.getWallSideModel().getWallSideLeftOffset2() <= 0 && wall.getWallSideModel().getWallSideRightOffset() <= 0) {
                objDistance = wall.getWallSideLength(o.getWallSide()) - o.getX();
                if (!String.format(appSettings.getLocale(), "%.0f", o.getX())
                        .equals(String.format(appSettings.getLocale(), "%.0f",
                                wall.getWallSideModel().positionFromObject(o).x - wall.getWallSideModel().getWallSideLeftOffset() * 2.0))) {
                    offset = wall.getWallSideModel().getWallSideLeftOffset() - wall.getWallSideModel().getWallSideRightOffset2() * 2.0;
                } else {
                    offset = wall.getWallSideModel().getWallSideRightOffset2() - wall.getWallSideModel().getWallSideLeftOffset() * 2.0;
                }
                finOffset = objDistance + offset;
            } else if (wall.getWallSideModel().getWallSideLeftOffset() >= 0 && wall.getWallSideModel().getWallSideRightOffset() >= 0) {
                objDistance = wall.getWallSideLength(o.getWallSide()) - o.getX();
                offset = String.format(appSettings.getLocale(), "%.0f", o.getX())
                        .equals(String.format(appSettings.getLocale(), "%.0f",
                                wall.getWallSideModel().positionFromObject(o).x - wall.getWallSideModel().getWallSideLeftOffset() * 2.0))
                        ? wall.getWallSideModel().getWallSideLeftOffset() * -2.0 - wall.getWallSideModel().getWallSideRightOffset()
                        : wall.getWallSideModel().getWallSideLeftOffset();
                finOffset = objDistance + offset;
            } else {
                return 0.0f;
            }
        } else if (o.getWallSide() == WallSideSelection.Second) {
            // Example for the first second-side case: left 30, right 10, x 1000; if x matches the
            // model position minus 60 the result is 1030, otherwise 1010.
            if (wall.getWallSideModel().getWallSideLeftOffset() >= 0 && wall.getWallSideModel().getWallSideRightOffset() >= 0) {
                objDistance = o.getX();
                offset = String.format(appSettings.getLocale(), "%.0f", o.getX())
                        .equals(String.format(appSettings.getLocale(), "%.0f",
                                wall.getWallSideModel().positionFromObject(o).x - wall.getWallSideModel().getWallSideLeftOffset() * 2.0))
                        ? wall.getWallSideModel().getWallSideLeftOffset() : wall.getWallSideModel().getWallSideRightOffset();
            } else if (wall.getWallSideModel().getWallSideLeftOffset() <= 0 && wall.getWallSideModel().getWallSideRightOffset2() <= 0) {
                objDistance = o.getX();
                offset = String.format(appSettings.getLocale(), "%.0f", o.getX())
                        .equals(String.format(appSettings.getLocale(), "%.0f", wall.getWallSideModel().positionFromObject(o).x))
                        ? wall.getWallSideModel().getWallSideLeftOffset2() : wall.getWallSideModel().getWallSideRightOffset();
            } else if (wall.getWallSideModel().getWallSideLeftOffset2() <= 0 && wall.getWallSideModel().getWallSideRightOffset() <= 0) {
                objDistance = o.getX();
                offset = String.format(appSettings.getLocale(), "%.0f", o.getX())
                        .equals(String.format(appSettings.getLocale(), "%.0f",
                                wall.getWallSideModel().positionFromObject(o).x - wall.getWallSideModel().getWallSideLeftOffset() * 2.0))
                        ? wall.getWallSideModel().getWallSideLeftOffset() : wall.getWallSideModel().getWallSideRightOffset2();
            } else if (wall.getWallSideModel().getWallSideLeftOffset2() >= 0 && wall.getWallSideModel().getWallSideRightOffset2() >= 0) {
                objDistance = o.getX();
                offset = String.format(appSettings.getLocale(), "%.0f", o.getX())
                        .equals(String.format(appSettings.getLocale(), "%.0f", wall.getWallSideModel().positionFromObject(o).x))
                        ? wall.getWallSideModel().getWallSideLeftOffset2() : wall.getWallSideModel().getWallSideRightOffset2();
            } else {
                return 0.0f;
            }
            finOffset = objDistance + offset;
        } else {
            return 0.0f;
        }
        return (float) finOffset;
    }

    /**
     * True when any listed identifier resolves to a wall showing brackets on either side; unknown
     * identifiers are ignored. Each lookup scans all walls, so cost grows with identifiers ×
     * walls.
     */
    private boolean checkIfWallBracketsPresent(Set<String> wallIdentifiers) {
        for (String identifier : wallIdentifiers) {
            WallModel w = getWallModelFromIdentifier(identifier);
            if (w != null && (w.isShowBrackets1() || w.isShowBrackets2())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search returning the first wall with an equal identifier, or null when none matches.
     */
    private WallModel getWallModelFromIdentifier(String identifier) {
        WallModel wallModel = null;
        List<WallModel> wallModels = plan.getAllWalls();
        for (WallModel w : wallModels) {
            if (w.getIdentifier().equals(identifier)) {
                wallModel = w;
                break;
            }
        }
        return wallModel;
    }

    /**
     * Draws one stair label centred at (x, y) plan units and rotated by arc; nothing at all
     * without appSettings. A 50-unit-wide white box of height size sits behind text of that size,
     * baseline 1.5 below the centre. In Export the label appears only when all values are
     * exported, or when only self-measured ones are and lockedLength is positive; Export without
     * settings draws nothing.
     */
    private void drawStairsMeasures(Canvas canvas, float size, float x, float y, double arc, double length, double lockedLength, boolean area) {
        String cap = null;
        if (appSettings != null) {
            if (exportSettings != null) {
                cap = appSettings.getFormattedUnitValue(length, true, true, exportSettings.getUnit(), exportSettings.getDecimalPlaces(), area);
            } else {
                cap = appSettings.getFormattedUnitValue(length, true, true, area);
            }
            canvas.save();
            canvas.translate(x / constScreenScale, y / constScreenScale);
            canvas.rotate((float) Math.toDegrees(arc));
            fillColorPaint.setColor(Color.WHITE);
            MathUtils.CGRectMake(wallRect, -25.0f, -size / 2.0f - 1.0f, 50.0f, size);
            textPaint.setTextSize(size);
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (lockedLength > 0) {
                textPaint.setColor(MEASURE_COLOR);
            } else {
                textPaint.setColor(LENGTH_COLOR);
            }
            // When DeviceUtils asks for it, a further 180° turn is applied before the text is
            // drawn.
            if (DeviceUtils.isRotationRequiredForPlan(mContext, arc, plan.isFromFloorPlan())) {
                canvas.rotate(180);
            } else {
                canvas.rotate(0);
            }

            if (displayMode == DisplayMode.Export) {
                if (exportSettings != null && exportSettings.isExportOnlySelfMeasured() && lockedLength > 0) {
                    canvas.drawRect(wallRect, fillColorPaint);
                    canvas.drawText(cap, 0, 1.5f, textPaint);
                } else if (exportSettings != null && !exportSettings.isExportOnlySelfMeasured()) {
                    canvas.drawRect(wallRect, fillColorPaint);
                    canvas.drawText(cap, 0, 1.5f, textPaint);
                }
            } else {
                canvas.drawRect(wallRect, fillColorPaint);
                canvas.drawText(cap, 0, 1.5f, textPaint);
            }
            canvas.restore();
        }
    }

    public float getConstantScreenScale() {
        return constScreenScale;
    }

    public void setDeviceScreenScale(float scale) {
    }

    /**
     * Returns the stored old scale, or the current one while the stored value is zero.
     */
    public float getConstantScreenScaleOld() {
        if (constScreenScaleOld == 0)
            return constScreenScale;
        else
            return constScreenScaleOld;
    }

    public void setConstScreenScale(float constScreenScale) {
        this.constScreenScale = constScreenScale;
    }

    public void setConstScreenScaleOld(float constScreenScale){constScreenScaleOld = constScreenScale;}

    /**
     * Same fallback for the zoom: zero means no old value has been stored.
     */
    public float getTranslationScaleOld() {

        if (translationScaleOld == 0)
            return translationScale;
        else
            return translationScaleOld;
    }

    public void setTranslationScale(float translationScale){this.translationScale = translationScale;}

    public void setTranslationScaleOld(float translationScale){ translationScaleOld = translationScale;}

    public PlanActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Decodes each resource once; later calls return the same Bitmap instance, so callers must not
     * recycle or change it.
     */
    public Bitmap getImage(int resId) {
        if (imageMap == null) {
            imageMap = new SparseArray<>();
        }
        Bitmap bitmap = imageMap.get(resId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), resId);
            imageMap.put(resId, bitmap);
        }
        return bitmap;
    }

    /**
     * On-screen pixels per plan unit, zoom divided by constScreenScale: at zoom 2 and 15 that is
     * 2/15, and millimeterToPixel(1500) then gives 200.
     */
    public float getPlanScale() {
        return translationScale / constScreenScale;
    }

    public PlanObjectModel getSelectedPlanObject() {
        return selectedPlanObject;
    }

    public float getScreenScale() {
        return constScreenScale;
    }

    public MeasureLineModel getSelectedMeasureLine() {
        return selectedMeasureLine;
    }

    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    /**
     * Creates an empty model on first call so callers never get null; drawPlan reads the field
     * directly and is unaffected until then.
     */
    public WallAngleModel getSelectedWallAngle() {
        if (selectedWallAngle == null) {
            selectedWallAngle = new WallAngleModel();
        }
        return selectedWallAngle;
    }

    public float getTranslationDx() {
        return translationDx;
    }

    public float getTranslationDy() {
        return translationDy;
    }

    public float getTranslationScale() {
        return translationScale;
    }

    public float millimeterToPixel(float millimeters) {
        return millimeters * getPlanScale();
    }

    /**
     * Posts invalidate on the UI thread through the Activity, so it works whichever thread reports
     * the change.
     */
    @Override
    public void onSettingsChanged(AppSettings appSettings) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Redraws only on an actual change; init starts the mode at None.
     */
    public void setActionMode(PlanActionMode actionMode) {
        if (this.actionMode.equals(actionMode)) return;
        this.actionMode = actionMode;
        invalidate();
    }

    /**
     * Not invalidated; the path is applied in view pixels on the next draw.
     */
    public void setClipPath(Path path) {
        clipPath = path;
    }

    public void setDisplayMode(DisplayMode mode) {
        if (displayMode == mode) return;
        displayMode = mode;
        invalidate();
    }

    /**
     * Not invalidated. Needed in Export, where several branches dereference it.
     */
    public void setExportSettings(ExportSettings value) {
        exportSettings = value;
    }

    /**
     * Always invalidates, even when the mode is unchanged.
     */
    public void setMeasureMode(MeasureMode mode) {
        measureMode = mode;
        invalidate();
    }

    public void setNoteType(NoteType type) {
        noteType = type;
        invalidate();
    }

    /**
     * Takes pan and zoom from the plan: the stored content offset is negated, e.g. offset (300,
     * 120) gives translation (−300, −120). plan must not be null.
     */
    public void setPlan(PlanModel plan) {
        this.plan = plan;
        CGPoint offset = plan.getContentOffset();
        float zoom = plan.getZoomScale();
        userInteractionEnabled = true;
        setTranslation(zoom, -offset.x, -offset.y);
        invalidate();
    }

    public void setScreenScale(float value) {
        setScreenScale(value, screenPages);
    }

    /**
     * Also writes the value into the plan. Recomputes radius and distances, e.g. value 10 gives
     * 160, 180 and 100, and replaces screenTransform with a new 0.1 scale matrix, so a matrix
     * obtained earlier from getScreenMatrix goes stale.
     */
    public void setScreenScale(float value, float pages) {
        plan.setScreenScale(value);
        screenPages = pages;
        constScreenScale = value;
        constCycleRadius = 16 * constScreenScale;
        constWallPatternWidth = 4;
        constMaxDistance = 18 * constScreenScale;
        constMaxAlignDistance = 10 * constScreenScale;
        screenTransform = new Matrix();
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
    }

    /**
     * Same as setScreenScale but leaves the plan untouched, so it can run before setPlan.
     */
    public void setScreenScaleWithoutPlanChange(float value, float pages) {
        screenPages = pages;
        constScreenScale = value;
        constCycleRadius = 16 * constScreenScale;
        constWallPatternWidth = 4;
        constMaxDistance = 18 * constScreenScale;
        constMaxAlignDistance = 10 * constScreenScale;
        screenTransform = new Matrix();
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
    }

    public void setSelectedMeasureLine(MeasureLineModel l) {
        selectedMeasureLine = l;
    }

    /**
     * Sets the measured size directly, truncating fractions (799.9 becomes 799); a later layout
     * pass may replace it in onMeasure.
     */
    public void setSize(CGSize size) {
        setMeasuredDimension((int) size.getWidth(), (int) size.getHeight());
    }

    public void setSize(float width, float height) {
        setMeasuredDimension((int) width, (int) height);
    }

    /**
     * Zoom and pan in one call, followed by a redraw.
     */
    public void setTranslation(float scale, float dx, float dy) {
        translationScale = scale;
        translationDx = dx;
        translationDy = dy;
        invalidate();
    }

    /**
     * Falls back to the current pan when the stored value is zero of either sign or NaN.
     */
    public float getTranslationDxOld() {
        if (translationDxOld != 0.0 && translationDxOld != -0.0 && !Double.isNaN(translationDxOld))
            return translationDxOld;
        else
            return translationDx;
    }

    public float getTranslationDyOld(){
        if (translationDyOld != 0.0 && translationDyOld != -0.0 && !Double.isNaN(translationDyOld))
            return translationDyOld;
        else
            return translationDy;
    }

    public void setTranslationDxOld(float value){translationDxOld = value;}

    public void setTranslationDyOld(float value){translationDyOld = value;}

    /**
     * Not invalidated; polygon mode changes which points get rings on the next draw.
     */
    void setWallDrawMode(WallDrawMode mode) {
        wallDrawMode = mode;
    }

    /**
     * Crosshair in canvas units, not through screenTransform: horizontal and vertical lines
     * through the point spanning the visible area, found by undoing pan and zoom.
     */
    private void drawCrossToPath(Path path, PointModel point) {
        float screenX = point.getX() / constScreenScale;
        float screenY = point.getY() / constScreenScale;
        path.moveTo((-translationDx / translationScale), screenY);
        path.lineTo(((getMeasuredWidth() - translationDx) / translationScale), screenY);
        path.moveTo(screenX, -translationDy / translationScale);
        path.lineTo(screenX, (getMeasuredHeight() - translationDy) / translationScale);
    }

    /**
     * Label and dimension line for one measure line, centred on it and rotated along its oriented
     * arc. The text is the computed length; a positive measured value whose formatted text differs
     * replaces it in parentheses.
     */
    private void drawMeasureLine(Canvas canvas, float lineScale, float labelTextSize, MeasureLineModel m, boolean isSelected, ExportSettings exportSettings) {
        double arc = m.getOrientedArc();
        CGPoint position = m.getCenterPoint();
        double length = m.getLineLength();
        double value = m.getMeasureLength();
        float lineheight = 3 * lineScale;
        float lineLength = (float) (length / constScreenScale);
        String lineText = "";
        if (exportSettings != null) {
            lineText = appSettings.getFormattedUnitValue(length, true, true, exportSettings.getUnit(), exportSettings.getDecimalPlaces());
        } else {
            lineText = appSettings.getFormattedUnitValue(length, true, true);
        }
        // For fractional-inch units the measured value is passed through the unit formatter and
        // parsed back, so it matches the precision that will be shown; a parse failure is logged
        // and the value left as it was.
        if(appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)){
            try {
                final double tempValue = value;
                double newVal = MathUtils.convertDouble((appSettings.getUnitFormatter().parse(MathUtils.formatValue(tempValue, false, appSettings))));
                // -1 means the formatter result could not be converted directly
                if(newVal == -1.0)
                    newVal = (Double) appSettings.getUnitFormatter().parse(MathUtils.formatValue(tempValue, false, appSettings));
                value = newVal;
            } catch (ParseException e) {
                Log.e("PlanBaseView ","ParseException ",e);
            }
        }
        if (value > 0) {
            String measure;
            if (exportSettings != null) {
                measure = appSettings.getFormattedUnitValue(value, true, true, exportSettings.getUnit(), exportSettings.getDecimalPlaces());
            } else {
                measure = appSettings.getFormattedUnitValue(value, true, true);
            }
            if (!lineText.equals(measure)) {
                lineText = String.format("(%s)", measure);
            }
        }
        textPaint.setTextSize(plan.isQuickSketch() ? labelTextSize : fontSizeConstant(labelTextSize));
        float offset = 0.0f;
        // The gap left in the dimension line is the label width plus 4 units of padding.
        offset =
                textPaint.measureText(lineText) + MEASUREMENT_LABLE_PADDING;
        canvas.save();
        canvas.translate(position.x / constScreenScale, position.y / constScreenScale);
        canvas.rotate((float) Math.toDegrees(arc));
        wallLinePaint.setColor(value > 0 ? MEASURE_COLOR : LENGTH_COLOR);
        textPaint.setColor(value > 0 ? MEASURE_COLOR : LENGTH_COLOR);
        // Text is turned 180° where DeviceUtils reports it is needed. The −360 and 0 rotations
        // leave orientation unchanged; the Export branches choose between them by comparing
        // orientation and display rotation.
        if (plan.isQuickSketch()) {
            if (DeviceUtils.isRotationRequired(mContext, arc)) {
                canvas.rotate(180);
                canvas.drawText(lineText, 2, 2, textPaint);
            } else {
                canvas.rotate(0);
                canvas.drawText(lineText, 2, 2, textPaint);
            }
        } else {
            if (DeviceUtils.isRotationRequiredForPlan(mContext, arc, plan.isFromFloorPlan())) {
                if (displayMode == DisplayMode.Export) {
                    if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                        canvas.rotate(0.0f);
                        canvas.drawText(lineText, 2, 2, textPaint);
                    } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                        canvas.rotate(0.0f);
                        canvas.drawText(lineText, 2, 2, textPaint);
                    } else if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                        if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                            canvas.rotate(-360);
                            canvas.drawText(lineText, 2, 2, textPaint);
                        } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                            canvas.rotate(-360);
                            canvas.drawText(lineText, 2, 2, textPaint);
                        }
                    } else {
                        canvas.rotate(180);
                        canvas.drawText(lineText, 2, 2, textPaint);
                    }
                } else {
                    canvas.rotate(180);
                    canvas.drawText(lineText, 2, 2, textPaint);
                }
            } else {
                if (displayMode == DisplayMode.Export) {
                    if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                        canvas.rotate(0);
                        canvas.drawText(lineText, 2, 2, textPaint);
                    } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                        canvas.rotate(0);
                        canvas.drawText(lineText, 2, 2, textPaint);
                    }else if(arc>0 && arc<Math.PI/2){
                        canvas.rotate(0);
                        canvas.drawText(lineText, 2, 2, textPaint);
                    }else if (DeviceUtils.isTablet(mContext) && plan.isFromFloorPlan()) {
                        if (DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                            canvas.rotate(-360);
                            canvas.drawText(lineText, 2, 2, textPaint);
                        } else if (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
                            canvas.rotate(-360);
                            canvas.drawText(lineText, 2, 2, textPaint);
                        }
                    } else {
                        canvas.rotate(0);
                        canvas.drawText(lineText, 2, 2, textPaint);
                    }
                } else {
                    canvas.rotate(0);
                    canvas.drawText(lineText, 2, 2, textPaint);
                }
            }

        }
        // End ticks are 3 × lineScale high; the main line is split around the label only when it
        // is more than 8 units longer than the gap. Example: 3000 plan units at constScreenScale
        // 15 is 200; a 64-wide gap leaves segments from −100 to −32 and from 32 to 100.
        wallLinePaint.setColor(isSelected ? SELECTED_COLOR : LENGTH_COLOR);
        wallLinePaint.setStrokeWidth(0.6f * (lineScale));
        canvas.drawLine(-lineLength / 2.0f, -lineheight, -lineLength / 2.0f, lineheight, wallLinePaint);
        if (lineLength - offset > 8) {
            canvas.drawLine(-lineLength / 2.0f, 0.0f, -offset / 2.0f, 0.0f, wallLinePaint);
            canvas.drawLine(offset / 2.0f, 0.0f, lineLength / 2.0f, 0.0f, wallLinePaint);
        }
        canvas.drawLine(lineLength / 2.0f, -lineheight, lineLength / 2.0f, lineheight, wallLinePaint);
        canvas.restore();

    }

    /* Draws the length label and dimension lines of one wall side. */
    private void drawMeasureValue(Canvas canvas, float lineScale, float labelTextSize, WallModel wall, boolean left, boolean highlightWalls, ExportSettings exportSettings) {

        // Spacing scales with the label size: on phones with lineScale 0.5 the base is 15, giving
        // text offset 2.4, distance 21.6 and tick heights 8.4 and 13.35; tablets use
        // getMeasureFontSize in place of 30.
        float dist;
        float offset;
        float lineheight;
        float lineheight2;

        if (DeviceUtils.isTablet(getContext())) {
            dist = getMeasureFontSize() * lineScale * 1.44f;
            offset = getMeasureFontSize() * lineScale * 0.16f;
            lineheight = getMeasureFontSize() * lineScale * 0.56f;
            lineheight2 = getMeasureFontSize() * lineScale * 0.89f;
        } else {
            float base = 30f * lineScale;
            offset = 0.16f * base;
            dist = 1.44f * base;
            lineheight = 0.56f * base;
            lineheight2 = base * 0.89f;
        }
        // Full plans use the oriented arc; quick sketches use the raw wall arc and, below, the
        // whole wall length in place of the side length.
        double arc = 0.0;
        if (!plan.isQuickSketch()) {
            arc = wall.getOrientedArc();
        } else {
            arc = wall.getWallArc();
        }
        CGPoint position = wall.getWallSideCenter(left ? WallSideSelection.First : WallSideSelection.Second);
        double length = wall.getWallSideLength(left ? WallSideSelection.First : WallSideSelection.Second);
        if (plan.isQuickSketch()) {
            length = wall.getWallLength();
        }
        double lockedLength = 0;
        lockedLength = left ? wall.getMeasureLength1() : wall.getMeasureLength2();
        // the label side flips when the wall side and the drawing direction disagree
        boolean flipped = left == (arc == wall.getWallArc());
        // When flipped, text sits at −dist and ticks point to negative y; otherwise text sits at
        // +offset and ticks point to positive y. rotatedTextOffset swaps the two for text drawn
        // after a 180° turn.
        float textOffset = flipped ? -dist : offset;
        float rotatedTextOffset = flipped ? offset : -dist;
        float lineheightText = flipped ? -lineheight : lineheight;
        float lineheightText2 = flipped ? -lineheight2 : lineheight2;
        float lineLength = (float) (length / constScreenScale);
        boolean lock = left ? wall.isMeasureLock1() : wall.isMeasureLock2();
        int color = lockedLength > 0 ? MEASURE_COLOR : LENGTH_COLOR;
        boolean brackets = left ? wall.isShowBrackets1() : wall.isShowBrackets2();
        // The incoming stroke width is kept in width and written back at the end of the drawing
        // branches.
        float width = wallLinePaint.getStrokeWidth();
        wallLinePaint.setStrokeWidth(lineScale * 0.5f);
        wallLinePaint.setColor(HELPER_COLOR);
        double value = lockedLength;
        // Fractional units: the measured value is round-tripped through the unit formatter as in
        // drawMeasureLine, then values of 49987 or more are replaced by a fixed value per unit.
        if(appSettings.getUnit().equals(Unit.ftfractin) || appSettings.getUnit().equals(Unit.fractin)){
            try {
                final double tempValue = lockedLength;
                double newVal = MathUtils.convertDouble((appSettings.getUnitFormatter().parse(MathUtils.formatValue(tempValue, false, appSettings))));
                // -1 means the formatter result could not be converted directly
                if(newVal == -1.0)
                    newVal = (Double) appSettings.getUnitFormatter().parse(MathUtils.formatValue(tempValue, false, appSettings));
                value = newVal;
            } catch (ParseException e) {
                Log.e("PlanBaseView ","ParseException ",e);
            }
            if(value >= 49987.0){
                if(appSettings.getUnit().equals(Unit.fractin))
                    value = 50012.6;
                else
                    value = 49987.2;
            }
        }
        // Quick-sketch left side: the dimension is split around Breakthrough objects. Label text
        // is the measured value, or the length when unmeasured; bracketed unlocked walls show
        // "[measured]", or "length [measured]" while dragging.
        if (left && plan.isQuickSketch()) {
            String labelText = "";
            if (value > 0) {
                labelText = appSettings.getFormattedUnitValue(value, true, true, exportSettings);
                if (!lock && brackets) {
                    labelText = highlightWalls ? String.format("%s [%s]", appSettings.getFormattedUnitValue(length, true, true,
                            exportSettings), labelText) : String.format("[%s]", labelText);
                }
            } else {
                labelText = appSettings.getFormattedUnitValue(length, true, true,
                        exportSettings);
            }
            if (lock) {
                lockPaint.setTextSize(labelTextSize);
                lockPaint.setColor(color);
            }
            textPaint.setTextSize(labelTextSize);
            textPaint.measureText(labelText);
            List<Float> breakLocs = new ArrayList<>();
            List<ObjectModel> objects = wall.getAllWallObjects();
            // Objects whose left reference exceeds the wall length are ignored. Horizontal walls
            // place the break along x relative to the label centre, flipped for any non-zero arc
            // whose ceiling is not 7 (the ceiling of 2π); other walls use y and flip when the
            // arc's ceiling is 4 or 5, i.e. arc in (3, 5].
            for (ObjectModel o : objects) {
                if (o.getObjectType() == ObjectType.Breakthrough) {
                    float objLeftreference = o.getLeftReferenceToWall();
                    if (wall.getWallLength() < objLeftreference) {
                        continue;
                    }
                    PointModel minMostPoint = wall.leftOrBottomMostPoint();
                    CGPoint position1 = minMostPoint.getPosition();
                    if (wall.isWallHorizontal()) {
                        float breakLoc = position1.x - objLeftreference - position.x;
                        if (arc != 0) {
                            if (Math.ceil(arc) != Math.ceil(2 * Math.PI)) {
                                breakLoc = position.x - (position1.x - objLeftreference);
                            }
                        }
                        breakLocs.add(breakLoc);
                    } else {
                        float breakLoc = position1.y - o.getLeftReferenceToWall() - position.y;
                        if ((Math.ceil(arc) == Math.ceil(Math.PI)) || (Math.ceil(arc) == Math.ceil((3 * Math.PI) / 2))) {
                            breakLoc = position.y - (position1.y - o.getLeftReferenceToWall());
                        }
                        breakLocs.add(breakLoc);
                    }
                }
            }
            // Segments are drawn only when at least one break exists. Each break takes a fixed
            // 900-unit block; segments between blocks show their length scaled by length/value.
            // Example with constScreenScale 15, lineLength 400, one break at 1500 and value 0: the
            // block runs 70 to 130, the first segment −200 to 70 reads 4050, the closing one 130
            // to 200 reads 1050.
            if (breakLocs.size() > 0) {
                canvas.save();
                canvas.translate(position.x / constScreenScale, position.y / constScreenScale);
                canvas.rotate((float) Math.toDegrees(arc));
                wallLinePaint.setColor(color);
                textPaint.setColor(color);
                Collections.sort(breakLocs);
                float blockLength = 900.0f / constScreenScale;
                float scale = 1;
                scale = value > 0 ? (float) (length / value) : 1;
                float pos2 = 0.0f;
                for (float b : breakLocs) {
                    float pos1 = pos2;
                    // pos2 of 0 stands for "no block drawn yet", so the first segment starts at
                    // the wall's left end, -lineLength/2.
                    if (pos1 == 0.0f) {
                        pos1 = -lineLength / 2;
                    }
                    float halfBlockLength = blockLength / 2.0f;
                    float blockStart = b / constScreenScale - halfBlockLength;
                    float sb = blockStart - pos1;
                    float segmentLength = Math.abs(sb) / scale * constScreenScale;
                    // Segment labels convert the canvas length back to plan units and divide by
                    // scale; bracketed unlocked walls add the unscaled length while dragging.
                    String labelText1 = appSettings.getFormattedUnitValue(segmentLength, true, true, exportSettings);
                    if (!lock && brackets) {
                        labelText1 = highlightWalls ? String.format("%s [%s]",
                                appSettings.getFormattedUnitValue(Math.abs(sb) * constScreenScale, true, true, exportSettings), labelText1) :
                                String.format("[%s]", labelText1);
                    }
                    textPaint.setTextSize(labelTextSize);
                    float offset2 = textPaint.measureText(labelText1);
                    float offsetf = offset2 / 2;
                    float centerBlock = pos1 + sb / 2.0f;
                    float text1xPos = centerBlock - offsetf;
                    float text2xPos = centerBlock + offsetf;
                    // Lines and label need the segment to be more than 8 units wider than its
                    // label; segments under 1 unit get no text.
                    if (sb - offset2 > 8) {
                        canvas.drawLine(pos1, 0, pos1, lineheightText2, wallLinePaint);
                        canvas.drawLine(pos1, lineheightText, text1xPos, lineheightText, wallLinePaint);
                        canvas.drawLine(text2xPos, lineheightText, blockStart, lineheightText, wallLinePaint);
                        canvas.drawLine(blockStart, 0, blockStart, lineheightText2, wallLinePaint);
                        if (segmentLength >= 1) {
                            // For reversed walls the canvas is turned 180°, the x coordinate
                            // negated so the text lands at the same place, and turned back so
                            // later lines use the unrotated frame.
                            if (DeviceUtils.isRotationRequired(mContext, arc)) {
                                canvas.rotate(180);
                                canvas.drawText(labelText1, -centerBlock, rotatedTextOffset + labelTextSize, textPaint);
                                canvas.rotate(-180);
                            }
                            else
                                canvas.drawText(labelText1, centerBlock, textOffset + labelTextSize, textPaint);
                        }
                    }
                    pos2 = blockStart + blockLength;

                    float blockCenter = blockStart + halfBlockLength;
                    float block1xPos = blockCenter - offsetf;
                    float block2xPos = blockCenter + offsetf;
                    String strLength = appSettings.getFormattedUnitValue(900.0, true, true, exportSettings);
                    // Block lines need room for the formatted 900; the block label itself is drawn
                    // in any case.
                    if (blockLength - textPaint.measureText(strLength) > 8) {
                        canvas.drawLine(blockStart, 0, blockStart, lineheightText2, wallLinePaint);
                        canvas.drawLine(blockStart, lineheightText, block1xPos, lineheightText, wallLinePaint);
                        canvas.drawLine(block2xPos, lineheightText, pos2, lineheightText, wallLinePaint);
                        canvas.drawLine(pos2, 0, pos2, lineheightText2, wallLinePaint);
                    }
                    if (DeviceUtils.isRotationRequired(mContext, arc)) {
                        canvas.rotate(180);
                        canvas.drawText(strLength, -blockCenter, rotatedTextOffset + labelTextSize, textPaint);
                        canvas.rotate(-180);
                    }
                    else
                        canvas.drawText(strLength, blockCenter, textOffset + labelTextSize, textPaint);
                }
                // After the last block the closing segment runs to the right end of the wall,
                // +lineLength/2. With no block it would span the whole wall.
                pos2 = pos2 == 0.0f ? -lineLength / 2 : pos2;
                float endPos = lineLength / 2;
                float sb = endPos - pos2;
                float segmentLength = Math.abs(sb) / scale;
                segmentLength = constScreenScale * segmentLength;
                String labelText2 = appSettings.getFormattedUnitValue(segmentLength, true, true, exportSettings);
                if (!lock && brackets) {
                    labelText2 = highlightWalls ? String.format("%s [%s]",
                            appSettings.getFormattedUnitValue(Math.abs(sb) * constScreenScale, true, true, exportSettings), labelText2) :
                            String.format("[%s]", labelText2);
                }
                textPaint.setTextSize(labelTextSize);
                float endTextWidth = textPaint.measureText(labelText2);
                float offsetf2 = endTextWidth / 2;
                float endBlock = (pos2 + sb / 2.0f);
                float textStartxPos = endBlock - offsetf2;
                float textEndxPos = endBlock + offsetf2;
                if (sb - endTextWidth > 8) {
                    canvas.drawLine(pos2, 0, pos2, lineheightText2, wallLinePaint);
                    canvas.drawLine(pos2, lineheightText, textStartxPos, lineheightText, wallLinePaint);
                    canvas.drawLine(textEndxPos, lineheightText, endPos, lineheightText, wallLinePaint);
                    canvas.drawLine(endPos, 0, endPos, lineheightText2, wallLinePaint);
                    if (segmentLength >= 1) {
                        if (DeviceUtils.isRotationRequired(mContext, arc)) {
                            canvas.rotate(180);
                            canvas.drawText(labelText2, -endBlock, rotatedTextOffset + labelTextSize, textPaint);
                            canvas.rotate(-180);
                        }
                        else
                            canvas.drawText(labelText2, endBlock, textOffset + labelTextSize, textPaint);
                    }
                }
                wallLinePaint.setStrokeWidth(width);
                canvas.restore();
            }
        } else {
            // All other sides: one label centred on the side, with the dimension line split around
            // it when there is room.
            String lineText = "";
            if (value > 0) {
                lineText = appSettings.getFormattedUnitValue(value, true, true, exportSettings);
                if (!lock && brackets) {
                    lineText = highlightWalls ? String.format("%s [%s]",
                            appSettings.getFormattedUnitValue(length, true, true, exportSettings), lineText) : String.format("[%s]", lineText);
                }
            } else {
                lineText = appSettings.getFormattedUnitValue(length, true, true,
                        exportSettings);
            }
            // A locked side gets four leading spaces, into which the lock glyph from the lockicons
            // font is drawn at the label's left end.
            if (lock) {
                String add4Spaces = "    ";
                lineText = add4Spaces + lineText;
                lockPaint.setTextSize(plan.isQuickSketch() ? labelTextSize : fontSizeConstant(labelTextSize));
                lockPaint.setColor(color);
            }
            textPaint.setTextSize(plan.isQuickSketch() ? labelTextSize : fontSizeConstant(labelTextSize));
            float offset2 = textPaint.measureText(lineText) + MEASUREMENT_LABLE_PADDING;
            canvas.save();
            canvas.translate(position.x / constScreenScale, position.y / constScreenScale);
            canvas.rotate((float) Math.toDegrees(arc));
            wallLinePaint.setColor(color);
            textPaint.setColor(color);
            if (lineLength - offset2 > 8) {
                canvas.drawLine(-lineLength / 2, 0, -lineLength / 2, lineheightText2, wallLinePaint);
                canvas.drawLine(-lineLength / 2, lineheightText, -offset2 / 2, lineheightText, wallLinePaint);
                canvas.drawLine(offset2 / 2, lineheightText, lineLength / 2, lineheightText, wallLinePaint);
                canvas.drawLine(lineLength / 2, 0, lineLength / 2, lineheightText2, wallLinePaint);
            }
            // Quick-sketch export refreshes the shared rotation field from the current display,
            // and later label code reads that new value.
            if (displayMode == DisplayMode.Export && plan.isQuickSketch()) {
                rotation = ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getRotation();
            }
            // Full plans flip when isRotationRequiredForPlan says so. Quick sketches use
            // isRotationRequired and, in Export, skip the flip on landscape-headed tablets and on
            // phones when orientation and display rotation agree.
            if (DeviceUtils.isRotationRequiredForPlan(mContext, arc, plan.isFromFloorPlan()) && !plan.isQuickSketch()) {
                canvas.rotate(180);
                if (lock)
                    canvas.drawText(getContext().getString(R.string.lock_closed), -(offset2 / 2) + 2, rotatedTextOffset + labelTextSize, lockPaint);
                canvas.drawText(lineText, 0, rotatedTextOffset + labelTextSize, textPaint);
            }
            else if (DeviceUtils.isRotationRequired(mContext, arc) && plan.isQuickSketch()) {
                if (displayMode == DisplayMode.Export) {
                    if ((DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                            || (!DeviceUtils.isLandscape(mContext) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                        if (DeviceUtils.isTablet(mContext)) {
                            if (DeviceUtils.isLandscapeHeadedTab(mContext)) {
                                canvas.rotate(0);
                            } else {
                                canvas.rotate(180);
                            }
                        } else {
                            canvas.rotate(0);
                        }

                        if (lock)
                            canvas.drawText(getContext().getString(R.string.lock_closed), -(offset2 / 2) + 2, textOffset + labelTextSize, lockPaint);
                        canvas.drawText(lineText, 0, textOffset + labelTextSize, textPaint);
                    } else {
                        if (DeviceUtils.isLandscapeHeadedTab(mContext)) {
                            canvas.rotate(0);
                        } else {
                            canvas.rotate(180);
                        }
                        if (lock)
                            canvas.drawText(getContext().getString(R.string.lock_closed), -(offset2 / 2) + 2, rotatedTextOffset + labelTextSize, lockPaint);
                        canvas.drawText(lineText, 0, rotatedTextOffset + labelTextSize, textPaint);
                    }
                } else {
                    canvas.rotate(180);
                    if (lock)
                        canvas.drawText(getContext().getString(R.string.lock_closed), -(offset2 / 2) + 2, rotatedTextOffset + labelTextSize, lockPaint);
                    canvas.drawText(lineText, 0, rotatedTextOffset + labelTextSize, textPaint);
                }
            } else {
                canvas.rotate(0);
                if (lock)
                    canvas.drawText(getContext().getString(R.string.lock_closed), -(offset2 / 2) + 2, textOffset + labelTextSize, lockPaint);
                canvas.drawText(lineText, 0, textOffset + labelTextSize, textPaint);
            }
            wallLinePaint.setStrokeWidth(width);
            canvas.restore();
        }

    }

    /**
     * Decodes the file on every call through BitmapUtils.loadImageAsBitmap, so a draft image shown
     * in Export or Magnifier is read again each frame.
     */
    private Bitmap getImage(File file) {
        if (imageMap == null) {
            imageMap = new SparseArray<>();
        }
        Bitmap bitmap = BitmapUtils.loadImageAsBitmap(file);
        if (bitmap == null) {
            imageMap.put(file.hashCode(), bitmap);
        }
        return bitmap;
    }

    /**
     * Returns the live matrix; setScreenScale replaces it, so holding on to it across scale
     * changes gives outdated results.
     */
    public Matrix getScreenMatrix() {
        return screenTransform;
    }

    /**
     * Sets up state before any drawing: a software layer, the display rotation, appSettings (only
     * from an Activity context, otherwise null), 5 dp text-box padding, modes set to None and a
     * screenTransform of 1/15. Paints are configured once here and only recoloured or resized
     * during drawing.
     */
    private void init(Context context) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        guidingLines = new GuidingLines();
        userInteractionEnabled = false;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rotation = wm.getDefaultDisplay().getRotation();
        if (context instanceof Activity)
            appSettings = ThermalApp.getSettingsManager((Activity) context).getAppSettings();
        textbox_padding_vert = DeviceUtils.dpToPixel(getContext(), 5);
        textbox_padding_hori = DeviceUtils.dpToPixel(getContext(), 5);
        boschBlueColor = ContextCompat.getColor(context, R.color.boschBlueColor);
        ContextCompat.getColor(context, R.color.boschPictureNoteColor);
        ContextCompat.getColor(context, R.color.boschTodoNoteColor);
        ContextCompat.getColor(context, R.color.boschTextNoteColor);
        actionMode = PlanActionMode.None;
        wallDrawMode = WallDrawMode.None;
        displayMode = DisplayMode.None;
        rotateTransform = new Matrix();
        rotate2Transform = new Matrix();
        transform = new Matrix();
        screenTransform = new Matrix();
        screenTransform.preScale(1.0f / constScreenScale, 1.0f / constScreenScale);
        // invertTransform starts as a copy of screenTransform but is rebuilt before each use in
        // drawPlan.
        invertTransform = new Matrix(screenTransform);

        wallRect = new RectF();
        strokePath = new Path();
        fillPath = new Path();
        selectedPath = new Path();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Lock glyphs come from the lockicons font asset; lockPaint is left-aligned so a glyph
        // starts at the x it is drawn at.
        Typeface lockfont = Typeface.createFromAsset(context.getAssets(), "fonts/lockicons.ttf");
        lockPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        lockPaint.setTextAlign(Paint.Align.LEFT);
        lockPaint.setTypeface(lockfont);

        wallLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallLinePaint.setStyle(Paint.Style.STROKE);
        wallLinePaint.setColor(WALL_PATTERN_COLOR);
        wallLinePaint.setStrokeWidth(1.0f);
        wallLinePaint.setStrokeCap(Paint.Cap.ROUND);
        wallLinePaint.setStrokeJoin(Paint.Join.ROUND);

        wallRect = new RectF();
        strokePath = new Path();
        fillPath = new Path();
        selectedPath = new Path();


        fillColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillColorPaint.setColor(WALL_FILL_COLOR);
        fillColorPaint.setFilterBitmap(true);
        fillColorPaint.setDither(true);

        objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        objFillPaint.setStyle(Paint.Style.FILL);
        objFillPaint.setAlpha(229);
        objFillPaint.setColor(OBJECT_FILL_COLOR);

        posLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        posLinePaint.setStyle(Paint.Style.STROKE);
        posLinePaint.setColor(POSITION_COLOR);
        // The stroke widths set here for posLinePaint and wallHelpPaint are replaced in drawPlan
        // before either paint is used.
        posLinePaint.setStrokeWidth((float) (1.5 / translationScale));
        posLinePaint.setStrokeCap(Paint.Cap.BUTT);
        posLinePaint.setStrokeJoin(Paint.Join.BEVEL);

        guideColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guideColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        guideColorPaint.setColor(GUIDE_LINE_COLOR);
        guideColorPaint.setFilterBitmap(true);
        guideColorPaint.setDither(true);

        wallHelpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wallHelpPaint.setStyle(Paint.Style.STROKE);
        wallHelpPaint.setColor(HELPER_COLOR);
        wallHelpPaint.setStrokeWidth((float) (1.5 / translationScale));
        wallHelpPaint.setStrokeCap(Paint.Cap.BUTT);
        wallHelpPaint.setStrokeJoin(Paint.Join.BEVEL);
        textLabelPaint = new Paint();
        textLabelPaint.setTextAlign(Paint.Align.CENTER);
        textLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textLabelPaint.setAntiAlias(true);
        textLabelPaint.setColor(Color.BLACK);

        textLabelFillpaint = new Paint();
        textLabelFillpaint.setColor(Color.LTGRAY);
        textLabelFillpaint.setAntiAlias(true);
        textLabelFillpaint.setDither(true);
        textLabelFillpaint.setStrokeJoin(Paint.Join.ROUND);
        textLabelFillpaint.setStrokeCap(Paint.Cap.ROUND);
        textBounds = new Rect();
        mBounds = new RectF();
    }

    /**
     * Without settings, units count as metric.
     */
    boolean isMetricUnit() {
        if (appSettings == null) {
            return true;
        }
        return AppSettings.isMetricUnit(appSettings.getUnit());
    }

    /**
     * False when no settings are loaded.
     */
    protected boolean isSnapToAngle() {
        return appSettings != null && appSettings.isSnapToAngle();
    }

    /**
     * Registration pairs with removal in onDetachedFromWindow, so a detached view stops receiving
     * changes.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPlan(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Label size for full plans: phones with density up to 2 add 2 × density, denser phones add
     * 2.5, tablets add 8, and all subtract 0.5 × zoom. Example: tablet size 5 at zoom 2 gives 12;
     * a density-2 phone at size 15 and zoom 2 gives 18.
     */
    private float fontSizeConstant(float currentSize) {

        if (!DeviceUtils.isTablet(getContext())) {
            if (getResources().getDisplayMetrics().density <= 2.0f) {
                return (currentSize + getResources().getDisplayMetrics().density * 2) - (2 * translationScale) + (1.5f * translationScale);
            } else {
                return (currentSize + 2.5f) - (2 * translationScale) + (1.5f * translationScale);
            }
        } else {
            return (currentSize + 8) - (2 * translationScale) + (1.5f * translationScale);
        }
    }

    public ObjectModel getSelectedObject() {
        return selectedObject;
    }

    /**
     * Stores a display rotation for the orientation checks; no redraw is requested.
     */
    public void rotationView(int rotation) {
        this.rotation = rotation;
    }

    /**
     * True only for rotation −180 with angle 90 or 180, or rotation 180 with angle 0 or −90; every
     * other rotation gives false.
     */
    private boolean reverseCheck(int rotation, int angle) {
        boolean check = false;
        switch (rotation) {
            case -180:
                if (angle == 90 || angle == 180)
                    check = true;
                break;
            case 180:
                if (angle == 0 || angle == -90)
                    check = true;
                break;

        }
        return check;

    }
}
