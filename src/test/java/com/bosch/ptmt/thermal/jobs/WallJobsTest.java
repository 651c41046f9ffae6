/*
 * Robolectric tests with native graphics that open a wall's elevation and work it through its
 * screens. They type heights and a suspended ceiling on the popover's numeric keyboard and undo
 * them, set a door's type from the other side, and export the wall PDF, which PDFBox reads back.
 * setUp accepts the EULA and creates and selects a project. Legacy helpers add a plan or a wall of
 * no plan to it and open it through an attached note or to-do, and the Screens helpers tap, drag,
 * type keys, save snapshots and run started services. Heights are typed in centimetres and stored
 * in millimetres, so 300 becomes 3000.
 */
package com.bosch.ptmt.thermal.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.ObjectSubType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.impl.ProjectManagerImpl;
import com.bosch.ptmt.thermal.testutil.Legacy;
import com.bosch.ptmt.thermal.testutil.Screens;
import com.bosch.ptmt.thermal.ui.activity.ExportActivity;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.WallViewActivity;
import com.bosch.ptmt.thermal.ui.view.WallPopupLayerView;
import com.bosch.ptmt.thermal.ui.widgets.NumericKeyboard.NumAction;
import com.bosch.ptmt.thermal.utils.FileUtils;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Walls reach a project only through the import from older apps, so each test saves
 * such a project with the app's own manager and opens the wall the way the app does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallJobsTest {

    private ThermalApp app;
    private ProjectModel project;

    @Before
    public void setUp() {
        app = (ThermalApp) RuntimeEnvironment.getApplication();
        Session.getSession().setEULAPopupDialogStatus(app, true);
        // The project is created here, and each test then adds a plan or a wall to this same
        // instance.
        project = ProjectManagerImpl.newInstance(app).createProjectWithName("House");
        // Stored as the selected project so the screens opened from attached notes and to-dos work
        // on it.
        ThermalApp.saveSelectedProjID(project.getIdentifier());
    }

    /**
     * Runs after every test, including one that failed, so the next test does not inherit the
     * file-provider roots that Screens recorded.
     */
    @After
    public void forgetFileProviderRoots() throws Exception {
        Screens.forgetFileProviderRoots();
    }

    /**
     * A wall drawn in the plan, opened through the plan's wall menu (Change view, side 1); its
     * height is set, the wall PDF exported, and on Back the height is saved with the plan.
     */
    @Test
    public void editWallElevation() throws Exception {
        PlanModel plan = Legacy.plan(ProjectManagerImpl.newInstance(app), project);
        // openAttached takes the screen opened by a note attached to the plan and returns the
        // screen it opens, which is checked to be the plan.
        Activity planScreen = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, plan.getIdentifier())));
        assertTrue(planScreen instanceof PlanActivity);
        // The create menu's line tool, then a drag from (100,200) to (300,200), draws one
        // horizontal wall.
        planScreen.findViewById(R.id.menu_create).performClick();
        planScreen.findViewById(R.id.menu_create_line).performClick();
        Screens.idle();
        View drawView = planScreen.findViewById(R.id.plan_draw_view);
        Screens.drag(drawView, 100, 200, 300, 200);
        // In select mode, a tap at (200,200), the middle of that wall, selects it and shows its
        // menu.
        planScreen.findViewById(R.id.menu_select).performClick();
        Screens.idle();
        Screens.tap(drawView, 200, 200);
        ViewGroup items = (ViewGroup) planScreen.findViewById(R.id.menuItemList);
        // Index 2 of the wall menu is relied on as the Change view entry.
        items.getChildAt(2).findViewById(R.id.menu_item_name).performClick();
        Screens.idle();
        planScreen.findViewById(R.id.wallside_side1Button).performClick();
        // The side 1 button only records the intent; the test starts WallViewActivity from it.
        Activity wallScreen = Screens.start(shadowOf(planScreen).getNextStartedActivity());
        assertTrue(wallScreen instanceof WallViewActivity);
        Screens.idle();
        Screens.save(wallScreen.getWindow().getDecorView(), "wall-view");

        // the wall height: tap beside the wall's left edge, tap the value, type 300 (cm) and confirm
        Screens.tap(wallScreen.findViewById(R.id.wall_draw_view), 60, 200);
        // The popover's item view holds both the value label that opens the keyboard and the tick
        // that confirms.
        View height = ((WallPopupLayerView) wallScreen.findViewById(R.id.wall_popup_layer)).wallPopover.getMenuItemView();
        height.findViewById(R.id.valueLabel).performClick();
        ViewGroup keys = (ViewGroup) height.findViewById(R.id.keyboard_numeric);
        // Keys 3, 0, 0 type 300 cm.
        Screens.key(keys, NumAction.Num_3);
        Screens.key(keys, NumAction.Num_0);
        Screens.key(keys, NumAction.Num_0);
        Screens.save(wallScreen.getWindow().getDecorView(), "wall-height");
        height.findViewById(R.id.tick_icon).performClick();
        Screens.idle();
        // Read from the in-memory project: one entry of 300 cm sets both side heights to 3000 mm,
        // within 0.5.
        WallModel open = ThermalApp.getProjectManager(wallScreen).getProjectById(project.getIdentifier())
                .getPlanById(plan.getIdentifier()).getAllWalls().get(0);
        assertEquals(3000, open.getMeasureHeight1(), 0.5);
        assertEquals(3000, open.getMeasureHeight2(), 0.5);
        Screens.save(wallScreen.getWindow().getDecorView(), "wall-300");

        // export: the action bar's share opens the export options, Export runs the wall PDF service
        View bar = ((AppCompatActivity) wallScreen).getSupportActionBar().getCustomView();
        // The share button sits in the action bar's custom view, not in an options menu, and its
        // intent is marked as a wall export.
        bar.findViewById(R.id.btn_nav_share).performClick();
        Intent options = shadowOf(wallScreen).getNextStartedActivity();
        assertTrue(options.getBooleanExtra("IS_WALL_EXPORT", false));
        Activity export = Screens.start(options);
        assertTrue(export instanceof ExportActivity);
        export.findViewById(R.id.button_export).performClick();
        Screens.idle();
        // Export only records the start of the PDF service, so the test runs that service itself
        // before opening the file.
        Screens.runService(shadowOf(app).getNextStartedService());
        // File name is "House_" plus the wall name with each non-word character turned into an
        // underscore; a wall named "Wall 1" would give House_Wall_1.pdf.
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_" + open.getName().replaceAll("\\W", "_") + ".pdf");
        try (PDDocument doc = PDDocument.load(pdf)) {
            // One page per wall side: page 1 names side (1) and page 2 names side (2). pageText
            // counts pages from 1, while imageCount takes a 0-based index.
            assertEquals(2, doc.getNumberOfPages());
            String first = pageText(doc, 1);
            assertTrue(first, first.contains("Wall") && first.contains(open.getName() + " (1)"));
            assertTrue(pageText(doc, 2).contains(open.getName() + " (2)"));
            // pdfjet shares one resource dictionary among its pages: one elevation image per side
            assertEquals(2, imageCount(doc, 0));
        }

        // Back saves the plan, so plan.json is read straight from disk to check the height
        // survived.
        wallScreen.onBackPressed();
        Screens.idle();
        File planJson = new File(app.getFilesDir(), "projects/" + project.getIdentifier() + "/plans/" + plan.getIdentifier() + "/plan.json");
        WallModel saved = PlanModel.fromJSON(FileUtils.jsonObjectFromFile(planJson), 1, false).getAllWalls().get(0);
        assertEquals(3000, saved.getMeasureHeight1(), 0.5);
        // the plan's wall stays in its plan: the project lists no wall of its own
        ProjectModel reloaded = ThermalApp.getProjectManager(wallScreen).getProjectById(project.getIdentifier());
        ThermalApp.getProjectManager(wallScreen).loadProjectWalls(reloaded, 20f);
        assertTrue(reloaded.getWalls().isEmpty());
    }

    /** A wall of no plan, opened from a to-do attached to it; its menu's Export writes the PDF. */
    @Test
    public void exportWallOfNoPlan() throws Exception {
        // Legacy.wall adds a wall that belongs to no plan, and it is opened through a to-do
        // attached to it.
        WallModel wall = Legacy.wall(ProjectManagerImpl.newInstance(app), project);
        Activity wallScreen = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, wall.getIdentifier())));
        assertTrue(wallScreen instanceof WallViewActivity);

        // Here Export is an options-menu item, clicked through the shadow activity rather than a
        // view.
        shadowOf(wallScreen).clickMenuItem(R.id.action_export);
        Activity export = Screens.start(shadowOf(wallScreen).getNextStartedActivity());
        export.findViewById(R.id.button_export).performClick();
        Screens.idle();
        Screens.runService(shadowOf(app).getNextStartedService());
        // The expected file and page text take the wall's name to be Facade, giving
        // House_Facade.pdf.
        File pdf = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "House_Facade.pdf");
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            assertTrue(pageText(doc, 1).contains("Facade (1)"));
        }
    }

    /** A wall whose texture file is missing: the wall screen still draws. */
    @Test
    public void wallWithMissingTextureDraws() throws Exception {
        WallModel wall = Legacy.wall(ProjectManagerImpl.newInstance(app), project);
        // The side 1 texture names a file that does not exist; the test passes if opening the
        // screen and saving the snapshot do not throw.
        wall.setWallTextureImageNameForSide1("missing.jpeg");
        ProjectManagerImpl.newInstance(app).saveProject(project);
        Activity wallScreen = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, wall.getIdentifier())));
        assertTrue(wallScreen instanceof WallViewActivity);
        Screens.save(wallScreen.getWindow().getDecorView(), "wall-missing-texture");
    }

    /** A separator typed, taken back and typed again still counts: 250.5 cm gives 2505 mm. */
    @Test
    public void wallHeightTakesSeparatorAgainAfterBackspace() throws Exception {
        WallModel wall = Legacy.wall(ProjectManagerImpl.newInstance(app), project);
        Activity wallScreen = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, wall.getIdentifier())));
        // One decimal place is set after the screen opens but before any key is typed.
        ThermalApp.getSettingsManager(wallScreen).getAppSettings().setDecimalPlaces(1);
        Screens.tap(wallScreen.findViewById(R.id.wall_draw_view), 60, 200);
        View height = ((WallPopupLayerView) wallScreen.findViewById(R.id.wall_popup_layer)).wallPopover.getMenuItemView();
        height.findViewById(R.id.valueLabel).performClick();
        ViewGroup keys = (ViewGroup) height.findViewById(R.id.keyboard_numeric);
        // The keys type "250", then ".", which Backspace removes, then "." and "5" again, giving
        // 250.5 cm, which is stored as 2505 mm.
        for (NumAction key : new NumAction[]{NumAction.Num_2, NumAction.Num_5, NumAction.Num_0, NumAction.Dot,
                NumAction.Backspace, NumAction.Dot, NumAction.Num_5}) {
            Screens.key(keys, key);
        }
        height.findViewById(R.id.tick_icon).performClick();
        Screens.idle();
        WallModel open = ThermalApp.getProjectManager(wallScreen).getProjectById(project.getIdentifier())
                .getWallById(wall.getIdentifier());
        assertEquals(2505, open.getMeasureHeight1(), 0.5);
    }

    /** A wall height of 300 cm on a plan's wall, then 0 typed (which changes nothing), is taken back by one undo. */
    @Test
    public void wallHeightUndoesInOneStepAfterZero() throws Exception {
        PlanModel plan = Legacy.plan(ProjectManagerImpl.newInstance(app), project);
        Activity wallScreen = openSide1OfNewWall(plan);
        // Read once before any typing; the same object is checked afterwards, so edits are
        // expected to change this instance.
        WallModel open = ThermalApp.getProjectManager(wallScreen).getProjectById(project.getIdentifier())
                .getPlanById(plan.getIdentifier()).getAllWalls().get(0);
        double before = open.getMeasureHeight1();
        // Two rounds: the first types 300 and confirms, and the second types 0 and confirms, which
        // leaves the height at 3000.
        for (NumAction[] keys : new NumAction[][]{{NumAction.Num_3, NumAction.Num_0, NumAction.Num_0}, {NumAction.Num_0}}) {
            Screens.tap(wallScreen.findViewById(R.id.wall_draw_view), 60, 200);
            View height = ((WallPopupLayerView) wallScreen.findViewById(R.id.wall_popup_layer)).wallPopover.getMenuItemView();
            height.findViewById(R.id.valueLabel).performClick();
            for (NumAction key : keys) {
                Screens.key((ViewGroup) height.findViewById(R.id.keyboard_numeric), key);
            }
            height.findViewById(R.id.tick_icon).performClick();
            Screens.idle();
        }
        // After this check, one undo in the action bar must restore the first height, which shows
        // the 0 entry added no undo step of its own.
        assertEquals(3000, open.getMeasureHeight1(), 0.5);
        ((AppCompatActivity) wallScreen).getSupportActionBar().getCustomView().findViewById(R.id.menu_undo).performClick();
        assertEquals(before, open.getMeasureHeight1(), 0.5);
    }

    /** A door placed from side 2, seen from side 1: the opening tapped in its Type grid is the one side 1 then shows. */
    @Test
    public void doorTypeTappedFromOtherSideShowsThere() throws Exception {
        WallModel wall = Legacy.wall(ProjectManagerImpl.newInstance(app), project);
        // The door at (1000,1000) is placed from the second side, while the screen opens on side
        // 1.
        wall.addObject(new ObjectModel(CGPoint.Make(1000, 1000), ObjectType.Door, WallSideSelection.Second, wall.getUndoManager()));
        ProjectManagerImpl.newInstance(app).saveProject(project);
        Activity wallScreen = Legacy.openAttached(Screens.start(Legacy.toDoAttachedTo(app, wall.getIdentifier())));
        ObjectModel door = ThermalApp.getProjectManager(wallScreen).getProjectById(project.getIdentifier())
                .getWallById(wall.getIdentifier()).getAllObjects().get(0);
        WallPopupLayerView layer = (WallPopupLayerView) wallScreen.findViewById(R.id.wall_popup_layer);
        // The door is selected directly on the popup layer. The item at index 2 of its menu is
        // taken as Type, and its grid is read from items[2].
        layer.setSelectedObject(door);
        ((ViewGroup) layer.objectPopover.findViewById(R.id.menuItemList)).getChildAt(2).findViewById(R.id.menu_item_name).performClick();
        Screens.idle();
        // the grid's second cell: wing up
        ((ViewGroup) layer.objectPopover.items[2].findViewById(R.id.object_subtype_grid)).getChildAt(1).performClick();
        // The subtype is stored for side First, the side being viewed, even though the door was
        // placed from the second side.
        assertEquals(ObjectSubType.WingUp, door.getObjectSubTypeForWallSide(WallSideSelection.First));
    }

    /** A suspended ceiling of 30 cm, typed in the ceiling popover of a plan's wall, is taken back by one undo. */
    @Test
    public void suspendedCeilingUndoesInOneStep() throws Exception {
        PlanModel plan = Legacy.plan(ProjectManagerImpl.newInstance(app), project);
        Activity wallScreen = openSide1OfNewWall(plan);
        WallPopupLayerView layer = (WallPopupLayerView) wallScreen.findViewById(R.id.wall_popup_layer);
        // The ceiling popover is shown directly, without a tap on the wall.
        layer.showCeilingHeightPopup(true, 100, true);
        View ceiling = layer.ceilingPopover.getMenuItemView();
        ceiling.findViewById(R.id.valueLabel).performClick();
        // Keys 3 and 0 type 30 cm, which is stored as 300 mm; one undo must bring it back to 0.
        Screens.key((ViewGroup) ceiling.findViewById(R.id.keyboard_numeric), NumAction.Num_3);
        Screens.key((ViewGroup) ceiling.findViewById(R.id.keyboard_numeric), NumAction.Num_0);
        ceiling.findViewById(R.id.tick_icon).performClick();
        Screens.idle();
        WallModel open = ThermalApp.getProjectManager(wallScreen).getProjectById(project.getIdentifier())
                .getPlanById(plan.getIdentifier()).getAllWalls().get(0);
        assertEquals(300, open.getSuspendedHeightTop1(), 0.5);
        ((AppCompatActivity) wallScreen).getSupportActionBar().getCustomView().findViewById(R.id.menu_undo).performClick();
        assertEquals(0, open.getSuspendedHeightTop1(), 0.5);
    }

    /** Side 1 of a wall drawn in the plan, opened through the plan's wall menu as editWallElevation does. */
    private Activity openSide1OfNewWall(PlanModel plan) throws Exception {
        // Uses the same clicks, drag and tap coordinates as editWallElevation, without assertions
        // or snapshots, so both must change together.
        Activity planScreen = Legacy.openAttached(Screens.start(Legacy.noteAttachedTo(app, plan.getIdentifier())));
        planScreen.findViewById(R.id.menu_create).performClick();
        planScreen.findViewById(R.id.menu_create_line).performClick();
        Screens.idle();
        Screens.drag(planScreen.findViewById(R.id.plan_draw_view), 100, 200, 300, 200);
        planScreen.findViewById(R.id.menu_select).performClick();
        Screens.idle();
        Screens.tap(planScreen.findViewById(R.id.plan_draw_view), 200, 200);
        ((ViewGroup) planScreen.findViewById(R.id.menuItemList)).getChildAt(2).findViewById(R.id.menu_item_name).performClick();
        Screens.idle();
        planScreen.findViewById(R.id.wallside_side1Button).performClick();
        Activity wallScreen = Screens.start(shadowOf(planScreen).getNextStartedActivity());
        // The wall screen is idled once so its views exist before the caller taps or looks them
        // up.
        Screens.idle();
        return wallScreen;
    }

    /**
     * Start and end page are both set to the same 1-based page, so only that page's text is
     * returned.
     */
    private static String pageText(PDDocument pdf, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(pdf);
    }

    /**
     * Counts only image XObjects among the page's XObjects, skipping forms. Because the pages
     * share one resource dictionary, the count for page 0 covers the whole document.
     */
    private static int imageCount(PDDocument pdf, int pageIndex) throws Exception {
        int images = 0;
        PDResources resources = pdf.getPage(pageIndex).getResources();
        for (COSName name : resources.getXObjectNames()) {
            if (resources.getXObject(name) instanceof PDImageXObject) {
                images++;
            }
        }
        return images;
    }
}
