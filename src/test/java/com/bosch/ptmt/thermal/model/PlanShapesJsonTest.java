/*
 * Builds small plans and pictures in memory, writes them to JSON, parses that text into fresh
 * models and checks that their geometry still answers hit tests the same way. Each test makes its
 * own models and undo managers, so no state carries from one test to the next. Serializing to a
 * string and parsing it again means the copy shares no objects with the original, so only what the
 * JSON holds can make an assertion pass. Robolectric runs the tests with a plain Application in
 * place of the app's own.
 */
package com.bosch.ptmt.thermal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bosch.ptmt.thermal.enums.ObjectSubType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.enums.WallTouchPos;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairType;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Walls, wall lines, wall objects and rects come back from their JSON and are hit where they lie. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlanShapesJsonTest {

    @Test
    public void planWithWallsLineAndObjectSurvivesJson() throws Exception {
        // Wall a–b runs along y = 1000 from x 1000 to 5000 and wall b–c turns down to y = 4000,
        // both built with the last argument 200.
        PlanModel plan = PlanModel.newInstance("Plan", false);
        PointModel a = plan.createPointWithPosition(new CGPoint(1000, 1000));
        PointModel b = plan.createPointWithPosition(new CGPoint(5000, 1000));
        PointModel c = plan.createPointWithPosition(new CGPoint(5000, 4000));
        WallModel wall = plan.createWallWithStartPoint(a, b, false, WallModel.getDefaultWallColor(), 200);
        plan.addWall(wall);
        plan.addWall(plan.createWallWithStartPoint(b, c, false, WallModel.getDefaultWallColor(), 200));
        // The door sits at x 2000 on the first wall and is stored with subtype RightUp for the
        // first side, while the assertions read it back from the second side.
        ObjectModel door = new ObjectModel(new CGPoint(2000, 1000), ObjectType.Door, WallSideSelection.First, plan.getUndoManager());
        door.setObjectSubType(ObjectSubType.RightUp);
        wall.addObject(door);
        // A free line along y = 3000 from x 1000 to 3000, 2000 units long, which matches the
        // measured length set next.
        WallLineModel line = new WallLineModel(plan.createPointWithPosition(new CGPoint(1000, 3000)),
                plan.createPointWithPosition(new CGPoint(3000, 3000)), false, plan.getUndoManager(), false);
        line.setMeasureLength1(2000f, null);
        plan.addWallLine(line);

        // The copy is searched by the original wall's and line's identifiers, so identifiers must
        // be carried through the JSON and not regenerated.
        PlanModel copy = PlanModel.fromJSON(new JSONObject(plan.toJSON().toString()), 1f, false);

        assertEquals(2, copy.getAllWalls().size());
        ObjectModel object = copy.getWallById(wall.getIdentifier()).getAllWallObjects().get(0);
        assertEquals(ObjectType.Door, object.getObjectType());
        // Seen from the opposite side, a RightUp door is expected to read as LeftDown, so the
        // subtype for the second side has to be derived from the stored one.
        assertEquals(ObjectSubType.LeftDown, object.getObjectSubTypeForWallSide(WallSideSelection.Second));
        // The point lies 400 along and 900 off the wall from the door's position, and with zero
        // tolerance it must still fall inside the restored door.
        assertTrue(object.hitTest(new CGPoint(2400, 1900), 0));
        // This probe is 10 units off the middle of the line and still counts as a hit with
        // tolerance 5, while the probe 200 off further down returns null.
        WallLineModel hit = copy.hitLineTest(new CGPoint(2000, 3010), 5, true);
        assertEquals(line.getIdentifier(), hit.getIdentifier());
        assertEquals(2000, hit.getMeasureLength1(), 0);
        // A touch 2 units from the start point (1000, 3000) is within 5, so the line reports its
        // Start end and not its body.
        assertEquals(WallTouchPos.Start, hit.hitTest(new CGPoint(1002, 3000), 5, true));
        assertNull(copy.hitLineTest(new CGPoint(2000, 3200), 5, true));
    }

    @Test
    public void textCrosshairKeepsItsTextThroughJson() throws Exception {
        // With null and a fresh undo manager the crosshair depends on no plan, and setting text on
        // the parsed copy checks that the copy can still be edited.
        CrossHairModel crosshair = new CrossHairModel(new CGPoint(120, 80), CrossHairType.Text, null, new UndoManager());
        crosshair.setText("Damp corner");

        CrossHairModel copy = CrossHairModel.fromJSON(new JSONObject(crosshair.toJSON().toString()), new UndoManager(), 1);

        assertEquals("Damp corner", copy.getText());
        copy.setText("Damp corner, left");
        assertEquals("Damp corner, left", copy.getText());
    }

    @Test
    public void wallLineComesBackOnRedoOfItsUndoneAddition() {
        PlanModel plan = PlanModel.newInstance("Plan", false);
        WallLineModel line = new WallLineModel(plan.createPointWithPosition(new CGPoint(1000, 3000)),
                plan.createPointWithPosition(new CGPoint(3000, 3000)), false, plan.getUndoManager(), false);
        plan.addWallLine(line);

        // The line shares the plan's undo manager, so the first undo is expected to take back its
        // addition: after it the probe 10 units off finds nothing, and after redo the same
        // identifier is found again.
        plan.getUndoManager().undo();
        assertNull(plan.hitLineTest(new CGPoint(2000, 3010), 5, true));
        plan.getUndoManager().redo();

        assertEquals(line.getIdentifier(), plan.hitLineTest(new CGPoint(2000, 3010), 5, true).getIdentifier());
    }

    @Test
    public void wallOfNoPlanReadWithoutSlopeKeysIsWrittenWhole() throws Exception {
        // Removing the two keys imitates stored data written without them, so reading must cope
        // with their absence and the resulting wall must serialize again with identifier and name
        // intact.
        WallModel original = WallModel.newInstance("Facade");
        JSONObject stored = new JSONObject(original.toWallJSON().toString());
        stored.remove("rightCenterPoint");
        stored.remove("referenceWallLength");
        WallModel wall = WallModel.fromWallJSON(stored, new UndoManager());

        WallModel copy = WallModel.fromWallJSON(new JSONObject(wall.toWallJSON().toString()), new UndoManager());

        assertEquals(original.getIdentifier(), copy.getIdentifier());
        assertEquals("Facade", copy.getName());
    }

    @Test
    public void slopeReadFromJsonHasTheSavedPoints() throws Exception {
        WallModel wall = WallModel.newInstance("Attic");
        // The slope comes from a side built without a plan, and the moved left-top point (500, 0)
        // is what the JSON must carry.
        WallSideModel side = WallSideModel.createWithoutPlan(wall, WallSideSelection.First);
        WallSlopeModel slope = side.getSlopeModel();
        slope.updateWithWallSideModel(side);
        slope.getLeftTopPoint().setReferencePositionToEdge(CGPoint.Make(500, 0));
        slope.updateOriginalSlopePointsBasedOnWallSide();

        // fromJSON is called on the existing slope and returns the copy checked below, and the
        // 0.01 delta allows for float rounding.
        WallSlopeModel copy = slope.fromJSON(new JSONObject(slope.toJSON().toString()));

        assertEquals(500, copy.getLeftTopPoint().getReferencePositionToEdge().x, 0.01);
    }

    @Test
    public void pictureRectComesBackAndIsHitOnItsOutline() throws Exception {
        // The four corners span x 100–400 and y 100–300, and the last one passed, (400, 300), is
        // the corner reported as Point4.
        PictureModel picture = PictureModel.newInstance("Picture", null, false);
        WallRectModel rect = picture.createRectWithStartPoint(picture.createPointWithPosition(new CGPoint(100, 100)),
                picture.createPointWithPosition(new CGPoint(400, 100)), picture.createPointWithPosition(new CGPoint(100, 300)),
                picture.createPointWithPosition(new CGPoint(400, 300)), false, WallLineModel.getDefaultWallColor(), 10);
        picture.addWallRect(rect);

        PictureModel copy = PictureModel.fromJSON(new JSONObject(picture.toJSON().toString()), 1f);

        // (250, 302) lies 2 below the bottom edge, inside tolerance 3, so the rect is hit, while
        // the centre (250, 200) is at least 100 from every edge and misses.
        assertEquals(rect.getIdentifier(), copy.hitRectTest(new CGPoint(250, 302), 3, true).getIdentifier());
        assertNull(copy.hitRectTest(new CGPoint(250, 200), 3, true));
        // (398, 299) is about 2.2 from corner (400, 300), under 3, so the corner is reported even
        // though the point is also near the bottom and right edges.
        assertEquals(WallTouchPos.Point4, copy.getAllWallRects().get(0).hitTest(new CGPoint(398, 299), 3, false));
    }
}
