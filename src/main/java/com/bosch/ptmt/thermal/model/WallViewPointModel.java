/*
 * Holds a point's reference position relative to a wall edge, with undo support and JSON
 * round-tripping. Position changes go through setReferencePositionToEdge. That setter records an
 * undo entry holding the old point inside an undo group, and undoing calls the same setter with
 * that point. The model also answers the undo manager's group-closing notification by recording
 * the previous undo date and stamping the current time. toJSON and fromJSON share the same two
 * keys, and missing values load as 0.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WallViewPointModel implements UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification

{

    /**
     * Set to (0, 0) by the constructor, so the setter's equals call has an object to call on from
     * the start.
     */
    private CGPoint referencePositionToEdge;

    private UndoManager undoManager;

    private boolean selected;

    private Date undoDate;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {

        this.selected = selected;
    }

    /**
     * The new date is stored only when it differs by reference and undo registration is on, and
     * the old date is recorded first.
     */
    public void setUndoDate(Date undoDate) {
        UndoManager undoManager = getUndoManager();
        if (this.undoDate != undoDate && undoManager.isUndoRegistrationEnabled()) {
            UndoEntry undoEntry = new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, this.undoDate);
            undoManager.registerUndoWithTarget(undoEntry);
            this.undoDate = undoDate;
        }
    }

    public Date getUndoDate() {
        return undoDate;
    }

    /**
     * Creates a manager lazily and registers this model for both notifications; a manager given to
     * the constructor or setUndoManager is used as given, without that registration.
     */
    private UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    public CGPoint getReferencePositionToEdge()
    {
        return referencePositionToEdge;
    }

    public void setReferencePositionToEdge(CGPoint cgPoint) {

        // Equal points return before any group opens, so a no-op set leaves the undo stack
        // untouched.
        if (referencePositionToEdge.equals(cgPoint)) {
            return;
        }

        UndoManager undoManager = getUndoManager();
        // The undo entry and the assignment below are bracketed in one group, opened here and
        // closed after the assignment.
        undoManager.beginUndoGrouping();

        if (undoManager.isUndoRegistrationEnabled())
        {
            // The entry keeps the old point; running it calls this setter with that point, which
            // restores it and, while registration is on, records the inverse step.
            UndoEntry entry = new UndoEntry(this, "Set ReferencePositionToEdge", UndoEntry.setReferencePositionToEdge, referencePositionToEdge);
            undoManager.prepareWithInvocationTarget(entry);
        }

        referencePositionToEdge = cgPoint;
        undoManager.endUndoGrouping();
    }

    public WallViewPointModel(UndoManager undoManager)
    {
        this.undoManager = undoManager;
        referencePositionToEdge = new CGPoint(0, 0);
    }

    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    public float x() {
        return referencePositionToEdge.x;
    }

    public float y() {
        return referencePositionToEdge.y;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MMWallViewPointModelPositionX", referencePositionToEdge.x);
            jsonObject.put("MMWallViewPointModelPositionY", referencePositionToEdge.y);

        } catch (JSONException e) {
            android.util.Log.e("WallViewPointModel ", "JSONException ", e);
        }
        return jsonObject;
    }

    public static WallViewPointModel fromJSON(JSONObject jsonObject, UndoManager _undoManager) {
        WallViewPointModel wallViewPointModel;
        if (jsonObject == null) {
            return null;
        } else {
            wallViewPointModel = new WallViewPointModel(_undoManager);
            // Replaces the (0, 0) point from the constructor; absent keys read as 0, so an empty
            // object loads as (0, 0).
            wallViewPointModel.referencePositionToEdge = new CGPoint();
            wallViewPointModel.referencePositionToEdge.x = (float) jsonObject.optDouble("MMWallViewPointModelPositionX", 0);
            wallViewPointModel.referencePositionToEdge.y = (float) jsonObject.optDouble("MMWallViewPointModelPositionY", 0);
        }
        return wallViewPointModel;
    }

    @Override
    public void undoManagerWillCloseUndoGroupNotification() {
        UndoManager undoManager = getUndoManager();

        if (undoManager.isUndoRegistrationEnabled()) {
            UndoEntry undoEntry = new UndoEntry(this, "Set Undo date", UndoEntry.setUndoDate, this.undoDate);
            undoManager.registerUndoWithTarget(undoEntry);
            undoDate = new Date();
        }
    }

    @Override
    public void undoStackChangedNotification() {

    }

    /**
     * Pairs an action code with the model and the saved argument; execute dispatches only the
     * reference-position code.
     */
    private class UndoEntry implements UndoManager.IUndoEntry{

        static final int setReferencePositionToEdge = 1;
        static final int setUndoDate = 2;

        private final int action;
        private final String actionName;
        private final Object[] data;
        private final WallViewPointModel target;

        UndoEntry(WallViewPointModel target, String actionName, int action, Object... data)
        {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            switch (action) {
                case setReferencePositionToEdge:
                    target.setReferencePositionToEdge((CGPoint) data[0]);
                    break;
                default:
                    break;
            }
        }
        @Override
        public String getActionName() {
            return this.actionName;
        }
    }
}
