/*
 * Creates new project items (plans, sketches, walls, calculators, pictures, thermal images, thermo
 * entries, to-dos and notes) for the currently selected project and opens their editors. On phones
 * most creators show a dialog fragment instead; on tablets the item is built here, added to the
 * project, saved through the project manager and, for most kinds, its activity is started with the
 * fragment's arguments plus the new item's id and a created flag. All creators read the
 * currentProject field, which only getCurrentProject assigns, so that must have been called first.
 * Each of the item fields holds the item created last. On phones the activity is kept in portrait
 * through the lifecycle callbacks.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.ui.activity.ToDoActivity;
import com.bosch.ptmt.thermal.ui.activity.WallViewActivity;
import com.bosch.ptmt.thermal.ui.fragment.dialog.NoteDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.PicturesDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.PlanDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.TodoDialogFragment;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Base class for fragments with Detail panels
 */
public class BaseListFragment extends Fragment {


    /**
     * Set only by getCurrentProject; every creator dereferences it, so it must be loaded before
     * any new... method runs.
     */
    private ProjectModel currentProject;
    private NoteModel note;
    private NoteModel todo;
    private PlanModel plan;
    private WallModel wall;
    /**
     * Loaded by newThermalImage and read by createNewThermal to decide whether images are copied
     * to the gallery.
     */
    private AppSettings appSettings;
    /**
     * The thermal picture created most recently by createNewThermal.
     */
    private PictureModel thermal;
    private CalculatorModel calculator;

    public BaseListFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment BaseListFragment.
     */
    public static BaseListFragment newInstance(String param1, String param2) {
        return new BaseListFragment();
    }

    // On phones shows the plan dialog, on tablets creates a new plan and opens it.
    void newPlan() {
        // Phones get the plan dialog; tablets build the plan here and open PlanActivity, passing
        // this fragment's arguments along with the plan id and a created flag.
        if (!DeviceUtils.isTablet(getActivity())) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            DialogFragment planDialog = PlanDialogFragment.newInstance(getActivity(), true);
            planDialog.show(transaction, "planDialog");
        } else {
            createNewPlan(false);
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtras(getArguments());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", true);
            startActivity(intent);
        }
    }
    // On tablets creates a new sketch and opens it.
    void newSketch() {
        // Only tablets create a sketch; on phones this method does nothing.
        if (DeviceUtils.isTablet(getActivity())) {
            createNewPlan(true);
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtras(getArguments());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", true);
            startActivity(intent);
        }
    }

    void newWall() {
        if (!DeviceUtils.isTablet(getActivity())) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            Bundle args = new Bundle();
            args.putString("PROJECT_ID", currentProject.getIdentifier());
        } else {
            // The wall is marked modified again after createNewWall has saved the project, before
            // WallViewActivity is opened with project and wall ids.
            createNewWall();
            wall.setModified(true);
            Intent intent = new Intent(getActivity(), WallViewActivity.class);
            intent.putExtras(getArguments());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_PROJECT_ID",
                    currentProject.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_WALL_ID", wall.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_WALL_CREATED", true);
            startActivity(intent);
        }
    }
    void newCalculator() {
        if (!DeviceUtils.isTablet(getActivity())) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

        } else {
            // On tablets the calculator is created and saved but no activity is started.
            createNewCalculator();
        }
    }

    void newPicture() {
        if (!DeviceUtils.isTablet(getActivity())) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            DialogFragment pictureDialog;
            Bundle args = new Bundle();
            // The phone dialog receives the project id under "PROJECT_ID" in its arguments.
            args.putString("PROJECT_ID", currentProject.getIdentifier());
            pictureDialog = PicturesDialogFragment.newInstance(getActivity(), true);
            pictureDialog.setArguments(args);
            pictureDialog.show(transaction, "pictureDialog");
        } else {
            // On tablets the picture is added to the in-memory project and its id is passed to
            // PictureActivity under the plan id key, together with the project id and two created
            // flags.
            PictureModel picture = PictureModel.newInstance(getResources().getString(R.string.new_picture), new Date(), false);
            picture.setProjectIdentifier(currentProject.getIdentifier());
            currentProject.addPictureModel(picture);
            Intent intent = new Intent(getActivity(), PictureActivity.class);
            intent.putExtras(getArguments());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", picture.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", true);
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.activity.KEY_PICTURE_CREATED", true);
            startActivity(intent);
        }
    }
    void newThermalImage(List<String> imagePath , String cameraName) {
        // Settings are loaded once for the whole batch; each path then becomes its own picture,
        // and an empty list creates nothing.
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        for(int i=0; i< imagePath.size();i++) {
            createNewThermal(imagePath.get(i), cameraName);
        }
    }
    private void createNewThermal(String imagePath,final String cameraName){

        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        // The image path is used as the picture's name, which later supplies the file names copied
        // to the gallery.
        thermal = PictureModel.newInstance(imagePath, new Date(), true);
        thermal.setModified(true);
        currentProject.addPictureModel(thermal);
        currentProject.setModified(true);
        setThermal(thermal);
        //projectID --- thermalID
        File projectDirectory = FileUtils.getDirectory("projects/" + currentProject.getIdentifier(), getActivity());
        File directoryPlan = new File(projectDirectory, "pictures/" + thermal.getIdentifier());
        if (!directoryPlan.exists()) {
            directoryPlan.mkdir();
        }
        final File imagesPlanFolder = new File(directoryPlan, "images");
        // Camera names containing "GTC" also get a folder of that name under the app's external
        // Pictures directory.
        if (cameraName.contains("GTC")) {
            File gtcFolder = new File((getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)), cameraName);
            if (!gtcFolder.exists()) {
                gtcFolder.mkdir();
            }
        }
        if (!imagesPlanFolder.exists()) {
            imagesPlanFolder.mkdir();
        }
        thermal.setImagesFolder(imagesPlanFolder);
        // Order matters: the images folder is set on the model before the project manager assigns
        // and copies the image into it.
        projectManager.setPlanPictureImage(thermal, new File(FileUtils.getDataDir(getActivity()).toString()));
        projectManager.copyImageFileFromPicturesToLocalDir(thermal.getImagesFolder(), thermal);
        String fileName = thermal.getName();
        if(appSettings.isShowGtcLabel()) {
            projectManager.copyImportedImagesToGallery(thermal.getImagesFolder(), thermal, fileName, cameraName);
            // The paired file name swaps "X.JPG" for "Y.JPG", e.g. "IMG_0001X.JPG" becomes
            // "IMG_0001Y.JPG"; a name without "X.JPG" is left unchanged, so the same name is
            // copied again.
            String cameraYfilepath = thermal.getName().replace("X.JPG", "Y.JPG");
            projectManager.copyImportedImagesToGallery(thermal.getImagesFolder(), thermal, cameraYfilepath, cameraName);
        }
        thermal.setModified(true);
        // The project is saved once per image, after the copies.
        projectManager.savePictureProject(currentProject);
    }
    void newThermo() {
        if (!DeviceUtils.isTablet(getActivity())) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            Bundle args = new Bundle();
            args.putString("PROJECT_ID", currentProject.getIdentifier());
        } else {
            // On tablets the thermo entry is only added to the in-memory project; nothing is saved
            // or opened here.
            ThermoModel thermoModel = ThermoModel.newInstance(getResources().getString(R.string.new_thermo));
            thermoModel.setProjectIdentifier(currentProject.getIdentifier());
            currentProject.addThermoModel(thermoModel);
            getArguments();
        }
    }


    void newtoDo() {
        if (!DeviceUtils.isTablet(getActivity())) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            DialogFragment planDialog = TodoDialogFragment.newInstance(getActivity(), true);
            planDialog.show(transaction, "planDialog");
        } else {
            createNewTodo();
            Intent intent = new Intent(getActivity(), ToDoActivity.class);
            intent.putExtras(getArguments());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID", todo.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID", todo.getAttachedIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_CREATED", true);
            startActivity(intent);
        }
    }
    void newNote() {
        if (!DeviceUtils.isTablet(getActivity())) {
            FragmentManager manager = getFragmentManager();
            // The dialog enters with the left_right animator; 0 means no exit animation.
            FragmentTransaction transaction = manager.beginTransaction().setCustomAnimations(R.animator.left_right, 0);
            DialogFragment noteDialog = NoteDialogFragment.newInstance(getActivity(), true);
            noteDialog.show(transaction, "planDialog");
        } else {
            // On tablets the note is created and saved before NoteActivity opens, so the activity
            // can look it up by id.
            createNewNote();
            Intent intent = new Intent(getActivity(), NoteActivity.class);
            intent.putExtras(getArguments());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", note.getIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID", note.getAttachedIdentifier());
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_CREATED", true);
            startActivity(intent);
        }
    }
    // Creates a new plan or sketch, adds it to the current project and saves the project
    private void createNewPlan(Boolean isSketch) {

        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        // Sketches and plans differ only in their default name and the boolean flag passed to
        // PlanModel.newInstance.
        if (isSketch) {
            plan = PlanModel.newInstance(getResources().getString(R.string.new_sketch), true);
        } else
            plan = PlanModel.newInstance(getResources().getString(R.string.title_plan), false);
        // Both the plan and the project are flagged modified before saving so the save includes
        // them.
        plan.setModified(true);
        currentProject.addPlan(plan);
        currentProject.setModified(true);
        setPlan(plan);
        projectManager.saveProject(currentProject);

    }
    private void createNewWall() {

        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        wall = WallModel.newInstance(getResources().getString(R.string.new_wall));
        wall.setModified(true);
        currentProject.addWall(wall);
        currentProject.setModified(true);
        setWall(wall);
        projectManager.saveProjectWithWall(currentProject);
    }
    private void createNewCalculator() {

        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        calculator = CalculatorModel.newInstance(getResources().getString(R.string.txt_new_calculator));
        calculator.setModified(true);
        currentProject.addCalculator(calculator);
        currentProject.setModified(true);
        setCalculator(calculator);
        projectManager.saveProjectWithCalculator(currentProject);
    }
    private void createNewTodo() {
        // The to-do shares the project's images and audio folders and starts with a fresh
        // UndoManager at a default CGPoint.
        todo = new NoteModel(getResources().getString(R.string.to_do_hint), new CGPoint(), NoteType.Todos, new UndoManager(), currentProject.getImagesFolder(), currentProject.getAudioFolder(), "0");
        IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());

        todo.setModified(true);
        currentProject.addTodo(todo);
        currentProject.setModified(true);
        setTodo(todo);
        projectManager.saveProjectWithTodo(currentProject);
    }
    private void createNewNote() {
        IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        // Built like a to-do but with NoteType.Text and the new-note title.
        note = new NoteModel(getResources().getString(R.string.new_note), new CGPoint(), NoteType.Text, new UndoManager(), currentProject.getImagesFolder(), currentProject.getAudioFolder(), "0");

        note.setModified(true);
        currentProject.addNote(note);
        currentProject.setModified(true);
        setNote(note);
        projectManager.saveProjectWithNote(currentProject);
    }


    private void setPlan(PlanModel plan) {
        // A null plan is ignored.
        if (plan != null) {
            this.plan = plan;
            // A fresh PlanDetailsFragment instance is given the project and plan; this instance is
            // not kept in a field.
            PlanDetailsFragment planDetailsFragment = new PlanDetailsFragment();
            planDetailsFragment.setCurrentPlan(currentProject, this.plan);
        }
    }

    private void setWall(WallModel wallModel) {
        // A null wall is ignored.
        if (wallModel != null) {
            this.wall = wallModel;
            WallDetailsFragment wallDetailsFragment = new WallDetailsFragment();
            wallDetailsFragment.setCurrentWall(currentProject, this.wall);
        }
    }

    private void setCalculator(CalculatorModel calculatorModel) {
    }

    private void setTodo(NoteModel todoModel) {
        // A null todo is ignored.
        if (todoModel != null) {
            this.todo = todoModel;
            ToDoDetailsFragment toDoDetailsFragment = new ToDoDetailsFragment();
            toDoDetailsFragment.setCurrentTodo(currentProject, this.todo);
        }
    }

    private void setNote(NoteModel noteModel) {
        // A null note is ignored.
        if (noteModel != null) {
            this.note = noteModel;
            NoteDetailsFragment noteDetailsFragment = new NoteDetailsFragment();
            noteDetailsFragment.setCurrentNote(currentProject, this.note);
        }
    }

    private void setThermal(PictureModel pictureModel) {
        // A null picture is ignored.
        if (pictureModel != null) {
            this.thermal = pictureModel;

        }
    }

    ProjectModel getCurrentProject() {
        // Re-reads the project on every call from the project manager using the app-wide selected
        // project id, replacing the cached field.
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On tablets orientation is left to the system; phones are held in portrait in onCreate,
        // onResume and onPause alike.
        if (!DeviceUtils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!DeviceUtils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
