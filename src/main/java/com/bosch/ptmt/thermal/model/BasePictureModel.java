/*
 * Holds the state of one picture shown as a draft: its offset, scale, screen scale, visibility,
 * view size, orientation and image path, plus the highlighters and notes drawn on it. Each note
 * operation is forwarded to a NoteManagerImpl owned by this instance, which works on the note list
 * the caller passes in; these methods do not read the allNotes field. Adding or removing a
 * highlighter first registers the opposite action as an UndoEntry and then changes
 * allHighlighters, so a later undo calls back into the ThermoModel or PictureModel that owns the
 * picture. allHighlighters and allNotes have no initializer, so they must be assigned before the
 * add, remove, hit-test or lookup methods run.
 */
package com.bosch.ptmt.thermal.model;

import android.widget.ImageView;

import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.project.INoteManager;
import com.bosch.ptmt.thermal.project.IPlanHandler;
import com.bosch.ptmt.thermal.project.impl.NoteManagerImpl;
import com.bosch.ptmt.thermal.ui.formatter.ImageFormatter;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BasePictureModel implements INoteManager {
    /**
     * Shared instance: getDraftOffset returns this same object and setDraftOffset overwrites its
     * coordinates in place, so any caller holding it sees later changes.
     */
    private CGPoint draftOffset = new CGPoint();
    float draftScale;
    String draftImageIdentifier;
    List<HighlighterModel> allHighlighters;
    List<NoteModel> allNotes;
    float draftVisibility;
    float draftScreenScale;
    String pathToPicture;
    int draftViewWidth;
    int draftViewHeight;
    boolean imageOrientationTypeLandscape;
    /**
     * Stays -1 until setCapturedImageOrientationAngle is called.
     */
    int capturedImageOrientationAngle = -1;


    public int getCapturedImageOrientationAngle() {
        return capturedImageOrientationAngle;
    }

    public void setCapturedImageOrientationAngle(int capturedImageOrientationAngle) {
        this.capturedImageOrientationAngle = capturedImageOrientationAngle;
    }

    public boolean isImageOrientationTypeLandscape() {
        return imageOrientationTypeLandscape;
    }

    public void setImageOrientationTypeLandscape(boolean imageOrientationTypeLandscape) {
        this.imageOrientationTypeLandscape = imageOrientationTypeLandscape;
    }

    public int getDraftViewWidth() {
        return draftViewWidth;
    }

    public void setDraftViewWidth(int draftViewWidth) {
        this.draftViewWidth = draftViewWidth;
    }

    public int getDraftViewHeight() {
        return draftViewHeight;
    }

    public void setDraftViewHeight(int draftViewHeight) {
        this.draftViewHeight = draftViewHeight;
    }

    public float getDraftScreenScale() {
        return draftScreenScale;
    }

    public void setDraftScreenScale(float draftScreenScale) {
        this.draftScreenScale = draftScreenScale;
    }

    public String getPathToPicture() {
        return pathToPicture;
    }

    public void setPathToPicture(String pathToPicture) {
        this.pathToPicture = pathToPicture;
    }


    /**
     * Each picture gets its own delegate, and the INoteManager methods below only pass their
     * arguments through to it.
     */
    private INoteManager noteManager = new NoteManagerImpl();

    public float getDraftScale() {
        return draftScale;
    }

    public void setDraftScale(float draftScale) {
        this.draftScale = draftScale;
    }

    public void setDraftOffset(float draftOffsetX, float draftOffsetY) {
        draftOffset.set(draftOffsetX, draftOffsetY);
    }

    public CGPoint getDraftOffset() {
        return draftOffset;
    }

    public void setDraftVisibility(float draftVisibility) {
        this.draftVisibility = draftVisibility;
    }

    /**
     * Shows the image at the given path, while the other overload uses pathToPicture instead; both
     * pass draftImageIdentifier along.
     */
    public void displayDraftImage(String pathToImage, ImageView wallImageView) {
        ImageFormatter.displayImage(pathToImage, draftImageIdentifier, wallImageView);
    }

    public void displayDraftImage(ImageView imageView) {
        ImageFormatter.displayImage(getPathToPicture(), draftImageIdentifier, imageView);
    }

    public float getDraftVisibility() {
        return draftVisibility;
    }

    /*** Annotations related code START  ***/

    @Override
    public List<NoteModel> removeNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, IPlanHandler planHandler) {
        // The undo manager and plan handler are handed on unchanged, so any undo recording for
        // notes is done by the delegate.
        return noteManager.removeNote(allNotes, note, undoManager, planHandler);

    }

    @Override
    public List<NoteModel> addNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, IPlanHandler planHandler) {
        return noteManager.addNote(allNotes, note, undoManager, planHandler);
    }

    @Override
    public List<NoteModel> saveEmptyNote(List<NoteModel> allNotes, NoteModel note, UndoManager undoManager, IPlanHandler planHandler) {
        return noteManager.saveEmptyNote(allNotes, note, undoManager, planHandler);
    }

    @Override
    public NoteModel hitNoteTest(List<NoteModel> allNotes, CGPoint point, float screenScale, WallSideSelection wallSideSelection) {
        // Passes null as the wall side instead of wallSideSelection, so the caller's value never
        // reaches the delegate, unlike BasePlanModel.hitNoteTest.
        return noteManager.hitNoteTest(allNotes, point, screenScale, null);

    }

    @Override
    public List<NoteModel> removeTextNote(List<NoteModel> allNotes, NoteModel note) {
        return noteManager.removeTextNote(allNotes, note);
    }

    @Override
    public List<NoteModel> addEmptyTextNote(List<NoteModel> allNotes, NoteModel noteModel) {
        return noteManager.addEmptyTextNote(allNotes, noteModel);
    }

    /*** Annotations related code END  ***/


    void addHighlighter(HighlighterModel highlighterModel, UndoManager undoManager, BasePictureModel basePictureModel) {
        // Requires allHighlighters to be non-null. A highlighter already in the list is ignored,
        // so a repeated add records no second undo entry.
        if (allHighlighters.contains(highlighterModel))
            return;

        // the undo of an add is a remove
        if (basePictureModel instanceof ThermoModel) {
            // The undo entry is registered before the list changes and only while registration is
            // enabled; with it disabled the add still happens but has no undo. Any model that is
            // not a ThermoModel is cast to PictureModel.
            if (undoManager.isUndoRegistrationEnabled())
                undoManager.registerUndoWithTarget(new UndoEntry((ThermoModel) basePictureModel, "Add highlighter", UndoEntry.removeHighlighter, highlighterModel));
        } else {
            if (undoManager.isUndoRegistrationEnabled())
                undoManager.registerUndoWithTarget(new UndoEntry((PictureModel) basePictureModel, "Add highlighter", UndoEntry.removeHighlighter, highlighterModel));
        }

        // Clears the deleted flag that removeHighlighter sets, so a highlighter put back by undo
        // counts as live again.
        highlighterModel.setIsDeleted(false);
        allHighlighters.add(highlighterModel);
    }

    void removeHighlighter(HighlighterModel highlighterModel, UndoManager undoManager, BasePictureModel basePictureModel) {
        // A highlighter that is not in the list is ignored and records no undo entry.
        if (!allHighlighters.contains(highlighterModel))
            return;

        // the undo of a remove is an add
        if (basePictureModel instanceof ThermoModel) {
            // Records an addHighlighter entry holding this same object, so undoing restores that
            // instance rather than a copy.
            if (undoManager.isUndoRegistrationEnabled())
                undoManager.registerUndoWithTarget(new UndoEntry((ThermoModel) basePictureModel, "Remove highlighter", UndoEntry.addHighlighter, highlighterModel));
        } else {
            if (undoManager.isUndoRegistrationEnabled())
                undoManager.registerUndoWithTarget(new UndoEntry((PictureModel) basePictureModel, "Remove highlighter", UndoEntry.addHighlighter, highlighterModel));
        }

        // The object is flagged deleted as well as taken off the list, so anything else holding a
        // reference to it can see that it was removed.
        highlighterModel.setIsDeleted(true);
        allHighlighters.remove(highlighterModel);
    }

    public List<HighlighterModel> getAllHighlighters() {
        return allHighlighters;
    }

    public boolean hasHighlighters() {
        // Null-safe, unlike the lookup and hit-test methods, which iterate allHighlighters
        // directly.
        return allHighlighters != null && allHighlighters.size() > 0;
    }

    public HighlighterModel hitHighlightersTest(CGPoint point, float screenScale) {

        // Sorts the stored list in place by point count, smallest first, so highlighters with
        // fewer points are tried first and the list keeps that order afterwards. For example, with
        // counts 12 and 3 the 3-point highlighter is tested first and is returned if both are hit.
        // Subtracting the two sizes cannot overflow because both are non-negative.
        Collections.sort(allHighlighters, new Comparator<HighlighterModel>() {
            @Override
            public int compare(HighlighterModel highlighterModel1, HighlighterModel highlighterModel2) {
                return highlighterModel1.getHighlighterPoints().size() - highlighterModel2.getHighlighterPoints().size();
            }
        });

        // Returns the first hit in sorted order, or null when nothing is hit or the list is empty.
        for (HighlighterModel highlighterModel : allHighlighters) {
            if (highlighterModel.hitTest(point, screenScale)) return highlighterModel;
        }

        return null;
    }

    public List<NoteModel> getAllNotes() {
        return allNotes;
    }

    public boolean hasNotes() {
        return allNotes != null && allNotes.size() > 0;
    }

    public NoteModel getNoteById(String identifier) {
        // Linear search that returns the first note whose identifier equals the argument, or null
        // if none does. It throws if allNotes is null or if a note's identifier is null.
        for (NoteModel item : allNotes) {
            if (item.getIdentifier().equals(identifier))
                return item;
        }

        return null;
    }

    public HighlighterModel getHighlighterById(String identifier) {
        // Same search over highlighters, with the same null rules as getNoteById.
        for (HighlighterModel item : allHighlighters) {
            if (item.getIdentifier().equals(identifier))
                return item;
        }

        return null;
    }

    void setImagesFolder(List<NoteModel> notes, File imagesFolder) {
        // Sets the folder on each note of the given list, which need not be allNotes; an empty
        // list does nothing.
        for (NoteModel note : notes) {
            note.setImagesFolder(imagesFolder);
        }
    }

    void setAudioFolder(List<NoteModel> notes, File audioFolder) {
        // Same pattern as setImagesFolder, for the audio folder.
        for (NoteModel audioNote : notes) {
            audioNote.setAudioFolder(audioFolder);
        }
    }

    /**
     * Undo record that replays one action on a ThermoModel or PictureModel. action picks the
     * operation, data[0] holds its argument, and the constructor used decides which one of target
     * and pictureTarget is set. The action codes 1 to 15 are all distinct, which the switch in
     * execute needs in order to compile.
     */
    public static class UndoEntry implements UndoManager.IUndoEntry {
        public static final int removeNote = 2;
        public static final int addNote = 3;
        static final int setUndoDate = 5;
        static final int addHighlighter = 6;
        static final int removeHighlighter = 7;
        static final int addWallLine = 8;
        static final int addWallRect = 9;
        static final int addWallAngle = 10;
        static final int removeWallLine = 11;
        static final int removeWallRect = 12;
        static final int removeAngle = 13;
        static final int addCircleMarker = 14;
        static final int removeCircleMarker = 15;
        private final int action;
        private final String actionName;
        private final Object[] data;
        private ThermoModel target = null;
        private PictureModel pictureTarget = null;

        /**
         * Keeps the varargs array itself as data; execute reads only data[0], so at least one
         * value must be passed.
         */
        public UndoEntry(PictureModel target, String actionName, int action, Object... data) {
            this.action = action;
            this.actionName = actionName;
            this.pictureTarget = target;
            this.data = data;
        }

        public UndoEntry(ThermoModel target, String actionName, int action, Object... data) {
            this.action = action;
            this.actionName = actionName;
            this.target = target;
            this.data = data;
        }

        @Override
        public void execute() {
            // Each case casts data[0] to the type its action expects, and an action code with no
            // case does nothing. Highlighter, note and undo-date actions use whichever target is
            // set.
            switch (action) {
                case addHighlighter:
                    if (target != null)
                        target.addHighlighter((HighlighterModel) data[0]);
                    else if (pictureTarget != null)
                        pictureTarget.addHighlighter((HighlighterModel) data[0]);
                    break;
                case removeHighlighter:
                    if (target != null)
                        target.removeHighlighter((HighlighterModel) data[0]);
                    else if (pictureTarget != null)
                        pictureTarget.removeHighlighter((HighlighterModel) data[0]);
                    break;
                case removeNote:
                    if (target != null)
                        target.removeNote((NoteModel) data[0]);
                    else if (pictureTarget != null)
                        pictureTarget.removeNote((NoteModel) data[0]);
                    break;
                case addNote:
                    if (target != null)
                        target.addNote((NoteModel) data[0]);
                    else if (pictureTarget != null)
                        pictureTarget.addNote((NoteModel) data[0]);
                    break;
                case setUndoDate:
                    if (target != null)
                        target.setUndoDate((Date) data[0]);
                    else if (pictureTarget != null)
                        pictureTarget.setUndoDate((Date) data[0]);
                    break;

                // The wall line, rectangle, angle and circle-marker actions call pictureTarget
                // directly, so they need an entry built with a PictureModel.
                case addWallLine:
                    pictureTarget.addWallLine((WallLineModel) data[0]);
                    break;

                case addWallRect:
                    pictureTarget.addWallRect((WallRectModel) data[0]);
                    break;

                case addWallAngle:
                    pictureTarget.addWallAngles((WallDrawAngleModel) data[0]);
                    break;

                case removeWallLine:
                    pictureTarget.removeWallLine((WallLineModel) data[0]);
                    break;

                case removeWallRect:
                    pictureTarget.removeWallRect((WallRectModel) data[0]);
                    break;

                case removeAngle:
                    pictureTarget.removeWallAngle((WallDrawAngleModel) data[0]);
                    break;

                case addCircleMarker:
                    pictureTarget.addCircleMarker((WallRectModel) data[0]);
                    break;

                case removeCircleMarker:
                    pictureTarget.removeCircleMarker((WallRectModel) data[0]);
                    break;

                // The crosshair actions call target directly, so they need an entry built with a
                // ThermoModel.
                case UndoEntry.addThermo:
                    target.addCrossHair((CrossHairModel) data[0]);
                    break;
                case UndoEntry.removeThermo:
                    target.removeCrossHair((CrossHairModel) data[0]);
                    break;
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }

        /**
         * These can be case labels even though they are declared after execute, because static
         * final int fields with constant initializers are compile-time constants wherever they
         * appear.
         */
        static final int addThermo = 4;
        static final int removeThermo = 1;

    }
}
