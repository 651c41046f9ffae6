/*
 * Represents one side of a wall in a side view and converts note and object positions between
 * display coordinates and stored coordinates. Display coordinates have a top-left origin; stored
 * coordinates measure y from the bottom. The side length and end offsets are cached at
 * construction, while heights, suspended spaces, notes, objects and the undo manager are read from
 * the wall on demand. This side's offsets and the opposite side's offsets are compared to shift,
 * mirror and clamp object x positions. Edits run through the wall's undo manager. Length changes
 * register an inner undo entry and then re-place this side's notes.
 */
package com.bosch.ptmt.thermal.model;

import android.graphics.Path;
import android.graphics.RectF;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

public class WallSideModel implements IPlanHandler, IWallHandler {

    private PlanModel           plan;
    private WallModel           wall;
    private WallSideSelection   wallSide;
    /**
     * A value of zero counts as unset: getWallSideLength then reports 2450 instead.
     */
    private double              wallSideLength;
    private double              wallSideLeftOffset;
    private double              wallSideRightOffset;
    private WallSlopeModel      slopeModel;
    /**
     * Taken crosswise from the opposite side (its right offset becomes left2, its left offset
     * becomes right2), so each pair compares the same wall end in this side's left-to-right order.
     */
    private double              wallSideLeftOffset2;
    private double              wallSideRightOffset2;
    /**
     * Measurement last passed to setWallSideLength; kept so an undo entry can restore it together
     * with the old length.
     */
    private DistanceMeasurement distanceMeasurement;
    /**
     * Plain flag written only by setHasObjects; hasObjects() does not read it but asks the wall
     * instead.
     */
    private boolean hasObjects;

    /**
     * Set true only by the wall-only constructor; it makes object positions use a plain copy or
     * mirror of x without the offset deltas.
     */
    private boolean unAttachedWall = false;

    /**
     * Leaves wall null, so getUndoManager returns null and every method that calls into the wall
     * or its undo manager needs setWall first.
     */
    public WallSideModel() {
    }

    public static WallSideModel createWithPlan(final PlanModel plan, final WallModel
            wall, final WallSideSelection side) {
        return new WallSideModel(plan, wall, side);
    }

    public static WallSideModel createWithoutPlan(final WallModel wall, final
    WallSideSelection side) {
        return new WallSideModel(wall, side);
    }

    public WallSideModel(final PlanModel plan, final WallModel wall, final
    WallSideSelection side) {
        this.plan = plan;
        this.wall = wall;
        this.wallSide = side;

        // Length and both offsets are cached here, so later changes on the wall are not seen until
        // the setters on this class are used.
        wallSideLength = wall.getWallSideLengthBasedOnWallSide(side);
        wallSideLeftOffset = wall.getWallSideLeftOffset(side);
        wallSideRightOffset = wall.getWallSideRightOffset(side);

        slopeModel = wall.getWallSlopeInfoModel();
        // The slope model is pointed at this side before use; the undo manager check relies on
        // wall already being assigned above, because getUndoManager reads it.
        slopeModel.setCurrentWallSide(side);
        if (slopeModel.getUndoManager() != this.getUndoManager()) {
            slopeModel.setUndoManager(this.getUndoManager());
        }

        // Any value other than First is treated as the second side when picking the opposite face.
        WallSideSelection oppositeSide;
        if (side == WallSideSelection.First) {
            oppositeSide = WallSideSelection.Second;
        } else {
            oppositeSide = WallSideSelection.First;
        }

        wallSideLeftOffset2 = wall.getWallSideRightOffset(oppositeSide);
        wallSideRightOffset2 = wall.getWallSideLeftOffset(oppositeSide);
    }

    /**
     * Used without a plan: the length comes from the wall's first measure length whatever the
     * side, the offsets are fixed values, and the side is marked unattached. With these offsets
     * delta is -25 - (-25.5) = 0.5 and delta2 is 0.5, but the unattached branches never read them.
     */
    public WallSideModel(final WallModel wall, final WallSideSelection side) {
        this.wall = wall;
        this.wallSide = side;

        // As in the other constructor, wall must be set above first because getUndoManager reads
        // it.
        slopeModel = wall.getWallSlopeInfoModel();
        slopeModel.setCurrentWallSide(side);
        if (slopeModel.getUndoManager() != this.getUndoManager()) {
            slopeModel.setUndoManager(this.getUndoManager());
        }

        wallSideLength = wall.getMeasureLength1();
        wallSideLeftOffset = -25d;
        wallSideRightOffset = -10d;

        wallSideLeftOffset2 = -25.5d;
        wallSideRightOffset2 = -10.5d;
        setUnAttachedWall(true);
    }

    @Override
    public WallSlopeModel getSlopeModel() {
        return slopeModel;
    }

    public void setSlopeModel(WallSlopeModel slopeModel) {
        this.slopeModel = slopeModel;
    }

    private boolean isUnAttachedWall() {
        return unAttachedWall;
    }

    private void setUnAttachedWall(boolean unAttachedWall) {
        this.unAttachedWall = unAttachedWall;
    }

    // / General

    @Override
    public NoteModel hitNoteTest(final CGPoint position, final float tolerance) {
        // Moves the touch point up by the top suspended space before the note lookup; with a top
        // space of 100, a touch at y 500 is tested as y 400.
        final double top = getTopSuspendedSpace();
        final CGPoint positionWithTopSapce = CGPoint.Make(position.x, position.y - top);
        return noteFromPosition(positionWithTopSapce, tolerance);
    }

    @Override
    public NoteModel createNoteAtPosition(final String noteText, final CGPoint position,
                                          final NoteType noteType) {
        // Flips y to a bottom origin and clamps both axes to an 80-unit margin inside the wall, so
        // a new note never sits on the edge.
        final CGPoint newPoint = positionToNotes(position);

        NoteModel note;
        // Without a plan, the images folder and owner identifier come from the wall; with a plan
        // they come from the plan. The audio folder is always the wall's.
        if (plan == null) {
            note = new NoteModel(noteText, newPoint, noteType, wall.getUndoManager(),
                    wall.getImagesFolder(), wall.getAudioFolder(), wall.getIdentifier());

        } else {
            note = new NoteModel(noteText, newPoint, noteType, wall.getUndoManager(), plan
                    .getImagesFolder(),
                    wall.getAudioFolder(), plan.getIdentifier());

        }
        // The note is only built and returned here; putting it on the wall is left to addNote or
        // addEmptyTextNote.
        note.setWallIdentifier(wall.getIdentifier());
        note.setWallSide(wallSide);

        // calculate relative positions
        calculatePreviousNoteRelativePosition(note);
        calculateNoteRelativePosition(note);

        return note;
    }

    @Override
    public NoteModel createTextBoxAtPosition(final String noteText,
                                             final CGPoint position, final NoteType noteType) {
        final CGPoint newpoint = positionToNotes(position);
        NoteModel note;
        if (plan == null) {
            note = new NoteModel(noteText, newpoint, noteType, getUndoManager(),
                    wall.getImagesFolder(), wall.getAudioFolder
                    (), wall.getIdentifier());
        } else {
            note = new NoteModel(noteText, newpoint, noteType, getUndoManager(),
                    plan.getImagesFolder(), wall.getAudioFolder(),
                    plan.getIdentifier());
        }
        note.setWallIdentifier(wall.getIdentifier());
        note.setWallSide(wallSide);

        // calculate relative positions
        this.calculatePreviousNoteRelativePosition(note);
        this.calculateNoteRelativePosition(note);

        return note;
    }

    @Override
    public void addEmptyTextNote(final NoteModel note) {
        wall.addEmptyTextNote(note);
    }

    @Override
    public void addNote(final NoteModel note) {
        wall.addNote(note);
    }

    private void calculateNoteRelativePosition(final NoteModel note) {
        // The stored y already has a bottom origin, so height minus y gives the display y back:
        // with height 2450 and stored y 450, yFromWall is 2000. refreshNotePositionsForLength
        // feeds these two values back in as a display point.
        note.setyFromWall(this.getMeasureHeight() - note.getPosition().y);
        note.setxFromWall(note.getPosition().x);
    }

    private void calculatePreviousNoteRelativePosition(final NoteModel note) {
        note.setPreviousPosition(CGPoint.Make(note.getPosition().x, note
                .getPosition().y));
    }

    @Override
    public ObjectModel createObjectAtPosition(final CGPoint position, final ObjectType
            objectType) {
        final CGPoint newPoint = positionToNotes(position);

        final ObjectModel object = new ObjectModel(newPoint, objectType, wallSide,
                getUndoManager());

        // Registration is paused so the placement of a brand-new object is not recorded as a
        // separate move. setPosition then places it again from the raw display point, applying the
        // object's own size limits.
        getUndoManager().disableUndoRegistration();
        setPosition(position, object);
        getUndoManager().enableUndoRegistration();

        return object;
    }

    public float getMeasureBottomFromObject(final ObjectModel object) {
        return object.getMeasureBottom();
    }

    @Override
    public double getTopSuspendedSpace() {
        return (wallSide == WallSideSelection.First ? wall.getSuspendedHeightTop1() : wall
                .getSuspendedHeightTop2());
    }

    @Override
    public double getBottomSuspendedSpace() {
        return (wallSide == WallSideSelection.First ? wall
                .getSuspendedHeightBottom1() : wall.getSuspendedHeightBottom2());
    }

    @Override
    public double getMeasureHeight() {
        double measureHeight1 = 0.0;
        if (null != wall) {
            measureHeight1 = (wallSide == WallSideSelection.First ? wall.getMeasureHeight1()
                    : wall
                    .getMeasureHeight2());
        }
        // Zero or negative heights fall back to 2450, so coordinate flips and clamps always have a
        // positive height; getMeasureHeightReal returns the value unchanged.
        if (measureHeight1 <= 0) {
            measureHeight1 = 2450;
        }
        return measureHeight1;
    }

    @Override
    public double getMeasureHeightReal() {
        // No fallback and no null check on wall, so this can return zero or a negative value.
        double measureHeight= (wallSide == WallSideSelection.First ? wall.getMeasureHeight1()
                : wall
                .getMeasureHeight2());
        return measureHeight;
    }

    public double getMeasureHeight1() {
        double measureHeight = wall.getMeasureHeight1();
        if (measureHeight <= 0) {
            measureHeight = 2450;
        }
        return measureHeight;
    }

    public double getMeasureHeight2() {
        double measureHeight = wall.getMeasureHeight2();
        if (measureHeight <= 0) {
            measureHeight = 2450;
        }
        return measureHeight;
    }

    public float getMeasureLeftFromObject(final ObjectModel object) {
        // Objects on this side report their first left measure; objects on the other side report
        // the second one.
        return (object.getWallSide() == wallSide ? object.getMeasureLeft1() : object
                .getMeasureLeft2());
    }

    public double getMeasureLength() {
        return (wallSide == WallSideSelection.First ? wall.getMeasureLength1() :
                wall.getMeasureLength2());
    }

    public float getMeasureRightFromObject(final ObjectModel object) {
        return (object.getWallSide() == wallSide ? object.getMeasureRight1() : object
                .getMeasureRight2());
    }

    public float getMeasureTopFromObject(final ObjectModel object) {
        return object.getMeasureTop();
    }

    // / Object Thumbnails

    public Path getObjectsThumbnailPath(final Path resultPath) {
        // rewind empties the caller's path so it can be reused. Energy objects from the other side
        // are skipped, Energy objects are added as ovals and all others as rectangles; the result
        // is null when nothing was added.
        resultPath.rewind();

        for (final ObjectModel object : wall.getAllObjects()) {
            if (object.getObjectType() == ObjectType.Energy
                    && object.getWallSide() != wallSide) {
                continue;
            }
            final RectF objectRect = rectFromObject(object);

            if (object.objectType != ObjectType.Energy) {
                resultPath.addRect(objectRect, Path.Direction.CW);
            } else {
                resultPath.addOval(objectRect, Path.Direction.CW);
            }
        }

        return resultPath.isEmpty() ? null : resultPath;
    }

    public PlanModel getPlan() {
        return plan;
    }

    public Path getThumbnailPath(final Path resultPath) {
        resultPath.rewind();

        // Uses the fallback length and height, so an unmeasured wall still gets a 2450 by 2450
        // outline.
        resultPath.addRect(0, 0, (float) this.getWallSideLength(), (float) this.getMeasureHeight
                (),
                Path.Direction.CW);
        return resultPath;
    }

    @Override
    public UndoManager getUndoManager() {
        return wall != null ? wall.getUndoManager() : null; // the undo manager belongs to
        // the wall; null while no wall is set
    }

    @Override
    public WallModel getWall() {
        return wall;
    }

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    public double getWallSideLeftOffset() {
        return wallSideLeftOffset;
    }

    public double getWallSideLeftOffset2() {
        return wallSideLeftOffset2;
    }

    @Override
    public double getWallSideLength() {
        // Exactly zero means unset; negative values are returned as they are.
        if (wallSideLength == 0) {
            return 2450;
        } else {
            return wallSideLength;
        }
    }

    public double getWallSideRightOffset() {
        return wallSideRightOffset;
    }

    public double getWallSideRightOffset2() {
        return wallSideRightOffset2;
    }

    public boolean hasNotes() {
        // Asks the wall, filtered by this side, rather than keeping its own copy.
        return wall.hasNotesOnWallSide(wallSide);
    }

    public boolean hasObjects() {
        return wall.hasObjectsOnWallSide(wallSide);
    }

    public boolean isHasObjects() {
        return hasObjects;
    }

    public boolean isPosition(final CGPoint position, final NoteModel note, final float
            tolerance) {
        final CGPoint newPoint = positionToNotes(position);
        // The touch point is flipped and clamped like a new note's position before the note's own
        // hit test runs.
        return note.hitTest(newPoint, tolerance);
    }

    @Override
    public boolean isPosition(final CGPoint position, final ObjectModel object) {
        // Energy objects are hit only on their own side; other objects are tested on either side
        // against their mirrored rectangle.
        if (object.objectType == ObjectType.Energy && object.wallSide != wallSide) {
            return false;
        }

        return rectFromObject(object).contains(position.x, position.y);
    }

    // / Position Handler

    @Override
    public boolean isPositionInside(final CGPoint position) {
        // Bounds are inclusive and use the fallback length and height, so a point on the border
        // counts as inside.
        return (position.x >= 0 && position.x <= this.getWallSideLength() && position.y >= 0
                && position.y <= this.getMeasureHeight() ? true : false);
    }

    private NoteModel noteFromPosition(final CGPoint position, final float tolerance) {
        // This is the second shift by the top space, after the one in hitNoteTest, before the
        // wall's hit test for this side runs.
        final CGPoint newPoint = positionOfNotes(position);
        return wall.hitNoteTest(newPoint, tolerance, wallSide);
    }

    public CGPoint positionOfNotes(final CGPoint point) {
        // y' = height - top - y; with height 2450, top 200 and y 300 the result is 1950, while x
        // is unchanged.
        final CGPoint newPoint = CGPoint.Make(point.x, this.getMeasureHeight()
                - this.getTopSuspendedSpace() - point.y);
        return newPoint;
    }

    @Override
    public ObjectModel objectFromPosition(final CGPoint position) {
        // Returns the first object in the wall's order whose rectangle contains the point, so
        // where objects overlap the earlier one wins.
        for (final ObjectModel object : wall.getAllObjects()) {
            if (isPosition(position, object)) {
                return object;
            }
        }
        return null;
    }

    @Override
    public CGPoint positionFromNote(final NoteModel note) {
        // Plain y flip with no margin clamp; the inverse of the flip in positionToNotes.
        return CGPoint.Make(note.getPosition().x, (float) (this.getMeasureHeight() - note
                .getPosition().y));
    }

    /**
     * Converts the position (left bottom corner of the object) in Meters to display position of
     * the
     * Object. In Wall Side View the origin of the coordinate system is on the TOP-LEFT.
     */

    @Override
    public CGPoint positionFromObject(final ObjectModel object) {
        if (object == null) {
            return new CGPoint();
        }
        // delta compares the left ends of the two faces and delta2 the right ends; only positive
        // parts shift same-side objects. Example: x 1000, delta 30, delta2 20, length 3000, width
        // 200 gives min(1030, 3000 - 20 - 100) = 1030.
        double delta = getWallSideLeftOffset() - getWallSideLeftOffset2();
        double delta2 = getWallSideRightOffset() - getWallSideRightOffset2();
        // Stored y is measured from the bottom, so the display y is height minus y.
        CGPoint point = new CGPoint(0, (float) (this.getMeasureHeight() - object.getY()));
        if (wallSide == object.getWallSide()) {
            if (!isUnAttachedWall()) {
                double widthWithScale = object.getWidth() / 2.0;
                point.x = (float) Math.min(object.getX() + (delta > 0 ? delta : 0), this
                        .getWallSideLength() - (delta2 > 0 ? delta2 : 0) - widthWithScale);
            } else {
                point.x = object.getX();
            }

        } else {
            // opposite side: the x position is mirrored
            if (!isUnAttachedWall()) {
                double widthWithScale = object.getWidth() / 2.0;
                // The four sign cases are tested in order, so a delta or delta2 of exactly zero
                // takes the first matching branch. Example for delta -5 and delta2 10 with length
                // 3000, x 1000, width 200: min(max(100, 3000 - 10 - 1000), 3000 - 10 - 100) =
                // 1990.
                if (delta <= 0 && delta2 >= 0) {
                    point.x = (float) Math.min(Math.max(widthWithScale, this.getWallSideLength() -
                                    Math.abs(delta2) - object.getX()),
                            this.getWallSideLength() - Math.abs(delta2) - widthWithScale);

                } else if (delta <= 0 && delta2 <= 0) {
                    point.x = (float) Math.min(this.getWallSideLength() - object.getX(), this
                            .getWallSideLength()
                            - widthWithScale);
                } else if (delta >= 0 && delta2 >= 0) {
                    point.x = (float) Math.min(Math.max(delta + widthWithScale, this
                                    .getWallSideLength() -
                                    object.getX() - Math.abs(delta2)),
                            this.getWallSideLength() - Math.abs(delta2) - widthWithScale);
                } else if (delta >= 0 && delta2 <= 0) {
                    point.x = (float) Math.min(Math.max(delta + widthWithScale, this
                            .getWallSideLength() -
                            object.getX()), this.getWallSideLength() - widthWithScale);

                }
            } else {
                // Unattached walls mirror x across the full length with no clamp.
                point.x = (float) (this.getWallSideLength() - object.getX());
            }
        }

        return point;
    }

    private CGPoint positionToNotes(final CGPoint position) {
        final CGPoint point = CGPoint.Make(position.x, (float) (this
                .getMeasureHeight() - position.y));
        // The x limit uses the length reported by the wall's own side model, not this instance's.
        // With height 2450, a display y of 2440 flips to 10 and is raised to 80.
        point.x = (float) Math.max(80.0f, Math.min(wall.getWallSideModel()
                .getWallSideLength() - 80.0f, point.x));
        point.y = (float) Math.max(80.0f, Math.min(this.getMeasureHeight() - 80.0f, point.y));
        return point;
    }

    private CGPoint positionToNotesForX(final CGPoint position) {
        // Same flip and 80-unit clamp as positionToNotes; used when notes are re-placed after a
        // length change.
        final CGPoint point = CGPoint.Make(position.x, (float) (this
                .getMeasureHeight() - position.y));
        point.x = (float) Math.max(80.0f, Math.min(wall.getWallSideModel()
                .getWallSideLength() - 80.0f, point.x));
        point.y = (float) Math.max(80.0f, Math.min(this.getMeasureHeight() - 80.0f, point.y));
        return point;
    }

    public RectF rectFromObject(final ObjectModel object) {
        CGSize size;
        // Energy objects always use a 120 by 120 box; the rectangle is centred on the display
        // point, so the object's position is its centre.
        if (object.getObjectType() != ObjectType.Energy) {
            size = object.getSize();
        } else {
            size = new CGSize(120.0, 120.0);
        }
        CGPoint point = positionFromObject(object);
        return MathUtils.CGRectMake(point.x - size.getWidth() / 2.0,
                point.y - size.getHeight() / 2.0,
                size.getWidth(), size.getHeight());
    }

    // / Setter

    public void setHasObjects(boolean hasObjects) {
        this.hasObjects = hasObjects;
    }

    public void setMeasureBottom(final float measureBottom, final ObjectModel object,
                                 final DistanceMeasurement distanceMeasurement) {
        // Grouping makes the stored measure change and the resulting move undo as one step.
        getUndoManager().beginUndoGrouping();

        object.setMeasureBottom(measureBottom, distanceMeasurement);
        // Only a positive measure moves the object: display y = height - (bottom + h/2). With
        // height 2450, bottom 300 and h 200 this is 2050, which setPosition turns back into a
        // stored y of 400.
        if (measureBottom > 0) {
            CGPoint position = positionFromObject(object);
            float newPositionYBottom = (float) (this.getMeasureHeight() -
                    (measureBottom + object.getHeight() / 2.0));
            position.y = newPositionYBottom;
            this.setPosition(position, object);
        }

        getUndoManager().endUndoGrouping();
    }

    @Override
    public void setMeasureHeight(double height, final DistanceMeasurement
            distanceMeasurement) {
        // Clamped to 0 through 6000 before being written to the height of this side.
        if (height < 0.0) {
            height = 0.0;
        }

        if (height > 6000) {
            height = 6000;
        }

        if (wallSide == WallSideSelection.First) {
            wall.setMeasureHeight1(height, distanceMeasurement);
        } else {
            wall.setMeasureHeight2(height, distanceMeasurement);
        }
    }

    public void setTopSuspendedMeasureHeight(double height, final DistanceMeasurement
            distanceMeasurement) {
        if (wallSide == WallSideSelection.First) {
            wall.setSuspendedHeightTop1(height, distanceMeasurement);
        } else {
            wall.setSuspendedHeightTop2(height, distanceMeasurement);
        }
    }

    public void setBottomSuspendedMeasureHeight(double height, final DistanceMeasurement
            distanceMeasurement) {
            wall.setSuspendedHeightBottom1(height,distanceMeasurement);
    }

    public void setMeasureLeft(final float measureLeft, final ObjectModel object,
                               final DistanceMeasurement distanceMeasurement) {
        getUndoManager().beginUndoGrouping();
        // Which left measure is written depends on the object's side, matching the getter above.
        if (wallSide == object.wallSide) {
            object.setMeasureLeft1(measureLeft, distanceMeasurement);
        } else {
            object.setMeasureLeft2(measureLeft, distanceMeasurement);
        }
        if (measureLeft > 0) {
            CGPoint position = positionFromObject(object);
            // Display x = left + w/2, for example 500 + 100 = 600; setPosition then takes off any
            // positive delta for same-side objects.
            float newPositionXLeft = (float) (measureLeft + object.getWidth() / 2.0);
            position.x = newPositionXLeft;
            this.setPosition(position, object);
        }
        getUndoManager().endUndoGrouping();
    }

    public void setMeasureRight(final float measureRight, final ObjectModel object,
                                final DistanceMeasurement distanceMeasurement) {
        getUndoManager().beginUndoGrouping();
        if (wallSide == object.wallSide) {
            object.setMeasureRight1(measureRight, distanceMeasurement);
        } else {
            object.setMeasureRight2(measureRight, distanceMeasurement);
        }
        if (measureRight > 0) {
            CGPoint position = positionFromObject(object);
            // Measured from the right end: display x = length - (right + w/2); with length 3000,
            // right 400 and w 200 this is 2500.
            float newPositionXRight = (float) (this.getWallSideLength() - (measureRight + object
                    .getWidth()
                    / 2.0));
            position.x = newPositionXRight;
            this.setPosition(position, object);
        }
        getUndoManager().endUndoGrouping();
    }

    public void setMeasureTop(final float measureTop, final ObjectModel object,
                              final DistanceMeasurement distanceMeasurement) {
        getUndoManager().beginUndoGrouping();
        object.setMeasureTop(measureTop, distanceMeasurement);
        if (measureTop > 0) {
            CGPoint position = positionFromObject(object);
            // Display y already has a top origin, so top + h/2 is used directly.
            float newPositionYBottom = (float) (measureTop + object.getHeight() / 2.0);
            position.y = newPositionYBottom;
            this.setPosition(position, object);
        }
        getUndoManager().endUndoGrouping();
    }

    public void setPlan(final PlanModel plan) {
        this.plan = plan;
    }

    @Override
    public void setPosition(CGPoint position, final NoteModel note) {
        // The clamped position, its snapshot as previous position and the relative offsets all
        // undo as one group.
        getUndoManager().beginUndoGrouping();

        position = this.positionToNotes(position);
        note.setPosition(position);
        this.calculatePreviousNoteRelativePosition(note);
        this.calculateNoteRelativePosition(note);
        getUndoManager().endUndoGrouping();
    }

    public void setPositionWithoutRefreshingRelativePosition(CGPoint position,
                                                             final NoteModel note) {
        // Leaves xFromWall and yFromWall untouched and records no undo, so the relative position
        // can be reapplied later.
        final CGPoint newPoint = this.positionToNotes(position);
        getUndoManager().disableUndoRegistration();
        note.setPosition(newPoint);
        getUndoManager().enableUndoRegistration();
    }

    /**
     * set Position of note while changing wall length
     */
    private void setPositionWithoutRefreshingRelativePositionForX(CGPoint position,
                                                                  final NoteModel note) {

        getUndoManager().disableUndoRegistration();
        note.setPosition(this.positionToNotesForX(position));
        getUndoManager().enableUndoRegistration();
    }

    /**
     * Converts the position (left bottom corner of the object) in display position
     * (top-left corner) to real position in Meter of the Object. In Wall Side View the
     * origin of the coordinate system is on the BOTTOM-LEFT.
     */

    @Override
    public void setPosition(CGPoint position, final ObjectModel object) {
        // Reverses positionFromObject. On the same side, a positive delta is subtracted, so
        // display x 1030 with delta 30 gives stored x 1000. On the other side, x is mirrored
        // across the length and any positive delta2 is subtracted.
        float positionY = (float) (this.getMeasureHeight() - position.y);
        double delta = getWallSideLeftOffset() - getWallSideLeftOffset2();
        double delta2 = getWallSideRightOffset() - getWallSideRightOffset2();
        float positionX;
        if (wallSide == object.wallSide) {
            if (!isUnAttachedWall()) {
                positionX = (float) (position.x - (delta > 0 ? delta : 0));
            } else {
                positionX = position.x;
            }
        } else {
            if (!isUnAttachedWall()) {
                positionX = (float) (this.getWallSideLength() - position.x + (delta2 > 0 ? -Math
                        .abs(delta2) : 0));
            } else {
                positionX = (float) (wall.getWallSideModel().getWallSideLength() - position.x);
            }
        }

        // Keeps the object's centre at least half its width from either end, using the length of
        // the wall's side model.
        double mininmumX = object.getWidth() / 2.0;

        double minimumY = object.getHeight() / 2.0;
        positionX = (float) Math.max(mininmumX,
                Math.min(wall.getWallSideModel().getWallSideLength() - mininmumX, positionX));
        // Objects that are not doors are kept half their height inside the wall height. Doors go
        // to the else branch, where y is pinned to the bottom suspended space plus half the door's
        // height; with a bottom space of 0 and a size height of 2000, y becomes 1000.
        if (object.objectType != ObjectType.Door) {
            positionY = (float) Math.max(minimumY,
                    Math.min(this.getMeasureHeight() - minimumY, positionY));
        } else {
            float height = object.getObjectType() != ObjectType.Energy ? (float) object
                    .getSize().getHeight() : 120f;
            if ((double) object.getPosition().y < wall.getWallSideModel()
                    .getBottomSuspendedSpace()
                    + (double) (height / 2f)
                    || object.getObjectType() == ObjectType.Door) {
                object.setPosition(CGPoint.Make(object.getPosition().x, wall
                        .getWallSideModel().getBottomSuspendedSpace() + (double) (height / 2f)));
                positionY = (float) ((double) (height / 2f)
                        + wall.getWallSideModel().getBottomSuspendedSpace());
            }
        }
        // This final call sets both coordinates and is the position the object keeps.
        object.setPosition(positionX, positionY);
    }

    public void setWall(final WallModel wall) {
        this.wall = wall;
    }

    public void setWallSide(final WallSideSelection wallSide) {
        this.wallSide = wallSide;
    }

    public void setWallSideLeftOffset(final double left) {
        wallSideLeftOffset = left;
    }

    public void setWallSideLeftOffset2(final double left2) {
        wallSideLeftOffset2 = left2;
    }

    public void setWallSideLength(final double length, final DistanceMeasurement
            distanceMeasurement) {
        // An unchanged length returns early, with no undo entry and no note refresh.
        if (wallSideLength == length) {
            return;
        }
        wall.getUndoManager().beginUndoGrouping();
        /** undo redo implementation
         *
         */
        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(
                    new UndoEntry(this, "Set side measureLength1", UndoEntry.setWallLength,
                            wallSideLength, this.distanceMeasurement));
            String measureField = wall.getIdentifier() + "_WALL_LENGTH";
            wall.getUndoManager().undoMeasurementValue(distanceMeasurement, this
                            .distanceMeasurement, length,
                    wallSideLength, measureField);
        }
        wall.getUndoManager().endUndoGrouping();

        // Fields are assigned only after registration so the undo entry holds the previous values;
        // notes are then re-placed for the new length.
        wallSideLength = length;
        this.distanceMeasurement = distanceMeasurement;
        this.refreshNotePositionsForLength();
    }

    /**
     * edit position of note while change length of wall
     */
    public void refreshNotePositionsForLength() {
        // Undo is off while re-placing. Each note on this side is placed again from its unchanged
        // xFromWall and yFromWall, so the limits are applied to the original values each time. If
        // the limit length drops to 2000, a note at 2900 goes to 1920; when it grows back to 3000
        // the note returns to 2900.
        this.getUndoManager().disableUndoRegistration();
        if (this.getWall() != null) {
            for (final NoteModel note : this.getWall().getAllNotes()) {
                if (note.getWallSide() == this.getWallSide()) {
                    this.setPositionWithoutRefreshingRelativePositionForX(CGPoint.Make
                            (note.getxFromWall(), note.getyFromWall()), note);
                }
            }
        }
        this.getUndoManager().enableUndoRegistration();
    }

    /**
     * udpate length without storing undo
     */
    public void setWallSideLengthWithoutUndo(final double length) {
        // Unlike setWallSideLength, this records no undo entry and leaves note positions as they
        // are.
        wallSideLength = length;
    }

    public void setWallSideRightOffset(final double right) {
        wallSideRightOffset = right;
    }

    public void setWallSideRightOffset2(final double right2) {
        wallSideRightOffset2 = right2;
    }

    /**
     * Undo entry for wall side length changes
     */

    private class UndoEntry implements UndoManager.IUndoEntry {

        /**
         * Action code that execute switches on; it is the only one handled.
         */
        static final int setWallLength = 1;
        /**
         * The target on which execute the undo actoion
         */
        private final WallSideModel target;
        /**
         * The name of the action
         */
        private final String actionName;
        /**
         * A integer value indicating the Undo action to perform
         */
        private final int action;
        /**
         * The data of the action to undo.
         */
        private final Object[] data;

        /**
         * Constructor with the action name, integer value indicating the perform action and the
         * list of object for undo data
         */
        UndoEntry(final WallSideModel target, final String actionName, final int
                action, final Object
                          ... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        /**
         * Execute the Undo action
         */
        @Override
        public void execute() {
            // Reapplies the stored old length and measurement through setWallSideLength, which
            // registers a new entry itself when registration is enabled; unknown action codes do
            // nothing.
            switch (action) {
                case setWallLength:
                    target.setWallSideLength((Double) data[0], (DistanceMeasurement) data[1]);
                    break;
            }
        }

        /**
         * Get the action name
         */
        @Override
        public String getActionName() {
            return actionName;
        }
    }
}
