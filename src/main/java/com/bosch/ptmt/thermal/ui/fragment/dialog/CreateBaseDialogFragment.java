package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.utils.UndoManager;

public class CreateBaseDialogFragment extends DialogFragment {

    TextView name, dialogTitleText, headerTitle;

    EditText editTxtName;

    /**
     * Project passed to the manager's item-save calls; every setCurrent* setter overwrites it, so
     * it holds the project given with whichever item was set last.
     */
    private ProjectModel project;

    private PlanModel plan;

    private WallModel wall;

    private CalculatorModel calculator;

    private NoteModel todo;

    private NoteModel note;

    /**
     * Project that new items are added to; subclasses fill it, for example through
     * getCurrentProject, before any save.
     */
    ProjectModel currentProject;

    PlanModel currentPlan;

    Typeface mFont_boschsans_regular;

    WallModel currentWall;

    CalculatorModel currentCalculator;

    NoteModel currentTodo;

    NoteModel currentNote;


    public static CreateBaseDialogFragment newInstance() {
        return new CreateBaseDialogFragment();
    }

    /**
     * Creates a plan first when none is current, so the rename step below finds one; the flag
     * becomes the new plan's picture argument and has no effect when a plan already exists.
     */
    void saveDetails(Boolean isPictureFlag) {
        if (currentPlan == null) {
            createNewPlan(isPictureFlag);
        }
        onSave();
        closeDialog();
    }

    void saveWallDetails() {
        if (currentWall == null) {
            createNewWall();
        }
        onSaveWall();
        closeDialog();
    }
    /**
     * Checks currentPlan, the same field as saveDetails, so an existing plan is renamed here and
     * only a missing one is replaced by a new picture-flagged plan.
     */
    public void savePictureDetails() {
        if (currentPlan == null) {
            createNewPicture();
        }
        onSavePicture();
        closeDialog();
    }

    void saveCalculatorDetails() {
        if (currentCalculator == null) {
            createNewCalculator();
        }
        onSaveCalculator();
        closeDialog();
    }

    void saveTodoDeatils() {
        if (currentTodo == null) {
            createNewTodo();
        }
        onSaveTodo();
        closeDialog();
    }
    void saveNoteDetails() {
        if(currentNote == null){
            createNewNote();}
        onSaveNote();
        closeDialog();
    }

    /**
     * These onSave* helpers forward to the matching store method only when the current item is
     * set, which it is after a successful create step.
     */
    private void onSavePicture() {
        if (currentPlan != null) {
            storePictureDetails(currentPlan);
        }
    }
    private void onSaveCalculator() {
        if (currentCalculator != null) {
            storeCalculatorDetails(currentCalculator);
        }
    }

    private void onSaveTodo() {
        if (currentTodo != null) {
            storeTodoDetails(currentTodo);
        }
    }

    private void onSaveNote() {
        if (currentNote != null) {
            storeNoteDetails(currentNote);
        }
    }

    /**
     * Overwrites the plan's name with the raw, untrimmed edit text and saves it under the project
     * field rather than currentProject; after a create the two are the same object because setPlan
     * copies currentProject into project.
     */
    private void storePictureDetails(final PlanModel plan) {
        plan.setName(editTxtName.getText().toString());
        plan.setModified(true);
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        projectManager.savePlan(project, plan);

    }

    private void onSaveWall() {
        if (currentWall != null) {
            storeWallDetails(currentWall);

        }
    }

    /**
     * Builds a plan with the default new-picture name, flags it as a picture, attaches it to
     * currentProject and saves the whole project before making it current, so the project already
     * lists the plan when savePlan later runs.
     */
    private void createNewPicture() {
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        plan = PlanModel.newInstance(getResources().getString(R.string.new_picture),false);
        plan.setIsPicture(true);
        plan.setModified(true);
        currentProject.addPlan(plan);
        currentProject.setModified(true);
        setPlan(plan);
        projectManager.saveProject(currentProject);
        currentPlan = plan;
    }

    /**
     * Wall counterpart of createNewPicture; setWall already sets currentWall through
     * setCurrentWall, and the final assignment sets it again.
     */
    private void createNewWall() {
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        wall = WallModel.newInstance(getResources().getString(R.string.new_wall));
        wall.setModified(true);
        currentProject.addWall(wall);
        currentProject.setModified(true);
        setWall(wall);
        projectManager.saveProjectWithWall(currentProject);
        currentWall = wall;
    }

    private void createNewCalculator() {
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        calculator = CalculatorModel.newInstance(getResources().getString(R.string.txt_new_calculator));
        calculator.setModified(true);
        currentProject.addCalculator(calculator);
        currentProject.setModified(true);
        setCalculator(calculator);
        projectManager.saveProjectWithCalculator(currentProject);
        currentCalculator = calculator;
    }

    private void createNewTodo() {
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        todo = new NoteModel("", new CGPoint(), NoteType.Todos, new UndoManager(), currentProject.getImagesFolder(), currentProject.getAudioFolder(), "0");
        currentProject.addTodo(todo);
        currentProject.setModified(true);
        setToDo(todo);
        projectManager.saveProjectWithTodo(currentProject);
        currentTodo = todo;
    }

    /**
     * Same steps as createNewTodo but with the text note type, and the note is marked modified
     * before it is added.
     */
    private void createNewNote() {
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        note = new NoteModel("", new CGPoint(), NoteType.Text, new UndoManager(), currentProject.getImagesFolder()
                , currentProject.getAudioFolder(), "0");
        note.setModified(true);
        currentProject.addNote(note);
        currentProject.setModified(true);
        setNote(note);
        projectManager.saveProjectWithNote(currentProject);
        currentNote = note;
    }

    /**
     * Dismisses first, then tells the activity window to keep the soft keyboard hidden so it does
     * not stay open once the dialog is gone.
     */
    void closeDialog() {
        dismiss();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void onSave() {
        if (currentPlan != null) {
            storeDetails(currentPlan);

        }
    }

    private void storeDetails(final PlanModel plan) {
        plan.setName(editTxtName.getText().toString());
        plan.setModified(true);
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        projectManager.savePlan(project, plan);

    }

    private void storeWallDetails(final WallModel wall) {
        wall.setName(editTxtName.getText().toString());
        wall.setModified(true);
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        projectManager.saveWall(project, wall);

    }

    private void storeCalculatorDetails(final CalculatorModel calculator) {
        calculator.setName(editTxtName.getText().toString());
        calculator.setModified(true);
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        projectManager.saveCalculator(project, calculator);

    }

    private void storeTodoDetails(final NoteModel todo) {
        todo.setName(editTxtName.getText().toString());
        todo.setModified(true);
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        projectManager.saveTodo(project, todo);

    }

    private void storeNoteDetails(final NoteModel note) {
        note.setName(editTxtName.getText().toString());
        note.setModified(true);
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        projectManager.saveNote(project, note);

    }

    /**
     * The default plan name comes from the plan title resource; isPicture is passed unchanged to
     * PlanModel.newInstance.
     */
    private void createNewPlan(Boolean isPicture) {
        final IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        plan = PlanModel.newInstance(getResources().getString(R.string.title_plan), isPicture);
        plan.setModified(true);
        currentProject.addPlan(plan);
        currentProject.setModified(true);
        setPlan(plan);
        projectManager.saveProject(currentProject);
        currentPlan = plan;
    }

    /**
     * Ignores null; otherwise it records the plan and, through setCurrentPlan, sets both
     * currentPlan and project, with project taken from currentProject. The other set* helpers
     * below repeat this for their own item type.
     */
    private void setPlan(PlanModel plan) {
        if (plan != null) {
            this.plan = plan;
            setCurrentPlan(currentProject, this.plan);
        }
    }

    private void setWall(WallModel wall) {
        if (wall != null) {
            this.wall = wall;
            setCurrentWall(currentProject, this.wall);
        }
    }

    private void setCalculator(CalculatorModel calculator) {
        if (calculator != null) {
            this.calculator = calculator;
            setCurrentCalculator(currentProject, this.calculator);
        }
    }

    private void setToDo(NoteModel todo) {
        if (todo != null) {
            this.todo = todo;
            setCurrentToDo(currentProject, this.todo);
        }
    }

    private void setNote(NoteModel note) {
        if (note != null) {
            this.note = note;
            setCurrentNote(currentProject, this.note);
        }
    }

    /**
     * Resolves the selected project by the ID stored in ThermalApp, using the app-level activity
     * rather than this fragment's, and caches the result in currentProject.
     */
    ProjectModel getCurrentProject() {
        final IProjectManager projectManager = ThermalApp.getProjectManager(ThermalApp.getActivity());
        currentProject = projectManager.getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Passes the stored project, plan and wall back through the public, overridable setters on
     * each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setCurrentPlan(project, currentPlan);
        setCurrentWall(project, currentWall);
    }

    /**
     * Lets callers preselect an existing plan for renaming; a non-null plan makes the next
     * saveDetails skip creation.
     */
    public void setCurrentPlan(ProjectModel project, PlanModel plan) {
        this.project = project;
        this.currentPlan = plan;
    }

    public void setCurrentWall(ProjectModel project, WallModel wall) {
        this.project = project;
        this.currentWall = wall;
    }

    public void setCurrentCalculator(ProjectModel project, CalculatorModel calculator) {
        this.project = project;
        this.currentCalculator = calculator;
    }

    public void setCurrentToDo(ProjectModel project, NoteModel todo) {
        this.project = project;
        this.currentTodo = todo;
    }
    public void setCurrentNote(ProjectModel project, NoteModel note) {
        this.project = project;
        this.currentNote = note;
    }
}
