/*
 * Declares the state an object selector exposes for wall objects and notes: the touch start, the
 * translation and view size, the selected object and note, a height-adjustment drag flag with the
 * height recorded when dragging starts, the object type and a Context. Its delegate methods hand
 * wall action mode changes, a wall height warning, a file name lookup, picture requests and a
 * boolean width check against a WallSideModel to the implementor.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import android.content.Context;

import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.WallActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;

public interface IObjectSelector {

    CGPoint getTouchStart();

    boolean canDragForHeightAdjustment();

    ObjectType getObjectType();

    void setCanDragForHeightAdjustment(boolean canDragForHeightAdjustment);

    Context getContext();

    void updateScreenScale(boolean noNoteHittest);

    CGSize getTranslation();

    void setTranslatedDragStart(CGPoint translatedDragStart);

    ObjectModel getSelectedObject();

    NoteModel getSelectedNote();

    /**
     * Takes two plain offsets, while getTranslation returns them as a CGSize.
     */
    void setTranslation(float dx, float dy);

    void setSelectedObject(ObjectModel selectedObject);

    void setSelectedNote(NoteModel selectedNote);

    void setSelectedObjectWhileDragging(ObjectModel selectedObject);

    double getInitialHeightOnDragging();

    void setInitialHeightOnDragging(double initialHeightOnDragging);

    int getHeight();
    int getWidth();

    void delegateSetWallActionMode(WallActionMode defaultAction);

    void delegateShowWallHeightWarning();

    String delegateGetFileName();

    void delegateGetPicture(IWallHandler handler);

    boolean delegateCheckForObjectDimensionWithInWall(WallSideModel wallSide, double width);
}
