/*
 * Declares wall selection, which can also clear breakthrough and plan object selections, and
 * stores and returns a polygon's last point alongside the translated drag start.
 */
package com.bosch.ptmt.thermal.ui.selector;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PointModel;
import com.bosch.ptmt.thermal.model.WallModel;

public interface IWallSelector {

    void selectWall(WallModel pWall, boolean pEdit);

    WallModel getSelectedWall();

    void deselectWall();

    void deselectBreakthrough();

    void deselectPlanObject();

    void setPolygonLastPoint(PointModel pPoint);

    PointModel getPolygonLastPoint();

    void setTranslatedDragStart(CGPoint pTranslatedDragStart);
}
