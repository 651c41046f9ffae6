/*
 * Declares highlighter selection state and callbacks: selecting, reading and deselecting a
 * highlighter, recording the translated drag start, reading the translated position, shape limit
 * rectangle, action mode and UndoManager, showing a magnifier at given coordinates, and delegate
 * notices for drag start and tap release.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import android.graphics.RectF;

import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.ui.view.GLMMagnifierView;
import com.bosch.ptmt.thermal.utils.UndoManager;

public interface IHighlighterObjectSelector {

    void delegateOnDragStarted();

    CGPoint getTranslatedPosition();

    PlanActionMode getActionMode();

    RectF getShapeLimitRect();

    void selectHighlighter(HighlighterModel selectedElement);

    void deselectObjectModels();

    void showMagnifierAtPosition(float x, float y, GLMMagnifierView magnifierView, float translationScale);

    void setTranslatedDragStart(CGPoint cgPoint);

    HighlighterModel getSelectedHighlighter();

    void delegateOnViewTapRelease();

    UndoManager getUndoManager();
}
