package com.bosch.ptmt.thermal.utils;

import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.WallModel;

import java.util.Set;

public class PlanUtils
{

    /**
     *
     * This method checks if the set of provided wallIDs contain one wall which contains set bracket properties
     *
     * @return true if wall bracket is present or false
     */
    public static boolean checkIfWallBracketsPresent(final Set<String> selectedObjectsIds, PlanModel planModel)
    {
        // An empty set gives false, and ids that match no wall are skipped. Each id scans every
        // wall in the plan.
        for (String identifier : selectedObjectsIds)
        {
            WallModel currentWall = getWallModelFromIdentifier(identifier, planModel);
            if (currentWall != null && (currentWall.isShowBrackets1() || currentWall.isShowBrackets2()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to get wallModel from identifier
     */
    private static WallModel getWallModelFromIdentifier(final String selectedObjectsId, PlanModel planModel)
    {
        for (WallModel wall : planModel.getAllWalls())
        {
            // The first wall with a matching identifier wins.
            if (wall.getIdentifier().equals(selectedObjectsId))
            {
                return wall;
            }
        }
        return null;
    }

}
