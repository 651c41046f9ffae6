/*
 * Holds one object placed on a plan, such as a staircase, and reads and writes it as JSON. Its
 * state is a position, a rotation, a measured width and length, a stage count and a size derived
 * from the measures. Each setter skips unchanged values and, when registration is enabled, records
 * an UndoEntry with the old value on the shared UndoManager before writing the field. Undoing
 * replays that entry through the same setter. Width, length and direction also pass the edit-mode
 * DistanceMeasurement of their previous change, which is kept per action in measureMeasurements.
 * hitTest maps a view point into the object's rotated frame and tests it against the size
 * rectangle.
 */
package com.bosch.ptmt.thermal.model;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.ptmt.thermal.enums.PlanObjectType;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class PlanObjectModel {
    private UndoManager undoManager;
    /**
     * Fallback size chosen by init() from the object type; it is used whenever the measured width
     * or length is not positive.
     */
    private CGSize defaultSize;
    CGPoint position;
    private String identifier;
    private PlanObjectType planObjectType;
    private CGSize size;
    /**
     * direction is in degrees (see hitTest); measureLength feeds the size height and measureWidth
     * feeds the size width.
     */
    private float direction, measureLength, measureWidth;
    private int stages;
    /**
     * matrix and rect are scratch objects reused by hitTest and getStaircaseToPreview instead of
     * being allocated on each call.
     */
    private Matrix matrix;
    private RectF rect;
    /**
     * Keyed by the UndoEntry action codes; each value is the edit mode passed with the latest
     * change of that action and may be absent.
     */
    private final HashMap<Integer, DistanceMeasurement> measureMeasurements = new HashMap<>();

    /**
     * Reads objectType first because init() switches on it to set defaultSize and the default
     * stages, and the stages key then overrides that default. getInt and getString throw
     * JSONException when objectType or identifier is missing, while optDouble returns NaN for an
     * absent key.
     */
    private PlanObjectModel(JSONObject jsonObject, UndoManager undoManager, int version) throws JSONException {
        planObjectType = PlanObjectType.fromValue(jsonObject.getInt("objectType"));
        init();
        this.undoManager = undoManager;
        identifier = jsonObject.getString("identifier");
        position = new CGPoint();
        position.x = (float) jsonObject.optDouble("position.x");
        position.y = (float) jsonObject.optDouble("position.y");

        measureWidth = (float) jsonObject.optDouble("measureWidth");
        measureLength = (float) jsonObject.optDouble("measureLength");

        direction = (float) jsonObject.optDouble("direction");
        stages = jsonObject.optInt("stages", 12);

        size = new CGSize();
        // A NaN or non-positive measure fails the > 0 test, so the default size is used instead; a
        // stairs object with no stored measures gets 800 x 1800.
        size.setWidth((measureWidth > 0f) ? measureWidth : defaultSize.getWidth());
        size.setHeight((measureLength > 0f) ? measureLength : defaultSize.getHeight());
    }

    /**
     * Measures start at zero, so size is taken from defaultSize of the type; the identifier is
     * newly generated.
     */
    public PlanObjectModel(CGPoint position, PlanObjectType planObjectType, UndoManager undoManager) {
        this.planObjectType = planObjectType;
        this.position = position;
        this.undoManager = undoManager;
        identifier = JsonUtils.createIdentifier();
        direction = 0f;

        // init() must run after planObjectType is assigned and before size is built, since it
        // switches on the type and fills defaultSize.
        init();

        this.size = new CGSize();
        size.setWidth((measureWidth > 0f) ? measureWidth : defaultSize.getWidth());
        size.setHeight((measureLength > 0f) ? measureLength : defaultSize.getHeight());
    }

    /**
     * Returns null instead of throwing when a required key is missing or cannot be converted, so
     * callers must check the result.
     */
    public static PlanObjectModel fromJSON(JSONObject jsonObject, UndoManager ptmUndoManager, int version) {
        PlanObjectModel staircaseModel = null;

        try {
            staircaseModel = new PlanObjectModel(jsonObject, ptmUndoManager, version);
        } catch (JSONException e) {
            Log.e("PlanObjectModel ", "JSONException ", e);
        }

        return staircaseModel;
    }

    public CGSize getDefaultSize() {
        return defaultSize;
    }

    public float getDirection() {
        return direction;
    }

    public String getIdentifier() {
        return identifier;
    }

    public float getMeasureLength() {
        return measureLength;
    }

    public float getMeasureWidth() {
        return measureWidth;
    }

    public PlanObjectType getPlanObjectType() {
        return planObjectType;
    }

    public CGPoint getPosition() {
        return position;
    }

    public CGSize getSize() {
        return size;
    }

    public int getStages() {
        return stages;
    }

    /**
     * Tests the point in object-local coordinates. The box is centred on the origin and grown by
     * handOffset, half on each side: for size 800 x 1800 and handOffset 40 it spans x from -420 to
     * 420 and y from -920 to 920.
     */
    public boolean hitTest(CGPoint viewLocation, float handOffset) {
        if (matrix == null)
            matrix = new Matrix();
        else
            matrix.reset();

        // toDegrees(-direction * PI / 180) reduces to -direction, so a direction of 90 rotates the
        // point by -90 degrees.
        matrix.setRotate((float) Math.toDegrees(-direction * Math.PI / 180));
        // preTranslate makes the shift by minus position apply before the rotation, so the
        // rotation turns around the object's position.
        matrix.preTranslate(-position.x, -position.y);

        float[] points = new float[]{viewLocation.x, viewLocation.y};
        matrix.mapPoints(points);

        double height = size.getHeight() + handOffset;
        double width = size.getWidth() + handOffset;

        if (rect == null)
            rect = new RectF();

        MathUtils.CGRectMake(rect, -width / 2.0, -height / 2.0, width, height);

        return rect.contains(points[0], points[1]);
    }

    public void setDirection(float direction, DistanceMeasurement editMode) {
        // Equal values return before any undo registration, so no empty undo steps are recorded.
        if (this.direction == direction)
            return;

        if (undoManager.isUndoRegistrationEnabled()) {
            // The undo entry stores the old direction and the edit mode of the previous direction
            // change. undoMeasurementValue receives the new and previous edit modes and the new
            // and old values, under an identifier with a _STAIRCASE_ROTATION suffix.
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object direction",
                    UndoEntry.setDirection, this.direction, measureMeasurements.get(UndoEntry.setDirection)));

            String identifier = getIdentifier() + "_STAIRCASE_ROTATION";
            undoManager.undoMeasurementValue(editMode, this.measureMeasurements.get(UndoEntry.setDirection), direction, this.direction, identifier);
        }

        // measureMeasurements holds the edit mode of the latest change per action. The next undo
        // entry of that action stores it as the value to restore.
        this.direction = direction;
        measureMeasurements.put(UndoEntry.setDirection, editMode);
    }

    /**
     * Works like setDirection, but for the length, and also sets the size height. A value of zero
     * or less shows the default height, while measureLength keeps the value given.
     */
    public void setMeasureLength(float measureLength, DistanceMeasurement editMode) {
        if (this.measureLength == measureLength)
            return;

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object height",
                    UndoEntry.setMeasureLength, this.measureLength, measureMeasurements.get(UndoEntry.setMeasureLength)));

            String identifier = getIdentifier() + "_STAIRCASE_HEIGHT";
            undoManager.undoMeasurementValue(editMode, this.measureMeasurements.get(UndoEntry.setMeasureLength), measureLength, this.measureLength, identifier);
        }

        this.measureLength = measureLength;
        measureMeasurements.put(UndoEntry.setMeasureLength, editMode);
        size.setHeight((measureLength > 0f) ? measureLength : defaultSize.getHeight());
    }

    /**
     * Same pattern as setMeasureLength, applied to the width and to the size width, with a
     * _STAIRCASE_WIDTH identifier suffix.
     */
    public void setMeasureWidth(float measureWidth, DistanceMeasurement editMode) {
        if (this.measureWidth == measureWidth)
            return;

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object width",
                    UndoEntry.setMeasureWidth, this.measureWidth, measureMeasurements.get(UndoEntry.setMeasureWidth)));

            String identifier = getIdentifier() + "_STAIRCASE_WIDTH";
            undoManager.undoMeasurementValue(editMode, this.measureMeasurements.get(UndoEntry.setMeasureWidth), measureWidth, this.measureWidth, identifier);
        }

        this.measureWidth = measureWidth;
        measureMeasurements.put(UndoEntry.setMeasureWidth, editMode);
        size.setWidth((measureWidth > 0f) ? measureWidth : defaultSize.getWidth());
    }

    /**
     * Used by UndoEntry to restore a stored position.
     */
    private void setPosition(CGPoint staircasePosition) {
        setPosition(staircasePosition.x, staircasePosition.y);
    }

    public void setPosition(float x, float y) {
        if (position.x == x && position.y == y)
            return;

        // No edit mode is involved here; the entry holds position.copy() taken before the change.
        if (undoManager.isUndoRegistrationEnabled())
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move staircase position",
                    UndoEntry.setPosition, position.copy()));

        position.set(x, y);
    }

    public void setStages(int stages) {
        // Counts below 1 are ignored, as are unchanged values.
        if (this.stages == stages || stages < 1)
            return;

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object stages",
                    UndoEntry.setStages, this.stages));
        }

        this.stages = stages;
    }

    /**
     * Keys are flat strings such as position.x rather than nested objects, matching what the JSON
     * constructor reads. Measures are written only when positive, so an unset measure reloads as
     * absent and the default size applies again.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("identifier", identifier);
            jsonObject.put("objectType", planObjectType.getValue());

            if (measureWidth > 0f)
                jsonObject.put("measureWidth", measureWidth);

            if (measureLength > 0f)
                jsonObject.put("measureLength", measureLength);

            jsonObject.put("position.x", position.x);
            jsonObject.put("position.y", position.y);
            jsonObject.put("direction", direction);
            jsonObject.put("stages", stages);
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            Log.e("PlanObjectModel ", "JSONException ", e);
        }

        return jsonObject;
    }

    /**
     * Stairs get an 800 x 1800 default and 12 stages; every other type gets a new CGSize and one
     * stage.
     */
    private void init() {
        switch (planObjectType) {
            case Stairs:
                defaultSize = CGSize.Make(800, 1800);
                stages = 12;
                break;

            default:
                defaultSize = new CGSize();
                stages = 1;
                break;
        }
    }

    public void getStaircaseToPreview(Path path) {
        double result_width = size.getWidth() + 3.0;
        double result_height = size.getHeight() + 3.0;

        if (rect == null)
            rect = new RectF();

        MathUtils.CGRectMake(rect, -result_width / 2, -result_height / 2, result_width, result_height);

        path.moveTo(position.x - rect.width(), position.y - rect.height());
        path.moveTo(position.x + rect.width(), position.y + rect.height());
    }

    /**
     * Moves without adding an undo entry; registration is enabled again after the move, whatever
     * its state was before.
     */
    public void moveWithoutUndoRegistration(float x, float y) {
        undoManager.disableUndoRegistration();
        setPosition(x, y);
        undoManager.enableUndoRegistration();
    }

    /**
     * Brackets the single move between beginUndoGrouping and endUndoGrouping.
     */
    public void moveWithUndoGrouping(float x, float y) {
        undoManager.beginUndoGrouping();
        setPosition(x, y);
        undoManager.endUndoGrouping();
    }

    /**
     * One reversible change: action selects the setter and data holds its arguments. data[0] is
     * the old value; for measures and direction, data[1] is the previous edit mode, which is null
     * when none was stored. execute calls the setter, which in turn registers an entry for the
     * value it replaces when registration is enabled.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        static final int setPosition = 1;
        static final int setMeasureWidth = 2;
        static final int setMeasureLength = 3;
        static final int setDirection = 4;
        static final int setStages = 5;
        private final Object[] data;
        private final int action;
        private final String actionName;
        private final PlanObjectModel target;

        UndoEntry(PlanObjectModel target, String actionName, int action, Object... data) {
            this.action = action;
            this.actionName = actionName;
            this.target = target;
            this.data = data;
        }

        public void execute() {
            switch (action) {
                case setPosition:
                    target.setPosition((CGPoint) data[0]);
                    break;

                case setMeasureWidth:
                    // data[0] was autoboxed from a float at registration, so the Float cast
                    // matches.
                    target.setMeasureWidth((Float) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setMeasureLength:
                    target.setMeasureLength((Float) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setDirection:
                    target.setDirection((Float) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setStages:
                    target.setStages((Integer) data[0]);
                    break;
            }
        }

        public String getActionName() {
            return actionName;
        }
    }
}
