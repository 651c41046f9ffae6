/*
 * Holds a wall's slope as six current points, left and right each with top, center and bottom,
 * plus two saved sets of six points. It rescales the current points from a saved set whenever the
 * wall length or side changes. updateWithWallLength and updateWithWallSideModel store the length
 * and side, then updateSlopePointsBasedOnWallSide picks a saved set by testing whether
 * currentWallSide equals WallSideSelection.Second. It scales each x by wallLength /
 * referenceWallLength and caps y at the wall's usable height.
 * updateOriginalSlopePointsBasedOnWallSide writes the current points back into the matching set
 * and resets the reference length. The length setters record UndoEntry objects on the wall side
 * model's undo manager, while internal rebuilds turn registration off, and JSON stores only the
 * saved sets and the reference length.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class registers itself for both undo manager notifications only when getUndoManager creates
 * a manager lazily. Both callbacks do nothing.
 */
public class WallSlopeModel implements UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification {

    /**
     * Source of the usable height, side length and suspended spaces. Several methods dereference
     * it without a null check, among them the length setters, the scaling helper and the
     * right-point conversions, so it must be set before they run.
     */
    private WallSideModel wallSideModel;

    /**
     * The six current positions. Left points store x as a distance from the left edge and right
     * points as a distance from the right edge; the actual* methods convert right points to
     * left-based x.
     */
    private WallViewPointModel rightCenterPoint;
    private WallViewPointModel rightTopPoint;
    private WallViewPointModel rightBottomPoint;
    private WallViewPointModel leftCenterPoint;
    private WallViewPointModel leftTopPoint;
    private WallViewPointModel leftBottomPoint;
    /**
     * Current wall length; it is the numerator of the scale factor in
     * pointMultipliedByLengthFactor.
     */
    private float wallLength;
    @Override
    public void undoManagerWillCloseUndoGroupNotification() {

    }

    @Override
    public void undoStackChangedNotification() {

    }

    /**
     * Assigns the field directly, so no undo entry is made and no wall side model is needed.
     * copySlopeModel uses this for the copy's reference length.
     */
    public void setReferenceWallLengthWithoutUndo(float referenceWallLength) {
        this.referenceWallLength = referenceWallLength;
    }

    /**
     * Undo record for the two length setters: action selects the setter, and data[0] holds the
     * value to restore, boxed as a Float by the varargs call. Executing calls the public setter,
     * which can in turn register an entry for the value it replaces.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        /**
         * Action codes; a code other than these two makes execute do nothing.
         */
        final  static int setWallLength = 1;
        final  static int setReferenceWallLength = 2;
        private final int action;
        private final String actionName;
        private final WallSlopeModel target;
        private final Object[] data;

        UndoEntry(WallSlopeModel target, String actionName, int action, Object...data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            switch (action) {
                case setWallLength: {
                    // The cast unboxes data[0], so a value that is not a Float throws
                    // ClassCastException.
                    float length = (float) data[0];
                    target.setWallLength(length);
                }
                break;
                case setReferenceWallLength: {
                    float referenceLength = (float) data[0];
                    target.setReferenceWallLength(referenceLength);
                }
                break;

            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }

    /**
     * Builds a model that shares the source's undo manager, wall side model and all eighteen point
     * objects, because each setter stores the given reference. Moving a point through either model
     * therefore moves it in both, and the points the copy's constructor created are dropped.
     * setWallSideModel must run before setWallLength, because setWallLength reads the copy's wall
     * side undo manager whenever the source length differs from the copy's starting 0.
     */
    public static WallSlopeModel copySlopeModel(WallSlopeModel slope) {
        WallSlopeModel slopeCopy = new WallSlopeModel(slope.getUndoManager());
        slopeCopy.setWallSideModel(slope.getWallSideModel());
        slopeCopy.setCurrentWallSide(slope.getCurrentWallSide());
        slopeCopy.setLeftBottomPoint(slope.getLeftBottomPoint());
        slopeCopy.setLeftCenterPoint(slope.getLeftCenterPoint());
        slopeCopy.setLeftTopPoint(slope.getLeftTopPoint());
        slopeCopy.setOriginalLeftBottomPoint(slope.getOriginalLeftBottomPoint());
        slopeCopy.setOriginalLeftBottomPointSecond(slope.getOriginalLeftBottomPointSecond());
        slopeCopy.setOriginalLeftCenterPoint(slope.getOriginalLeftCenterPoint());
        slopeCopy.setOriginalLeftCenterPointSecond(slope.getOriginalLeftCenterPointSecond());
        slopeCopy.setOriginalLeftTopPoint(slope.getOriginalLeftTopPoint());
        slopeCopy.setOriginalLeftTopPointSecond(slope.getOriginalLeftTopPointSecond());
        slopeCopy.setOriginalRightBottomPoint(slope.getOriginalRightBottomPoint());
        slopeCopy.setOriginalRightBottomPointSecond(slope.getOriginalRightBottomPointSecond());
        slopeCopy.setOriginalRightCenterPoint(slope.getOriginalRightCenterPoint());
        slopeCopy.setOriginalRightCenterPointSecond(slope.getOriginalRightCenterPointSecond());
        slopeCopy.setOriginalRightTopPoint(slope.getOriginalRightTopPoint());
        slopeCopy.setOriginalRightTopPointSecond(slope.getOriginalRightTopPointSecond());
        slopeCopy.setReferenceWallLengthWithoutUndo(slope.getReferenceWallLength());
        slopeCopy.setRightBottomPoint(slope.getRightBottomPoint());
        slopeCopy.setRightCenterPoint(slope.getRightCenterPoint());
        slopeCopy.setRightTopPoint(slope.getRightTopPoint());
        slopeCopy.setWallLength(slope.getWallLength());
        return slopeCopy;
    }

    /**
     * Forces each current point into the usable area. A y above the usable height (measure height
     * minus top and bottom suspended spaces) is lowered to that height, and an x outside 0 to side
     * length is reset to 0 rather than clamped. With height 250 and length 400, (-5, 300) becomes
     * (0, 250) and (450, 100) becomes (0, 100). Writes happen with registration off on the wall
     * side's manager, and a null wall side model makes this a no-op.
     */
    public void validateSlopePoints() {
        if (wallSideModel != null) {
            float heightUpperLimit = (float) (wallSideModel.getMeasureHeight() - wallSideModel.getTopSuspendedSpace() - wallSideModel.getBottomSuspendedSpace());
            float lengthUpperLimit = (float) wallSideModel.getWallSideLength();
            float refY, refX;
            for (WallViewPointModel point:getAllPoints()
                 ) {
                refY = point.getReferencePositionToEdge().y <= heightUpperLimit ? point.getReferencePositionToEdge().y : heightUpperLimit;
                refX = point.getReferencePositionToEdge().x < 0 || point.getReferencePositionToEdge().x > lengthUpperLimit ? 0f : point.getReferencePositionToEdge().x;
                getWallSideModel().getUndoManager().disableUndoRegistration();
                point.setReferencePositionToEdge(CGPoint.Make(refX, refY));
                getWallSideModel().getUndoManager().enableUndoRegistration();
            }
        }
    }

    private WallSideModel getWallSideModel() {
        return wallSideModel;
    }

    public void setWallSideModel(WallSideModel wallSideModel) {
        this.wallSideModel = wallSideModel;
    }

    public WallViewPointModel getOriginalRightCenterPointSecond() {
        return originalRightCenterPointSecond;
    }

    public void setOriginalRightCenterPointSecond(WallViewPointModel originalRightCenterPointSecond) {
        this.originalRightCenterPointSecond = originalRightCenterPointSecond;
    }

    public WallViewPointModel getOriginalRightTopPointSecond() {
        return originalRightTopPointSecond;
    }

    public void setOriginalRightTopPointSecond(WallViewPointModel originalRightTopPointSecond) {
        this.originalRightTopPointSecond = originalRightTopPointSecond;
    }

    public WallViewPointModel getOriginalRightBottomPointSecond() {
        return originalRightBottomPointSecond;
    }

    public void setOriginalRightBottomPointSecond(WallViewPointModel originalRightBottomPointSecond) {
        this.originalRightBottomPointSecond = originalRightBottomPointSecond;
    }

    public WallViewPointModel getOriginalLeftCenterPointSecond() {
        return originalLeftCenterPointSecond;
    }

    public void setOriginalLeftCenterPointSecond(WallViewPointModel originalLeftCenterPointSecond) {
        this.originalLeftCenterPointSecond = originalLeftCenterPointSecond;
    }

    public WallViewPointModel getOriginalLeftTopPointSecond() {
        return originalLeftTopPointSecond;
    }

    public void setOriginalLeftTopPointSecond(WallViewPointModel originalLeftTopPointSecond) {
        this.originalLeftTopPointSecond = originalLeftTopPointSecond;
    }

    public WallViewPointModel getOriginalLeftBottomPointSecond() {
        return originalLeftBottomPointSecond;
    }

    public void setOriginalLeftBottomPointSecond(WallViewPointModel originalLeftBottomPointSecond) {
        this.originalLeftBottomPointSecond = originalLeftBottomPointSecond;
    }

    public WallViewPointModel getRightCenterPoint() {
        return rightCenterPoint;
    }

    private void setRightCenterPoint(WallViewPointModel rightCenterPoint) {
        this.rightCenterPoint = rightCenterPoint;
    }

    public WallViewPointModel getRightTopPoint() {
        return rightTopPoint;
    }

    private void setRightTopPoint(WallViewPointModel rightTopPoint) {
        this.rightTopPoint = rightTopPoint;
    }

    public WallViewPointModel getRightBottomPoint() {
        return rightBottomPoint;
    }

    private void setRightBottomPoint(WallViewPointModel rightBottomPoint) {
        this.rightBottomPoint = rightBottomPoint;
    }

    public WallViewPointModel getLeftCenterPoint() {
        return leftCenterPoint;
    }

    private void setLeftCenterPoint(WallViewPointModel leftCenterPoint) {
        this.leftCenterPoint = leftCenterPoint;
    }

    public WallViewPointModel getLeftTopPoint() {
        return leftTopPoint;
    }

    private void setLeftTopPoint(WallViewPointModel leftTopPoint) {
        this.leftTopPoint = leftTopPoint;
    }

    public WallViewPointModel getLeftBottomPoint() {
        return leftBottomPoint;
    }

    private void setLeftBottomPoint(WallViewPointModel leftBottomPoint) {
        this.leftBottomPoint = leftBottomPoint;
    }

    private float getWallLength() {
        return wallLength;
    }

    /**
     * An exactly equal value returns early, so no undo entry is made. Otherwise the wall side
     * model must be non-null. The entry captures the old length before the field changes, so
     * undoing it restores that length.
     */
    public void setWallLength(float wallLength) {
        if (this.wallLength == wallLength) return;

        // The group is opened and closed on getUndoManager(), which creates a manager if none is
        // set. The entry itself goes to the wall side model's manager.
        getUndoManager().beginUndoGrouping();
        if (wallSideModel.getUndoManager().isUndoRegistrationEnabled()) {
            wallSideModel.getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set slope wall length", UndoEntry.setWallLength, this.wallLength));
        }

        getUndoManager().endUndoGrouping();
        this.wallLength = wallLength;
    }

    public float getReferenceWallLength() {
        return referenceWallLength;
    }

    /**
     * Follows the same pattern as setWallLength, but grouping and registration both use the wall
     * side model's manager. It does not rescale the points; that happens only through
     * updateSlopePointsBasedOnWallSide.
     */
    public void setReferenceWallLength(float referenceWallLength) {
        if (this.referenceWallLength == referenceWallLength) return;
        wallSideModel.getUndoManager().beginUndoGrouping();
        if (wallSideModel.getUndoManager().isUndoRegistrationEnabled()) {
            wallSideModel.getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set wall reference length", UndoEntry.setReferenceWallLength, this.referenceWallLength));
        }
        wallSideModel.getUndoManager().endUndoGrouping();
        this.referenceWallLength = referenceWallLength;
    }

    private WallSideSelection getCurrentWallSide() {
        return currentWallSide;
    }

    public void setCurrentWallSide(WallSideSelection currentWallSide) {
        this.currentWallSide = currentWallSide;
    }

    /**
     * Must be non-null before either rebuild or save-back runs, since both call equals on it; only
     * equality with WallSideSelection.Second is tested.
     */
    private WallSideSelection currentWallSide;

    public WallViewPointModel getOriginalLeftBottomPoint() {
        return originalLeftBottomPoint;
    }

    public void setOriginalLeftBottomPoint(WallViewPointModel originalLeftBottomPoint) {
        this.originalLeftBottomPoint = originalLeftBottomPoint;
    }

    public WallViewPointModel getOriginalRightCenterPoint() {
        return originalRightCenterPoint;
    }

    public void setOriginalRightCenterPoint(WallViewPointModel originalRightCenterPoint) {
        this.originalRightCenterPoint = originalRightCenterPoint;
    }

    public WallViewPointModel getOriginalRightTopPoint() {
        return originalRightTopPoint;
    }

    public void setOriginalRightTopPoint(WallViewPointModel originalRightTopPoint) {
        this.originalRightTopPoint = originalRightTopPoint;
    }

    public WallViewPointModel getOriginalRightBottomPoint() {
        return originalRightBottomPoint;
    }

    public void setOriginalRightBottomPoint(WallViewPointModel originalRightBottomPoint) {
        this.originalRightBottomPoint = originalRightBottomPoint;
    }

    public WallViewPointModel getOriginalLeftCenterPoint() {
        return originalLeftCenterPoint;
    }

    public void setOriginalLeftCenterPoint(WallViewPointModel originalLeftCenterPoint) {
        this.originalLeftCenterPoint = originalLeftCenterPoint;
    }

    public WallViewPointModel getOriginalLeftTopPoint() {
        return originalLeftTopPoint;
    }

    public void setOriginalLeftTopPoint(WallViewPointModel originalLeftTopPoint) {
        this.originalLeftTopPoint = originalLeftTopPoint;
    }

    /**
     * Two saved sets of six points taken at the reference wall length. Current points are rebuilt
     * from the Second-suffixed set when currentWallSide is anything other than Second, and from
     * the unsuffixed set when it is Second. updateOriginalSlopePointsBasedOnWallSide writes back
     * using the same choice, and only these sets are persisted by toJSON.
     */
    private WallViewPointModel originalRightCenterPoint;
    private WallViewPointModel originalRightTopPoint;
    private WallViewPointModel originalRightBottomPoint;
    private WallViewPointModel originalLeftCenterPoint;
    private WallViewPointModel originalLeftTopPoint;
    private WallViewPointModel originalLeftBottomPoint;
    private WallViewPointModel originalRightCenterPointSecond;
    private WallViewPointModel originalRightTopPointSecond;
    private WallViewPointModel originalRightBottomPointSecond;
    private WallViewPointModel originalLeftCenterPointSecond;
    private WallViewPointModel originalLeftTopPointSecond;
    private WallViewPointModel originalLeftBottomPointSecond;

    /**
     * Creates a manager on first use when none was given, and registers this model for both
     * notifications. A manager passed to the constructor or setUndoManager is returned as is, with
     * no registration.
     */
    public UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    private UndoManager undoManager;
    /**
     * The wall length the saved sets were captured at; 0 means not yet known. The update methods
     * then adopt the current wall length, which gives a scale factor of 1.
     */
    private float referenceWallLength;

    /**
     * Every current and saved point is created with the given manager, so a new model holds no
     * null points. The reference length starts at 0, marking it unknown.
     */
    public WallSlopeModel(UndoManager undomanager) {
        setUndoManager(undomanager);
        createSlopePoints(undomanager);
        originalRightCenterPoint = new WallViewPointModel(undomanager);
        originalRightTopPoint = new WallViewPointModel(undomanager);
        originalRightBottomPoint = new WallViewPointModel(undomanager);
        originalLeftCenterPoint = new WallViewPointModel(undomanager);
        originalLeftTopPoint = new WallViewPointModel(undomanager);
        originalLeftBottomPoint = new WallViewPointModel(undomanager);
        originalRightCenterPointSecond = new WallViewPointModel(undomanager);
        originalRightTopPointSecond = new WallViewPointModel(undomanager);
        originalRightBottomPointSecond = new WallViewPointModel(undomanager);
        originalLeftCenterPointSecond = new WallViewPointModel(undomanager);
        originalLeftTopPointSecond = new WallViewPointModel(undomanager);
        originalLeftBottomPointSecond = new WallViewPointModel(undomanager);
        referenceWallLength = 0;
    }

    private void createSlopePoints(UndoManager undoManager) {
        rightCenterPoint = new WallViewPointModel(undoManager);
        rightTopPoint = new WallViewPointModel(undoManager);
        rightBottomPoint = new WallViewPointModel(undoManager);
        leftCenterPoint = new WallViewPointModel(undoManager);
        leftTopPoint = new WallViewPointModel(undoManager);
        leftBottomPoint = new WallViewPointModel(undoManager);
    }

    /**
     * Unlike copySlopeModel, this copies only the six current positions into fresh point objects
     * of a new model on the same undo manager. The saved sets, lengths, side and wall side model
     * keep their constructor defaults.
     */
    public WallSlopeModel copyOfWallSlopeModel() {
        WallSlopeModel copy = new WallSlopeModel(getUndoManager());
        copy.leftBottomPoint.setReferencePositionToEdge(this.leftBottomPoint.getReferencePositionToEdge());
        copy.leftCenterPoint.setReferencePositionToEdge(this.leftCenterPoint.getReferencePositionToEdge());
        copy.leftTopPoint.setReferencePositionToEdge(this.leftTopPoint.getReferencePositionToEdge());
        copy.rightBottomPoint.setReferencePositionToEdge(this.rightBottomPoint.getReferencePositionToEdge());
        copy.rightTopPoint.setReferencePositionToEdge(this.rightTopPoint.getReferencePositionToEdge());
        copy.rightCenterPoint.setReferencePositionToEdge(this.rightCenterPoint.getReferencePositionToEdge());
        return copy;
    }

    /**
     * Copies the six current positions from the given model into this model's own points, leaving
     * saved sets, lengths and side untouched.
     */
    public void updateFromSlopeModel(WallSlopeModel model) {
        this.leftBottomPoint.setReferencePositionToEdge(model.getLeftBottomPoint().getReferencePositionToEdge());
        this.leftCenterPoint.setReferencePositionToEdge(model.getLeftCenterPoint().getReferencePositionToEdge());
        this.leftTopPoint.setReferencePositionToEdge(model.getLeftTopPoint().getReferencePositionToEdge());
        this.rightBottomPoint.setReferencePositionToEdge(model.getRightBottomPoint().getReferencePositionToEdge());
        this.rightCenterPoint.setReferencePositionToEdge(model.getRightCenterPoint().getReferencePositionToEdge());
        this.rightTopPoint.setReferencePositionToEdge(model.getRightTopPoint().getReferencePositionToEdge());
    }

    /**
     * Sets length and side without undo, fills a zero reference length with the new length, then
     * rebuilds the current points. The first call therefore scales by 1. A later call with
     * reference 400 and length 500 scales saved x values by 1.25.
     */
    public void updateWithWallLength(float length, WallSideSelection side) {
        this.wallLength = length;
        this.currentWallSide = side;
        if (getReferenceWallLength() == 0) {
            this.referenceWallLength = length;
        }
        updateSlopePointsBasedOnWallSide();
    }

    /**
     * Works like updateWithWallLength, but reads the length from the wall and the side from the
     * model. It also stores the model, which the rebuild needs for the height limit.
     */
    public void updateWithWallSideModel(WallSideModel model) {
        this.wallSideModel = model;
        this.wallLength = (float) model.getWall().getWallLength();
        this.currentWallSide = model.getWallSide();
        if (getReferenceWallLength() == 0) {
            this.referenceWallLength = this.wallLength;
        }
        updateSlopePointsBasedOnWallSide();
    }

    /**
     * Requires a non-null wall side model.
     */
    public float getWallTopSuspendedSpace() {
        return (float) wallSideModel.getTopSuspendedSpace();
    }

    /**
     * Scales x by wallLength / referenceWallLength and caps y at the usable height, without
     * changing the saved point. With length 500, reference 400 and usable height 250, (80, 300)
     * becomes (100, 250). The reference must be non-zero; the two update methods fill a zero
     * reference before calling.
     */
    private CGPoint pointMultipliedByLengthFactor(WallViewPointModel viewPointModel) {
        float wallLengthFactor = getWallLength() / getReferenceWallLength();

        float height = (float) (wallSideModel.getMeasureHeight() - wallSideModel.getTopSuspendedSpace() - wallSideModel.getBottomSuspendedSpace());

        float refY = viewPointModel.getReferencePositionToEdge().y;
        refY = refY <= height ? refY : height;
        return CGPoint.Make(viewPointModel.getReferencePositionToEdge().x * wallLengthFactor, refY);
    }


    /**
     * Caps only y at the usable height and keeps x. Unlike validateSlopePoints, it leaves undo
     * registration as the caller set it.
     */
    public void validateSlopePointsWithUndo() {
        if (wallSideModel != null) {
            float heightUpperLimit = (float) (wallSideModel.getMeasureHeight() - wallSideModel.getTopSuspendedSpace() - wallSideModel.getBottomSuspendedSpace());
            float refY;
            for (WallViewPointModel point:getAllPoints()
                 ) {
                refY = point.getReferencePositionToEdge().y <= heightUpperLimit ? point.getReferencePositionToEdge().y : heightUpperLimit;
                point.setReferencePositionToEdge(CGPoint.Make(point.getReferencePositionToEdge().x, refY));
            }
        }
    }

    /**
     * Saves the current points into the set the next rebuild reads for this side, then makes the
     * current wall length the new reference. An immediate rebuild therefore scales by 1 and
     * returns the same x values.
     */
    public void updateOriginalSlopePointsBasedOnWallSide() {
        if (!currentWallSide.equals(WallSideSelection.Second)) {
            this.originalLeftCenterPointSecond.setReferencePositionToEdge(this.leftCenterPoint.getReferencePositionToEdge());
            this.originalLeftTopPointSecond.setReferencePositionToEdge(this.leftTopPoint.getReferencePositionToEdge());
            this.originalLeftBottomPointSecond.setReferencePositionToEdge(this.leftBottomPoint.getReferencePositionToEdge());
            this.originalRightCenterPointSecond.setReferencePositionToEdge(this.rightCenterPoint.getReferencePositionToEdge());
            this.originalRightBottomPointSecond.setReferencePositionToEdge(this.rightBottomPoint.getReferencePositionToEdge());
            this.originalRightTopPointSecond.setReferencePositionToEdge(this.rightTopPoint.getReferencePositionToEdge());
        } else {
            this.originalLeftCenterPoint.setReferencePositionToEdge(this.leftCenterPoint.getReferencePositionToEdge());
            this.originalLeftTopPoint.setReferencePositionToEdge(this.leftTopPoint.getReferencePositionToEdge());
            this.originalLeftBottomPoint.setReferencePositionToEdge(this.leftBottomPoint.getReferencePositionToEdge());
            this.originalRightCenterPoint.setReferencePositionToEdge(this.rightCenterPoint.getReferencePositionToEdge());
            this.originalRightBottomPoint.setReferencePositionToEdge(this.rightBottomPoint.getReferencePositionToEdge());
            this.originalRightTopPoint.setReferencePositionToEdge(this.rightTopPoint.getReferencePositionToEdge());
        }
        this.referenceWallLength = getWallLength();
    }

    /**
     * Lowers the bottom and center points of both sides whose y exceeds the usable height for the
     * given inner height; top points are not checked. With inner height 260 and suspended spaces
     * 10 and 0 the limit is 250, so y 270 becomes 250 and y 200 stays. The points come from the
     * wall side model's slope model, which may be a different object from this one.
     */
    public void checkAndAdjustSlopePointsForHeightChange(float innerHeight)
    {
        if(wallSideModel==null)
        {
            return;
        }
        ArrayList<WallViewPointModel> pointsToFix=new ArrayList<WallViewPointModel>();
        pointsToFix.add(wallSideModel.getSlopeModel().leftBottomPoint);
        pointsToFix.add(wallSideModel.getSlopeModel().leftCenterPoint);
        pointsToFix.add(wallSideModel.getSlopeModel().rightCenterPoint);
        pointsToFix.add(wallSideModel.getSlopeModel().rightBottomPoint);

        double absoluteYPosition=innerHeight-wallSideModel.getTopSuspendedSpace()-wallSideModel.getBottomSuspendedSpace();
        for(WallViewPointModel point:pointsToFix) {
            if (point.getReferencePositionToEdge().y > absoluteYPosition) {
                point.setReferencePositionToEdge(CGPoint.Make(point.getReferencePositionToEdge().x, (float) absoluteYPosition));
            }
        }
    }


    /**
     * Rebuilds the six current points from the saved set chosen by currentWallSide, each scaled
     * through pointMultipliedByLengthFactor. It reads the undoManager field directly, so a manager
     * must already be set, and the side and wall side model must be non-null.
     */
    private void updateSlopePointsBasedOnWallSide() {
        // Registration is off while the points are rewritten, so the rebuild does not become an
        // undo step on this manager.
        this.undoManager.disableUndoRegistration();

        if (!currentWallSide.equals(WallSideSelection.Second)) {
            this.leftCenterPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalLeftCenterPointSecond));
            this.leftTopPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalLeftTopPointSecond));
            this.leftBottomPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalLeftBottomPointSecond));
            this.rightCenterPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalRightCenterPointSecond));
            this.rightBottomPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalRightBottomPointSecond));
            this.rightTopPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalRightTopPointSecond));
        } else {
            this.leftCenterPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalLeftCenterPoint));
            this.leftTopPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalLeftTopPoint));
            this.leftBottomPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalLeftBottomPoint));
            this.rightCenterPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalRightCenterPoint));
            this.rightBottomPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalRightBottomPoint));
            this.rightTopPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(this.originalRightTopPoint));
        }
        undoManager.enableUndoRegistration();

        // After the rebuild, each current point is given this model's manager so later edits to
        // the points use it.
        leftCenterPoint.setUndoManager(undoManager);
        leftBottomPoint.setUndoManager(undoManager);
        leftTopPoint.setUndoManager(undoManager);
        rightCenterPoint.setUndoManager(undoManager);
        rightBottomPoint.setUndoManager(undoManager);
        rightTopPoint.setUndoManager(undoManager);
    }

    /**
     * Converts the stored right-edge distance into a left-based x; y is returned as stored and
     * nothing is scaled by zoom.
     */
    public CGPoint actualCurrentRightTopPosition() {
        return CGPoint.Make(getWallSideModel().getWallSideLength() - this.rightTopPoint.getReferencePositionToEdge().x, this.rightTopPoint.getReferencePositionToEdge().y);
    }

    /**
     * Builds a new array on each call that holds only the current points. Both validate methods
     * therefore never touch the saved sets.
     */
    public WallViewPointModel[] getAllPoints() {
        return new WallViewPointModel[]{rightCenterPoint, rightTopPoint, rightBottomPoint, leftCenterPoint, leftTopPoint, leftBottomPoint};
    }

    /**
     * Left points are stored as distances from the left edge. Right points are stored from the
     * right edge and are converted with sideLength - x. For example, length 400 and x = 30 give
     * 370, and both coordinates are then multiplied by zoomFactor. Points are matched by identity.
     */
    public CGPoint actualPositionForPoint(WallViewPointModel point, float zoomFactor) {
        CGPoint resultPoint = null;
        // Points are matched by reference, so any point that is not one of this model's three left
        // fields, including a point from another model, takes the right-edge branch.
        if (point == leftCenterPoint || point == leftTopPoint || point == leftBottomPoint) {
            resultPoint = new CGPoint(point.getReferencePositionToEdge().x * zoomFactor, point.getReferencePositionToEdge().y * zoomFactor);
        } else {
            resultPoint = new CGPoint((float) ((getWallSideModel().getWallSideLength() - point.getReferencePositionToEdge().x) * zoomFactor), point.getReferencePositionToEdge().y * zoomFactor);

        }
        return resultPoint;
    }
    /**
     * Writes only the twelve saved points, under keys without the original prefix, plus the
     * reference length. Current points, wall length and side are not stored; fromJSON rebuilds the
     * points from the saved sets. A JSONException is logged and the partly filled object is
     * returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("rightCenterPoint", originalRightCenterPoint.toJSON());
            json.put("rightTopPoint", originalRightTopPoint.toJSON());
            json.put("rightBottomPoint", originalRightBottomPoint.toJSON());
            json.put("leftCenterPoint", originalLeftCenterPoint.toJSON());
            json.put("leftTopPoint", originalLeftTopPoint.toJSON());
            json.put("leftBottomPoint", originalLeftBottomPoint.toJSON());
            json.put("rightCenterPointSecond", originalRightCenterPointSecond.toJSON());
            json.put("rightTopPointSecond", originalRightTopPointSecond.toJSON());
            json.put("rightBottomPointSecond", originalRightBottomPointSecond.toJSON());
            json.put("leftCenterPointSecond", originalLeftCenterPointSecond.toJSON());
            json.put("leftTopPointSecond", originalLeftTopPointSecond.toJSON());
            json.put("leftBottomPointSecond", originalLeftBottomPointSecond.toJSON());
            json.putOpt("referenceWallLength", referenceWallLength);
        } catch (JSONException exception) {
            Log.e("WallSlopeModel ", "JSONException ", exception);
        }
        return json;
    }

    /**
     * Returns a new model sharing this model's undo manager, wall side model, side and wall
     * length, with its current points rebuilt from the read originals; or null for null input or
     * when any key is missing, because getJSONObject throws JSONException.
     */
    public WallSlopeModel fromJSON(JSONObject json) {
        if (json == null)
            return null;

        try {
            WallSlopeModel wallSlopeModel = new WallSlopeModel(getUndoManager());
            wallSlopeModel.originalRightCenterPoint = WallViewPointModel.fromJSON(json.getJSONObject("rightCenterPoint"), getUndoManager());
            wallSlopeModel.originalRightTopPoint = WallViewPointModel.fromJSON(json.getJSONObject("rightTopPoint"), getUndoManager());
            wallSlopeModel.originalRightBottomPoint = WallViewPointModel.fromJSON(json.getJSONObject("rightBottomPoint"), getUndoManager());
            wallSlopeModel.originalLeftCenterPoint = WallViewPointModel.fromJSON(json.getJSONObject("leftCenterPoint"), getUndoManager());
            wallSlopeModel.originalLeftTopPoint = WallViewPointModel.fromJSON(json.getJSONObject("leftTopPoint"), getUndoManager());
            wallSlopeModel.originalLeftBottomPoint = WallViewPointModel.fromJSON(json.getJSONObject("leftBottomPoint"), getUndoManager());
            wallSlopeModel.originalRightCenterPointSecond = WallViewPointModel.fromJSON(json.getJSONObject("rightCenterPointSecond"), getUndoManager());
            wallSlopeModel.originalRightTopPointSecond = WallViewPointModel.fromJSON(json.getJSONObject("rightTopPointSecond"), getUndoManager());
            wallSlopeModel.originalRightBottomPointSecond = WallViewPointModel.fromJSON(json.getJSONObject("rightBottomPointSecond"), getUndoManager());
            wallSlopeModel.originalLeftCenterPointSecond = WallViewPointModel.fromJSON(json.getJSONObject("leftCenterPointSecond"), getUndoManager());
            wallSlopeModel.originalLeftTopPointSecond = WallViewPointModel.fromJSON(json.getJSONObject("leftTopPointSecond"), getUndoManager());
            wallSlopeModel.originalLeftBottomPointSecond = WallViewPointModel.fromJSON(json.getJSONObject("leftBottomPointSecond"), getUndoManager());
            wallSlopeModel.referenceWallLength = (float) json.getDouble("referenceWallLength");
            // The context is copied from this model before the rebuild because
            // updateSlopePointsBasedOnWallSide calls equals on the side and reads the wall side
            // model and wall length. Running the rebuild first would hit a null side.
            wallSlopeModel.wallSideModel = wallSideModel;
            wallSlopeModel.currentWallSide = currentWallSide;
            wallSlopeModel.wallLength = wallLength;
            wallSlopeModel.updateSlopePointsBasedOnWallSide();
            return wallSlopeModel;
        } catch (JSONException exception) {
            Log.e("WallSlopeModel ", "JSONException ", exception);
        }
        return null;
    }

    /**
     * Left points are already stored relative to the left edge, so the stored position is returned
     * unchanged.
     */
    public CGPoint actualCurrentLeftCenterPosition() {
        return this.leftCenterPoint.getReferencePositionToEdge();
    }

    public CGPoint actualCurrentLeftTopPosition() {
        return this.leftTopPoint.getReferencePositionToEdge();
    }

    public CGPoint actualCurrentLeftBottomPosition() {
        return this.leftBottomPoint.getReferencePositionToEdge();
    }

    /**
     * Uses the same right-edge conversion as actualCurrentRightTopPosition.
     */
    public CGPoint actualCurrentRightCenterPosition() {
        return CGPoint.Make(getWallSideModel().getWallSideLength() - this.rightCenterPoint.getReferencePositionToEdge().x, this.rightCenterPoint.getReferencePositionToEdge().y);
    }

    public CGPoint actualCurrentRightBottomPosition() {
        return CGPoint.Make(getWallSideModel().getWallSideLength() - this.rightBottomPoint.getReferencePositionToEdge().x, this.rightBottomPoint.getReferencePositionToEdge().y);
    }

    /**
     * Stores the manager without registering for notifications. The points receive it only on the
     * next rebuild.
     */
    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

}
