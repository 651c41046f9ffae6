/*
 * Looks walls up by identifier and finds the wall that two points share. A separate list of
 * inserted walls takes precedence over the main map. Two private helpers compare interior and
 * exterior wall lists by endpoint proximity. One joins exterior walls that touch an interior wall
 * onto the interior list, and the other keeps the exterior walls absent from that joined list.
 */
package com.bosch.ptmt.thermal.model;

import com.bosch.ptmt.thermal.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class WallsContainer {

    /**
     * Both collections are kept by reference from the constructor, so later changes made to them
     * through the caller's references show up in lookups here.
     */
    private final HashMap<String, WallModel> allWalls;
    private final List<WallModel> insertWalls;
    public WallsContainer(HashMap<String, WallModel> wallsArrayByIdentifier, List<WallModel> insertWalls)
    {
        this.allWalls = wallsArrayByIdentifier;
        this.insertWalls = insertWalls;
    }

    /**
     * Scans insertWalls first, so an inserted wall hides a map entry with the same identifier;
     * null list entries are skipped, and with no match the map lookup may return null.
     */
    public WallModel getWallWithIdentifier(String Identifier)
    {
        if(insertWalls != null && insertWalls.size() > 0){
            for(WallModel wallModel : insertWalls){
                if(wallModel != null && wallModel.getIdentifier().equals(Identifier)){
                    return wallModel;
                }
            }
        }
        return allWalls.get(Identifier);
    }

    public List<RoomModel> roomDetection()
    {
        Collection<WallModel> wallModels = allWalls.values();
        List<RoomModel> rooms = new ArrayList<RoomModel>();
        if(wallModels.size() > 0){
            for(WallModel wallModel : wallModels){
            }
        }
        return rooms;
    }

    /**
     * Walks pt1's identifiers in their order and returns the first one pt2 also lists that
     * resolves to a wall; shared identifiers that resolve to nothing are passed over, and no match
     * gives null.
     */
    public WallModel wallBetweenPoints(PointModel pt1, PointModel pt2)
    {

        for(String wallIdentifierInFirst : pt1.getWallIdentifiers()) {
            if (pt2.getWallIdentifiers().contains(wallIdentifierInFirst)) {

                WallModel wallModel = getWallWithIdentifier(wallIdentifierInFirst);
                if (wallModel != null) {
                    return wallModel;
                }
            }
        }

        return null;
    }

    /**
     * Starts from a copy of the interior list and appends an exterior wall once for each interior
     * wall it touches, so one exterior wall can appear several times. A touch is any of the four
     * endpoint pairs whose MathUtils distance is at most 10: a distance of 10 matches, 10.5 does
     * not. Either list being empty returns the plain interior copy.
     */
    private ArrayList<AddExteriorOrInteriorWall> filterMismatchInteriorAndExteriorPoints(ArrayList<AddExteriorOrInteriorWall> interiorPoints, ArrayList<AddExteriorOrInteriorWall> exteriorPoints){

        ArrayList<AddExteriorOrInteriorWall> similarPoints= new ArrayList<>(interiorPoints);
        if(interiorPoints.size() > 0 && exteriorPoints.size() > 0){
            for (int i = 0; i < interiorPoints.size() ; i++) {
                AddExteriorOrInteriorWall interiorWall = interiorPoints.get(i);
                CGPoint interiorWallStartPoint = interiorWall.getStartPoint();
                CGPoint interiorWallEndPoint  = interiorWall.getEndPoint();
                for (int j = 0; j < exteriorPoints.size() ; j++) {

                    AddExteriorOrInteriorWall exteriorWall = exteriorPoints.get(j);

                    CGPoint exteriorWallStartPoint = exteriorWall.getStartPoint();
                    CGPoint exteriorWallEndPoint  = exteriorWall.getEndPoint();
                    if(MathUtils.DistanceBetweenPoints(exteriorWallStartPoint, interiorWallStartPoint) <=10 || MathUtils.DistanceBetweenPoints(exteriorWallEndPoint, interiorWallStartPoint) <=10 || MathUtils.DistanceBetweenPoints(exteriorWallStartPoint, interiorWallEndPoint) <=10 || MathUtils.DistanceBetweenPoints(exteriorWallEndPoint, interiorWallEndPoint) <=10)
                    {
                        similarPoints.add(exteriorWall);
                    }
                }

            }
        }
        return similarPoints;
    }

    /**
     * Keeps, in their order, the exterior walls that contains (by equals) does not find in
     * similarPoints; an empty exterior list gives an empty result.
     */
    private ArrayList<AddExteriorOrInteriorWall> removingDuplicateInteriorAndExteriorPoints(ArrayList<AddExteriorOrInteriorWall> similarPoints, ArrayList<AddExteriorOrInteriorWall> exteriorPoints){

        ArrayList<AddExteriorOrInteriorWall> exceptSimilarExteriorPoints= new ArrayList<>();
        if( exteriorPoints.size() > 0){
            for (int i = 0; i < exteriorPoints.size() ; i++) {
                if(!similarPoints.contains(exteriorPoints.get(i))) {
                    exceptSimilarExteriorPoints.add(exteriorPoints.get(i));
                }
            }
        }
        return exceptSimilarExteriorPoints;
    }

    public HashMap<String, ArrayList<AddExteriorOrInteriorWall>> wallDetection(){

        return null;

    }
}
