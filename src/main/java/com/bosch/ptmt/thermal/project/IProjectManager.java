package com.bosch.ptmt.thermal.project;

import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;

import java.io.File;
import java.util.List;

public interface IProjectManager {

    /**
     * Three project-creation entry points, one per source app, each reporting its outcome as a
     * boolean.
     */
    boolean addProjectFromGLMApp(String projectName);
    boolean addProjectFromFloorPlanApp(String projectName);
    boolean addProjectFromGISApp(String projectName);
    ProjectModel createProjectWithName(String projectName);
    List<ProjectModel> getProjects();
    boolean deleteProject(ProjectModel project);
    String getNewProjectName();
    ProjectModel getProjectById(String projectId);
    /**
     * Variant of the lookup above that also takes a float scale value.
     */
    ProjectModel getProjectById(String projectId, float scaleMeasures);
    void saveProject(ProjectModel project);
    void setOnProjectListChangedListener(OnProjectListChangedListener onProjectListChangedListener);

    /**
     * Load calls return nothing, so loaded items reach the caller through the ProjectModel passed
     * in.
     */
    void loadProjectPlans(ProjectModel projectModel, float scaleFactor);

    void savePlan(ProjectModel projectModel, PlanModel planModel);

    void loadProjectNote(ProjectModel projectModel, float scaleFactor);

    void saveNote(ProjectModel projectModel, NoteModel noteModel);

    void loadProjectTodo(ProjectModel projectModel, float scaleFactor);

    void saveTodo(ProjectModel projectModel, NoteModel noteModel);

    void loadProjectCalculators(ProjectModel projectModel, float scaleFactor);

    void loadProjectThermo(ProjectModel projectModel, float scaleFactor);

    void saveThermoModel(ProjectModel projectModel, ThermoModel thermoModel);

    void loadProjectPicture(ProjectModel projectModel, float scaleFactor);

    void loadProjectWalls(ProjectModel projectModel, float scaleFactor);

    void saveCalculator(ProjectModel projectModel, CalculatorModel calculatorModel);

    void savePictureModel(ProjectModel projectModel, PictureModel pictureModel);

    boolean deleteCalculator(ProjectModel projectModel, CalculatorModel calculatorModel);

    boolean deleteNote(ProjectModel projectModel, NoteModel noteModel);

    boolean deleteTodo(ProjectModel projectModel, NoteModel noteModel);

    boolean deletePlan(ProjectModel projectModel, PlanModel planModel);

    /**
     * Project-wide saves, one per item kind, taking only the project rather than a single item.
     */
    void saveProjectWithTodo(ProjectModel projectModel);
    void saveProjectWithNote(ProjectModel projectModel);
    void saveProjectWithCalculator(ProjectModel projectModel);
    void saveProjectAttachedTodos(ProjectModel projectModel);
    void saveWall(ProjectModel projectModel, WallModel newWall);
    void saveProjectWithWall(ProjectModel projectModel);

    boolean deleteThermoModel(ProjectModel projectModel, ThermoModel thermoModel, boolean saveToGallery);

    void setThermoPictureImage(ThermoModel thermoModel, File pictureFile);

    void setPlanPictureImage(PictureModel pictureModel, File pictureFile);

    void setProjectImage(ProjectModel projectModel, File imageFile, boolean copy);

    void savePictureProject(ProjectModel projectModel);

    boolean deletePictureModel(ProjectModel projectModel, PictureModel pictureModel, boolean saveToGallery);

    boolean deleteWall(ProjectModel projectModel, WallModel wall);
    /**
     * Both take the images folder and the PictureModel; the import variant also takes a file name
     * and a gallery folder name.
     */
    void copyImageFileFromPicturesToLocalDir(File imagesFolder, PictureModel pictureModel);

    void copyImportedImagesToGallery(File imagesFolder, PictureModel pictureModel, String fileName, String galleryFolderName);

    void saveThermoProject(ProjectModel projectModel);
    boolean deleteUnattachedNote(ProjectModel projectModel, NoteModel noteModel);

  void prepareTargetFile(File file);
}
