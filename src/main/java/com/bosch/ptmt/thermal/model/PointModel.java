/*
 * Models a corner point of a plan: a position, a generated or loaded identifier, UI state flags
 * and the walls attached to it. Walls register by identifier and also become listeners of the
 * point. Moving the point through setPosition records an undo entry when registration is enabled
 * and, unless told not to, notifies each attached wall. The flags are cleared when the last wall
 * detaches. JSON holds only the identifier and the position, and version 0 files are scaled on
 * load.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PointModel implements Serializable {
    private static final long serialVersionUID = 241034200422969838L;
    private final UndoManager undoManager;
    private final ArrayList<OnPointChangeListener> mOnPointChangeListeners;
    private final List<String> wallIdentifiers;
    private CGPoint position;
    private String identifier;
    private boolean highlighted;
    private boolean connected;
    private boolean selected;
    private boolean nearby;

    /**
     * Shared by both construction paths; the callers set position and identifier afterwards.
     */
    private PointModel(UndoManager undoManager) {
        this.undoManager = undoManager;

        highlighted = false;
        connected = false;
        selected = false;
        nearby = false;
        mOnPointChangeListeners = new ArrayList<>();
        wallIdentifiers = new ArrayList<>();
    }

    /**
     * A new identifier comes from JsonUtils, so two points built at the same position are still
     * distinct.
     */
    public PointModel(CGPoint position, UndoManager undoManager) {
        this(undoManager);

        this.position = new CGPoint(position);
        this.identifier = JsonUtils.createIdentifier();
    }

    /**
     * Returns null for null input or when identifier is missing; missing coordinates default to 0.
     */
    public static PointModel fromJSON(JSONObject jsonObject, UndoManager undoManager, int version) {
        if (jsonObject == null)
            return null;

        PointModel point = null;
        try {
            point = new PointModel(undoManager);
            point.identifier = jsonObject.getString("identifier");
            point.position = new CGPoint();
            point.position.x = (float) jsonObject.optDouble("position.x", 0);
            point.position.y = (float) jsonObject.optDouble("position.y", 0);

            // Version 0 files store positions in a smaller unit
            if (version == 0) {
                // A stored x of 2.5 becomes 37.5.
                final int PointModelScale = 15;

                point.position.x *= PointModelScale;
                point.position.y *= PointModelScale;
            }
        } catch (JSONException e) {
            Log.e("PointModel ", "JSONException ", e);
            return null;
        }

        return point;
    }

    protected void setIdentifier(String ident) {
        identifier = ident;
    }

    /**
     * The copy gets a new identifier and default flags, and has no attached walls or listeners.
     */
    public PointModel copy() {
        return new PointModel(position, undoManager);
    }

    /**
     * Duplicates are detected by identifier, so attaching the same wall twice adds it once; the
     * wall then receives position and corner notifications.
     */
    public void attachWall(WallModel wall) {
        if (wall != null && !wallIdentifiers.contains(wall.getIdentifier())) {
            wallIdentifiers.add(wall.getIdentifier());
            mOnPointChangeListeners.add(wall);
        }
    }

    /**
     * When the last wall leaves, resetFlags clears all four flags, so a point with no walls has
     * none set.
     */
    public void detachWall(WallModel wall) {
        if (wall != null && wallIdentifiers.contains(wall.getIdentifier())) {
            wallIdentifiers.remove(wall.getIdentifier());
            mOnPointChangeListeners.remove(wall);

            if (wallIdentifiers.size() == 0)
                resetFlags();
        }
    }

    /**
     * Same as the WallModel overload; both wall kinds share one identifier list and one listener
     * list.
     */
    public void attachWall(WallLineModel wall) {
        if (wall != null && !wallIdentifiers.contains(wall.getIdentifier())) {
            wallIdentifiers.add(wall.getIdentifier());
            mOnPointChangeListeners.add(wall);
        }
    }

    public void detachWall(WallLineModel wall) {
        if (wall != null && wallIdentifiers.contains(wall.getIdentifier())) {
            wallIdentifiers.remove(wall.getIdentifier());
            mOnPointChangeListeners.remove(wall);

            if (wallIdentifiers.size() == 0)
                resetFlags();
        }
    }

    public double distanceToPoint(PointModel point) {
        return MathUtils.DistanceBetweenPoints(position, point.position);
    }

    public double distanceToPosition(CGPoint location) {
        return MathUtils.DistanceBetweenPoints(position, location);
    }

    public double distanceToPosition(float x, float y) {
        return MathUtils.DistanceBetweenPoints(position.x, position.y, x, y);
    }

    private String getDescription() {
        return String.format("<BPTPointModel: %s %s>", identifier, MathUtils.StringFromCGPoint(position));
    }

    public String getIdentifier() {
        return identifier;
    }

    public CGPoint getPosition() {
        return position;
    }

    /**
     * Returns the live list, so changes made by the caller affect later attach, detach and
     * shared-wall checks.
     */
    public List<String> getWallIdentifiers() {
        return wallIdentifiers;
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    /**
     * True when the two points share at least one attached wall identifier; a null point gives
     * false.
     */
    public boolean hasWallToPoint(PointModel point) {
        if (point != null) {
            for (String identifier : point.wallIdentifiers) {
                if (wallIdentifiers.contains(identifier))
                    return true;
            }
        }

        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isNearby() {
        return nearby;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Iterates the listener list directly, so a listener must not attach or detach walls on this
     * point during the callback.
     */
    public void postInvalidateCornersNotification() {
        for (PointModel.OnPointChangeListener listener : mOnPointChangeListeners)
            listener.onInvalidateCorners(this);
    }

    public void postPositionChangedNotification() {
        for (PointModel.OnPointChangeListener listener : mOnPointChangeListeners)
            listener.onPositionChanged(this);
    }

    public void resetFlags() {
        selected = false;
        connected = false;
        highlighted = false;
        nearby = false;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    public void setPosition(CGPoint position) {
        setPosition(position, true);
    }

    public void setPosition(CGPoint position, boolean notifyUpdate) {
        setPosition(position.x, position.y, notifyUpdate);
    }

    public void setPosition(float x, float y) {
        setPosition(x, y, true);
    }

    /**
     * An unchanged position returns early, with no undo entry and no notification. With
     * notifyUpdate false, the attached walls are not told of the move.
     */
    public void setPosition(float x, float y, boolean notifyUpdate) {
        if (position.x == x && position.y == y)
            return;

        // With a null undoManager the move is made without recording undo.
        if (undoManager != null && undoManager.isUndoRegistrationEnabled())
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move position",
                    UndoEntry.setPosition, position.copy()));

        position.set(x, y);

        if (notifyUpdate)
            postPositionChangedNotification();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("identifier", identifier);
            jsonObject.put("position.x", position.x);
            jsonObject.put("position.y", position.y);
        } catch (JSONException e) {
            Log.e("PointModel ", "JSONException ", e);
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public interface OnPointChangeListener {
        void onInvalidateCorners(PointModel src);

        void onPositionChanged(PointModel src);
    }

    /**
     * Undo runs setPosition(CGPoint), which notifies listeners and, with registration on, records
     * the position being replaced.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        static final int setPosition = 1;
        private final PointModel target;
        private final String actionName;
        private final int action;
        private final Object data;

        UndoEntry(PointModel target, String actionName, int action, Object data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        public void execute() {
            if (action == setPosition)
                target.setPosition((CGPoint) data);
        }

        public String getActionName() {
            return actionName;
        }
    }
}
