/*
 * Models a crosshair marker on an image: position, note type, optional text, an attached image
 * file, a thermal measurement and dates. Position and measurement changes register undo entries
 * holding the old value, and undoing replays them through the same setters. An attached image is
 * moved into a UUID-named file in imagesFolder. That file is deleted when replaced, on a failed
 * copy, or at finalization if the delete flag is set. toJSON and fromJSON carry the fields across,
 * with the note type stored as its ordinal.
 */
package com.bosch.ptmt.thermal.model.crosshair;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.ui.formatter.ImageFormatter;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossHairModel implements UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification{

    /**
     * Mutated in place by setPosition, so any holder of this reference sees moves.
     */
    public CGPoint position;
    private String identifier;
    private CrossHairType noteType;
    private String text;
    private String pathToGISPicture;
    private boolean deleteFlag;
    private File imagesFolder;
    /**
     * Name of this model's own image file inside imagesFolder; null or empty means no file, and
     * getImageFile fills it on demand.
     */
    private String imageIdentifier;
    private UndoManager undoManager;
    private ThermoMeasurement mThermoMeasurement;
    private Date undoDate;
    private Date _measurementDate;
    private Date creationDate;

    public CrossHairType getNoteType() {
        return noteType;
    }

    public CGPoint getPosition() {
        return position;
    }

    public CrossHairModel(CGPoint point, CrossHairType type, File imagesFolder, UndoManager undoManager) {
        this.position = new CGPoint(point);
        this.undoManager = undoManager;

        this.noteType = type;
        this.imagesFolder = imagesFolder;
        this.identifier = JsonUtils.createIdentifier();
    }

    /**
     * Used only by fromJSON, which overwrites the generated identifier with the stored one.
     */
    private CrossHairModel(UndoManager undoManager) {
        this.identifier = JsonUtils.createIdentifier();
        this.position = new CGPoint();
        this.undoManager = undoManager;
    }

    public void setPathToGISPicture(String image) {
        pathToGISPicture = image;
    }

    public String getPathToGISPicture()
    {
        return pathToGISPicture;
    }

    public void displayImage(ImageView imageView) {
        ImageFormatter.displayImage(getPathToGISPicture(),imageIdentifier, imageView);
    }

    public String getIdentifier() {
        return identifier;
    }
    public File getImagesFolder() {
        return imagesFolder;
    }

    public String getText() {
        return text;
    }

    /**
     * Compares squared distances to avoid a square root: at (0, 0), a touch at (3, 4) with radius
     * 5 gives 25 <= 25 and hits, while radius 4.9 gives 24.01 and misses.
     */
    public boolean hitTest(CGPoint touchPoint, float radius) {
        float length = (position.x - touchPoint.x) * (position.x - touchPoint.x) + (position.y - touchPoint.y) * (position.y - touchPoint.y);
        if (length <= radius * radius) {
            return true;
        }
        return false;
    }

    public void setDeleteFlag(boolean flag) {
        deleteFlag = flag;
    }

    /**
     * Moves the named file from imagesFolder into a new file there. The old image is deleted and
     * its identifier cleared, then getImageFile picks a new UUID name, the bytes are copied and
     * the source is deleted. An empty name or a missing source leaves the current image as it was.
     */
    public void setImage(String image) {
        if (TextUtils.isEmpty(image)) return;
        File source = new File(imagesFolder, image);
        // A missing source changes nothing.
        if (!source.exists()) return;
        deleteImageFile();
        File dest = getImageFile();

        InputStream is = null;
        OutputStream os = null;
        try {
            if (dest.exists()) {
                FileUtils.deleteQuietly(dest);
            }

            // A source that has gone missing since the check above returns early.
            if (!source.exists()) {
                return;
            }
            is = new FileInputStream(source);

            os = new FileOutputStream(dest);
            IOUtils.copy(is, os);
            BitmapUtils.deleteImageFiles(source);
        } catch (IOException e) {
            // A failed copy removes the partly written destination and clears the identifier.
            android.util.Log.e("CrossHairModel ", "IOException ", e);
            deleteImageFile();
        }
        finally
        {
            // On the early return both streams are null, so is.close throws NullPointerException,
            // which is caught and logged.
            try {
                is.close();
                os.close();
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
            } catch (NullPointerException exception) {
                android.util.Log.e("CrossHairModel ", "NullPointerException ", exception);
            } catch (Exception e) {
                android.util.Log.e("CrossHairModel ", "Exception ", e);
            }
        }
    }

    public void setImagesFolder(File imagesFolder) {
        this.imagesFolder = imagesFolder;
    }

    public void setPosition(CGPoint cgPoint) {
        setPosition(cgPoint.x, cgPoint.y);
    }

    public void setPosition(float x, float y) {
        // Equal coordinates return early, so no undo entry is made.
        if (position.x == x && position.y == y) return;

        if (undoManager.isUndoRegistrationEnabled()) {

            // The entry gets position.copy() rather than position, since position.set below
            // changes that object in place.
            UndoEntry undoEntry = new UndoEntry(this, "Move crosshair position", UndoEntry.setPosition, position.copy());
            undoManager.prepareWithInvocationTarget(undoEntry);
        }
        position.set(x, y);
    }

    public void setText(String text) {
        if (TextUtils.equals(this.text, text)) {
            return;
        }

        // Text is kept only for Text-type crosshairs; other types ignore the call.
        if (noteType == CrossHairType.Text) {
            this.text = text;
        }
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Runs from finalize; the image file is deleted only after setDeleteFlag(true).
     */
    private void close() {

        if (deleteFlag) {
            deleteImageFile();
        }
    }

    /**
     * Clears imageIdentifier even when nothing was deleted, so the next getImageFile picks a fresh
     * name.
     */
    private void deleteImageFile() {
        if (imagesFolder != null && !TextUtils.isEmpty(imageIdentifier))
            BitmapUtils.deleteImageFiles(getImageFile());

        imageIdentifier = null;
    }

    private String getImageIdentifier() {
        return imageIdentifier;
    }

    /**
     * An uppercase UUID name is made on first use; the empty string fromJSON can store counts as
     * unset here.
     */
    private File getImageFile() {
        if (TextUtils.isEmpty(imageIdentifier))
            imageIdentifier = UUID.randomUUID().toString().toUpperCase(Locale.US);
        return new File(imagesFolder, getImageIdentifier());
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Only the will-close notification goes through this; setPosition and setThermoMeasurement use
     * the field directly.
     */
    private UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    public ThermoMeasurement getThermoMeasurement()
    {
        return mThermoMeasurement;
    }

    public void setThermoMeasurement(ThermoMeasurement measurement) {
        // Same identity check and undo pattern as setPosition; the saved previous measurement may
        // be null.
        if (mThermoMeasurement == measurement) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled())
        {
            UndoEntry entry = new UndoEntry(this, "set thermo measurement", UndoEntry.setMeasurement, mThermoMeasurement);
            undoManager.prepareWithInvocationTarget(entry);
        }
        mThermoMeasurement = measurement;

    }

    public Date getMeasurementDate()
    {
        return _measurementDate;
    }

    public void setMeasurementDate(Date date) {
        _measurementDate = date;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("identifier", identifier);
            jsonObject.put("noteType", noteType.ordinal());
            jsonObject.put("text", text);
            jsonObject.put("position.x", position.x);
            jsonObject.put("position.y", position.y);
            jsonObject.put("creationDate",  JsonUtils.dateToRfc3339(creationDate));
            // fromJSON never reads this key back, so a loaded model keeps imagesFolder null until
            // setImagesFolder is called.
            jsonObject.put("imagesFolder", imagesFolder);
            jsonObject.put("pathToGISPicture", getPathToGISPicture());
            if (mThermoMeasurement != null) {
                jsonObject.put("thermoMeasurement", mThermoMeasurement.toJSON());
            }
            jsonObject.put("imageIdentifier", imageIdentifier);

        } catch (JSONException e) {
            android.util.Log.e("CrossHairModel ", "JSONException ", e);
        }
        return jsonObject;
    }

    public static CrossHairModel fromJSON(JSONObject jsonObject, UndoManager _undoManager, int schemaVersion) {
        CrossHairModel crossHairModel = null;
        if (jsonObject == null) {
            return null;
        }
        try {
            crossHairModel = new CrossHairModel(_undoManager);
            // getString throws on a missing identifier, and the catch below then returns null for
            // the whole model.
            crossHairModel.identifier = jsonObject.getString("identifier");
            // An unknown ordinal falls back to None through fromOrdinal.
            crossHairModel.noteType = CrossHairType.fromOrdinal(jsonObject.optInt("noteType", CrossHairType.None.ordinal()));
            crossHairModel.text = jsonObject.optString("text", null);
            // optDouble keeps the fraction written by toJSON.
            crossHairModel.position.x = (float) jsonObject.optDouble("position.x", 0);
            crossHairModel.position.y = (float) jsonObject.optDouble("position.y", 0);
            crossHairModel.creationDate = JsonUtils.dateFromRfc3339(jsonObject.optString("creationDate"));
            JSONObject thermoMeasurementJsonObject = jsonObject.optJSONObject("thermoMeasurement");
            if (thermoMeasurementJsonObject != null) {
                crossHairModel.mThermoMeasurement = ThermoMeasurement.fromJSON(thermoMeasurementJsonObject);
            }

            crossHairModel.pathToGISPicture = jsonObject.optString("pathToGISPicture", null);

            // With no default given, optString yields an empty string when the key is absent,
            // which the image methods treat as no image.
            crossHairModel.imageIdentifier = jsonObject.optString("imageIdentifier");


        } catch (JSONException e) {
            android.util.Log.e("CrossHairModel ", "JSONException ", e);
            return null;
        }

        return crossHairModel;
    }

    @Override
    public void undoManagerWillCloseUndoGroupNotification() {
        // As in WallViewPointModel, the old undo date is recorded and the current time stored.
        UndoManager undoManager = getUndoManager();
        if (undoManager.isUndoRegistrationEnabled()) {
            UndoEntry undoEntry = new UndoEntry(this, "Set Undo date", UndoEntry.setUndoDate, undoDate);
            undoManager.registerUndoWithTarget(undoEntry);
            undoDate = new Date();
        }
    }

    @Override
    public void undoStackChangedNotification() {

    }

    /**
     * Maps an action code and its saved argument back to a setter call; only the position and
     * measurement codes are dispatched.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {

        static final int setPosition = 1;
        static final int setMeasurement = 2;
        static final int setUndoDate = 3;

        private final int action;
        private final String actionName;
        private final CrossHairModel target;
        private final Object[] data;

        UndoEntry(CrossHairModel target, String actionName, int action, Object... data) {
            this.action = action;
            this.actionName = actionName;
            this.target = target;
            this.data = data;
        }

        public void execute() {
            switch (action) {
                case setPosition:
                  target.setPosition((CGPoint)data[0]);
                  break;
                case setMeasurement:
                    target.setThermoMeasurement((ThermoMeasurement)data[0]);
                    break;
                default:
                    break;
            }
        }

        public String getActionName() {
            return actionName;
        }
    }
}
