/*
 * Moves a note by dragging it and records the whole move as one undoable change. Drag begin
 * hit-tests for a note, marks it as dragging, selects it and stores its start position. Each drag
 * event moves the note without registering undo. Drag end silently moves it back to the start and
 * then performs one registered move to the final position. When the plan handler is a
 * WallSideModel, note positions are read and written through the handler rather than on the note.
 * Nothing happens when note dragging is disabled.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling.note;

import android.view.MotionEvent;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.ui.gesturehandling.IDragHandler;
import com.bosch.ptmt.thermal.ui.selector.INoteSelector;

public class SelectNoteDragHandler implements IDragHandler {
    private final IPlanHandler planHandler;
    private final float sizeFactor;
    private INoteSelector noteSelector;
    private final boolean isNoteDrag;

    /**
     * Note being dragged, set in handleDragBegin; handleDrag and handleDragEnd act only while it
     * is non-null.
     */
    private NoteModel note;

    private CGPoint dragStartPoint;
    private CGPoint dragEndPoint;

    public SelectNoteDragHandler(INoteSelector noteSelector, IPlanHandler planHandler, float sizeFactor, boolean isNoteDrag) {
        this.noteSelector = noteSelector;
        this.planHandler = planHandler;

        dragStartPoint = new CGPoint();
        dragEndPoint = new CGPoint();

        this.sizeFactor = sizeFactor;

        this.isNoteDrag = isNoteDrag;
    }

    @Override
    public boolean handleDragBegin(CGPoint point, final float translationScale, float translationOffsetY) {
        if (!isNoteDrag) {
            return false;
        }

        // The radius widens by sizeFactor on top of the zoom term: base 40, scale 4 and sizeFactor
        // 0.5 give 40 * (0.5 + 0.5) = 40.
        final float maxDistance = noteSelector.getMaxDistance() * ((float)(1.0f / Math.sqrt(translationScale)) + sizeFactor);

        note = planHandler.hitNoteTest(point, maxDistance);

        if (note == null) {
            return false;
        }

        note.isDragging = true;

        noteSelector.selectNote(note);

        // Wall side plans position notes through the handler, so the start is read from it rather
        // than from the note.
        if (planHandler instanceof WallSideModel) {
            dragStartPoint.set(planHandler.positionFromNote(note));
        } else {
            dragStartPoint.set(note.getPosition());
        }
        noteSelector.setTranslatedDragStart(dragStartPoint);
        noteSelector.delegateOnDragStarted();

        return true;

    }

    @Override
    public boolean handleDrag(MotionEvent event, float translatedX, float translatedY) {
        if (note != null && isNoteDrag) {
            if (planHandler instanceof WallSideModel) {
                // Intermediate positions are applied with undo off, so a drag does not leave one
                // undo step per motion event.
                planHandler.getUndoManager().disableUndoRegistration();
                planHandler.setPosition(CGPoint.Make(translatedX,  translatedY), note);
                planHandler.getUndoManager().enableUndoRegistration();
            } else {
                note.moveWithoutUndoRegistration(translatedX, translatedY);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean handleDragEnd() {
        if (note != null && isNoteDrag) {
            note.isDragging = false;

            // Captures the final position, silently restores the start, then sets the final
            // position with undo on, so undo returns the note to where the drag began. On this
            // path only, the note is deselected afterwards.
            if (planHandler instanceof WallSideModel) {
                CGPoint mLastPosition = planHandler.positionFromNote(note);
                planHandler.getUndoManager().disableUndoRegistration();
                planHandler.setPosition(dragStartPoint,note);
                planHandler.getUndoManager().enableUndoRegistration();
                planHandler.setPosition(mLastPosition,note);
                noteSelector.deselectNote();
            } else {
                // Same restore-then-move pattern for other plans, using the note's own grouped
                // undo move.
                dragEndPoint.set(note.getPosition().x, note.getPosition().y);

                note.moveWithoutUndoRegistration(dragStartPoint.x, dragStartPoint.y);

                note.moveWithUndoGrouping(dragEndPoint.x, dragEndPoint.y);
            }

            return true;
        }

        return false;

    }
}
