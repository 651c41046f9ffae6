/*
 * Declares selection state and callbacks for picture shapes: line, rectangle, circle-marker
 * rectangle, angle and highlighter models each have a getter and a select or set method, alongside
 * deselectObjectModels. It also exposes the measurement type, wall draw mode, action mode,
 * translation offsets, translated position and drag start, shape limit rectangle and UndoManager,
 * passes coordinates through verifyPositionX and verifyPositionY, which each return a float, and
 * accepts integer commands through sendCommandToGLM.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import android.graphics.RectF;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.utils.UndoManager;

public interface IPictureObjectSelector {

    void delegateOnDragStarted();

    int getMeasurementType();

    float verifyPositionX(float positionX);

    float verifyPositionY(float positionY);

    void sendCommandToGLM(int commandRelease);

    PlanActionMode getActionMode();

    WallLineModel getSelectedWallLine();

    WallRectModel getSelectedWallRect();

    WallDrawMode getWallDrawMode();

    CGPoint getTranslatedPosition();

    WallRectModel getSelectedCircleRectModel();

    RectF getShapeLimitRect();

    WallDrawAngleModel getSelectedAngleModel();

    void selectedAngleModel(WallDrawAngleModel planAngle);

    void selectLineModel(WallLineModel selectedWallLine);

    void selectedRectModel(WallRectModel selectedWallRect);

    void deselectObjectModels();

    void setSelectedCircleMarkerModel(WallRectModel selectedCircleMarker);

    void setTranslatedDragStart(CGPoint cgPoint);

    CGPoint getTranslatedDragStart();

    float getTranslationDx();

    float getTranslationDy();

    HighlighterModel getSelectedHighlighter();

    void selectHighlighter(HighlighterModel selectedElement);

    void delegateOnViewTapRelease();

    UndoManager getUndoManager();
}
