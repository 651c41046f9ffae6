/*
 * Holds one plan's walls, wall lines, points, notes, plan objects and measure lines, together with
 * view state such as zoom, content offset and a draft image, and edits them through an
 * UndoManager. Add and remove methods record an UndoEntry whose action code names the inverse
 * call, and UndoEntry.execute calls back into the same PlanModel, so undoing re-enters these
 * methods and they record the opposite entry in turn. fromJSON builds a model with undo
 * registration turned off, and toJSON writes it back, with shared points collected from walls and
 * wall lines. Nearest-point, snapping and hit-test helpers serve gesture handling.
 * setMeasureLength either stretches the plan along one wall or rescales the whole plan, and the
 * bounds and thumbnail helpers draw wall paths into bitmaps framed to a sqrt(2) aspect ratio.
 */
package com.bosch.ptmt.thermal.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.LineTouchPos;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.PlanObjectType;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.formatter.ImageFormatter;
import com.bosch.ptmt.thermal.ui.fragment.ShowBracketsFragmentDialog;
import com.bosch.ptmt.thermal.ui.gesturehandling.IPlanDragSelector;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.Screen;
import com.bosch.ptmt.thermal.utils.UndoManager;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pdfjet.Font;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model containing all data of a Plan
 */
public class PlanModel extends BasePlanModel implements Comparable<PlanModel>, UndoManager.UndoManagerWillCloseUndoGroupNotification,
		UndoManager.UndoManagerUndoStackChangedNotification, Serializable, IPlanHandler, IPlanDragSelector {

	/**
	 * Callback target for measure-bracket events; it also supplies the AppSettings, so without a
	 * listener getAppSettings returns null, hasMeasureBrackets returns false and the parallel-wall
	 * step in setMeasureLength is skipped.
	 */
	public static interface ShowBracketsNotificationListener {

		/**
		 * Read by getAppSettings and hasMeasureBrackets each time they run, not cached by the
		 * plan.
		 */
		public AppSettings getAppSettings();

		/**
		 * Called by setMeasureLength when a new length had to be reverted because other locked
		 * brackets exist, unless the dont-show flag is set.
		 */
		public void onShowBracketsNotification(float measureLength);

		/**
		 * Called once by validateMeasureLocks when at least one lock was released.
		 */
		public void onShowUnlockNotification();

	}
	
	
	
	/**
	 * A recorded undo step: action selects which PlanModel method execute calls, and data holds
	 * that method's arguments in order. The code stored is always the inverse of the change just
	 * made; addMeasureLine, for example, records removeMeasureLine, and running that records
	 * addMeasureLine again, which gives redo.
	 */
	public static class UndoEntry implements UndoManager.IUndoEntry {

		/**
		 * The codes form add/remove pairs and are matched only by the switch in execute, so each
		 * must stay distinct; a code missing from the switch makes execute do nothing.
		 */
		static final int removeMeasureLine = 1;
		public static final int removeNote = 2;
		static final int removeWall = 3;

		static final int addMeasureLine = 4;
		public static final int addNote = 5;
		static final int addWall = 6;

		static final int replaceAllWalls = 7;
		static final int setUndoDate = 8;
		static final int removePlanObject = 9;
		static final int addPlanObject = 10;
		static final int removePoint = 11;
		static final int addOnlyWall = 12;
		static final int removeWallLine = 13;
		static final int removeOnlyWall = 14;
		static final int addWallLine = 15;
		
		private final int action;
		private final String actionName;
		private final PlanModel target;

		/**
		 * Argument count and types depend on action: addWall takes one wall or five, every other
		 * code reads only data[0].
		 */
		private final Object[] data;

		/**
		 * The varargs array is stored as passed, so the entry keeps references to the live model
		 * objects, not snapshots of them.
		 */
		public UndoEntry(final PlanModel target, final String actionName, final int action, final Object... data) {

			this.action = action;
			this.actionName = actionName;
			this.target = target;
			this.data = data;
		}

		@Override
		public void execute() {
			// No default branch: an unknown action code is ignored.
			switch (action) {
				case addMeasureLine:
					target.addMeasureLine((MeasureLineModel) data[0]);
					break;
				case removeMeasureLine:
					target.removeMeasureLine((MeasureLineModel) data[0]);
					break;

				case addPlanObject:
					target.addPlanObject((PlanObjectModel) data[0]);
					break;
				case removePlanObject:
					target.removePlanObject((PlanObjectModel) data[0]);
					break;
				case addNote:
					target.addNote((NoteModel) data[0]);
					break;
				case removeNote:
					target.removeNote((NoteModel) data[0]);
					break;
				case addWall:
					// One argument means the public single-wall add; otherwise the five-wall form
					// is used, whose last four slots may be null because the private addWall
					// checks them in pairs.
					if (data.length == 1) {
						target.addWall((WallModel) data[0]);
						break;
					}
					// Arguments are the wall to add, then resizeWall1 to resizeWall4 in the order
					// the private addWall expects.
					target.addWall((WallModel) data[0], (WallModel) data[1], (WallModel) data[2], (WallModel) data[3], (WallModel) data[4]);
					break;
				case addOnlyWall:
					target.addOnlyWall((WallModel) data[0]);
					break;
				case removeOnlyWall:
					target.removeOnlyWall((WallModel) data[0]);
					break;
				case removeWall:
					target.removeWall((WallModel) data[0]);
					break;
				case replaceAllWalls:
					// Unchecked cast; replaceAllWalls records the list of walls it is about to
					// replace, so data[0] is always a List of WallModel.
					target.replaceAllWalls((List<WallModel>) data[0]);
					break;
				case setUndoDate:
					// Restores the undo date saved when the entry was made; setUndoDate records
					// the date it replaces, so repeated undo/redo swaps the two.
					target.setUndoDate((Date) data[0]);
					break;
				case removePoint:
					// Recorded by registerUndoForRemovePoint; merges the point back into any point
					// at the same position.
					target.removePoint((PointModel) data[0]);
					break;
				case removeWallLine:
					target.removeWallLine((WallLineModel) data[0]);
					break;
				case addWallLine:
					target.addWallLine((WallLineModel) data[0]);
					break;
			}
		}

		@Override
		public String getActionName() {
			return actionName;
		}

	}

	/**
	 * Sort keys for getComparator; the absolute value picks the field and the sign picks the
	 * direction.
	 */
	public static final int SORT_BY_CREATED = 2;

	public static final int SORT_BY_MODIFIED = 3;

	private static final int SORT_BY_NAME = 1;

	private static final String TAG = "PlanModel";
	private static final long serialVersionUID = 1L;

	/**
	 * Old zoom scale; while it is 0 the current zoom scale is used instead.
	 */
	private float zoomScaleOld;
	
	public float scaleFactor = 0.1f;
	/**
	 * Cache filled on demand by getAllDetectedRooms and dropped by undoStackChangedNotification
	 * whenever the undo stack changes.
	 */
	private List<RoomModel> allDetectedRooms;
	/**
	 * Set from outside through setImagesFolder, which also passes it on to every note already in
	 * the plan.
	 */
	private File imagesFolder;
	private File audioFolder;
	private float contentHeight;
	private float contentWidth;
	private Date createdDate;
	private boolean fromFloorPlan;
	/**
	 * Only stored and returned here; nothing in this class reads or writes the file.
	 */
	private File imageFile;

	/**
	 * Date swapped through setUndoDate entries: each time an undo group closes, the previous value
	 * is recorded and this becomes the current time.
	 */
	private Date undoDate;
	/**
	 * Created on first call of getUndoManager. addPlanObject, removePlanObject, addOnlyWall,
	 * removeOnlyWall, removeWall, splitWall and mergeWall read this field directly, so
	 * getUndoManager must have run before them; fromJSON does this, newInstance does not.
	 */
	private UndoManager undoManager;
	private boolean isDeleted;
	private boolean isPicture;
	private String name;
	/**
	 * Set through setModified; a true value also stamps modifiedDate with the current time.
	 */
	private boolean modified;
	private Date modifiedDate;
	/**
	 * A fresh identifier for new plans; fromJSON overwrites it with the stored one.
	 */
	private String identifier = JsonUtils.createIdentifier();
	/**
	 * Set only by the whole-plan rescale branch of setMeasureLength to drawn length divided by
	 * measured length, clamped to 0.5..1.5.
	 */
	private double rescaleFactor = 1d;
	/**
	 * Final and changed in place through set, so a reference obtained from getDraftPosition
	 * follows later moves.
	 */
	private final CGPoint draftPosition = new CGPoint();

	private Bitmap infoPlanImage;

	private float screenScale;

	/**
	 * Filled on demand from the image file by getDraftImageSize and cleared by
	 * resetDraftImageSize.
	 */
	private final CGSize draftSize = new CGSize();

	private float draftScale;

	private boolean gridVisible;

	private boolean isQuickSketch;

	/**
	 * Degrees; the thumbnail methods rotate their bitmaps by the negative of this angle.
	 */
	private float previewRotationAngle = 0f;

	private float zoomScale;

	private CGPoint contentOffset;

	private float draftVisibility;

	/**
	 * The measure line being drawn at the moment; it is not part of allMeasureLines and is not
	 * saved by toJSON.
	 */
	private MeasureLineModel insertMeasureLine;

	/**
	 * Keyed by wall identifier, which is how duplicates are refused. Insertion order fixes
	 * iteration order, so hit tests return the earliest added wall and toJSON writes walls in that
	 * order.
	 */
	private final LinkedHashMap<String, WallModel> allWalls = new LinkedHashMap<String, WallModel>();

	/**
	 * Wall lines are kept apart from walls: nearest-point, snapping, bounds and measure code read
	 * allWalls only, while toJSON writes both.
	 */
	private final LinkedHashMap<String, WallLineModel> allWallLines = new LinkedHashMap<String, WallLineModel>();

	/**
	 * Walls being inserted but not yet committed; the same list is shared with wallsContainer and
	 * getAllPoints includes their points.
	 */
	private final List<WallModel> insertWalls = new ArrayList<WallModel>();

	/**
	 * Filled in place by setInsertWallLines; not saved by toJSON.
	 */
	private final List<WallLineModel> insertWallLines;

	private final List<MeasureLineModel> allMeasureLines;

	private final List<PlanObjectModel> allPlanObjects;

	/**
	 * Built over the same allWalls map and insertWalls list rather than copies, so identifier
	 * lookups and room or wall detection see changes made here.
	 */
	public final WallsContainer wallsContainer;

	private boolean dontShowBracketsMessage;

	/**
	 * Separate undo stack, created on demand, that sends the same two notifications back to this
	 * plan as the main one.
	 */
	private UndoManager noteUndoManager;

	private String projectIdentifier;

	private String draftImageIdentifier;

	private ShowBracketsNotificationListener showBracketsNotificationListener;

	/**
	 * While fromJSON runs, this holds the stored data version and is passed to each child parser;
	 * after parsing it is set to CONST_PLAN_DATA_VERSION, the version toJSON writes.
	 */
	private int version;

	private static final int CONST_PLAN_DATA_VERSION = 1;
	private Font thermalHeader;
	/**
	 * Guards getDraftImageSize so the image header is read only once per draft image.
	 */
	private boolean draftSizeDetermined;
	private Bitmap thumbImage;

	/**
	 * Only fromJSON and newInstance create plans. Field initializers run before this body, so
	 * allWalls and insertWalls already exist when wallsContainer wraps them.
	 */
	private PlanModel() {
		// allNotes is declared in BasePlanModel; this class stores each list that the base note
		// methods return.
		allNotes = new ArrayList<NoteModel>();
		insertWallLines = new ArrayList<WallLineModel>();
		allMeasureLines = new ArrayList<MeasureLineModel>();
		allPlanObjects = new ArrayList<PlanObjectModel>();
		wallsContainer = new WallsContainer(allWalls, insertWalls);
		gridVisible = false;
		isQuickSketch = false;
		zoomScale = 1.0f;
		contentOffset = new CGPoint();
		draftVisibility = 0f;
		previewRotationAngle = 0f;
	}

	public double getRescaleFactor() {
		return rescaleFactor;
	}

	public void setInfoPlanImage(final Bitmap infoPlanImage) {
		// A different old bitmap is only dropped, not recycled, before the new one is stored.
		if (this.infoPlanImage != null && this.infoPlanImage != infoPlanImage) {
			this.infoPlanImage = null;
		}
		this.infoPlanImage = infoPlanImage;
	}

	/**
	 * @return true if the plan contains notes
	 */
	@Override
	public boolean hasNotes() {
		// A null list counts as no notes.
		return allNotes != null && allNotes.size() > 0;
	}

	public Bitmap getInfoPlanImage() {
		return infoPlanImage;
	}

	private void removePoint(final PointModel p) {
		// Threshold 0 with p excluded finds only a point at exactly the same position, since
		// findNearestPoint accepts a distance only when it is at most the threshold.
		final PointModel exchangePoint = findNearestPoint(p.getPosition(), 0f, p);
		if (exchangePoint != null) {
			// Rewires every wall from p to the found point; walls that are not valid after the
			// swap are removed inside the same undo group.
			exchangeAllPoints(p, exchangePoint);
		}
		// Flags are reset even when no matching point was found.
		p.resetFlags();
	}

	public void registerUndoForRemovePoint(final PointModel p) {

		// Records a removePoint entry, so undoing the point's addition merges it back into a
		// coinciding point; nothing is recorded while registration is disabled.
		if (getUndoManager().isUndoRegistrationEnabled()) {
			getUndoManager().registerUndoWithTarget(new UndoEntry(this, "Add point", UndoEntry.removePoint, p));
		}

	}

	public Font getThermalHeader() {
		return thermalHeader;
	}

	public void setThermalHeader(Font thermalHeader) {
		this.thermalHeader = thermalHeader;
	}

	public boolean isFromFloorPlan(){
		return fromFloorPlan;
	}
	private void setFromFloorPlan(boolean fromFloorPlan){
		this.fromFloorPlan = fromFloorPlan;
	}
	/**
	 * Create a new Plan Document model based on json Data
	 *
	 * @param planJSON json data
	 * @return the model
	 */
public static PlanModel fromJSON(final JSONObject planJSON, final float floorPlanScaleFactor, final boolean isFromFloorPlanScreen) {

		// Returns null for null input and for any JSONException, for example a missing identifier.
		// Undo registration is off while building so child setters record nothing. Points are
		// parsed first into a map keyed by identifier, because walls and wall lines resolve their
		// end points through that map.
		if (planJSON == null) {
			return null;
		}

		try {
			final PlanModel plan = new PlanModel();

			// Creating the undo manager here also registers this plan for its group-close and
			// stack-change notifications.
			final UndoManager undoManager = plan.getUndoManager();
			undoManager.disableUndoRegistration();
			{

				plan.identifier = planJSON.getString("identifier");
				// Files without a version count as the current one; the value is handed to each
				// child parser below.
				plan.version = planJSON.optInt("version", CONST_PLAN_DATA_VERSION);
				plan.name = planJSON.optString("name");
				plan.createdDate = JsonUtils.dateFromRfc3339(planJSON.optString("createdDate"));
				plan.modifiedDate = JsonUtils.dateFromRfc3339(planJSON.optString("modifiedDate"));
				// Starts the undo date at the saved modified date.
				plan.undoDate = plan.modifiedDate;
				plan.setModifiedDate(plan.modifiedDate);

				final JSONArray pointListJSON = planJSON.optJSONArray("points");
				final HashMap<String, PointModel> pointDic = new HashMap<String, PointModel>();
				if (pointListJSON != null) {
					for (int i = 0; i < pointListJSON.length(); ++i) {
						final PointModel point = PointModel.fromJSON(pointListJSON.optJSONObject(i), undoManager, plan.version);
						if (point != null) {
							pointDic.put(point.getIdentifier(), point);
						}
					}
				}
				// The stored flag can only be turned on, never off, by the screen parameter.
				plan.fromFloorPlan = planJSON.optBoolean("fromFloorPlan", false);
				if(isFromFloorPlanScreen){
					plan.setFromFloorPlan(isFromFloorPlanScreen);
				}
				final JSONArray wallListJSON = planJSON.optJSONArray("walls");
				if (wallListJSON != null) {
					for (int i = 0; i < wallListJSON.length(); ++i) {
						// Walls receive pointDic and wallsContainer, so two walls naming the same
						// point identifier share one PointModel.
						final WallModel wall = WallModel.fromJSON(wallListJSON.optJSONObject(i), undoManager, plan.version, pointDic, plan.wallsContainer, isFromFloorPlanScreen);
						// set content offset for floor plan and create default wall slope
						if(isFromFloorPlanScreen) {
							// Same offset values newInstance gives a new plan's contentOffset.
							final double xTranslate = 1443;
							final double yTranslate = 1020;

							wall.setContentOffset(new CGPoint((float) xTranslate, (float) yTranslate));
							// On the floor plan screen each wall also gets a new, empty slope
							// model.
							wall.setWallSlopeInfoModel(new WallSlopeModel(undoManager));
						}

						plan.allWalls.put(wall.getIdentifier(), wall);
					}
				}

				final JSONArray wallLineListJSON = planJSON.optJSONArray("wall_lines");
				if (wallLineListJSON != null) {
					for (int i = 0; i < wallLineListJSON.length(); ++i) {
						final WallLineModel wallLine = WallLineModel.fromJSON(wallLineListJSON.optJSONObject(i), undoManager, plan.version, pointDic);
						if (wallLine != null) {
							plan.allWallLines.put(wallLine.getIdentifier(), wallLine);
						}
					}
				}

				plan.gridVisible = planJSON.optBoolean("gridVisible", false);
				plan.isQuickSketch = planJSON.optBoolean("quickSketch", false);
				plan.isPicture = planJSON.optBoolean("picture", false);

				plan.screenScale = (float) planJSON.optDouble("screenScale", 0.0);
				plan.zoomScale = (float) planJSON.optDouble("zoomScale", 1.0);
				plan.previewRotationAngle = (float) planJSON.optDouble("previewRotationAngle", 0.0);
				// Read from the string form that toJSON writes with pointToString.
				plan.contentOffset = JsonUtils.CGPointFromString(planJSON.optString("contentOffset"));

				// Optional; toJSON writes it only when both width and height are positive,
				// otherwise both stay 0.
				final JSONObject contentSizeJSON = planJSON.optJSONObject("contentSize");
				if (contentSizeJSON != null) {
					plan.contentWidth = (float) contentSizeJSON.optDouble("width", 0.0);
					plan.contentHeight = (float) contentSizeJSON.optDouble("height", 0.0);
				}

				plan.draftImageIdentifier = planJSON.optString("draftImageIdentifier");
				// Draft settings are read only with a draft identifier; otherwise draftVisibility
				// stays 0 and draftScale stays 0.
				if (!TextUtils.isEmpty(plan.draftImageIdentifier)) {
					plan.draftVisibility = (float) planJSON.optDouble("draftVisibility", 0.0);
					plan.draftScale = (float) planJSON.optDouble("draftScale", 1.0);


					// Files with draftOffset but no draftPosition are converted using draftScale,
					// which must already be read above. Example: offset (10, 20), draftScale 2,
					// floorPlanScaleFactor 0.5 gives position (10, 20).
					if (!planJSON.has("draftPosition") && planJSON.has("draftOffset")) {

						final CGPoint offset = JsonUtils.CGPointFromJson(planJSON.optJSONObject("draftOffset"));
						plan.setDraftPosition(plan.convertOffsetToPosition(offset, floorPlanScaleFactor));
					} else {
						final CGPoint draftPosition = JsonUtils.CGPointFromJson(planJSON.optJSONObject("draftPosition"));
						plan.setDraftPosition(draftPosition);
					}

				}

				final JSONArray noteListJSON = planJSON.optJSONArray("notes");
				if (noteListJSON != null) {
					for (int i = 0; i < noteListJSON.length(); ++i) {
						if(isFromFloorPlanScreen ){
							// At this point setImagesFolder has not been called, so the images
							// folder passed is null; it reaches existing notes later when
							// setImagesFolder runs.
							NoteModel note = NoteModel.fromFloorPlanJSON(noteListJSON.optJSONObject(i), undoManager, plan.getImagesFolder());
							if (note != null) {
								plan.allNotes.add(note);
							}
						}else {
							NoteModel note = NoteModel.fromJSON(noteListJSON.optJSONObject(i), undoManager, plan.version);
							if (note != null) {
								plan.allNotes.add(note);
							}
						}
					}
				}

				final JSONArray objectListJSON = planJSON.optJSONArray("objects");
				if (objectListJSON != null) {
					for (int i = 0; i < objectListJSON.length(); ++i) {
						final PlanObjectModel planObject = PlanObjectModel.fromJSON(objectListJSON.optJSONObject(i), undoManager, plan.version);
						if (planObject != null) {
							plan.allPlanObjects.add(planObject);
						}
					}
				}

				final JSONArray measureLineListJSON = planJSON.optJSONArray("measureLines");
				if (measureLineListJSON != null) {
					for (int i = 0; i < measureLineListJSON.length(); ++i) {
						final MeasureLineModel measureLine = MeasureLineModel.fromJSON(measureLineListJSON.optJSONObject(i), undoManager, plan.version);
						if (measureLine != null) {
							plan.allMeasureLines.add(measureLine);
						}
					}
				}

			}
			// Registration comes back on only after every child is built, so loading a plan leaves
			// no undoable steps.
			undoManager.enableUndoRegistration();
			plan.version = CONST_PLAN_DATA_VERSION;
			// Read outside the block above; a missing key gives false.
			plan.dontShowBracketsMessage = planJSON.optBoolean("dontShowBracketsMessage");
			return plan;

		} catch (final JSONException e) {
			Log.e(TAG + " ", "JSONException ", e);
		}
		return null;
	}
	/**
	 * Creates a new plan model object with the given name
	 *
	 * @param name		  the name of the plan
	 * @param isQuickSketch true if the plan is a quick sketch
	 * @return the model
	 */
	public static PlanModel newInstance(final String name, final boolean isQuickSketch) {
		// The name must not be null, because setName calls trim on it; a blank name is ignored,
		// leaving name null, so getName returns an empty string.
		final PlanModel plan = new PlanModel();

		plan.setName(name);
		// Marks the plan modified, which stamps modifiedDate with the current time; createdDate
		// and undoDate then take that same date.
		plan.setModified(true);
		plan.setQuickSketch(isQuickSketch);
		plan.setCreatedDate(plan.getModifiedDate());
		plan.setContentOffset(new CGPoint(1443, 1020f));
		plan.undoDate = plan.modifiedDate;

		return plan;
	}

	public float getPreviewRotationAngle() {
		return previewRotationAngle;
	}

	public void setPreviewRotationAngle(final float previewRotationAngle) {
		this.previewRotationAngle = previewRotationAngle;
	}

	/**
	 * Sets the file which contains the 2D picture if the plan is created from a picture
	 * @param file
	 */
	public void setImageFile(File file) {

		imageFile = file;
	}

	/**
	 * retrieves the file which contains the 2D picture if the plan is created from a picture
	 * @return the file
	 */
	public File getImageFile() {
		return imageFile;
	}

	/**
	 * @return true if the plan contains a 2D picture
	 */
	public boolean isPicture() {
		return isPicture;
	}

	/**
	 * If the plan is a 2D picture plan, set it to true
	 *
	 * @param isPicture
	 */
	public void setIsPicture(boolean isPicture) {
		this.isPicture = isPicture;
	}

	/**
	 * Appends a Measure Line to the list
	 * <p>
	 * Registers the Undo Action to remove the Measure Line, if the Undo Manager UndoRegistration is enabled
	 * </p>
	 *
	 * @param measureLine the Measure Line which has to add
	 */
	public void addMeasureLine(final MeasureLineModel measureLine) {
		// Duplicates, judged by equals, are ignored and record no undo entry.
		if (allMeasureLines.contains(measureLine)) {
			return;
		}
		final UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			// The entry is recorded before the list changes; undoing runs removeMeasureLine, which
			// records addMeasureLine for redo.
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add measure line", UndoEntry.removeMeasureLine, measureLine));
		}
		allMeasureLines.add(measureLine);
	}

	/**
	 * adds a note to the plan
	 *
	 * @param note the note to add
	 */
	@Override
	public void addNote(final NoteModel note) {
		final UndoManager undoManager = getUndoManager();
		// The base class returns the list to keep; it receives this plan's undo manager.
		allNotes = super.addNote(allNotes, note, undoManager, this);
	}

	public void saveEmptyNote(final NoteModel note) {
		final UndoManager undoManager = getUndoManager();
		allNotes = super.saveEmptyNote(allNotes, note, undoManager, this);
	}

	private NoteModel hitNoteTest(final CGPoint p, final float threshold, final WallSideSelection sideSelection) {
		// sideSelection is passed through to the base hit test; the public overload passes null.
		return super.hitNoteTest(allNotes, p, threshold, sideSelection);
	}

	/**
	 * Test if a point is hitting a note element
	 * 
	 * @param point
	 * @param threshold
	 *            pitch
	 * @return the note
	 */
	@Override
	public NoteModel hitNoteTest(final CGPoint point, final float threshold) {
		return hitNoteTest(point, threshold, null);
	}

	public void removeTextNote(NoteModel note) {
		allNotes = super.removeTextNote(allNotes, note);
	}
	@Override
	public void addEmptyTextNote(NoteModel note){
		allNotes = super.addEmptyTextNote(allNotes, note);
	}
	/**
	 * Inserts a plan object at the end of the array
	 * <p>
	 * Registers the Undo Action to remove the plan object, if the Undo Manager UndoRegistration is enabled
	 * </p>
	 *
	 * @param planObject the plan object which has to add
	 */
	public void addPlanObject(final PlanObjectModel planObject) {
		// Reads the undoManager field directly, so getUndoManager must have been called earlier.
		if (allPlanObjects.contains(planObject)) {
			return;
		}
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add object", UndoEntry.removePlanObject, planObject));
		}
		allPlanObjects.add(planObject);
	}

	/**
	 * Adds a {@link WallLineModel}
	 *
	 * @param wallLine the Wall line which has to add
	 */
	public void addWallLine(final WallLineModel wallLine) {

		// Duplicates are found by identifier, not by equals.
		if (allWallLines.containsKey(wallLine.getIdentifier())) {
			return;
		}

		final UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add Line", UndoEntry.removeWallLine, wallLine));
		}

		// The wall line joins its end points before being stored, so point-based lookups find it.
		wallLine.attachWallToPoints();
		allWallLines.put(wallLine.getIdentifier(), wallLine);
	}

	/**
	 * Inserts a Wall into the Array of all Walls
	 * <p>
	 * Registers the Undo Action to remove the Wall, if the Undo Manager UndoRegistration is enabled
	 * </p>
	 *
	 * @param wall the wall which has to add
	 */
	public void addWall(final WallModel wall) {
		// Duplicates by identifier are ignored. The recorded undo is removeWall, which may merge
		// neighbouring walls, not the plain removeOnlyWall.
		if (allWalls.containsKey(wall.getIdentifier())) {
			return;
		}

		final UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add wall", UndoEntry.removeWall, wall));
		}

		// removeOnlyWall sets the delete flag, so a wall re-added by undo must have it cleared
		// before it is attached.
		wall.setDeleteFlag(false);
		wall.attachWallToPoints();
		allWalls.put(wall.getIdentifier(), wall);
	}

	/**
	 * Add a Wall and split the walls in which it starts or ends.
	 * 
	 * @param wall
	 *            the wall to add
	 * @param splitWall1
	 *            the wall to split at the start point of the new wall, may be null
	 * @param splitWall2
	 *            the wall to split at the end point of the new wall, may be null
	 */
	public void addWall(final WallModel wall, final WallModel splitWall1, final WallModel splitWall2) {
		// Splits and the add share one undo group, so a single undo reverts all three; the new
		// wall goes in through addOnlyWall, whose inverse is removeOnlyWall, so that undo does no
		// merging.
		if (allWalls.get(wall.getIdentifier()) != null) {
			return;
		}

		final UndoManager undoManager = getUndoManager();
		undoManager.beginUndoGrouping();

		if (splitWall1 != null) {
			// Splitting at the new wall's start point puts that point into the existing wall
			// before the new one attaches to it.
			splitWall(splitWall1, wall.getStartPoint());
		}
		if (splitWall2 != null) {
			splitWall(splitWall2, wall.getEndPoint());
		}

		addOnlyWall(wall);

		if (undoManager.isUndoRegistrationEnabled()) {
			// The group's name is set only while registration is enabled, since nothing is
			// recorded otherwise.
			undoManager.setActionName("Add wall and split");
		}

		undoManager.endUndoGrouping();

	}

	/**
	 * Add a Wall after reconnecting the given pairs of walls (without undo registration for the pairs).
	 * 
	 * @param wall
	 *            the wall to add
	 * @param resizeWall1
	 *            wall whose end point is set to the start point of resizeWall2
	 * @param resizeWall2
	 *            wall to add again
	 * @param resizeWall3
	 *            wall whose end point is set to the start point of resizeWall4
	 * @param resizeWall4
	 *            wall to add again
	 */
	private void addWall(final WallModel wall, final WallModel resizeWall1, final WallModel resizeWall2, final WallModel resizeWall3,
			final WallModel resizeWall4) {
		// The reconnecting steps run with registration off, so only the final addWall records an
		// entry. Each pair is used only when both of its walls are non-null.
		if (allWalls.get(wall.getIdentifier()) != null) {
			return;
		}

		final UndoManager undoManager = getUndoManager();
		undoManager.disableUndoRegistration();
		if (resizeWall1 != null && resizeWall2 != null) {
			// Measured lengths are cleared because moving the end point changes the wall's drawn
			// length.
			resizeWall1.setMeasureLength1(0, null);
			resizeWall1.setMeasureLength2(0, null);
			resizeWall1.setEndPoint(resizeWall2.getStartPoint());
			addWall(resizeWall2);
		}

		if (resizeWall3 != null && resizeWall4 != null) {
			resizeWall3.setMeasureLength1(0, null);
			resizeWall3.setMeasureLength2(0, null);
			resizeWall3.setEndPoint(resizeWall4.getStartPoint());
			addWall(resizeWall4);
		}

		undoManager.enableUndoRegistration();
		addWall(wall);
	}

	public void calculateAllWallCorners() {
		for (final WallModel wall : allWalls.values()) {
			wall.calculatePath();
		}
	}

	/**
	 * Only resets undoDate to modifiedDate, with registration off so no setUndoDate entry is
	 * recorded; nothing is done when no undo manager exists yet.
	 */
	public void clearUndoStack() {
		if (undoManager != null) {
			undoManager.disableUndoRegistration();
			undoDate = modifiedDate;
			undoManager.enableUndoRegistration();
		}
	}

	/**
	 * Compares this object with the given object.
	 * <p>
	 * This is a required method for the Comparable interface. It currently performs a comparison on the two planModel
	 * names. This is done because the requirement for a sorted list of planModels is that they are sorted alphabetically.
	 * </p>
	 * <p>
	 * If a different sort type is required, this can be done with a Comparator.
	 * </p>
	 *
	 * @param o the object to which to compare this object
	 * @return a negative number if this object is less, a positive if this object is greater or 0 if the objects are equal
	 */
	@Override
	public int compareTo(final PlanModel o) {
		// Orders by name; a null other plan ranks before this one.
		if (o != null) {
			return name.compareTo(o.name);
		}
		return 1;
	}

	public MeasureLineModel createMeasureLineWithStartPoint(final CGPoint startPoint, final CGPoint endPoint) {
		// The line is only created; addMeasureLine must be called to put it into the plan.
		return new MeasureLineModel(startPoint, endPoint, getUndoManager());
	}

	/**
	 * creates a note with the given text at the given point and the given type
	 * 
	 * @param text
	 * @param point
	 * @param type
	 * @return new created note
	 */
	@Override
	public NoteModel createNoteAtPosition(final String text, final CGPoint point, final NoteType type) {
		// Not added to the plan; the note gets the current images and audio folders and this
		// plan's identifier.
		return new NoteModel(text, point, type, getUndoManager(), imagesFolder, audioFolder, getIdentifier());
	}

	/**
	 * creates a text box note with the given text at the given point and the given type
	 *
	 * @param text
	 * @param point
	 * @param type
	 * @return new created note
	 */
	@Override
	public NoteModel createTextBoxAtPosition(final String text, final CGPoint point, final NoteType type) {
		// Same as createNoteAtPosition but without an audio folder.
		return new NoteModel(text, point, type, getUndoManager(), imagesFolder, null, getIdentifier());
	}

	public PlanObjectModel createPlanObjectAtPosition(final CGPoint point, final PlanObjectType type) {
		return new PlanObjectModel(point, type, getUndoManager());
	}

	public PointModel createPointWithPosition(final CGPoint position) {
		return new PointModel(position, getUndoManager());
	}

	public Bitmap createThumbImage(final float size, final boolean isGeometryButton) {
		final Path thumbnailPath = new Path();
		// calculateBoundsAndPath resets thumbnailPath and returns bounds already padded to
		// width/height = sqrt(2).
		final RectF bounds = calculateBoundsAndPath(thumbnailPath, isGeometryButton);

		// Scaling to the width fits the height as well, because the bounds already have the same
		// ratio as the bitmap. Example: size 200 and bounds 1000 by 707 give scale 0.2 and a 200
		// by 141 bitmap.
		final float scale = size / bounds.width();
		final Matrix m = new Matrix();
		m.preScale(scale, scale);
		// preTranslate runs before preScale on each point, so the bounds' top-left corner maps to
		// (0, 0).
		m.preTranslate(-bounds.left, -bounds.top);

		thumbnailPath.transform(m);

		int height = (int) (size / 1.414f);
		int width = (int) (size);

		final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		final Canvas c = new Canvas(b);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Geometry buttons get outlines only; other thumbnails are filled and outlined.
		if (isGeometryButton) {
			paint.setStyle(Paint.Style.STROKE);
		} else {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		paint.setStrokeWidth(2.0F);

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		if (isGeometryButton) {
			paint.setColor(0xff202020);
		} else {
			paint.setColor(0xffe8e8e8);
		}
		c.drawPath(thumbnailPath, paint);

		Matrix m1 = new Matrix();
		// The rotated copy is created with this matrix, so its size can differ from width by
		// height for angles that are not multiples of 90.
		m1.postRotate(-getPreviewRotationAngle());

		Bitmap b1 = Bitmap.createScaledBitmap(b, width, height, true);

		Bitmap b2 = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(), b1.getHeight(), m1, true);

		// Intermediate bitmaps are recycled; only the rotated copy b2 is returned.
		b.recycle();
		b1.recycle();

		return b2;
	}

	public Bitmap createThumbImageInteriorExterior(final float size, final boolean isGeometryButton, final int drawableID) {

		final Path interiorPath = new Path();
		// The interior segments go into interiorPath; the second call builds the exterior path
		// only to get the bounds used for scaling.
		calculateBoundsAndPathInteriorExterior(interiorPath, true, isGeometryButton, false);
		final RectF bounds = calculateBoundsAndPathInteriorExterior(new Path(), true, isGeometryButton, true);
		final float height = size / 1.0f;
		// Scales the larger side of the exterior bounds to 90 percent of size, leaving a margin in
		// the square bitmap. Example: size 100 and bounds 400 by 300 give scale 0.225.
		float scale = 0.90f * size / (bounds.width() > bounds.height() ? bounds.width() : bounds.height());
		final Matrix m = new Matrix();
		m.preScale(scale, scale);
		m.preTranslate(-bounds.left, -bounds.top);
		interiorPath.transform(m);
		final Bitmap b = Bitmap.createBitmap((int) (size), (int) (height), Bitmap.Config.ARGB_8888);

		final Canvas c = new Canvas(b);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// drawableID picks which of the two paths is drawn in the dark colour; the other one gets
		// the second colour.
		if (drawableID == R.id.info_interior_plan) {
			// DARK COLOR OF THE INTERIOR
			paint.setColor(0xff202020);
			paint.setStrokeWidth(Screen.dip2px(3));
		} else {
			paint.setColor(0xff0a94fe);
			paint.setStrokeWidth(Screen.dip2px(3));
		}

		c.drawPath(interiorPath, paint);

		final Path exteriorPath = new Path();
		// Recomputed rather than reused; each call runs wall detection again.
		calculateBoundsAndPathInteriorExterior(exteriorPath, true, isGeometryButton, true);
		exteriorPath.transform(m);
		final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint2.setStyle(Paint.Style.STROKE);

		paint2.setStrokeCap(Paint.Cap.ROUND);
		paint2.setStrokeJoin(Paint.Join.ROUND);
		if (drawableID == R.id.info_exterior_plan) {
			// DARK COLOR OF THE EXTERIOR
			paint2.setColor(0xff202020);
			paint2.setStrokeWidth(Screen.dip2px(3));
		} else {
			paint2.setColor(0xff0a94fe);
			paint2.setStrokeWidth(Screen.dip2px(3));
		}

		c.drawPath(exteriorPath, paint2);

		final Matrix m1 = new Matrix();
		m1.postRotate(-getPreviewRotationAngle());

		final Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m1, true);

		b.recycle();
		return b2;
	}

	public WallModel createWallWithStartPoint(final PointModel startPoint, final PointModel endPoint, final boolean selected, final int wallColor,
			final float thickness) {

		WallModel wall = new WallModel(startPoint, endPoint, selected, getUndoManager(), wallsContainer);

		wall.setSelected(true);
		wall.setConnected(true);
		wall.setWallColor(wallColor);
		wall.setWallThickness(thickness, null);

		return wall;
	}

	public void deleteDraftImageFile() {
		// Checked before getDraftImageFile because that call would create an identifier when none
		// exists.
		if (imagesFolder != null && !TextUtils.isEmpty(draftImageIdentifier)) {
			BitmapUtils.deleteImageFiles(getDraftImageFile());
		}
		// Clearing the identifier and the cached size means the next getDraftImageFile call picks
		// a new file name.
		draftImageIdentifier = null;
		resetDraftImageSize();
	}

	public void displayDraftImage(final ImageView targetView, final ImageLoadingListener imageLoadingListener) {
		// Shows the draft image file from the images folder in the given view, reporting to the
		// listener.
		ImageFormatter.displayImage(imagesFolder, draftImageIdentifier, targetView, imageLoadingListener);
	}

	public void exchangeAllPoints(final PointModel oldPoint, final PointModel newPoint) {
		// Does nothing when both points are the same object or newPoint is null; all rewiring and
		// removals share one undo group.
		if (oldPoint != newPoint && newPoint != null) {
			final UndoManager undoManager = getUndoManager();
			undoManager.beginUndoGrouping();

			// getConnectedWallsForPoint builds a new list, so removing walls inside the loop is
			// allowed.
			for (final WallModel wall : getConnectedWallsForPoint(oldPoint, null)) {
				wall.exchangeAllPoints(oldPoint, newPoint);
				if (!wall.isValid()) {
					// removeWall also tries to merge the walls left at each end of the removed
					// one.
					removeWall(wall);
				}
			}

			undoManager.endUndoGrouping();

		}
	}

	public PointModel findNearestPoint(final CGPoint currentPoint, final float threshold, final PointModel excludedPoint) {
		return findNearestPoint(currentPoint.x, currentPoint.y, threshold, excludedPoint);
	}

	/**
	 * Searches only the end points of committed walls; wall-line and insert-wall points are never
	 * returned.
	 */
	public PointModel findNearestPoint(final float currentX, final float currentY, final float threshold, final PointModel excludedPoint) {
		// declare return point
		PointModel foundPoint = null;
		// and it's current distance
		double pointDistance = 1 + threshold;
		for (final WallModel wall : allWalls.values()) {
			if (wall.getStartPoint() != excludedPoint) {
				double distance = wall.getStartPoint().distanceToPosition(currentX, currentY);
				if (distance < pointDistance) {
					foundPoint = wall.getStartPoint();
					pointDistance = distance;
				}
			}

			if (wall.getEndPoint() != excludedPoint) {
				double distance = wall.getEndPoint().distanceToPosition(currentX, currentY);
				if (distance < pointDistance) {
					foundPoint = wall.getEndPoint();
					pointDistance = distance;
				}
			}
		}

		// A best distance beyond the threshold gives null; exactly the threshold is accepted.
		return (pointDistance <= threshold) ? foundPoint : null;
	}

	

	public WallModel findNearestWall(final CGPoint currentPoint, final float threshold, final PointModel excludedPoint) {
		return findNearestWall(currentPoint.x, currentPoint.y, threshold, excludedPoint);

	}

	public WallModel findNearestWall(final float currentX, final float currentY, final float threshold, final PointModel excludedPoint) {
		// Walls sharing a point with any wall at excludedPoint are skipped, so a dragged point
		// never finds its own or neighbouring walls; a null point excludes nothing.
		List<WallModel> depWalls = dependedWallsForPoint(excludedPoint);

		// declare return wall
		WallModel foundWall = null;
		// and it's current distance
		double wallDistance = threshold;
		for (final WallModel wall : allWalls.values()) {

			if (depWalls != null && depWalls.contains(wall)) {
				continue;
			}

			final double distance = wall.getDistanceFromPoint(currentX, currentY);

			if (distance < wallDistance) {
				wallDistance = distance;
				foundWall = wall;
			}
		}

		return foundWall;

	}

	public List<RoomModel> getAllDetectedRooms() {
		// Computed once and reused until the undo stack changes.
		if (allDetectedRooms == null) {

			allDetectedRooms = wallsContainer.roomDetection();
		}
		return allDetectedRooms;
	}

	public HashMap<String, ArrayList<AddExteriorOrInteriorWall>> getRecognisedExteriorInteriorWalls() {

		// Runs wall detection on every call; the result has no cache.
		return wallsContainer.wallDetection();

	}

	/**
	 * returns all measure lines
	 *
	 * @return the live instance measure line array
	 */
	public List<MeasureLineModel> getAllMeasureLines() {
		return allMeasureLines;
	}

	/**
	 * Returns a point with the given point Id
	 *
	 * @param pointId the point identifier
	 * @return the point
	 */
	public PointModel getPointByID(final String pointId) {
		// getAllPoints is rebuilt on each call, so this costs a full pass over all walls.
		final List<PointModel> points = getAllPoints();

		for (final PointModel point : points) {
			if (point.getIdentifier().equals(pointId)) {
				return point;
			}
		}
		return null;
	}

	/**
	 * returns a list of all plan objects,
	 * the list contains the live instance
	 * @return list with the plan objects
	 */
	public List<PlanObjectModel> getAllPlanObjects() {
		return allPlanObjects;
	}

	/**
	 * get all point of all walls. <br>
	 *
	 * @return list with all points.
	 */
	public List<PointModel> getAllPoints() {
		// Points are deduplicated by identifier, so a point shared by several walls appears once;
		// entries from committed walls overwrite insert-wall entries with the same identifier.
		final Map<String, PointModel> pointDic = new HashMap<String, PointModel>();
		for (WallModel wall : insertWalls) {
			if (wall != null) {
				PointModel point = wall.getStartPoint();
				pointDic.put(point.getIdentifier(), point);
				point = wall.getEndPoint();
				pointDic.put(point.getIdentifier(), point);
			}
		}
		for (WallModel wall : allWalls.values()) {
			if (wall != null) {
				PointModel point = wall.getStartPoint();
				pointDic.put(point.getIdentifier(), point);
				point = wall.getEndPoint();
				pointDic.put(point.getIdentifier(), point);
			}
		}

		final Collection<PointModel> values = pointDic.values();
		// The result follows the map's hash order, not wall order.
		return (values instanceof List) ? (List<PointModel>) values : new ArrayList<PointModel>(values);

	}

	/**
	 * returns a list of all active walls (no wall line is included)
	 *
	 * @return the walls
	 */
	public List<WallModel> getAllWalls() {
		// A new list in insertion order; changing it does not change the plan.
		final Collection<WallModel> values = allWalls.values();
		return (values instanceof List) ? (List<WallModel>) values : new ArrayList<WallModel>(values);
	}

	/**
	 * Collects wall fill outlines, rotated stair rectangles and 50 by 50 squares centred on each
	 * note of an exported type, then returns their plain bounds with no padding or aspect
	 * adjustment.
	 */
	public RectF getBoundsWithExportSettings(ExportSettings exportSettings) {
		final Path path = new Path();
		final RectF bounds = new RectF();
		path.addRect(getPlainBounds(), Path.Direction.CW);

		for (PlanObjectModel planObj : allPlanObjects) {
			if (planObj.getPlanObjectType() == PlanObjectType.Stairs) {
				final Path rectPath = new Path();
				final Matrix rotateMatrix = new Matrix();
				// Converting to radians and straight back gives the direction value itself, so
				// direction is taken in degrees.
				rotateMatrix.setRotate((float) Math.toDegrees(planObj.getDirection() * Math.PI / 180.0));
				final Matrix matrix = new Matrix();
				matrix.setTranslate(planObj.getPosition().x, planObj.getPosition().y);

				CGSize size = planObj.getSize();
				// The rectangle is built around the origin, rotated there, then moved to the
				// object's position. Example: a 40 by 20 stair at direction 90 spans 20 wide and
				// 40 tall around its position.
				MathUtils.CGRectMake(bounds, -size.getWidth() / 2.0, -size.getHeight() / 2.0, size.getWidth(), size.getHeight());
				rectPath.addRect(bounds, Path.Direction.CW);
				rectPath.transform(rotateMatrix);
				rectPath.transform(matrix);
				path.addPath(rectPath);
			}
		}

		for (NoteModel note : allNotes) {
			// Each note type counts only if its export setting is on; other note types never
			// count.
			if ((note.getNoteType() == NoteType.Image && exportSettings.isExportPictures())
					|| (note.getNoteType() == NoteType.Todos && exportSettings.isExportTodos())
					|| (note.getNoteType() == NoteType.Text && exportSettings.isExportNotes())) {
				MathUtils.CGRectMake(bounds, note.getPosition().x - 25.0f, note.getPosition().y - 25.0f, 50.0f, 50.0f);
				path.addRect(bounds, Path.Direction.CW);
			}
		}

		// bounds was reused as scratch above; this call overwrites it with the final result.
		path.computeBounds(bounds, true);
		return bounds;
	}

	public RectF getBounds() {
		// Walls and stairs with the padding and sqrt(2) framing of calculateBounds; notes are not
		// included.
		return calculateBoundsAndPath(null, false);
	}

	/**
	 * get all wall which referencing this point
	 * 
	 * @param point
	 *            the point
	 * @param excludingWall
	 *            wall to leave out, may be null
	 * @return connected walls
	 */
	public List<WallModel> getConnectedWallsForPoint(final PointModel point, final WallModel excludingWall) {
		// Walls are found through the identifiers stored on the point; identifiers that
		// wallsContainer cannot resolve are skipped.
		final List<WallModel> wallsArray = new ArrayList<WallModel>();
		for (final String wallIdent : point.getWallIdentifiers()) {
			if (excludingWall != null && excludingWall.getIdentifier().equals(wallIdent)) {
				continue;
			}

			final WallModel wall = wallsContainer.getWallWithIdentifier(wallIdent);
			if (wall != null) {
				wallsArray.add(wall);
			}
		}
		return wallsArray;
	}

	public List<WallModel> getConnectedWallsForWall(final WallModel wallElement) {

		// The map removes walls touching both ends, so each neighbour is listed once, in hash
		// order.
		final Map<String, String> wallsDic = new HashMap<String, String>();

		for (String ident : wallElement.getStartPoint().getWallIdentifiers()) {
			if (!ident.equals(wallElement.getIdentifier())) {
				wallsDic.put(ident, ident);
			}
		}

		for (String ident : wallElement.getEndPoint().getWallIdentifiers()) {
			if (!ident.equals(wallElement.getIdentifier())) {
				wallsDic.put(ident, ident);
			}
		}

		List<WallModel> walls = new ArrayList<WallModel>();

		for (String ident : wallsDic.values()) {
			final WallModel wall = wallsContainer.getWallWithIdentifier(ident);
			if (wall != null) {
				walls.add(wall);
			}
		}
		return walls;
	}

	public List<WallModel> getConnectedWallsForWallStart(final WallModel wallElement) {

		final Map<String, String> wallsDic = new HashMap<String, String>();

		// Only the start point is checked, and only horizontally or vertically aligned neighbours
		// are kept.
		for (String ident : wallElement.getStartPoint().getWallIdentifiers()) {
			if (!ident.equals(wallElement.getIdentifier())) {
				wallsDic.put(ident, ident);
			}
		}

		List<WallModel> walls = new ArrayList<WallModel>();

		for (String ident : wallsDic.values()) {
			final WallModel wall = wallsContainer.getWallWithIdentifier(ident);
			if (wall != null && (wall.isAlignedHorizontal() || wall.isAlignedVertical())) {
				walls.add(wall);
			}
		}
		return walls;
	}

	@Override
	public CGPoint getContentOffset() {
		return contentOffset;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public File getDraftImageFile() {

		if (TextUtils.isEmpty(draftImageIdentifier)) {
			draftImageIdentifier = JsonUtils.createIdentifier();
		}

		if (imagesFolder != null) {

			imagesFolder.mkdirs();
		}
		// With a null folder the File constructor resolves the name against no parent directory.
		return new File(imagesFolder, draftImageIdentifier + ".jpg");
	}

	public String getDraftImageIdentifier() {
		return draftImageIdentifier;
	}

	private String getDraftImageFilename() {

		return getDraftImageFile().getAbsolutePath();
	}

	public CGSize getDraftImageSize() {
		// The size is read once per image; resetDraftImageSize forces a new read.
		if (hasDraftImage() && !draftSizeDetermined) {
			BitmapUtils.getImageSize(draftSize, getDraftImageFilename());
			draftSizeDetermined = true;
		}

		return draftSize;
	}

	public CGPoint getDraftPosition() {
		return draftPosition;
	}

	public float getDraftScale() {
		return draftScale;
	}

  public float getScreenScale() {
    return screenScale;
  }

	public float getDraftVisibility() {
		return draftVisibility;
	}

	public String getIdentifier() {
		return identifier;
	}

	public File getImagesFolder() {
		return imagesFolder;
	}

	public File getAudioFolder() {
		// Creates the folder on each call when one is set.
		if (audioFolder != null) {
			audioFolder.mkdirs();
		}
		return audioFolder;
	}

	public MeasureLineModel getInsertMeasureLine() {
		return insertMeasureLine;
	}

	public List<WallModel> getInsertWalls() {
		return insertWalls;
	}

	public List<WallLineModel> getInsertWallLines(){
		return insertWallLines;
	}

	/**
	 * collects all active measure brackets
	 * 
	 * @return Array with strings (wall identifier) and integers (measure side = 1 or 2)
	 */
	private List<Object[]> getLockedMeasureBrackets() {
		// Each entry is {wall identifier, side} with side 1 or 2; a side counts only when it has a
		// positive measure, is locked and shows brackets.
		final List<Object[]> lockedBrackets = new ArrayList<Object[]>();
		for (final WallModel wall : allWalls.values()) {
			if (wall.getMeasureLength1() > 0 && wall.isMeasureLock1() && wall.isShowBrackets1()) {
				lockedBrackets.add(new Object[] { wall.getIdentifier(), 1 });
			}
			if (wall.getMeasureLength2() > 0 && wall.isMeasureLock2() && wall.isShowBrackets2()) {
				lockedBrackets.add(new Object[] { wall.getIdentifier(), 2 });
			}
		}
		return lockedBrackets;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public String getName() {
		// A plan without a name reports an empty string.
		if (name == null) {
			return "";
		}
		return name;
	}

	private RectF getPlainBounds() {
		// Wall fill outlines only, without stairs, padding or aspect adjustment.
		final Path path = new Path();

		for (final WallModel wall : getAllWalls()) {
			wall.drawWallFillPath(path, null);
		}
		final RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		return bounds;
	}

	public String getProjectIdentifier() {
		return projectIdentifier;
	}

	/**
	 * Returns the snapped position of the current position.
	 * 
	 * @param currentPosition
	 *            the current position
	 * @param threshold
	 *            maximum snap distance
	 * @param excludedPoint
	 *            the dragged point whose connected walls are used as snap references
	 * @param excludedWall
	 *            connected wall that is not used as snap reference
	 * @param shouldSnapToPoint
	 *            true to snap to the points of the connected walls
	 * @param wall
	 *            if not null, the result is kept on the line of this wall
	 * @return {@link CGPoint} snapped position
	 */
	public CGPoint getSnapPosition(final CGPoint currentPosition, final float threshold, final PointModel excludedPoint, final WallModel excludedWall, final boolean shouldSnapToPoint, final WallModel wall) {

		return getSnapPosition(currentPosition.x, currentPosition.y, threshold, excludedPoint, excludedWall, shouldSnapToPoint, wall);
	}

	/**
	 * Snaps a dragged position against the other end points of walls connected to excludedPoint:
	 * horizontal and vertical alignment and the two 45-degree diagonals each keep the closest
	 * candidate within threshold. Example: other point (100, 100), current (150, 103), threshold
	 * 5: y is 3 away, so the result is (150, 100); x and diagonal distances of 50 and 47 miss.
	 */
	public CGPoint getSnapPosition(final float currentX, final float currentY, final float threshold, final PointModel excludedPoint, final WallModel excludedWall, final boolean shouldSnapToPoint, final WallModel wall) {
		/* horizontal, vertical and the two diagonal directions */
		final CGVector vectorA = new CGVector(1.0, 0.0);
		final CGVector vectorB = new CGVector(0.0, 1.0);
		// Unit-length diagonal directions; C runs up-left to down-right in screen terms, D along x
		// equal to y.
		final CGVector vectorC = new CGVector(-0.7071067690849304, 0.7071067690849304);
		final CGVector vectorD = new CGVector(0.7071067690849304, 0.7071067690849304);

		/* reference points for the diagonal snapping */
		final CGPoint referenceC = new CGPoint();
		final CGPoint referenceD = new CGPoint();

		/* former position */
		CGPoint result = new CGPoint(currentX, currentY);

		// snapToX means the result lies on a horizontal line through a reference point, so y was
		// replaced; snapToY means x was replaced.
		boolean snapToX = false, snapToY = false;
		boolean snapToC = false, snapToD = false;

		if (shouldSnapToPoint) {
			// Each direction has its own limit that shrinks to the best distance found, so later
			// references must be strictly closer to win.
			double yLimit = threshold;
			double xLimit = yLimit;
			double dLimit = xLimit;
			double cLimit = dLimit;

			for (final WallModel connectedWall : getConnectedWallsForPoint(excludedPoint, excludedWall)) {
				// Whichever end of the connected wall is not the dragged point serves as the
				// reference.
				final PointModel otherPoint = excludedPoint != connectedWall.getStartPoint() ? connectedWall.getStartPoint() : connectedWall.getEndPoint();

				final double yOffset = currentY - otherPoint.getY();
				double yDistance = Math.abs(yOffset);
				final double ySign = yOffset < 0.0 ? -1.0 : 1.0;

				final double xOffset = currentX - otherPoint.getX();
				double xDistance = Math.abs(xOffset);
				final double xSign = xOffset < 0.0 ? -1.0 : 1.0;

				/* horizontal alignment, measured along the reference wall if there is one */
				if (yDistance < yLimit && wall != null) {
					final CGPoint intersection = MathUtils.CGPointLineLineIntersection(wall.getStartPoint().getPosition(), wall.getNormalizedVector(), currentX, otherPoint.getY(), vectorA);
					final double dx = Math.abs(intersection.x - currentX);
					final double dy = Math.abs(intersection.y - currentY);
					yDistance = Math.sqrt(dx * dx + dy * dy);
				}
				if (yDistance < yLimit) {
					result.y = otherPoint.getY();
					yLimit = yDistance;
					snapToX = true;
				}

				/* vertical alignment, measured along the reference wall if there is one */
				if (xDistance < xLimit && wall != null) {
					final CGPoint intersection = MathUtils.CGPointLineLineIntersection(wall.getStartPoint().getPosition(), wall.getNormalizedVector(), otherPoint.getX(), currentY, vectorB);
					final double dx = Math.abs(intersection.x - currentX);
					final double dy = Math.abs(intersection.y - currentY);
					xDistance = Math.sqrt(dx * dx + dy * dy);
				}
				if (xDistance < xLimit) {
					result.x = otherPoint.getX();
					xLimit = xDistance;
					snapToY = true;
				}

				/* diagonal alignment */
				double diagonalDistance = Math.abs(Math.abs(xOffset) - Math.abs(yOffset));
				if (wall != null && diagonalDistance < (xSign != ySign ? cLimit : dLimit)) {
					final CGVector diagonal = xSign != ySign ? vectorC : vectorD;
					final CGPoint intersection = MathUtils.CGPointLineLineIntersection(wall.getStartPoint().getPosition(), wall.getNormalizedVector(), otherPoint.getPosition(), diagonal);
					final double dx = Math.abs(intersection.x - currentX);
					final double dy = Math.abs(intersection.y - currentY);
					diagonalDistance = Math.sqrt(dx * dx + dy * dy);
				}
				// Only one diagonal can be taken per reference, chosen by the offset signs.
				if (xSign != ySign && diagonalDistance < cLimit) {
					referenceC.set(otherPoint.getPosition());
					cLimit = diagonalDistance;
					snapToC = true;
				} else if (xSign == ySign && diagonalDistance < dLimit) {
					referenceD.set(otherPoint.getPosition());
					dLimit = diagonalDistance;
					snapToD = true;
				}
			}
		}

		// With a reference wall the result always ends on that wall's line, using the first snap
		// found in the order horizontal, vertical, C, D, or otherwise the perpendicular foot from
		// the position.
		if (wall != null) {
			/* keep the result on the line of the reference wall */
			if (snapToX) {
				result = MathUtils.CGPointLineLineIntersection(wall.getStartPoint().getPosition(), wall.getNormalizedVector(), result, vectorA);

			} else if (snapToY) {
				result = MathUtils.CGPointLineLineIntersection(wall.getStartPoint().getPosition(), wall.getNormalizedVector(), result, vectorB);

			} else if (snapToC) {
				result = MathUtils.CGPointLineLineIntersection(wall.getStartPoint().getPosition(), wall.getNormalizedVector(), referenceC, vectorC);

			} else if (snapToD) {
				result = MathUtils.CGPointLineLineIntersection(wall.getStartPoint().getPosition(), wall.getNormalizedVector(), referenceD, vectorD);

			} else {
				/* intersection between the normal vector and the wall */
				result = MathUtils.CGPointLineLineIntersection(wall.getStartPoint().getPosition(), wall.getNormalizedVector(), result, MathUtils.CGVectorCrossProduct(wall.getNormalizedVector()));
			}
		} else if (snapToC) {
			if (snapToX && !snapToY) {
				result = MathUtils.CGPointLineLineIntersection(referenceC, vectorC, result, vectorA);

			} else if (!snapToX && snapToY) {
				result = MathUtils.CGPointLineLineIntersection(referenceC, vectorC, result, vectorB);

			} else if (snapToD) {
				result = MathUtils.CGPointLineLineIntersection(referenceC, vectorC, referenceD, vectorD);

			} else {
				result = MathUtils.CGPointLineLineIntersection(referenceC, vectorC, currentX, currentY, vectorD);
			}
		} else if (snapToD) {
			if (snapToX && !snapToY) {
				result = MathUtils.CGPointLineLineIntersection(referenceD, vectorD, result, vectorA);

			} else if (!snapToX && snapToY) {
				result = MathUtils.CGPointLineLineIntersection(referenceD, vectorD, result, vectorB);

			} else {
				result = MathUtils.CGPointLineLineIntersection(referenceD, vectorD, currentX, currentY, vectorC);

			}
		}

		// With no wall and no diagonal snap, the axis replacements made above are returned as they
		// stand.
		return result;
	}

	public Bitmap getThumbImage() {
		return thumbImage;
	}

	public void getThumbnailPath(final Path targetPath) {
		// Rewinds the given path and refills it with each wall's thumbnail outline and a moveTo at
		// each note's position.
		targetPath.rewind();

		for (final WallModel wall : getAllWalls()) {
			wall.drawThumbnailToPath(targetPath);
		}

		for (final NoteModel note : getAllNotes()) {
			targetPath.moveTo(note.getPosition().x, note.getPosition().y);
		}
	}

	/**
	 * Returns the Undo Manager for this Plan, if the UndoManager does not exist yet, it is initialized.
	 *
	 * @return the undo manager
	 */
	@Override
	public UndoManager getUndoManager() {
		// Lazy creation also registers this plan for group-close and stack-change notifications,
		// which keep undoDate and the room cache current.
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

	public int getVersion() {
		return version;
	}

	public WallModel getWallById(final String identifier) {
		return allWalls.get(identifier);
	}

	public PlanObjectModel getPlanObjectById(final String identifier) {
		for (final PlanObjectModel planObject : allPlanObjects) {
			if (planObject.getIdentifier().equals(identifier)) {
				return planObject;
			}
		}
		return null;
	}

	public float getZoomScale() {
		return zoomScale;
	}

	/**
	 * Returns the old zoom scale, or the current zoom scale if no old one is set
	 * 
	 * @return the zoom scale
	 */
	public float getZoomScaleOld() {
		// 0 means no old scale is set. Example: zoomScale 1.5 with no old scale gives 1.5; after
		// setZoomScaleOld(2) it gives 2.
		return zoomScaleOld == 0 ? zoomScale : zoomScaleOld;
	}

	/**
	 * sets the old zoom scale
	 * 
	 * @param zoomScaleOld
	 */
	public void setZoomScaleOld(float zoomScaleOld) {
		this.zoomScaleOld = zoomScaleOld;
	}

	/**
	 * @return true if an draft image exists
	 */
	public boolean hasDraftImage() {
		// Goes through getDraftImageFile, so it can create a draft identifier and the images
		// folder.
		return getDraftImageFile().exists();
	}

	/**
	 * @return true if there is a measured wall
	 */
	public boolean hasWallMeasureLength() {

		// Any wall with either side measured switches setMeasureLength from whole-plan scaling to
		// stretching along one wall.
		for (WallModel wall : allWalls.values()) {

			if (wall.getMeasureLength1() > 0 || wall.getMeasureLength2() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean hasWalls() {
		return allWalls != null && allWalls.size() > 0;
	}

	public boolean hasWallLines(){
		return allWallLines != null && allWallLines.size() > 0;
	}


	/**
	 * In priority mode a first pass accepts any hit reported with the priority flag, and only if
	 * none is found does a second pass accept center hits alone; otherwise any hit counts. The
	 * earliest line in list order wins.
	 */
	public MeasureLineModel hitMeasureLineTest(final CGPoint point, final float threshold, final boolean isPriority) {
		MeasureLineModel hitElement = null;

		if (isPriority) {
			for (MeasureLineModel measureLine : allMeasureLines) {
				LineTouchPos hitPos = measureLine.hitTest(point, threshold, true);
				if (hitPos != LineTouchPos.None) {

					hitElement = measureLine;
					break;
				}
			}
			if (hitElement != null) {
				return hitElement;
			}
			for (MeasureLineModel measureLine : allMeasureLines) {
				LineTouchPos hitPos = measureLine.hitTest(point, threshold, false);
				if (hitPos == LineTouchPos.Center) {
					hitElement = measureLine;
					break;
				}
			}

		} else {

			for (MeasureLineModel measureLine : allMeasureLines) {
				LineTouchPos hitPos = measureLine.hitTest(point, threshold, false);
				if (hitPos != LineTouchPos.None) {
					hitElement = measureLine;
					break;
				}
			}
		}
		return hitElement;
	}

	public PlanObjectModel hitPlanObjectTest(final CGPoint point, final float threshold) {
		PlanObjectModel hitObject = null;
		for (PlanObjectModel planObject : allPlanObjects) {
			if (planObject.hitTest(point, threshold)) {
				hitObject = planObject;
				break;
			}
		}
		return hitObject;
	}
	/**
	 * Same two-pass search as hitMeasureLineTest, over committed walls in insertion order; the
	 * second pass accepts only hits on the wall body.
	 */
	public WallModel hitTest(final CGPoint p, final float threshold, final boolean detectPointAndLine)
	{
			WallModel hitElement = null;

			if (detectPointAndLine) {

				for (WallModel element : allWalls.values()) {
					WallTouchPos hitPos = element.hitTest(p, threshold, true);
					if (hitPos != WallTouchPos.None) {
						hitElement = element;
						break;
					}
				}

				if (hitElement != null) {

					return hitElement;
				}

				for (WallModel element : allWalls.values()) {
					WallTouchPos hitPos = element.hitTest(p, threshold, false);
					if (hitPos == WallTouchPos.Wall) {
						hitElement = element;
						break;
					}
				}

			} else {

				for (WallModel element : allWalls.values()) {
					WallTouchPos hitPos = element.hitTest(p, threshold, false);
					if (hitPos != WallTouchPos.None) {
						hitElement = element;
						break;
					}
				}
			}
			return hitElement;
		}



	/**
	 * Returns the first note in list order that reports a hit, or null.
	 */
	public NoteModel hitTest(final CGPoint point, final float threshold) {
		NoteModel hitElement = null;
		for (final NoteModel note : allNotes) {
			if (note.hitTest(point, threshold)) {
				hitElement = note;
				break;
			}
		}
		return hitElement;
	}

	/**
	 * Same two-pass priority search over committed walls as hitTest with detectPointAndLine.
	 */
	public WallModel hitWallTest(final CGPoint p, final float threshold, final boolean isPriority) {

		WallModel hitElement = null;
		final Collection<WallModel> allWalls = this.allWalls.values();

		if (isPriority) {

			for (WallModel element : allWalls) {

				WallTouchPos hitPos = element.hitTest(p, threshold, true);
				if (hitPos != WallTouchPos.None) {

					hitElement = element;
					break;
				}
			}
			if (hitElement != null) {
				return hitElement;
			}
			for (WallModel element : allWalls) {

				WallTouchPos hitPos = element.hitTest(p, threshold, false);

				if (hitPos == WallTouchPos.Wall) {
					hitElement = element;
					break;
				}
			}

		} else {

			for (WallModel element : allWalls) {
				WallTouchPos hitPos = element.hitTest(p, threshold, false);
				if (hitPos != WallTouchPos.None) {
					hitElement = element;
					break;
				}
			}
		}
		return hitElement;
	}

	/**
	 * Two-pass priority search as for walls, but over wall lines only.
	 */
	public WallLineModel hitLineTest(final CGPoint p, final float threshold, final boolean isPriority) {

		WallLineModel hitElement = null;
		final Collection<WallLineModel> allWalls = allWallLines.values();

		if (isPriority) {

			for (WallLineModel element : allWalls) {

				WallTouchPos hitPos = element.hitTest(p, threshold, true);
				if (hitPos != WallTouchPos.None) {

					hitElement = element;
					break;
				}
			}
			if (hitElement != null) {
				return hitElement;
			}
			for (WallLineModel element : allWalls) {

				WallTouchPos hitPos = element.hitTest(p, threshold, false);

				if (hitPos == WallTouchPos.Wall) {
					hitElement = element;
					break;
				}
			}

		} else {

			for (WallLineModel element : allWalls) {
				WallTouchPos hitPos = element.hitTest(p, threshold, false);
				if (hitPos != WallTouchPos.None) {
					hitElement = element;
					break;
				}
			}
		}
		return hitElement;
	}
	/**
	 * Marks each wall line's corners for recalculation; nothing is recomputed here.
	 */
	public void invalidateAllWallLineCorners() {
		for (WallLineModel wallLine : allWallLines.values()) {
			wallLine.invalidateCorners();
		}
	}
	/**
	 * Marks walls only; calculateAllWallCorners recomputes paths.
	 */
	public void invalidateAllWallCorners() {
		for (WallModel wall : allWalls.values()) {
			wall.invalidateCorners();
		}
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean isDontShowBracketsMessage() {
		return dontShowBracketsMessage;
	}

	/**
	 * returns true if the grid of the plan is visibly
	 * 
	 * @return true if the grid of the plan is visibly
	 */
	public boolean isGridVisible() {
		return gridVisible;
	}

	/**
	 * returns true if the Plan was created with the QuickSketch
	 * 
	 * @return true if the Plan was created with the QuickSketch
	 */
	public boolean isQuickSketch() {
		return isQuickSketch;
	}

	public boolean isModified() {
		return modified;
	}

	public MeasureLineModel measureLineWithIdentifier(final String identifier) {
		for (final MeasureLineModel measureLine : allMeasureLines) {
			if (measureLine.getIdentifier().equals(identifier)) {
				return measureLine;
			}
		}
		return null;
	}

	/**
	 * Joins the right wall onto the left: the left wall's end moves to the right wall's end, the
	 * right wall's objects and notes move over with shifted positions, and the right wall is
	 * removed with removeOnlyWall, all in one undo group. Identical or null walls are ignored.
	 */
	private void mergeWall(final WallModel mergingWallLeft, final WallModel mergingWallRight) {
		if (mergingWallLeft == null || mergingWallRight == null || mergingWallLeft == mergingWallRight) {
			return;
		}

		undoManager.beginUndoGrouping();

		final double oldLengthLeftWall = mergingWallLeft.getWallLength();
		// Measured lengths are cleared because the merged wall's drawn length differs from both
		// old walls.
		mergingWallLeft.setMeasureLength1(0f, null);
		mergingWallLeft.setMeasureLength2(0f, null);

		mergingWallLeft.setEndPoint(mergingWallRight.getEndPoint());

		// The length the left wall gained. Example: left 300 and right 200 in one line give 500
		// after moving the end, so the gain is 200.
		final double wallSeperation = mergingWallLeft.getWallLength() - oldLengthLeftWall;

		for (final ObjectModel object : mergingWallLeft.getAllWallObjects()) {
			if (object.getObjectType() != ObjectType.Breakthrough) {
				// The arithmetic shows first-side positions are counted from the wall's end, so
				// they grow by the gained length; in the example an object at 50 moves to 250.
				if (object.wallSide == WallSideSelection.First) {
					object.setMeasureLeft1(0, null);
					object.setMeasureRight2(0, null);

					object.setPosition((float) (object.getPosition().x + wallSeperation), object.getPosition().y);
				}
				else if (object.wallSide == WallSideSelection.Second) {

					object.setMeasureLeft2(0, null);
					object.setMeasureRight1(0, null);
				}
			}
		}

		final List<ObjectModel> objectsMergingWall = mergingWallRight.getAllWallObjects();
		for (final ObjectModel object : objectsMergingWall) {
			if (object.getObjectType() != ObjectType.Breakthrough) {
				if (object.wallSide == WallSideSelection.First) {
					object.setMeasureLeft2(0, null);
					object.setMeasureRight1(0, null);

				}
				else if (object.wallSide == WallSideSelection.Second) {

					// Second-side positions on the right wall are counted from its start, so they
					// grow by the left wall's old length; in the example an object at 80 moves to
					// 380.
					object.setMeasureLeft1(0, null);
					object.setMeasureRight2(0, null);
					object.setPosition((float) (object.getPosition().x + oldLengthLeftWall), object.getPosition().y);
				}
			}
		}

		// Breakthroughs use leftReferenceToWall with the sides the other way round: second-side
		// values grow by the gain, first-side ones on the right wall by the old left length.
		for (final ObjectModel object : mergingWallLeft.getAllWallObjects()) {
			if (object.getObjectType() == ObjectType.Breakthrough) {

				if (object.wallSide == WallSideSelection.Second) {
					object.setMeasureLeft1(0, null);
					object.setMeasureRight2(0, null);
					object.setLeftReferenceToWall((float) (object.getLeftReferenceToWall() + wallSeperation));
				}

				else if (object.wallSide == WallSideSelection.First) {

					object.setMeasureLeft2(0, null);
					object.setMeasureRight1(0, null);
				}

			}
		}

		final List<ObjectModel> objectsMergingWall1 = mergingWallRight.getAllWallObjects();
		for (final ObjectModel object : objectsMergingWall1) {
			if (object.getObjectType() == ObjectType.Breakthrough) {

				if (object.wallSide == WallSideSelection.Second) {
					object.setMeasureLeft2(0, null);
					object.setMeasureRight1(0, null);
				}

				else if (object.wallSide == WallSideSelection.First) {
					object.setMeasureLeft1(0, null);
					object.setMeasureRight2(0, null);
					object.setLeftReferenceToWall((float) (object.getLeftReferenceToWall() + oldLengthLeftWall));

				}

			}
		}

		// Iterates a copy, so the loop is not affected if moveObject changes the right wall's
		// list.
		final ArrayList<ObjectModel> mergedObjects = new ArrayList<ObjectModel>(objectsMergingWall1.size());
		mergedObjects.addAll(objectsMergingWall1);
		for (final ObjectModel item : mergedObjects) {
			mergingWallRight.moveObject(item, mergingWallLeft);
		}

		// Left-wall notes on the first side shift by the gain, like the objects above.
		ArrayList<NoteModel> mergingNotes = new ArrayList<NoteModel>(mergingWallLeft.getAllNotes());
		for (NoteModel noteItem : mergingNotes) {
			if (noteItem.getWallSide() == WallSideSelection.First) {
				noteItem.setPosition((float) (noteItem.getPosition().x + wallSeperation), noteItem.getPosition().y);
			}
		}

		mergingNotes = new ArrayList<NoteModel>(mergingWallRight.getAllNotes());
		for (NoteModel noteItem : mergingNotes) {
			if (noteItem.getWallSide() == WallSideSelection.Second) {
				noteItem.setPosition((float) (noteItem.getPosition().x + oldLengthLeftWall), noteItem.getPosition().y);
			}

		}

		// Every note of the right wall moves to the left wall, whichever side it is on.
		final ArrayList<NoteModel> noteItemList = new ArrayList<NoteModel>(mergingNotes.size());
		noteItemList.addAll(mergingNotes);
		for (final NoteModel item : noteItemList) {
			mergingWallRight.moveNote(item, mergingWallLeft);
		}

		// removeOnlyWall is used so removal does not try another merge.
		removeOnlyWall(mergingWallRight);

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Merge wall");
		}

		undoManager.endUndoGrouping();

	}

	public PlanObjectModel planObjectWithIdentifier(String identifier) {
		for (final PlanObjectModel planObject : allPlanObjects) {
			if (planObject.getIdentifier().equals(identifier)) {
				return planObject;
			}
		}
		return null;
	}

	/**
	 * Removes all walls
	 */
	public void removeAllWalls() {
		// An empty plan records nothing; otherwise replaceAllWalls records one entry that restores
		// every wall.
		if (allWalls.size() == 0) {
			return;
		}

		replaceAllWalls(new ArrayList<WallModel>());
	}

	/**
	 * Removes a Measure Line from the array
	 * <p>
	 * Registers the Undo Action to re-add the Measure Line, if the Undo Manager UndoRegistration is enabled
	 * </p>
	 *
	 * @param measureLine The Measure Line which has to remove
	 */
	public void removeMeasureLine(final MeasureLineModel measureLine) {
		// A line not in the list is ignored and records no entry.
		if (!allMeasureLines.contains(measureLine)) {
			return;
		}
		final UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove measure line", UndoEntry.addMeasureLine, measureLine));
		}
		allMeasureLines.remove(measureLine);
	}

	/**
	 * removes the given note from the note array
	 * 
	 * @param note
	 *            Note to remove
	 */
	public void removeNote(final NoteModel note) {
		// The base class records the undo step and returns the list to keep.
		final UndoManager undoManager = getUndoManager();
		allNotes = super.removeNote(allNotes, note, undoManager, this);
	}

	

	/**
	 * Removes a Wall
	 * 
	 * @param wall
	 *            wall object to remove
	 */
	public void removeOnlyWall(final WallModel wall) {
		// Records addOnlyWall as the inverse, so undo restores the wall without splitting others.
		if (!allWalls.containsKey(wall.getIdentifier())) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove only wall", UndoEntry.addOnlyWall, wall));
		}

		// The end points are told to invalidate corners before the wall detaches, then the wall
		// leaves both points and the map.
		wall.setDeleteFlag(true);
		wall.getEndPoint().postInvalidateCornersNotification();
		wall.getStartPoint().postInvalidateCornersNotification();

		wall.resetFlags();
		wall.detachWallFromPoints();
		allWalls.remove(wall.getIdentifier());

	}

	/**
	 * Removes a plan object from the array
	 * <p>
	 * Registers the Undo Action to re-add the plan object, if the Undo Manager UndoRegistration is enabled
	 * </p>
	 *
	 * @param planObject the plan object which has to remove
	 */
	public void removePlanObject(final PlanObjectModel planObject) {
		// Reads the undoManager field directly, so getUndoManager must have been called earlier.
		if (!allPlanObjects.contains(planObject)) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove object", UndoEntry.addPlanObject, planObject));
		}
		allPlanObjects.remove(planObject);
	}

	/**
	 * Removes a wall. Merge connected wall.<br>
	 * 
	 * @param wall
	 *            wall object to remove
	 */
	public void removeWall(final WallModel wall) {
		// Before removing, each end point joined to exactly three walls (this one and two others)
		// lets those two merge if they match in colour and thickness, differ in angle by less than
		// 0.01, and chain end to start through that point. Example: A ends at P, B starts at P,
		// and the removed wall C touches P; A and B become one wall.
		if (!allWalls.containsKey(wall.getIdentifier())) {
			return;
		}

		undoManager.beginUndoGrouping();

		// The count includes the wall being removed, so three means two other walls remain at this
		// point.
		if (wall.getStartPoint().getWallIdentifiers().size() == 3) {

			List<WallModel> wallArray = getConnectedWallsForPoint(wall.getStartPoint(), wall);

			if (wallArray.size() > 0 && wallArray.get(0) != null && wallArray.get(wallArray.size() - 1) != null) {

				WallModel mergeWall1 = wallArray.get(0);
				WallModel mergeWall2 = wallArray.get(wallArray.size() - 1);

				// The merge runs only in the direction where one wall ends and the other starts at
				// the shared point; any other arrangement leaves both walls as they are.
				if (mergeWall1 != mergeWall2 && mergeWall2 != null && mergeWall1.getWallColor() == mergeWall2.getWallColor()
						&& mergeWall1.getWallThickness() == mergeWall2.getWallThickness()
						&& Math.abs(mergeWall1.getWallArc() - mergeWall2.getWallArc()) < 0.01) {

					if (mergeWall1.getEndPoint() == wall.getStartPoint() && mergeWall2.getStartPoint() == wall.getStartPoint()) {

						mergeWall(mergeWall1, mergeWall2);
					}
					else if (mergeWall2.getEndPoint() == wall.getStartPoint() && mergeWall1.getStartPoint() == wall.getStartPoint()) {
						mergeWall(mergeWall2, mergeWall1);
					}
				}
			}

		}

		if (wall.getEndPoint().getWallIdentifiers().size() == 3) {

			List<WallModel> wallArray = getConnectedWallsForPoint(wall.getEndPoint(), wall);

			if (wallArray.size() > 0 && wallArray.get(0) != null && wallArray.get(wallArray.size() - 1) != null) {

				WallModel mergeWall1 = wallArray.get(0);
				WallModel mergeWall2 = wallArray.get(wallArray.size() - 1);

				if (mergeWall1 != mergeWall2 && mergeWall2 != null && mergeWall1.getWallColor() == mergeWall2.getWallColor()
						&& mergeWall1.getWallThickness() == mergeWall2.getWallThickness()
						&& Math.abs(mergeWall1.getWallArc() - mergeWall2.getWallArc()) < 0.01) {

					if (mergeWall1.getEndPoint() == wall.getEndPoint() && mergeWall2.getStartPoint() == wall.getEndPoint()) {

						mergeWall(mergeWall1, mergeWall2);
					}
					else if (mergeWall2.getEndPoint() == wall.getEndPoint() && mergeWall1.getStartPoint() == wall.getEndPoint()) {
						mergeWall(mergeWall2, mergeWall1);
					}
				}
			}
		}

		// All merges and the removal share one undo group, so a single undo restores everything.
		removeOnlyWall(wall);

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Remove wall and merge connected walls");
		}

		undoManager.endUndoGrouping();

	}

	

	/**
	 * Records addWallLine as the inverse through prepareWithInvocationTarget, then turns
	 * registration off during the removal so nested calls record nothing, and turns it back on
	 * only if it had been on.
	 */
	private void removeWallLine(final WallLineModel wallLine)
	{
		if (!allWallLines.containsKey(wallLine.getIdentifier())) {
			return;
		}

		final ArrayList<WallLineModel> wallsToRemove = new ArrayList<WallLineModel>();
		wallsToRemove.add(wallLine);

		boolean backupUndoRegistrationStatus = false;
		final UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			backupUndoRegistrationStatus = true;
			undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Remove Wall", UndoEntry.addWallLine, wallLine));
			undoManager.disableUndoRegistration();
		}

		for (WallLineModel wall : wallsToRemove)
		{
			// Both end points are told to invalidate corners before the line detaches from them.
			wall.getEndPoint().postInvalidateCornersNotification();
			wall.getStartPoint().postInvalidateCornersNotification();
			wall.resetFlags();
			wall.detachWallFromPoints();
			allWallLines.remove(wall.getIdentifier());
		}

		if (backupUndoRegistrationStatus) {
			undoManager.enableUndoRegistration();
		}

	}

	public void resetFlags() {
		// Resets flags on committed walls only; wall lines are not touched.
		for (final WallModel wall : allWalls.values()) {
			wall.resetFlags();
		}
	}

	/**
	 * Runs the resizePlan mapping on every point without moving anything and returns false as soon
	 * as one mapped y exceeds 40800. Example: factor 2 and bounds center (500, 400) give offsets
	 * 500 and 400; point (600, 600) maps to (700, 800).
	 */
	public boolean shouldResize(final double measureOptimizeValue) {

		final RectF bounds = getBounds();

		final CGPoint imageCenter = new CGPoint(bounds.centerX(), bounds.centerY());
		// Subtracting center times (factor - 1) keeps the bounds' center fixed: 500 * 2 - 500 =
		// 500.
		final double scaleOffset = measureOptimizeValue - 1.0;
		double offsetX = Math.round(imageCenter.x * scaleOffset);
		double offsetY = Math.round(scaleOffset * imageCenter.y);

		final CGPoint newPoint = new CGPoint();
		for (final PointModel point : getAllPoints()) {
			final CGPoint pos = point.getPosition();

			// When enlarging, Math.max keeps each coordinate from becoming smaller than its old
			// value.
			newPoint.x = Math.round(measureOptimizeValue > 1 ? Math.max(pos.x, pos.x * measureOptimizeValue - offsetX) : pos.x * measureOptimizeValue - offsetX);
			newPoint.y = Math.round(measureOptimizeValue > 1 ? Math.max(pos.y, pos.y * measureOptimizeValue - offsetY) : pos.y * measureOptimizeValue - offsetY);

			if (newPoint.y > 40800.0) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Scales all points, notes and plan objects about the center of the current bounds; a plan
	 * without walls is left unchanged. Example: factor 0.5 and center (500, 400) give offsets -250
	 * and -200, and point (600, 600) moves to (550, 500).
	 */
	private void resizePlan(final double measureOptimizeValue) {

		if (!hasWalls()) {
			return;
		}
		final RectF bounds = getBounds();

		final CGPoint imageCenter = new CGPoint(bounds.centerX(), bounds.centerY());
		final double scaleOffset = measureOptimizeValue - 1.0;
		double offsetX = Math.round(imageCenter.x * scaleOffset);
		double offsetY = Math.round(scaleOffset * imageCenter.y);

		final CGPoint newPoint = new CGPoint();
		// Points include those of insert walls, and each shared point is moved once.
		for (final PointModel point : getAllPoints()) {
			final CGPoint pos = point.getPosition();

			newPoint.x = Math.round(measureOptimizeValue > 1 ? Math.max(pos.x, pos.x * measureOptimizeValue - offsetX) : pos.x * measureOptimizeValue - offsetX);
			newPoint.y = Math.round(measureOptimizeValue > 1 ? Math.max(pos.y, pos.y * measureOptimizeValue - offsetY) : pos.y * measureOptimizeValue - offsetY);

			point.setPosition(newPoint);

		}
		// Notes and objects use the plain formula, without the Math.max that points get when
		// enlarging.
		for (final NoteModel note : allNotes) {

			final CGPoint pos = note.getPosition();
			newPoint.x = Math.round(pos.x * measureOptimizeValue - offsetX);
			newPoint.y = Math.round(pos.y * measureOptimizeValue - offsetY);

			note.setPosition(newPoint);
		}

		for (final PlanObjectModel planObject : allPlanObjects) {
			final CGPoint pos = planObject.position;
			newPoint.x = Math.round(pos.x * measureOptimizeValue - offsetX);
			newPoint.y = Math.round(pos.y * measureOptimizeValue - offsetY);

			planObject.setPosition(newPoint.x, newPoint.y);
		}

	}

	private void setContentOffset(final CGPoint offset) {

		// Stores a copy so later changes to the caller's point do not move the view; null is kept
		// as null.
		contentOffset = offset != null ? offset.copy() : null;
	}

	/**
	 * sets the content size of the plan
	 * 
	 * @param contentWidth
	 *            width
	 * @param contentHeight
	 *            height
	 */
	public void setContentSize(final float contentWidth, final float contentHeight) {
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
	}

	public float getContentWidth() {
		return contentWidth;
	}

	public float getContentHeight() {
		return contentHeight;
	}

	private void setCreatedDate(final Date createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * marks the plan as deleted
	 * 
	 * @param isDeleted
	 *            true if the plan is deleted
	 */
	public void setDeleted(final boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * this flag is only used to remember, that the "dont show message"-button is pressed
	 * 
	 * @param newValue
	 *            true, if button is pressed
	 */
	public void setDontShowBracketsMessage(final boolean newValue) {
		dontShowBracketsMessage = newValue;
	}

	/**
	 * Saves a copy of the given Image as Drawing on the plan
	 * 
	 * @param context
	 *            The context
	 * @param imageFileUri
	 *            the image file uri
	 */
	public void setDraftImage(final Context context, final Uri imageFileUri) {
		// Copies the image into the draft file, then rewrites it as a JPEG turned to match the
		// screen orientation. A null Uri leaves the current draft untouched; otherwise the old
		// draft file and identifier are deleted first, so getDraftImageFile creates a new name.
		InputStream in = null;
		FileOutputStream out = null;
		if (imageFileUri == null) {
			return;
		}

		deleteDraftImageFile();
		final File outFile = getDraftImageFile();

		try {
			final ContentResolver resolver = context.getContentResolver();
			in = resolver.openInputStream(imageFileUri);
			out = new FileOutputStream(outFile);
			IOUtils.copy(in, out);

			try {
				Bitmap bitmap = BitmapFactory.decodeFile(outFile.getAbsolutePath());
				Matrix matrix = new Matrix();
				float rotate = 0;
				// Landscape at rotation 0, or rotation 180, turns by 0 or 180; other orientations
				// except rotation 90 in portrait and rotation -90 turn a wider-than-tall image by
				// 90; portrait at rotation 90 turns by 180; rotation -90 turns by 0.
				if ((DeviceUtils.isLandscape(context) && DeviceUtils.getScreenRotationAngle(context) == 0)
						|| (DeviceUtils.getScreenRotationAngle(context) == 180)) {

					if (DeviceUtils.getScreenRotationAngle(context) == 180) {
						rotate = 180;
					}

				}
				else if ((DeviceUtils.isLandscape(context) || DeviceUtils.getScreenRotationAngle(context) != 90)
						&& (DeviceUtils.getScreenRotationAngle(context) != -90)) {
					if (bitmap.getWidth() > bitmap.getHeight()) {
						rotate = 90;
					}
				}
				else if (DeviceUtils.getScreenRotationAngle(context) == 90) {
					rotate = 180;
				}
				matrix.postRotate(rotate);
				// A failed decode leaves bitmap null, and the exception it raises here ends in the
				// catch below, keeping the unrotated copy.
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if(rotated != null) {
					saveBitmap(rotated, outFile);
				}
			}
			catch (Exception e) {
				// the unrotated copy is kept
			}
			// Clears the cached size so the next getDraftImageSize reads the new file.
			resetDraftImageSize();

		} catch (final IOException e) {
			Log.e(TAG + " ", "JSONException ", e);

		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * sets the current position for the draft image
	 * 
	 * @param newPosition
	 */
	private void setDraftPosition(final CGPoint newPosition) {
		// Copies into the final draftPosition instead of replacing it.
		draftPosition.set(newPosition);
	}

	/**
	 * sets the position for the draft image
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 */
	public void setDraftPosition(final float x, final float y) {
		draftPosition.set(x, y);
	}

	/**
	 * the scale factor of draft
	 * 
	 * @param scale
	 *            The scale factor
	 */
	public void setDraftScale(final float scale) {
		this.draftScale = scale;
	}

	public void setScreenScale(final float screenScale) {
    this.screenScale = screenScale;
  }

	/**
	 * set the draft visibility
	 * 
	 * @param draftVisibility
	 *            visibility
	 */
	public void setDraftVisibility(final float draftVisibility) {
		this.draftVisibility = draftVisibility;
	}

	/**
	 * Grid is visible with the value of true
	 * 
	 * @param isGridVisible
	 *            true if grid should be visible
	 */
	public void setGridVisible(final boolean isGridVisible) {
		this.gridVisible = isGridVisible;
	}

	/**
	 * the QuickSketch flag was set to true, if this plan was created from the QuickSketch feature
	 * 
	 * @param isQuickSketch
	 *            the value of the flag
	 */
	public void setQuickSketch(final boolean isQuickSketch) {
		this.isQuickSketch = isQuickSketch;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public void setImagesFolder(final File imagesFolder) {
		// Existing notes get the new folder; notes created later get it through
		// createNoteAtPosition.
		this.imagesFolder = imagesFolder;
		for (NoteModel note : allNotes) {
			note.setImagesFolder(this.imagesFolder);
		}

	}

	public void setAudioFolder(final File audioFolder) {
		this.audioFolder = audioFolder;
		for (NoteModel note : allNotes) {
			note.setAudioFolder(this.audioFolder);
		}
	}

	/**
	 * sets the insert Measure line
	 * 
	 * @param line
	 */
	public void setInsertMeasureLine(final MeasureLineModel line) {
		insertMeasureLine = line;
	}

	public void setInsertWalls(final WallModel... insertWalls) {
		// Replaces the contents in place, so wallsContainer, which shares the list, sees the new
		// walls; no arguments empties it.
		this.insertWalls.clear();
		this.insertWalls.addAll(Arrays.asList(insertWalls));
	}

	public void setInsertWallLines(final WallLineModel... insertWallLines) {
		this.insertWallLines.clear();
		this.insertWallLines.addAll(Arrays.asList(insertWallLines));
	}

	/**
	 * sets the measure length for the wall
	 * 
	 * @param measureLength
	 *            length in mm
	 * @param wall
	 *            wall to modify the length
	 * @param length1
	 *            modify first length of the wall
	 * @param measurement
	 *            the measurement belonging to the length
	 * @param context
	 *            the activity used to show the out of bounds dialog
	 */
	public void setMeasureLength(final float measureLength, final WallModel wall, final boolean length1, final DistanceMeasurement measurement, final Context context) {

		// oldLength is the drawn length of the chosen side. If any wall already has a measure, the
		// plan is stretched along this wall; otherwise the whole plan is rescaled so the side
		// matches measureLength.
		double oldLength;
		if (length1) {
			oldLength = MathUtils.DistanceBetweenPoints(wall.getPs1(), wall.getPe1());
		} else {
			oldLength = MathUtils.DistanceBetweenPoints(wall.getPs2(), wall.getPe2());
		}

		AppSettings appSettings = getAppSettings();
		final UndoManager undoManager = getUndoManager();

		if (hasWallMeasureLength()) {

			// The center-line length; it sets the proportional shift below, while the separation
			// is taken from the side length.
			final double wallLength = wall.getWallLength();
			final double wallSeperation = measureLength - oldLength;

			PointModel startPoint = wall.getStartPoint();
			PointModel endPoint = wall.getEndPoint();

			CGVector vector = wall.getWallVector();
			double arc = wall.getWallArc();

			// walls pointing to the left are handled from their end point
			if (arc > 3f * Math.PI / 4d && arc < 7f * Math.PI / 4d) {

				startPoint = wall.getEndPoint();
				endPoint = wall.getStartPoint();
				vector = CGVector.Make(-vector.dx, -vector.dy);

				arc -= Math.PI;
			}

			Matrix matrix = new Matrix();

			// Rotating by -arc around startPoint lays the wall on the positive x axis. After
			// mapPoints, x is the distance along the wall from startPoint, and p1[0] is the
			// position of the wall end.
			matrix.preRotate((float) Math.toDegrees(-arc));
			matrix.preTranslate(-startPoint.getX(), -startPoint.getY());

			float[] p1 = new float[] { endPoint.getX(), endPoint.getY() };
			matrix.mapPoints(p1);

			final CGVector moveVector = new CGVector(vector);
			MathUtils.CGVectorNormalize(moveVector);
			final CGVector xMoveVector = new CGVector(moveVector);
			MathUtils.CGVectorMultiply(xMoveVector, wallSeperation);

			// All points of committed and insert walls are moved; the fixed start point is skipped
			// in the loop.
			final List<PointModel> connectedPoints = getAllPoints();

			undoManager.beginUndoGrouping();

			for (PointModel point : connectedPoints) {

				if (point == startPoint) {
					continue;
				}

				// Example: a wall from x 0 to 400 whose side goes from 400 to 500 gives a
				// separation of 100; a point at x -50 stays, one at 200 moves by 200 / 400 * 100 =
				// 50, and one at 600 moves by 100.
				float[] p = new float[] { point.getX(), point.getY() };
				matrix.mapPoints(p);

				if (p[0] < 0) {
					continue;
				}

				CGVector corVector;
				// Points between start and end move in proportion; the end point and everything
				// past it move the full separation.
				if (point != endPoint && p[0] < p1[0]) {
					corVector = new CGVector(moveVector);
					MathUtils.CGVectorMultiply(corVector, p[0] / wallLength * wallSeperation);
				} else {
					corVector = xMoveVector;
				}
				point.setPosition(Math.round(point.getX() + corVector.dx), Math.round(point.getY() + corVector.dy));
			}

			// Notes and plan objects move by the same rule as points, with no special case for the
			// end point.
			for (NoteModel element : allNotes) {

				float[] p = new float[] { element.getPosition().x, element.getPosition().y };
				matrix.mapPoints(p);

				if (p[0] < 0) {
					continue;
				}

				CGVector corVector;
				if (p[0] < p1[0]) {
					corVector = new CGVector(moveVector);
					MathUtils.CGVectorMultiply(corVector, p[0] / wallLength * wallSeperation);
				} else {
					corVector = xMoveVector;
				}
				element.setPosition(Math.round(element.getPosition().x + corVector.dx), Math.round(element.getPosition().y + corVector.dy));

			}

			for (PlanObjectModel element : allPlanObjects) {
				float[] p = new float[] { element.getPosition().x, element.getPosition().y };
				matrix.mapPoints(p);

				if (p[0] < 0) {
					continue;
				}

				CGVector corVector;
				if (p[0] < p1[0]) {
					corVector = new CGVector(moveVector);
					MathUtils.CGVectorMultiply(corVector, p[0] / wallLength * wallSeperation);
				} else {
					corVector = xMoveVector;
				}
				element.setPosition(Math.round(element.getPosition().x + corVector.dx), Math.round(element.getPosition().y + corVector.dy));

			}

			// The new length is stored and locked on the chosen side before the bracket check
			// below.
			if (length1) {
				wall.setMeasureLength1(measureLength, measurement);
				wall.setMeasureLock1(true);
			} else {
				wall.setMeasureLength2(measureLength, measurement);
				wall.setMeasureLock2(true);
			}

			calculateAllWallCorners();

			boolean okToUndo = true;
			List<Object[]> lockedBrackets = getLockedMeasureBrackets();

			// If the only locked bracket is the one just set, it is unlocked again and the stretch
			// is kept. Setting lockedBrackets to null skips the next branch.
			if ((lockedBrackets != null) && (lockedBrackets.size() == 1) && (length1 ? wall.isShowBrackets1() : wall.isShowBrackets2())) {
				if (length1) {
					wall.setMeasureLock1(false);
				} else {
					wall.setMeasureLock2(false);
				}
				lockedBrackets = null;
				invalidateAllWallCorners();
				okToUndo = false;
			}

			// Other locked brackets exist: the group is closed and undone, which reverts the
			// stretch, then the length is stored without a lock and the listener is told unless
			// the user chose not to see that message.
			if ((lockedBrackets != null) && (lockedBrackets.size() > 0)) {

				undoManager.endUndoGrouping();
				undoManager.undo();
				undoManager.beginUndoGrouping();

				if (length1) {
					wall.setMeasureLength1(measureLength, measurement);
					wall.setMeasureLock1(false);
				} else {
					wall.setMeasureLength2(measureLength, measurement);
					wall.setMeasureLock2(false);
				}
				okToUndo = false;
				invalidateAllWallCorners();

				if (!isDontShowBracketsMessage()) {
					sendShowBracketsNotificationForValue(measureLength);
				}
			}

			// Skipped after either bracket case above. Walls parallel to this one, with an
			// unmeasured side whose length is within 0.1 of the edited side, get the same measure
			// and a lock.
			if (appSettings != null && appSettings.useMeasuresForSameParallelWallLength() && okToUndo) {

				final double editedLength = wall.getWallSideLength(length1 ? WallSideSelection.First : WallSideSelection.Second);
				// Taking the angle modulo PI makes walls running the opposite way count as
				// parallel.
				final double arcAngleEdited = wall.getWallArc() % Math.PI;

				final double EPSILON = 0.00001;
				for (final WallModel otherWall : allWalls.values()) {
					if (Math.abs(otherWall.getWallArc() % Math.PI - arcAngleEdited) > EPSILON) {
						continue;
					}

					final double currentWallLength1 = otherWall.getWallSideLength(WallSideSelection.First);
					final double currentWallLength2 = otherWall.getWallSideLength(WallSideSelection.Second);

					final double TOLERANCE = 0.1;
					if (otherWall.getMeasureLength1() <= 0 && Math.abs(editedLength - currentWallLength1) < TOLERANCE) {
						otherWall.setMeasureLength1(measureLength, measurement);
						otherWall.setMeasureLock1(true);
					}

					if (otherWall.getMeasureLength2() <= 0 && Math.abs(editedLength - currentWallLength2) < TOLERANCE) {
						otherWall.setMeasureLength2(measureLength, measurement);
						otherWall.setMeasureLock2(true);
					}
				}
			}

			undoManager.endUndoGrouping();

			return;
		}

		// The side's offset from the center line, assumed to stay the same after scaling. Example:
		// wall 400, side 420 and measure 840 give (840 - 20) / 400 = 2.05.
		final double lengthDifference = oldLength - wall.getWallLength();
		double measureOptimizeValue = (measureLength - lengthDifference) / wall.getWallLength();
		// Drawn length over measured length; in the example 400 / 840 is about 0.476, clamped to
		// 0.5.
		rescaleFactor = wall.getWallLength() / measureLength;

		// The scale is limited to 0.25 through 5.
		if (measureOptimizeValue < 0.25) {
			measureOptimizeValue = 0.25;
		}
		if (measureOptimizeValue > 5.0) {
			measureOptimizeValue = 5.0;
		}

		if (rescaleFactor < 0.5) {
			rescaleFactor = 0.5;
		}
		if (rescaleFactor > 1.5) {
			rescaleFactor = 1.5;
		}

		// rescaleFactor is already updated even when the resize is then refused.
		boolean isMaxPointOK = shouldResize(measureOptimizeValue);

		// context must be an Activity, because the out-of-bounds dialog needs its fragment
		// manager.
		Activity activity = (Activity) context;

		if (!isMaxPointOK) {
			showOutOfBoundsDialog(activity);
			return;
		}

		// This branch runs outside any undo group opened in this method.
		resizePlan(measureOptimizeValue);

		if (length1) {
			wall.setMeasureLength1(measureLength, measurement);
			wall.setMeasureLock1(true);
		} else {
			wall.setMeasureLength2(measureLength, measurement);
			wall.setMeasureLock2(true);
		}

		calculateAllWallCorners();

		if (appSettings != null && appSettings.useMeasuresForSameParallelWallLength()) {

			final double editedLength = wall.getWallSideLength(length1 ? WallSideSelection.First : WallSideSelection.Second);
			final double arcAngleEdited = wall.getWallArc() % Math.PI;

			final double EPSILON = 0.00001;
			for (final WallModel otherWall : allWalls.values()) {

				if (Math.abs(otherWall.getWallArc() % Math.PI - arcAngleEdited) > EPSILON) {
					continue;
				}

				final double currentWallLength1 = otherWall.getWallSideLength(WallSideSelection.First);
				final double currentWallLength2 = otherWall.getWallSideLength(WallSideSelection.Second);

				final double TOLERANCE = 0.1;
				if (otherWall.getMeasureLength1() <= 0 && Math.abs(editedLength - currentWallLength1) < TOLERANCE) {
					otherWall.setMeasureLength1(measureLength, measurement);
					otherWall.setMeasureLock1(true);
				}

				if (otherWall.getMeasureLength2() <= 0 && Math.abs(editedLength - currentWallLength2) < TOLERANCE) {
					otherWall.setMeasureLength2(measureLength, measurement);
					otherWall.setMeasureLock2(true);
				}
			}
		}

		invalidateAllWallCorners();
	}

	/**
	 * sets the plan to modified, and set the modified date to current date
	 * 
	 * @param modified
	 *            if true, the modified date will be set
	 */
	public void setModified(final boolean modified) {
		this.modified = modified;
		// Only true stamps the current time; false leaves modifiedDate unchanged.
		if (modified) {
			this.modifiedDate = new Date();
		}
	}

	public void setModifiedDate(final Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * sets the name of the plan
	 * 
	 * @param name
	 *            name of the plan
	 */
	public void setName(final String name) {
		// A blank name is ignored; a null name throws when trim is called.
		if (!name.trim().equals("")) {
			this.name = name;
		}
	}

	public void setProjectIdentifier(final String projectIdentifier) {
		this.projectIdentifier = projectIdentifier;
	}

	/**
	 * set the Listener for a Notification to show information for measure brackets
	 * 
	 * @param listener
	 */
	public void setShowBracketsNotificationListener(final ShowBracketsNotificationListener listener) {
		showBracketsNotificationListener = listener;
	}

	public void setThumbImage(final Bitmap image) {
		// A different old thumbnail is only dropped, not recycled.
		if (thumbImage != null && thumbImage != image) {
			thumbImage = null;
		}
		thumbImage = image;
	}

	private void setUndoDate(final Date date) {
		final UndoManager undoManager = getUndoManager();
		// Nothing changes while registration is disabled. The entry stores the outgoing date, so
		// undo restores it and records the current one for redo.
		if (undoDate != date && undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, undoDate));
			undoDate = date;
		}
	}

	public void setVersion(final int version) {
		this.version = version;
	}

	/**
	 * set the factor for zoom in the plan
	 * 
	 * @param zoomScale
	 *            The zoom scale factor
	 */
	public void setZoomScale(final float zoomScale) {
		this.zoomScale = zoomScale;
	}

	/**
	 * Splits a wall at the given point
	 * 
	 * @param splitWall
	 *            wall object to split
	 * @param splitPoint
	 *            point to split the wall
	 */
	public void splitWall(final WallModel splitWall, final PointModel splitPoint) {
		// Cuts the wall at splitPoint: a new wall from splitPoint to the old end takes colour and
		// thickness and is added through addOnlyWall, the original now ends at splitPoint, and
		// objects and notes are shared out. Null inputs and splitting at an end point do nothing.
		if (splitWall == null || splitPoint == null || splitPoint == splitWall.getStartPoint() || splitPoint == splitWall.getEndPoint()) {
			return;
		}

		undoManager.beginUndoGrouping();

		final double oldLength = splitWall.getWallLength();

		WallModel newWall = new WallModel(splitPoint, splitWall.getEndPoint(), false, undoManager, wallsContainer);

		newWall.setWallColor(splitWall.getWallColor());

		newWall.setWallThickness(splitWall.getWallThickness(), null);

		addOnlyWall(newWall);

		splitWall.setMeasureLength1(0, null);
		splitWall.setMeasureLength2(0, null);

		splitWall.setEndPoint(splitPoint);

		final double newLength = splitWall.getWallLength();
		// Length of the cut-off part. Example: a 500 wall split 300 from its start gives newLength
		// 300 and separation 200.
		final double wallSeperation = oldLength - newLength;

		List<ObjectModel> splitWallObjects = new ArrayList<ObjectModel>(splitWall.getAllWallObjects());

		for (final ObjectModel item : splitWallObjects) {
			if (item.getObjectType() != ObjectType.Breakthrough) {

				final float x1Offset = item.getPosition().x;
				final float x2Offset = item.getPosition().y;

				// First-side positions are counted from the end: beyond the separation they stay
				// and shift back by it, otherwise they move to the new wall unchanged. In the
				// example 250 becomes 50 and 150 moves over as 150.
				if (item.getWallSide() == WallSideSelection.First) {
					if (x1Offset > wallSeperation) {

						item.setMeasureLeft1(0, null);
						item.setMeasureRight2(0, null);

						item.setPosition((float) (x1Offset - wallSeperation), x2Offset);
					}
					else {

						item.setMeasureLeft2(0, null);
						item.setMeasureRight1(0, null);

						splitWall.moveObject(item, newWall);
					}

				}
				else if (item.getWallSide() == WallSideSelection.Second) {
					// Second-side positions are counted from the start: past newLength they move
					// to the new wall shifted back by it, so 350 becomes 50 in the example.
					if (x1Offset > newLength) {

						item.setMeasureLeft1(0, null);
						item.setMeasureRight2(0, null);
						item.setPosition((float) (x1Offset - newLength), x2Offset);
						splitWall.moveObject(item, newWall);
					}
					else {

						item.setMeasureLeft2(0, null);
						item.setMeasureRight1(0, null);
					}

				}

			}
		}

		// Breakthroughs use leftReferenceToWall with the side rules reversed.
		for (final ObjectModel item : splitWallObjects) {
			if (item.getObjectType() == ObjectType.Breakthrough) {

				final float x1Offset = item.getLeftReferenceToWall();

				if (item.getWallSide() == WallSideSelection.Second) {
					if (x1Offset > wallSeperation) {

						item.setMeasureLeft1(0, null);
						item.setMeasureRight2(0, null);

						item.setLeftReferenceToWall((float) (x1Offset - wallSeperation));
					}
					else {
						item.setMeasureLeft2(0, null);
						item.setMeasureRight1(0, null);

						splitWall.moveObject(item, newWall);
					}
				}

				else if (item.getWallSide() == WallSideSelection.First) {
					if (x1Offset > newLength) {

						item.setMeasureLeft1(0, null);
						item.setMeasureRight2(0, null);

						item.setLeftReferenceToWall((float) (x1Offset - newLength));

						splitWall.moveObject(item, newWall);
					}
					else {
						item.setMeasureLeft2(0, null);
						item.setMeasureRight1(0, null);
					}
				}
			}
		}

		// distribute the notes between both walls

		final ArrayList<NoteModel> splitWallNotes = new ArrayList<NoteModel>(splitWall.getAllNotes());

		// Notes follow the same rules as objects, but their measure values are left alone.
		for (NoteModel item : splitWallNotes) {

			final float x1Offset = item.getPosition().x;
			final float x2Offset = item.getPosition().y;

			if (item.getWallSide() == WallSideSelection.First) {
				if (x1Offset > wallSeperation) {

					item.setPosition((float) (x1Offset - wallSeperation), x2Offset);
				}
				else {
					splitWall.moveNote(item, newWall);
				}
			}
			else if (item.getWallSide() == WallSideSelection.Second) {
				if (x1Offset > newLength) {
					item.setPosition((float) (x1Offset - newLength), x2Offset);

					splitWall.moveNote(item, newWall);
				}
			}
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Split wall");
		}

		undoManager.endUndoGrouping();

	}

	/**
	 * Inserts a Wall
	 *
	 * @param wall the Wall which has to insert
	 */
	private void addOnlyWall(final WallModel wall) {
		// Plain insert with no splitting; its inverse is removeOnlyWall. Reads the undoManager
		// field directly.
		if (allWalls.containsKey(wall.getIdentifier())) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add only wall", UndoEntry.removeOnlyWall, wall));
		}

		wall.setDeleteFlag(false);
		wall.attachWallToPoints();
		allWalls.put(wall.getIdentifier(), wall);
	}

	/**
	 * Gets the plan model as a JSON object
	 * 
	 * @return the JSON object containing the data
	 */
	public JSONObject toJSON() {

		// Points are collected from walls and wall lines, deduplicated by identifier and written
		// once, because fromJSON resolves wall end points by identifier through its point map.
		// Insert walls and the insert measure line are not saved.
		final JSONObject planJSON = new JSONObject();

		final JSONArray wallsListJSON = new JSONArray();
		final JSONArray wallLinesListJSON = new JSONArray();
		
		final JSONArray pointsListJSON = new JSONArray();
		final Map<String, PointModel> pointsDic = new HashMap<String, PointModel>();

		for (final WallModel wall : allWalls.values()) {
			PointModel point = wall.getStartPoint();
			pointsDic.put(point.getIdentifier(), point);
			point = wall.getEndPoint();
			pointsDic.put(point.getIdentifier(), point);

			wallsListJSON.put(wall.toJSON());
		}

		for (final WallLineModel wall : allWallLines.values()) {
			PointModel point = wall.getStartPoint();
			pointsDic.put(point.getIdentifier(), point);
			point = wall.getEndPoint();
			pointsDic.put(point.getIdentifier(), point);

			wallLinesListJSON.put(wall.toJSON());

		}

		for (final PointModel point : pointsDic.values()) {
			pointsListJSON.put(point.toJSON());
		}

		try {
			/* save necessary information */
			planJSON.put("version", CONST_PLAN_DATA_VERSION);
			planJSON.put("identifier", identifier);
			planJSON.put("name", name);

			planJSON.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
			planJSON.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));

			planJSON.put("walls", wallsListJSON);
			planJSON.put("wall_lines",wallLinesListJSON);
			planJSON.put("points", pointsListJSON);

			planJSON.put("gridVisible", gridVisible);
			planJSON.put("quickSketch", isQuickSketch);
			planJSON.put("picture", isPicture);
			planJSON.put("screenScale", screenScale);
			planJSON.put("zoomScale", zoomScale);
			planJSON.put("previewRotationAngle", previewRotationAngle);
			planJSON.put("contentOffset", JsonUtils.pointToString(contentOffset));

			// Optional parts are written only when they have content, matching the defaults
			// fromJSON uses when they are missing.
			if (contentWidth > 0 && contentHeight > 0) {
				final JSONObject contentSizeJSON = new JSONObject();
				contentSizeJSON.put("width", contentWidth);
				contentSizeJSON.put("height", contentHeight);
				planJSON.put("contentSize", contentSizeJSON);
			}
			if (!TextUtils.isEmpty(draftImageIdentifier)) {
				planJSON.put("draftImageIdentifier", draftImageIdentifier);
				planJSON.put("draftVisibility", draftVisibility);
				planJSON.put("draftScale", draftScale);
				planJSON.put("draftPosition", JsonUtils.pointToJson(draftPosition));
			}

			if (allNotes.size() > 0) {
				JSONArray jsonArray = new JSONArray();
				for (final NoteModel note : allNotes) {
					jsonArray.put(note.toJSON());
				}
				planJSON.put("notes", jsonArray);

			}

			if (allPlanObjects.size() > 0) {
				final JSONArray jsonArray = new JSONArray();
				for (PlanObjectModel planObject : allPlanObjects) {
					jsonArray.put(planObject.toJSON());
				}
				planJSON.put("objects", jsonArray);
			}

			if (allMeasureLines.size() > 0) {
				final JSONArray jsonArray = new JSONArray();
				for (MeasureLineModel measureLine : allMeasureLines) {
					jsonArray.put(measureLine.toJSON());
				}
				planJSON.put("measureLines", jsonArray);
			}

			// Written only when true, since reading a missing key gives false.
			if (dontShowBracketsMessage) {
				planJSON.put("dontShowBracketsMessage", dontShowBracketsMessage);
			}

			planJSON.put("fromFloorPlan",isFromFloorPlan());

		} catch (final JSONException e) {
			// On error the partly filled object is still returned.
			Log.e(TAG + " ", "JSONException ", e);
		}
		return planJSON;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Each closing group records the previous undoDate and moves it to now, so undoing a group
	 * brings back the date from before it.
	 */
	@Override
	public void undoManagerWillCloseUndoGroupNotification() {
		final UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Set Undo date", UndoEntry.setUndoDate, undoDate));
			undoDate = new Date();
		}
	}

	@Override
	public void undoStackChangedNotification() {
		if (allDetectedRooms != null) {
			allDetectedRooms.clear();
			allDetectedRooms = null;
		}
	}

	/**
	 * Unlocks all locked measure lengths that show brackets
	 *
	 * @return true if a measure length was unlocked
	 */
	public boolean validateMeasureLocks() {
		// Releases the lock on every measured, locked side that shows brackets and sends the
		// unlock notification once if any changed.
		boolean didAlterMeasureLocks = false;

		List<Object[]> lockedBrackets = getLockedMeasureBrackets();
		for (Object[] entry : lockedBrackets) {
			String wiString = (String) entry[0];
			boolean sideFlag = ((Integer) entry[1]) == 1;
			WallModel wall = wallsContainer.getWallWithIdentifier(wiString);
			if (sideFlag) {
				if (wall.isMeasureLock1() && wall.isShowBrackets1()) {
					wall.setMeasureLock1(false);
					didAlterMeasureLocks = true;
				}
			} else {
				if (wall.isMeasureLock2() && wall.isShowBrackets2()) {
					wall.setMeasureLock2(false);
					didAlterMeasureLocks = true;
				}
			}
		}
		if (didAlterMeasureLocks) {
			sendShowUnlockNotification();
		}
		return didAlterMeasureLocks;
	}

	/**
	 * A given path is reset and refilled, so the caller receives the geometry as well as the
	 * bounds. Thumbnail mode uses wall thumbnail outlines only; otherwise wall fills plus rotated
	 * stair rectangles are used.
	 */
	private RectF calculateBoundsAndPath(final Path path, final boolean thumbnail) {

		// ==========================================================================
		// determine objectsBounds
		Path workingPath = path;
		if (workingPath == null) {
			workingPath = new Path();
		} else {
			workingPath.reset();
		}
		if (thumbnail) {
			for (final WallModel wall : getAllWalls()) {
				wall.drawThumbnailToPath(workingPath);
			}
		} else {
			final RectF bounds = new RectF();

			for (final WallModel wall : getAllWalls()) {
				wall.drawWallFillPath(workingPath, null);
			}

			for (final PlanObjectModel planObject : allPlanObjects) {
				if (planObject.getPlanObjectType() == PlanObjectType.Stairs) {
					final Path rectPath = new Path();
					final Matrix rotateMatrix = new Matrix();
					rotateMatrix.setRotate((float) Math.toDegrees(planObject.getDirection() * Math.PI / 180.0));
					final Matrix matrix = new Matrix();
					matrix.setTranslate(planObject.getPosition().x, planObject.getPosition().y);

					CGSize size = planObject.getSize();
					MathUtils.CGRectMake(bounds, -size.getWidth() / 2.0, -size.getHeight() / 2.0, size.getWidth(), size.getHeight());
					rectPath.addRect(bounds, Path.Direction.CW);
					rectPath.transform(rotateMatrix);
					rectPath.transform(matrix);
					workingPath.addPath(rectPath);
				}
			}
		}
		return calculateBounds(workingPath);
	}



	/**
	 * Fills the path with the detected interior segments, or the exterior ones when
	 * shouldDrawExteriorPath is set. It draws only in thumbnail mode with both lists present and
	 * at least one not empty; otherwise the path stays empty and the bounds are all zero.
	 */
	private RectF calculateBoundsAndPathInteriorExterior(final Path path, final boolean thumbnail, final boolean showAllWalls,
			final boolean shouldDrawExteriorPath) {

		// ==========================================================================
		// determine objectsBounds
		Path workingPath = path;
		if (workingPath == null) {
			workingPath = new Path();
		} else {
			workingPath.reset();
		}

		HashMap<String, ArrayList<AddExteriorOrInteriorWall>> dic = getRecognisedExteriorInteriorWalls();
		ArrayList<AddExteriorOrInteriorWall> interior = null;
		ArrayList<AddExteriorOrInteriorWall> exterior = null;

		// Detection results are looked up under the keys interiorWalls and externalWall.
		if (dic != null && (dic.get("interiorWalls") != null || dic.get("externalWall") != null)) {
			interior = dic.get("interiorWalls");
			exterior = dic.get("externalWall");

		}

		if (thumbnail && interior != null && exterior != null && (interior.size() > 0 || exterior.size() > 0)) {

			if (!shouldDrawExteriorPath) {

				for (int i = 0; i < interior.size(); i++) {
					workingPath.moveTo(interior.get(i).getStartPoint().x, interior.get(i).getStartPoint().y);
					workingPath.lineTo(interior.get(i).getEndPoint().x, interior.get(i).getEndPoint().y);

				}
			}
			else {

				for (int i = 0; i < exterior.size(); i++) {
					workingPath.moveTo(exterior.get(i).getStartPoint().x, exterior.get(i).getStartPoint().y);
					workingPath.lineTo(exterior.get(i).getEndPoint().x, exterior.get(i).getEndPoint().y);

				}
			}

		}

		final RectF bounds1 = new RectF();
		workingPath.computeBounds(bounds1, true);
		return bounds1;
	}
	/**
	 * Pads the path bounds by 2 percent plus 5 on each side, then widens the shorter side about
	 * its center to a width/height ratio of sqrt(2). Example: 1000 by 500 pads to 1050 by 530,
	 * ratio 1.98, so the height grows to about 742.5. An empty path becomes 10 by 10, then about
	 * 14.14 by 10.
	 */
	private RectF calculateBounds(final Path path)
	{
		// ==========================================================================
		// inset
		final RectF bounds = new RectF();
		path.computeBounds(bounds, true);

		bounds.inset(-(bounds.width() * 0.02f + 5), -(bounds.height() * 0.02f + 5));

		// ==========================================================================
		// adjust the bounds to the aspect ratio sqrt(2)
		final float aspect = bounds.width() / bounds.height();
		if (1.4142135f < aspect) {
			final float oldHeight = bounds.height();
			final float newHeight = aspect * oldHeight / 1.4142135f;
			bounds.top = bounds.top - (newHeight - oldHeight) / 2;
			bounds.bottom = bounds.top + newHeight;
		} else if (1.4142135f > aspect) {
			final float oldWidth = bounds.width();
			final float newWidth = 1.4142135f * oldWidth / aspect;
			bounds.left = bounds.left - (newWidth - oldWidth) / 2;
			bounds.right = bounds.left + newWidth;
		}
		return bounds;
	}


	/**
	 * convert an offset to a position
	 * 
	 * @param p
	 *            offset CGPoint
	 * @param scale
	 *            scale
	 */
	private CGPoint convertOffsetToPosition(final CGPoint p, final float scale) {
		
		// Changes and returns the same point object; the offset is scaled by draftScale and then
		// by scale.
		final float x = p.x * draftScale;
		final float y = p.y * draftScale;

		p.x = x * scale;
		p.y = y * scale;

		return p;

	}

	/**
	 * returns the app settings of the application
	 * 
	 * @return appSettings or null if no listener is set
	 */
	private AppSettings getAppSettings() {
		// Settings come only through the listener; without one there are none.
		return showBracketsNotificationListener != null ? showBracketsNotificationListener.getAppSettings() : null;
	}

	/**
	 * get depended walls for the given point
	 * 
	 * @param point
	 * @return the walls connected to the walls of the point, or null if the point is null
	 */
	private List<WallModel> dependedWallsForPoint(final PointModel point) {
		// Two steps: from the point to its walls, then to every wall at either end of those walls,
		// listed once each. A null point gives null.
		if (point == null) {
			return null;
		}

		final Map<String, String> pointDic = new HashMap<String, String>();

		for (String ident : point.getWallIdentifiers()) {
			WallModel wall = wallsContainer.getWallWithIdentifier(ident);

			if (wall != null) {
				for (final String pointIdent : wall.getStartPoint().getWallIdentifiers()) {
					pointDic.put(pointIdent, pointIdent);
				}

				for (final String pointIdent : wall.getEndPoint().getWallIdentifiers()) {
					pointDic.put(pointIdent, pointIdent);
				}
			}
		}

		final List<WallModel> walls = new ArrayList<WallModel>();

		for (String wallIdent : pointDic.values()) {
			final WallModel wall = wallsContainer.getWallWithIdentifier(wallIdent);

			if (wall != null) {
				walls.add(wall);
			}
		}

		return walls;
	}

	/**
	 * Checks if measure brackets for measure labels must drawn
	 *
	 * @return true if the formatted measure length of a wall differs from its formatted drawn length
	 */
	private boolean hasMeasureBrackets() {
		// Brackets are needed when a measured side and its drawn length look different once
		// formatted in the current unit; a difference hidden by formatting does not count.
		final AppSettings appSettings = showBracketsNotificationListener != null ? showBracketsNotificationListener.getAppSettings() : null;

		if (appSettings == null) {
			return false;
		}

		for (WallModel wall : allWalls.values()) {

			if (wall.getMeasureLength1() > 0) {
				if (!appSettings.getFormattedUnitValue(MathUtils.DistanceBetweenPoints(wall.getPs1(), wall.getPe1()), true, true).equals(
						appSettings.getFormattedUnitValue(wall.getMeasureLength1(), true, true))) {

					return true;
				}
			}

			if (wall.getMeasureLength2() > 0) {
				if (!appSettings.getFormattedUnitValue(MathUtils.DistanceBetweenPoints(wall.getPs2(), wall.getPe2()), true, true).equals(
						appSettings.getFormattedUnitValue(wall.getMeasureLength2(), true, true))) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Replaces all walls in array
	 * <p>
	 * Registers the Undo Action to re-add the old wall objects, if the Undo Manager UndoRegistration is enabled
	 *
	 * @param newWalls All walls which has to add
	 */
	private void replaceAllWalls(final List<WallModel> newWalls) {
		// The undo entry keeps the old list, so undo calls this method with it and records the
		// current walls for redo. Old walls detach before new ones attach, and delete flags are
		// not touched.
		final List<WallModel> oldWalls = new ArrayList<WallModel>(allWalls.values());

		final UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Replace all walls", UndoEntry.replaceAllWalls, oldWalls));
		}

		for (final WallModel wall : oldWalls) {
			wall.resetFlags();
			wall.detachWallFromPoints();
		}

		allWalls.clear();

		for (WallModel wall : newWalls) {
			wall.attachWallToPoints();
			allWalls.put(wall.getIdentifier(), wall);
		}
	}

	private void resetDraftImageSize() {
		// Makes the next getDraftImageSize read the file again.
		draftSizeDetermined = false;
		draftSize.set(0, 0);
	}

	/**
	 * Sends a notification to show the measure brackets message for the given value
	 */
	private void sendShowBracketsNotificationForValue(final float measureLength) {
		// Nothing is sent without a listener.
		if (showBracketsNotificationListener != null) {
			showBracketsNotificationListener.onShowBracketsNotification(measureLength);
		}
	}

	/**
	 * Sends a notification to show a message to inform the user about an unlockment
	 */
	private void sendShowUnlockNotification() {
		if (showBracketsNotificationListener != null) {
			showBracketsNotificationListener.onShowUnlockNotification();
		}

	}

	/**
	 * The comparator
	 *
	 * @param sortBy sort by {@link #SORT_BY_MODIFIED} or {@link #SORT_BY_CREATED} or {@link #SORT_BY_NAME}
	 * @return the comparator
	 */
	public static Comparator<PlanModel> getComparator(final int sortBy) {

		// abs(sortBy) picks the field and the sign the direction. Name with 1 sorts descending, -1
		// ascending; created with 2 and modified with 3 put the newest first, -2 and -3 the
		// oldest; any other key compares as equal.
		return new Comparator<PlanModel>() {
			@Override
			public int compare(PlanModel o1, PlanModel o2) {
				int compare = 0;
				switch (Math.abs(sortBy)) {
				case SORT_BY_NAME:
					compare = o1.name.compareTo(o2.name);
					return compare * (sortBy <= 0 ? 1 : -1);
				case SORT_BY_CREATED:
					compare = o2.createdDate.compareTo(o1.createdDate);
					return compare * (sortBy > 0 ? 1 : -1);
				case SORT_BY_MODIFIED:
					compare = o1.modifiedDate.compareTo(o2.modifiedDate);
					return compare * (sortBy <= 0 ? 1 : -1);
				}
				return 0;

			}
		};

	}

	/**
	 * saves a bitmap into a given file
	 * 
	 * @param b
	 * @param file
	 */
	private static void saveBitmap(Bitmap b, File file) {
		// Overwrites the file with JPEG at quality 80; any exception, and an OutOfMemoryError, is
		// caught and dropped, so the caller gets no signal, and the stream is closed in all cases.
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		catch (FileNotFoundException e) {

		}
		catch (OutOfMemoryError e) {

		}
		catch (Exception e) {

		}
		finally {

			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {

			}
		}

	}
	
	@Override
	public CGPoint positionFromNote(NoteModel note) {
	  return null;
  }
	
	@Override
	public void setPosition(CGPoint position, NoteModel note) {

	}

	/**
	 * Show message for out of bounds
	 *
	 * @param activity
	 */
	public void showOutOfBoundsDialog(Activity activity)
	{
		// Reuses the brackets dialog with the boundary text, shown through the activity's fragment
		// manager and tagged with the dialog's class name.
		ShowBracketsFragmentDialog showBracketsDialogFragment = ShowBracketsFragmentDialog.newInstance(activity, this, false);
		showBracketsDialogFragment.setInfoText(activity.getString(R.string.measurement_wall_boundary_exceeded));
		String fragmentClassName = ShowBracketsFragmentDialog.class.getName();
		showBracketsDialogFragment.show(activity.getFragmentManager(), fragmentClassName);
	}
}
