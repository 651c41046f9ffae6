package com.bosch.ptmt.thermal.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.ui.activity.NoteAttachActivity;
import com.bosch.ptmt.thermal.ui.activity.ToDoAttachActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Plans, walls and non-thermal pictures reach a project only through the import from older apps: these
 * save them with the app's own manager, and open them the way the app does, from a note or to-do attached.
 */
public final class Legacy {

    private Legacy() {
    }

    /** The plan "Ground floor", saved scrolled to the plan's origin. */
    public static PlanModel plan(IProjectManager manager, ProjectModel project) {
        PlanModel plan = PlanModel.newInstance("Ground floor", false);
        plan.getContentOffset().set(0, 0);
        project.addPlan(plan);
        manager.saveProject(project);
        return plan;
    }

    /** The wall "Facade", of no plan. */
    public static WallModel wall(IProjectManager manager, ProjectModel project) {
        WallModel wall = WallModel.newInstance("Facade");
        project.addWall(wall);
        manager.saveProject(project);
        return wall;
    }

    /** The picture "Facade" with its image, a 640 x 480 JPEG. */
    public static PictureModel picture(IProjectManager manager, ProjectModel project) throws Exception {
        PictureModel picture = PictureModel.newInstance("Facade", new Date(), false);
        project.addPictureModel(picture);
        manager.saveProject(project);
        File image = new File(picture.getImagesFolder(), "picture.jpeg");
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 60));
        try (FileOutputStream out = new FileOutputStream(image)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        picture.setPathToPicture(image.getAbsolutePath());
        manager.saveProject(project);
        return picture;
    }

    /** The screen of a note attached to the item. */
    public static Intent noteAttachedTo(Context app, String itemId) {
        Intent attach = new Intent(app, NoteAttachActivity.class);
        attach.putExtra(NoteAttachActivity.KEY_NOTE_ATTACHED_ID, itemId);
        attach.putExtra(NoteAttachActivity.KEY_NOTE_ID_TO_BE_ATTACHED, "n1");
        attach.putExtra(NoteAttachActivity.KEY_NOTE_ID, "n1");
        return attach;
    }

    /** The screen of a to-do attached to the item. */
    public static Intent toDoAttachedTo(Context app, String itemId) {
        Intent attach = new Intent(app, ToDoAttachActivity.class);
        attach.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ATTACHED_ID", itemId);
        attach.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID_TO_BE_ATTACHED", "t1");
        attach.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID", "t1");
        return attach;
    }

    /** Touches the attached item's name on a note's or to-do's screen: the item's own screen. */
    public static Activity openAttached(Activity attachScreen) throws Exception {
        attachScreen.findViewById(R.id.txt_attached_name).performClick();
        return Screens.start(shadowOf(attachScreen).getNextStartedActivity());
    }
}
