/*
 * Holds one object placed on a wall side and maps it to and from flat JSON keys. Its state is the
 * type, subtype, centre position, size, a left reference value and eight measures. Each undoable
 * setter returns early when the value is unchanged. Otherwise, when the UndoManager allows
 * registration, it hands the manager an UndoEntry carrying the old value, then writes the new one.
 * Executing that entry calls the same setter with the old value, which registers again if
 * registration is enabled at that time. Measure setters also go through registerMeasure, which
 * remembers the DistanceMeasurement last passed for each measure, and the width and height
 * measures resize the object.
 */
package com.bosch.ptmt.thermal.model;

import android.content.Context;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.ObjectSubType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A door, window, energy outlet or breakthrough on a wall. The position is the centre of the
 * object in wall side coordinates of its own side (x from the left end, y from the floor, in mm);
 * a breakthrough in the plan is placed by leftReferenceToWall instead. The subtype (hinge side and
 * opening direction) is kept as seen from the object's own side. Changes made through the setters
 * are recorded in the UndoManager.
 */
public class ObjectModel {
    /**
     * Callers write these public fields directly, without undo registration; wallSide is the side
     * for which getObjectSubTypeForWallSide returns the stored subtype unchanged.
     */
    public WallSideSelection wallSide;
    /**
     * Neither flag is written by toJSON, so both start false on an object read by fromJSON.
     */
    public boolean isHighlighted;
    public boolean isSelected;
    /**
     * Assigning this field directly, like setObjectType, leaves size and subtype as they are; only
     * the constructors derive those from the type.
     */
    public ObjectType objectType;

    /**
     * Every undoable setter calls isUndoRegistrationEnabled on it without a null check, so it must
     * be non-null before any setter runs.
     */
    private final UndoManager undoManager;
    private String identifier;
    /**
     * Not part of the JSON: fromJSON takes it from its caller, and the constructors leave it null.
     */
    private String wallIdentifier;
    private ObjectSubType objectSubType;
    private CGPoint position;
    private CGSize size;
    private float leftReferenceToWall;
    /**
     * Measures as the caller gives them. Only measureWidth and measureHeight feed back into size,
     * and 0 is also what fromJSON reads for an absent key.
     */
    private float measureLeft1, measureLeft2, measureRight1, measureRight2;
    private float measureTop, measureBottom, measureWidth, measureHeight;
    private DistanceMeasurement distanceMeasurement;
    /**
     * Keyed by the UndoEntry measure action ids 6 to 13 and holding the DistanceMeasurement last
     * passed for that measure. The JSON methods never touch it, so after fromJSON the first change
     * of each measure registers a null old measurement.
     */
    private final Map<Integer, DistanceMeasurement> measureMeasurements = new HashMap<>();

    public ObjectModel(CGPoint position, ObjectType objectType, WallSideSelection wallSide, UndoManager undoManager) {
        // The two-argument constructor runs first to assign the identifier, default size and
        // default subtype; the lines after it overwrite the default position and wall side.
        this(undoManager, objectType);
        this.position = new CGPoint(position);
        this.wallSide = wallSide;
    }

    public ObjectModel(UndoManager undoManager, ObjectType objectType) {
        this.undoManager = undoManager;
        this.objectType = objectType;
        // Every new object gets a fresh identifier; fromJSON replaces it with the stored one right
        // after construction.
        identifier = JsonUtils.createIdentifier();
        position = new CGPoint();
        wallSide = WallSideSelection.First;
        // Size and subtype depend on the type, so the type must be assigned before these two
        // calls.
        size = defaultSizeForType(objectType);
        objectSubType = defaultSubTypeForType(objectType);
    }

    /**
     * Returns null when the identifier is missing. Missing measures read as 0 and a missing size
     * as the default size of the type.
     */
    public static ObjectModel fromJSON(JSONObject jsonObject, UndoManager undoManager, int version, String wallIdentifier) {
        if (jsonObject == null) {
            return null;
        }
        try {
            // The type is read before construction because the constructor derives the default
            // size and subtype that the optDouble and optInt calls below use as fallbacks.
            ObjectModel object = new ObjectModel(undoManager, ObjectType.fromValue(jsonObject.optInt("objectType")));
            // getString throws JSONException for an absent key, which jumps to the catch block and
            // discards the partly built object.
            object.identifier = jsonObject.getString("identifier");
            // The wall identifier comes from the caller because toJSON never writes it.
            object.wallIdentifier = wallIdentifier;
            object.objectSubType = ObjectSubType.fromValue(jsonObject.optInt("objectSubType", object.objectSubType.getValue()));
            object.wallSide = WallSideSelection.fromValue(jsonObject.optInt("wallSide", WallSideSelection.First.getValue()));
            // The keys are flat names that contain a dot, not nested objects, and they must stay
            // identical to the ones toJSON writes.
            object.position.x = (float) jsonObject.optDouble("position.x", 0);
            object.position.y = (float) jsonObject.optDouble("position.y", 0);
            // For a window without size keys this keeps the 1200 by 1000 set by the constructor.
            object.size.setWidth(jsonObject.optDouble("size.width", object.size.getWidth()));
            object.size.setHeight(jsonObject.optDouble("size.height", object.size.getHeight()));
            object.leftReferenceToWall = (float) jsonObject.optDouble("leftReferenceToWall", 0);
            object.measureLeft1 = (float) jsonObject.optDouble("measureLeft1", 0);
            object.measureLeft2 = (float) jsonObject.optDouble("measureLeft2", 0);
            object.measureRight1 = (float) jsonObject.optDouble("measureRight1", 0);
            object.measureRight2 = (float) jsonObject.optDouble("measureRight2", 0);
            object.measureTop = (float) jsonObject.optDouble("measureTop", 0);
            object.measureBottom = (float) jsonObject.optDouble("measureBottom", 0);
            object.measureWidth = (float) jsonObject.optDouble("measureWidth", 0);
            object.measureHeight = (float) jsonObject.optDouble("measureHeight", 0);
            return object;
        } catch (JSONException e) {
            Log.e("ObjectModel ", "JSONException ", e);
        }
        return null;
    }

    /**
     * Writes the same keys fromJSON reads; wallIdentifier, the highlight and selection flags and
     * the per-measure DistanceMeasurement map are left out. On a JSONException the error is logged
     * and the object is returned with whatever was put before it.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("identifier", identifier);
            jsonObject.put("objectType", objectType.getValue());
            jsonObject.put("objectSubType", objectSubType.getValue());
            jsonObject.put("wallSide", wallSide.getValue());
            jsonObject.put("position.x", position.x);
            jsonObject.put("position.y", position.y);
            jsonObject.put("size.width", size.getWidth());
            jsonObject.put("size.height", size.getHeight());
            jsonObject.put("leftReferenceToWall", leftReferenceToWall);
            jsonObject.put("measureLeft1", measureLeft1);
            jsonObject.put("measureLeft2", measureLeft2);
            jsonObject.put("measureRight1", measureRight1);
            jsonObject.put("measureRight2", measureRight2);
            jsonObject.put("measureTop", measureTop);
            jsonObject.put("measureBottom", measureBottom);
            jsonObject.put("measureWidth", measureWidth);
            jsonObject.put("measureHeight", measureHeight);
        } catch (JSONException e) {
            Log.e("ObjectModel ", "JSONException ", e);
        }
        return jsonObject;
    }

    /**
     * Width along the wall and height in mm: doors 900 x 2000, windows 1200 x 1000, energy outlets
     * 120 x 120, breakthroughs 900 x 2000.
     */
    public CGSize defaultSizeForType(ObjectType type) {
        switch (type) {
            case Door:
            case Breakthrough:
                return CGSize.Make(900, 2000);
            case Window:
                return CGSize.Make(1200, 1000);
            case Energy:
                return CGSize.Make(120, 120);
            // Any type without a case gets an empty CGSize.
            default:
                return new CGSize();
        }
    }

    /**
     * Used by the constructor, and so also as the fallback fromJSON applies when the objectSubType
     * key is absent; energy outlets get None.
     */
    private static ObjectSubType defaultSubTypeForType(ObjectType type) {
        switch (type) {
            case Door:
            case Window:
                return ObjectSubType.LeftUp;
            case Breakthrough:
                return ObjectSubType.Breakthrough;
            default:
                return ObjectSubType.None;
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getWallIdentifier() {
        return wallIdentifier;
    }

    public void setWallIdentifier(String wallIdentifier) {
        this.wallIdentifier = wallIdentifier;
    }

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType type) {
        // An equal type returns before registering, so an unchanged assignment never adds an undo
        // step.
        if (objectType == type) {
            return;
        }
        // The entry is built before the assignment so it carries the type being replaced; undo
        // then calls setObjectType with it.
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object type", UndoEntry.setObjectType, objectType));
        }
        objectType = type;
    }

    public String getObjectTypeName(Context context) {
        switch (objectType) {
            case Door:
                return context.getString(R.string.door);
            case Window:
                return context.getString(R.string.window);
            case Energy:
                return context.getString(R.string.energy);
            case Breakthrough:
                return context.getString(R.string.breakthrough);
            default:
                // Any type without a case gets an empty name rather than a resource string.
                return "";
        }
    }

    public void setObjectSubType(ObjectSubType subType) {
        if (objectSubType == subType) {
            return;
        }
        // As in setObjectType, the entry is registered before the assignment so it holds the
        // subtype being replaced.
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object subtype", UndoEntry.setObjectSubType, objectSubType));
        }
        objectSubType = subType;
    }

    /**
     * Seen from the other side of the wall, the hinge changes sides and the opening direction
     * turns: LeftUp becomes RightDown, RightUp becomes LeftDown, WingUp becomes WingDown.
     */
    public ObjectSubType getObjectSubTypeForWallSide(WallSideSelection side) {
        // The mapping is symmetric, so mapping a result again gives the stored subtype back. For
        // example, a door stored as LeftUp on the First side returns RightDown when asked for the
        // other side.
        if (side == wallSide) {
            return objectSubType;
        }
        switch (objectSubType) {
            case LeftUp:
                return ObjectSubType.RightDown;
            case RightDown:
                return ObjectSubType.LeftUp;
            case RightUp:
                return ObjectSubType.LeftDown;
            case LeftDown:
                return ObjectSubType.RightUp;
            case WingUp:
                return ObjectSubType.WingDown;
            case WingDown:
                return ObjectSubType.WingUp;
            // None and Breakthrough come back unchanged for either side.
            default:
                return objectSubType;
        }
    }

    /**
     * The icon drawn on the object for the subtype.
     */
    public int getImageForObjectSubType(ObjectSubType subType) {
        switch (subType) {
            case LeftUp:
                return R.drawable.ic_object_left_up;
            case WingUp:
                return R.drawable.ic_object_wing_up;
            case RightUp:
                return R.drawable.ic_object_right_up;
            case LeftDown:
                return R.drawable.ic_object_left_down;
            case WingDown:
                return R.drawable.ic_object_wing_down;
            case RightDown:
                return R.drawable.ic_object_right_down;
            // Every subtype outside the six directional ones, None and Breakthrough included, gets
            // the breakthrough icon.
            default:
                return R.drawable.ic_breakthrough;
        }
    }

    public CGPoint getPosition() {
        // This is the held point itself, so changing it through the result moves the object
        // without an undo entry.
        return position;
    }

    public void setPosition(CGPoint point) {
        setPosition(point.x, point.y);
    }

    public void setPosition(float x, float y) {
        // The comparison is exact on floats, so a move to the same coordinates registers nothing.
        if (position.x == x && position.y == y) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            // position.set below changes the held point in place, so the entry is given
            // position.copy() rather than position, which would show the new coordinates at undo
            // time.
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move object", UndoEntry.setPosition, position.copy()));
        }
        position.set(x, y);
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    public CGSize getSize() {
        // Returns the held size; setMeasureWidth and setMeasureHeight also write into it without a
        // size undo entry.
        return size;
    }

    /**
     * Public entry for callers; UndoEntry calls the private CGSize overload to restore an older
     * size.
     */
    public void setSize(int width, int height) {
        setSize(CGSize.Make(width, height));
    }

    private void setSize(CGSize newSize) {
        if (size.getWidth() == newSize.getWidth() && size.getHeight() == newSize.getHeight()) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            // size.set below overwrites the held size in place, so the entry needs size.copy() to
            // keep the old width and height.
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object size", UndoEntry.setSize, size.copy()));
        }
        size.set(newSize);
    }

    public double getWidth() {
        return size.getWidth();
    }

    public double getHeight() {
        return size.getHeight();
    }

    public float getLeftReferenceToWall() {
        return leftReferenceToWall;
    }

    public void setLeftReferenceToWall(float value) {
        if (leftReferenceToWall == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            // The float is boxed into data[0] as a Float, which execute casts back.
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move breakthrough", UndoEntry.setLeftReferenceToWall, leftReferenceToWall));
        }
        leftReferenceToWall = value;
    }

    /**
     * True when the point lies in the object's rectangle around its position, widened by the
     * tolerance on each side.
     */
    public boolean hitTest(CGPoint point, float tolerance) {
        // The rectangle is centred on position and its bounds are inclusive. Example: a window at
        // (2000, 1500) sized 1200 by 1000 with tolerance 50 covers x from 1350 to 2650 and y from
        // 950 to 2050, so (2600, 1000) hits and (2700, 1000) does not.
        return Math.abs(point.x - position.x) <= size.getWidth() / 2 + tolerance
                && Math.abs(point.y - position.y) <= size.getHeight() / 2 + tolerance;
    }

    public float getMeasureLeft1() {
        return measureLeft1;
    }

    public float getMeasureLeft2() {
        return measureLeft2;
    }

    public float getMeasureRight1() {
        return measureRight1;
    }

    public float getMeasureRight2() {
        return measureRight2;
    }

    public float getMeasureTop() {
        return measureTop;
    }

    public float getMeasureBottom() {
        return measureBottom;
    }

    public float getMeasureWidth() {
        return measureWidth;
    }

    public float getMeasureHeight() {
        return measureHeight;
    }

    public void setMeasureLeft1(float value, DistanceMeasurement editMode) {
        // registerMeasure runs before the assignment so it records the value and
        // DistanceMeasurement being replaced; all eight measure setters keep this order.
        if (measureLeft1 != value) {
            registerMeasure(UndoEntry.setMeasureLeft1, "_LEFT1", measureLeft1, value, editMode);
            measureLeft1 = value;
            distanceMeasurement = editMode;
        }
    }

    public void setMeasureLeft2(float value, DistanceMeasurement editMode) {
        if (measureLeft2 != value) {
            registerMeasure(UndoEntry.setMeasureLeft2, "_LEFT2", measureLeft2, value, editMode);
            measureLeft2 = value;
            distanceMeasurement = editMode;
        }
    }

    public void setMeasureRight1(float value, DistanceMeasurement editMode) {
        if (measureRight1 != value) {
            registerMeasure(UndoEntry.setMeasureRight1, "_RIGHT1", measureRight1, value, editMode);
            measureRight1 = value;
            distanceMeasurement = editMode;
        }
    }

    public void setMeasureRight2(float value, DistanceMeasurement editMode) {
        if (measureRight2 != value) {
            registerMeasure(UndoEntry.setMeasureRight2, "_RIGHT2", measureRight2, value, editMode);
            measureRight2 = value;
            distanceMeasurement = editMode;
        }
    }

    public void setMeasureTop(float value, DistanceMeasurement editMode) {
        if (measureTop != value) {
            registerMeasure(UndoEntry.setMeasureTop, "_TOP", measureTop, value, editMode);
            measureTop = value;
            distanceMeasurement = editMode;
        }
    }

    public void setMeasureBottom(float value, DistanceMeasurement editMode) {
        if (measureBottom != value) {
            registerMeasure(UndoEntry.setMeasureBottom, "_BOTTOM", measureBottom, value, editMode);
            measureBottom = value;
            distanceMeasurement = editMode;
        }
    }

    /**
     * A measured width sets the object's width; 0 or less falls back to the default width.
     */
    public void setMeasureWidth(float value, DistanceMeasurement editMode) {
        if (measureWidth != value) {
            registerMeasure(UndoEntry.setMeasureWidth, "_WIDTH", measureWidth, value, editMode);
            measureWidth = value;
            distanceMeasurement = editMode;
            // The width changes without a setSize undo entry; undo restores it by calling this
            // setter with the old measure. Example for a window: measuring 950 sets the width to
            // 950. Undoing to the old measure 0 sets the width back to the default 1200, not to a
            // width set earlier through setSize.
            size.setWidth(value > 0f ? value : defaultSizeForType(objectType).getWidth());
        }
    }

    /**
     * A measured height sets the object's height; 0 or less falls back to the default height.
     */
    public void setMeasureHeight(float value, DistanceMeasurement editMode) {
        if (measureHeight != value) {
            registerMeasure(UndoEntry.setMeasureHeight, "_HEIGHT", measureHeight, value, editMode);
            measureHeight = value;
            distanceMeasurement = editMode;
            // Works like the width: a value of 0 or less takes the default height, so undoing a
            // door to 0 gives 2000.
            size.setHeight(value > 0f ? value : defaultSizeForType(objectType).getHeight());
        }
    }

    /**
     * Registers the old value with the old measurement, and hands the measurement reference to the
     * measurement manager under an id per object and measure.
     */
    private void registerMeasure(int action, String suffix, float oldValue, float newValue, DistanceMeasurement editMode) {
        // Looked up before the put below, so this is the measurement from the previous change of
        // the same measure, or null on the first change.
        DistanceMeasurement oldMeasurement = measureMeasurements.get(action);
        if (undoManager.isUndoRegistrationEnabled()) {
            // data[0] is oldValue boxed as a Float and data[1] is the old measurement, matching
            // the casts in execute.
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object measure", action, oldValue, oldMeasurement));
            // The id is the object identifier followed by the suffix, for example _WIDTH, so each
            // measure of each object gets its own id.
            undoManager.undoMeasurementValue(editMode, oldMeasurement, newValue, oldValue, identifier + suffix);
        }
        // The map is updated even when registration is disabled, so the next change still sees
        // this measurement as the old one.
        measureMeasurements.put(action, editMode);
    }

    /**
     * data[0] is the old value; for measures data[1] is the old DistanceMeasurement.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        /**
         * The measure ids also serve as the keys of measureMeasurements.
         */
        static final int setPosition = 1, setSize = 2, setLeftReferenceToWall = 3, setObjectType = 4,
                setObjectSubType = 5, setMeasureLeft1 = 6, setMeasureLeft2 = 7, setMeasureRight1 = 8,
                setMeasureRight2 = 9, setMeasureTop = 10, setMeasureBottom = 11, setMeasureWidth = 12,
                setMeasureHeight = 13;
        private final ObjectModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        UndoEntry(ObjectModel target, String actionName, int action, Object... data) {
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
            // Each case calls the matching setter with the old value, so that setter's
            // unchanged-value check applies and, if registration is enabled, it registers the
            // value it replaces. An unknown action does nothing.
            switch (action) {
                case setPosition:
                    // The CGPoint overload passes x and y on to position.set, so data[0] itself
                    // never becomes the held position.
                    target.setPosition((CGPoint) data[0]);
                    break;
                case setSize:
                    target.setSize((CGSize) data[0]);
                    break;
                case setLeftReferenceToWall:
                    target.setLeftReferenceToWall((Float) data[0]);
                    break;
                case setObjectType:
                    target.setObjectType((ObjectType) data[0]);
                    break;
                case setObjectSubType:
                    target.setObjectSubType((ObjectSubType) data[0]);
                    break;
                case setMeasureLeft1:
                    target.setMeasureLeft1((Float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureLeft2:
                    target.setMeasureLeft2((Float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureRight1:
                    target.setMeasureRight1((Float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureRight2:
                    target.setMeasureRight2((Float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureTop:
                    target.setMeasureTop((Float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureBottom:
                    target.setMeasureBottom((Float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureWidth:
                    target.setMeasureWidth((Float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureHeight:
                    target.setMeasureHeight((Float) data[0], (DistanceMeasurement) data[1]);
                    break;
            }
        }
    }
}
