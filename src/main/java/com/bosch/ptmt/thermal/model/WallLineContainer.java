/*
 * Finds walls by identifier and finds the wall that two points share. Walls in the insert list
 * take priority over the identifier map. To find a shared wall, it walks the first point's wall
 * identifiers and checks each one against the second point's identifiers.
 */
package com.bosch.ptmt.thermal.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

class WallLineContainer {

    /**
     * Keyed by wall identifier; consulted only when no insert wall carries the requested
     * identifier.
     */
    private final HashMap<String, WallModel> allWalls;
    private final List<WallModel>          insertWalls;

    public WallLineContainer(HashMap<String, WallModel> allWalls, List<WallModel>
                             insertWalls) {
        this.allWalls = allWalls;
        this.insertWalls = insertWalls;
    }

    /**
     * Scans insertWalls linearly first, so an insert wall hides a map entry with the same
     * identifier; a null or empty list goes straight to the map, which yields null when the
     * identifier is absent there too.
     */
    private WallModel getWallWithIdentifier(final String identifier) {
        if (insertWalls != null && insertWalls.size() > 0) {
            for (final WallModel insertWallModel : insertWalls) {
                if (insertWallModel.getIdentifier().equals(identifier)) {
                    return insertWallModel;
                }
            }
        }
        return allWalls.get(identifier);
    }

    /**
     * Room detection from the list of walls; currently returns an empty list.
     */
    public List<RoomModel> roomDetection() {
        final Collection<WallModel> allWallsValue = allWalls.values();
        final ArrayList<RoomModel> rooms = new ArrayList<>();
        if (allWallsValue.size() <= 0) {
        }
        return rooms;
    }

    /**
     * @param point1 startPoint
     * @param point2 endPoint
     * @return Wall between two points
     */
    public WallModel wallBetweenPoints(final PointModel point1, final PointModel
            point2) {
        // The first identifier in point1's order that point2 also lists and that resolves to a
        // wall wins; shared identifiers that resolve to nothing are skipped instead of ending the
        // search, and null means no usable shared wall.
        for (final String startPtWallId : point1.getWallIdentifiers()) {
            if (point2.getWallIdentifiers().contains(startPtWallId)) {
                final WallModel wallStart = getWallWithIdentifier(startPtWallId);
                if (null != wallStart) {
                    return wallStart;
                }
            }
        }
        return null;
    }
}
