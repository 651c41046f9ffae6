/*
 * Keeps every project of the app in an in-memory map and mirrors it to JSON files in the folder
 * layout described below. The first call of most public methods runs ensureProjectsLoaded, which
 * reads each project folder once and fills the map, so later lookups return the same instances.
 * Save methods write the changed item into its own file or folder and then rewrite project.json.
 * Delete methods remove the item from the in-memory lists, then delete its file or folder and
 * rewrite project.json. The import methods copy another app's project folders into this layout,
 * load them like stored projects and save them again, and all public methods that change the map
 * are synchronized on the instance.
 */
package com.bosch.ptmt.thermal.project.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.project.OnProjectListChangedListener;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores projects as JSON files below the app's files folder:
 * <pre>
 * projects/&lt;projectId&gt;/project.json          the project (ProjectModel.toJSON)
 * projects/&lt;projectId&gt;/images, audios         media of the project's own notes and to-dos
 * projects/&lt;projectId&gt;/project.jpeg           the project photo
 * projects/&lt;projectId&gt;/notes/&lt;id&gt;.json, todos/&lt;id&gt;.json, calculators/&lt;id&gt;.json
 * projects/&lt;projectId&gt;/pictures/&lt;id&gt;/picture.json + images/ + audios/
 * projects/&lt;projectId&gt;/thermos/&lt;id&gt;/thermo.json  + images/ + audios/
 * projects/&lt;projectId&gt;/plans/&lt;id&gt;/plan.json      + images/ + audios/
 * projects/&lt;projectId&gt;/walls/&lt;id&gt;/wall.json      + images/ + audios/
 * </pre>
 * Loaded projects are kept in memory, so every screen works on the same ProjectModel instance.
 */
public class ProjectManagerImpl implements IProjectManager {

    /**
     * Log tag used by prepareTargetFile and copy when a file operation fails.
     */
    private static final String TAG = "ProjectManagerImpl";

    /**
     * Used both below this app's directory and below an older app's folder in importProjects, so
     * both trees share the same layout.
     */
    private static final String PROJECTS_FOLDER = "projects";
    private static final String PROJECT_FILE = "project.json";
    private static final String PROJECT_PHOTO_FILE = "project.jpeg";
    private static final String NOTES_FOLDER = "notes";
    private static final String TODOS_FOLDER = "todos";
    private static final String CALCULATORS_FOLDER = "calculators";
    private static final String PICTURES_FOLDER = "pictures";
    private static final String THERMOS_FOLDER = "thermos";
    private static final String PLANS_FOLDER = "plans";
    private static final String WALLS_FOLDER = "walls";
    private static final String IMAGES_FOLDER = "images";
    private static final String AUDIOS_FOLDER = "audios";
    private static final String PICTURE_FILE = "picture.json";
    private static final String THERMO_FILE = "thermo.json";
    private static final String PLAN_FILE = "plan.json";
    private static final String WALL_FILE = "wall.json";
    /**
     * Note, to-do and calculator files are named by their identifier plus this extension, e.g.
     * "<id>.json", and deleting uses the same name.
     */
    private static final String JSON_EXTENSION = ".json";
    // File that the picture and plan sketch import services write into the files folder.
    private static final String SKETCH_FILE = "plan.jpeg";
    /**
     * Name that a plain picture's or a thermo's visual image gets in its images folder; a thermal
     * picture keeps its camera file name instead.
     */
    private static final String NON_THERMAL_PICTURE_FILE = "picture.jpeg";

    /**
     * Version handed to NoteModel.fromJSON when a note's JSON has no "version" key.
     */
    private static final int NOTE_DATA_VERSION = 1;
    /**
     * Scale used for every load this class starts itself (first load and import) and by the
     * one-argument getProjectById.
     */
    private static final float DEFAULT_SCALE = 1.0f;

    private final Context mContext;
    /**
     * Keyed by project identifier. The LinkedHashMap keeps insertion order, so getProjects lists
     * loaded projects in folder-listing order, then newly created or imported ones. Projects
     * flagged deleted stay here: getProjects skips them, while getProjectById and the name check
     * still see them.
     */
    private final Map<String, ProjectModel> mProjects = new LinkedHashMap<>();
    /**
     * Set to true before the loading loop, so the folder scan runs at most once per instance;
     * projects appear in the map later only through createProjectWithName or importProjects.
     */
    private boolean mProjectsLoaded;
    /**
     * A single listener; setting another replaces it, and with null the notifications are skipped.
     */
    private OnProjectListChangedListener mOnProjectListChangedListener;

    /**
     * Each instance from newInstance has its own map, so two instances do not share loaded models.
     */
    private ProjectManagerImpl(Context context) {
        mContext = context;
    }

    public static IProjectManager newInstance(Context context) {
        return new ProjectManagerImpl(context);
    }

    // ---------------------------------------------------------------------------------------
    // projects

    @Override
    public synchronized ProjectModel createProjectWithName(String projectName) {
        // The load must come before the put: otherwise a later first load would read this
        // project's file back and replace the returned instance in the map.
        ensureProjectsLoaded();
        ProjectModel project = new ProjectModel();
        project.setName(projectName);
        project.setCreatedDate(new Date());
        project.setModified(true);
        // Sets the project's images and audios folders, which subFolder creates on disk, so media
        // of project-level notes has a place.
        assignProjectFolders(project);
        mProjects.put(project.getIdentifier(), project);
        // Written at once, so the new project is found on the next start even if saveProject is
        // never called.
        writeProjectFile(project);
        notifyProjectListChanged();
        return project;
    }

    @Override
    public synchronized List<ProjectModel> getProjects() {
        ensureProjectsLoaded();
        // A new list each call; changing it does not change the map.
        List<ProjectModel> projects = new ArrayList<>();
        for (ProjectModel project : mProjects.values()) {
            if (!project.isDeleted()) {
                projects.add(project);
            }
        }
        return projects;
    }

    @Override
    public synchronized boolean deleteProject(ProjectModel project) {
        if (project == null) {
            return false;
        }
        ensureProjectsLoaded();
        // Removed from the map before the folder goes, so getProjects no longer lists it even if
        // deleting files fails.
        mProjects.remove(project.getIdentifier());
        File folder = getProjectFolder(project);
        FileUtils.deleteFolder(folder);
        notifyProjectListChanged();
        // The result reflects only the disk: true when the folder no longer exists, whether or not
        // the project was in the map. A project whose folder never existed gives true.
        return !folder.exists();
    }

    /**
     * A name for a new project that no existing project carries: "Project 1", "Project 2", ...
     */
    @Override
    public synchronized String getNewProjectName() {
        ensureProjectsLoaded();
        // The count is only a first guess. With "Project 1" and "Project 3" stored, size 2 gives
        // "Project 3", which is taken, so the loop moves on to "Project 4".
        int number = mProjects.size() + 1;
        String name = "Project " + number;
        while (hasProjectNamed(name)) {
            number++;
            name = "Project " + number;
        }
        return name;
    }

    @Override
    public ProjectModel getProjectById(String projectId) {
        return getProjectById(projectId, DEFAULT_SCALE);
    }

    @Override
    public synchronized ProjectModel getProjectById(String projectId, float scaleMeasures) {
        // Null is answered without loading; an unknown identifier also gives null.
        if (projectId == null) {
            return null;
        }
        ensureProjectsLoaded();
        // Returns the shared instance from memory, not a fresh read, so changes made on one screen
        // are seen by the others.
        return mProjects.get(projectId);
    }

    @Override
    public synchronized void saveProject(ProjectModel project) {
        if (project == null) {
            return;
        }
        // Writes project.json first, then each part into its own file or folder. Items no longer
        // in the lists keep their files; only the delete methods remove those.
        writeProjectFile(project);
        writeNotes(project, project.getNote(), NOTES_FOLDER);
        writeNotes(project, project.getTodo(), TODOS_FOLDER);
        for (CalculatorModel calculator : project.getCalculator()) {
            writeCalculator(project, calculator);
        }
        for (PictureModel picture : project.getPictures()) {
            writePicture(project, picture);
        }
        for (ThermoModel thermo : project.getThermoList()) {
            writeThermo(project, thermo);
        }
        for (PlanModel plan : project.getPlans()) {
            writePlan(project, plan);
        }
        for (WallModel wall : project.getWalls()) {
            writeWall(project, wall);
        }
    }

    @Override
    public void setOnProjectListChangedListener(OnProjectListChangedListener onProjectListChangedListener) {
        mOnProjectListChangedListener = onProjectListChangedListener;
    }

    // ---------------------------------------------------------------------------------------
    // loading the content of a project

    @Override
    public synchronized void loadProjectPlans(ProjectModel projectModel, float scaleFactor) {
        // false: plans are read in this app's own format.
        loadPlans(projectModel, scaleFactor, false);
    }

    @Override
    public synchronized void loadProjectNote(ProjectModel projectModel, float scaleFactor) {
        List<NoteModel> notes = projectModel.getNote();
        notes.clear();
        for (NoteModel note : readNotes(projectModel, NOTES_FOLDER)) {
            projectModel.addNote(note);
        }
    }

    @Override
    public synchronized void loadProjectTodo(ProjectModel projectModel, float scaleFactor) {
        List<NoteModel> todos = projectModel.getTodo();
        todos.clear();
        for (NoteModel todo : readNotes(projectModel, TODOS_FOLDER)) {
            projectModel.addTodo(todo);
        }
    }

    @Override
    public synchronized void loadProjectCalculators(ProjectModel projectModel, float scaleFactor) {
        projectModel.getCalculator().clear();
        for (File file : listJsonFiles(new File(getProjectFolder(projectModel), CALCULATORS_FOLDER))) {
            CalculatorModel calculator = CalculatorModel.fromJSON(FileUtils.jsonObjectFromFile(file), scaleFactor);
            if (calculator != null) {
                projectModel.addCalculator(calculator);
            }
        }
    }

    @Override
    public synchronized void loadProjectThermo(ProjectModel projectModel, float scaleFactor) {
        projectModel.getThermoList().clear();
        // One thermo per subfolder of thermos, each with its own UndoManager; folders whose
        // thermo.json gives null are skipped.
        for (File folder : listFolders(new File(getProjectFolder(projectModel), THERMOS_FOLDER))) {
            ThermoModel thermo = ThermoModel.fromJSON(
                    FileUtils.jsonObjectFromFile(new File(folder, THERMO_FILE)), scaleFactor, new UndoManager());
            if (thermo != null) {
                // The media folders point into the item's own folder and are created when missing.
                thermo.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
                thermo.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
                projectModel.addThermoModel(thermo);
            }
        }
    }

    @Override
    public synchronized void loadProjectPicture(ProjectModel projectModel, float scaleFactor) {
        projectModel.getPictures().clear();
        for (File folder : listFolders(new File(getProjectFolder(projectModel), PICTURES_FOLDER))) {
            PictureModel picture = PictureModel.fromJSON(
                    FileUtils.jsonObjectFromFile(new File(folder, PICTURE_FILE)), scaleFactor);
            if (picture != null) {
                picture.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
                picture.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
                projectModel.addPictureModel(picture);
            }
        }
    }

    @Override
    public synchronized void loadProjectWalls(ProjectModel projectModel, float scaleFactor) {
        projectModel.getWalls().clear();
        for (File folder : listFolders(new File(getProjectFolder(projectModel), WALLS_FOLDER))) {
            // Walls are read without a scale factor, unlike the other items.
            WallModel wall = WallModel.fromWallJSON(
                    FileUtils.jsonObjectFromFile(new File(folder, WALL_FILE)), new UndoManager());
            if (wall != null) {
                wall.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
                wall.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
                projectModel.addWall(wall);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // saving single items and parts of a project

    @Override
    public synchronized void savePlan(ProjectModel projectModel, PlanModel planModel) {
        // As with every single-item save, project.json is rewritten after the item.
        writePlan(projectModel, planModel);
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void saveNote(ProjectModel projectModel, NoteModel noteModel) {
        writeWhereLoaded(projectModel, noteModel);
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void saveTodo(ProjectModel projectModel, NoteModel noteModel) {
        writeWhereLoaded(projectModel, noteModel);
        writeProjectFile(projectModel);
    }

    /**
     * Writes a note or to-do where it is loaded from: the project's own list and/or the item it is
     * placed on. RenameItemFragment saves to-dos through saveNote too.
     */
    private void writeWhereLoaded(ProjectModel project, NoteModel note) {
        boolean todo = note.getNoteType() == NoteType.Todos;
        if (!writeHolder(project, note) || (todo ? project.getTodo() : project.getNote()).contains(note)) {
            writeNote(project, note, todo ? TODOS_FOLDER : NOTES_FOLDER);
        }
    }

    /** A note or to-do placed on a picture, thermo, plan or wall is stored with that item. */
    private boolean writeHolder(ProjectModel project, NoteModel note) {
        // Null and "0" both mean the note is on no item.
        String id = note.getAttachedIdentifier();
        if (id == null || "0".equals(id)) {
            return false;
        }
        // Looked up in the order picture, thermo, plan, wall; the first match is written and the
        // rest are not checked.
        if (project.getPictureModelById(id) != null) {
            writePicture(project, project.getPictureModelById(id));
        } else if (project.getThermoById(id) != null) {
            writeThermo(project, project.getThermoById(id));
        } else if (project.getPlanById(id) != null) {
            writePlan(project, project.getPlanById(id));
        } else if (project.getWallById(id) != null) {
            writeWall(project, project.getWallById(id));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public synchronized void saveThermoModel(ProjectModel projectModel, ThermoModel thermoModel) {
        writeThermo(projectModel, thermoModel);
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void saveCalculator(ProjectModel projectModel, CalculatorModel calculatorModel) {
        writeCalculator(projectModel, calculatorModel);
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void savePictureModel(ProjectModel projectModel, PictureModel pictureModel) {
        writePicture(projectModel, pictureModel);
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void saveWall(ProjectModel projectModel, WallModel newWall) {
        // The wall view saves a plan's walls here too; those are stored with their plan, and only
        // walls of no plan get a file of their own (which loadProjectWalls reads as such).
        PlanModel plan = null;
        // The loop does not stop at a match, so if several plans hold the wall, the last one in
        // the list is written; the whole plan file is rewritten, not just the wall.
        for (PlanModel candidate : projectModel.getPlans()) {
            if (candidate.getWallById(newWall.getIdentifier()) != null) {
                plan = candidate;
            }
        }
        if (plan != null) {
            writePlan(projectModel, plan);
        } else {
            writeWall(projectModel, newWall);
        }
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void saveProjectWithTodo(ProjectModel projectModel) {
        // Only project-level to-dos are written; items holding to-dos are not rewritten here.
        writeNotes(projectModel, projectModel.getTodo(), TODOS_FOLDER);
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void saveProjectWithNote(ProjectModel projectModel) {
        writeNotes(projectModel, projectModel.getNote(), NOTES_FOLDER);
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void saveProjectWithCalculator(ProjectModel projectModel) {
        for (CalculatorModel calculator : projectModel.getCalculator()) {
            writeCalculator(projectModel, calculator);
        }
        writeProjectFile(projectModel);
    }

    /**
     * To-dos attached to pictures, plans and walls are stored with those; this writes the
     * project's to-do list, which holds the records of all of them.
     */
    @Override
    public synchronized void saveProjectAttachedTodos(ProjectModel projectModel) {
        // Delegates, so it writes exactly what saveProjectWithTodo writes.
        saveProjectWithTodo(projectModel);
    }

    @Override
    public synchronized void saveProjectWithWall(ProjectModel projectModel) {
        // Each wall in the project's list is written to walls/<id>/wall.json.
        for (WallModel wall : projectModel.getWalls()) {
            writeWall(projectModel, wall);
        }
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void savePictureProject(ProjectModel projectModel) {
        for (PictureModel picture : projectModel.getPictures()) {
            writePicture(projectModel, picture);
        }
        writeProjectFile(projectModel);
    }

    @Override
    public synchronized void saveThermoProject(ProjectModel projectModel) {
        for (ThermoModel thermo : projectModel.getThermoList()) {
            writeThermo(projectModel, thermo);
        }
        writeProjectFile(projectModel);
    }

    // ---------------------------------------------------------------------------------------
    // deleting items

    @Override
    public synchronized boolean deleteCalculator(ProjectModel projectModel, CalculatorModel calculatorModel) {
        // The file is deleted even when the list did not hold the calculator; the result only
        // tells whether the list did.
        boolean removed = projectModel.getCalculator().remove(calculatorModel);
        new File(new File(getProjectFolder(projectModel), CALCULATORS_FOLDER),
                calculatorModel.getIdentifier() + JSON_EXTENSION).delete();
        writeProjectFile(projectModel);
        return removed;
    }

    /**
     * Removes the note from the project and from the picture, plan, wall or thermo it is
     * attached to, deletes its file, and saves.
     */
    @Override
    public synchronized boolean deleteNote(ProjectModel projectModel, NoteModel noteModel) {
        if (noteModel == null) {
            return false;
        }
        // Matches by identifier, so an equal-id copy is removed too. The compound assignment
        // always runs removeFromAttachedModel, so the holder is cleaned even when the project list
        // held the note.
        boolean removed = removeById(projectModel.getNote(), noteModel.getIdentifier());
        removed |= removeFromAttachedModel(projectModel, noteModel);
        // The file goes whatever the in-memory result was.
        deleteNoteFile(projectModel, noteModel, NOTES_FOLDER);
        writeProjectFile(projectModel);
        return removed;
    }

    @Override
    public synchronized boolean deleteTodo(ProjectModel projectModel, NoteModel noteModel) {
        if (noteModel == null) {
            return false;
        }
        boolean removed = removeById(projectModel.getTodo(), noteModel.getIdentifier());
        removed |= removeFromAttachedModel(projectModel, noteModel);
        deleteNoteFile(projectModel, noteModel, TODOS_FOLDER);
        writeProjectFile(projectModel);
        return removed;
    }

    /**
     * Drops a project-level note record, e.g. when the note is linked to a picture. Its media
     * stay, because the linked note keeps using them; the caller saves the project.
     */
    @Override
    public synchronized boolean deleteUnattachedNote(ProjectModel projectModel, NoteModel noteModel) {
        if (noteModel == null) {
            return false;
        }
        // Unlike deleteNote, no holder is changed and project.json is not rewritten.
        boolean removed = removeById(projectModel.getNote(), noteModel.getIdentifier());
        deleteNoteFile(projectModel, noteModel, NOTES_FOLDER);
        return removed;
    }

    @Override
    public synchronized boolean deletePlan(ProjectModel projectModel, PlanModel planModel) {
        // List.remove uses equals, so the plan must match an entry of the list; the folder is
        // deleted either way.
        boolean removed = projectModel.getPlans().remove(planModel);
        FileUtils.deleteFolder(itemFolder(projectModel, PLANS_FOLDER, planModel.getIdentifier()));
        writeProjectFile(projectModel);
        return removed;
    }

    @Override
    public synchronized boolean deleteWall(ProjectModel projectModel, WallModel wall) {
        boolean removed = projectModel.getWalls().remove(wall);
        FileUtils.deleteFolder(itemFolder(projectModel, WALLS_FOLDER, wall.getIdentifier()));
        writeProjectFile(projectModel);
        return removed;
    }

    /**
     * With saveToGallery the picture's image is copied to the gallery folder before its folder
     * is deleted.
     */
    @Override
    public synchronized boolean deleteThermoModel(ProjectModel projectModel, ThermoModel thermoModel, boolean saveToGallery) {
        boolean removed = projectModel.getThermoList().remove(thermoModel);
        // A thermo's image goes to the root of the gallery folder, since no subfolder name is
        // given.
        if (saveToGallery && thermoModel.getPathToPicture() != null) {
            copyToGallery(new File(thermoModel.getPathToPicture()), null);
        }
        FileUtils.deleteFolder(itemFolder(projectModel, THERMOS_FOLDER, thermoModel.getIdentifier()));
        writeProjectFile(projectModel);
        return removed;
    }

    @Override
    public synchronized boolean deletePictureModel(ProjectModel projectModel, PictureModel pictureModel, boolean saveToGallery) {
        boolean removed = projectModel.getPictures().remove(pictureModel);
        if (saveToGallery && pictureModel.getPathToPicture() != null) {
            // The device name picks a subfolder of the gallery; null or empty means the root.
            copyToGallery(new File(pictureModel.getPathToPicture()), pictureModel.getDeviceName());
        }
        FileUtils.deleteFolder(itemFolder(projectModel, PICTURES_FOLDER, pictureModel.getIdentifier()));
        writeProjectFile(projectModel);
        return removed;
    }

    // ---------------------------------------------------------------------------------------
    // images

    @Override
    public void setThermoPictureImage(ThermoModel thermoModel, File pictureFile) {
        // A folder means the import service's output folder, in which the sketch file is taken.
        File source = pictureFile.isDirectory() ? new File(pictureFile, SKETCH_FILE) : pictureFile;
        File target = new File(thermoModel.getImagesFolder(), NON_THERMAL_PICTURE_FILE);
        // The path is only changed when the copy succeeds; otherwise the old path stays.
        if (copy(source, target)) {
            thermoModel.setPathToPicture(target.getAbsolutePath());
        }
    }

    /**
     * Sets the picture's image path into its images folder. A thermal picture keeps its camera
     * file name (copyImageFileFromPicturesToLocalDir brings the files from the download folder);
     * a plain picture gets the sketch file that the import service wrote into the given folder.
     */
    @Override
    public void setPlanPictureImage(PictureModel pictureModel, File pictureFile) {
        File imagesFolder = pictureModel.getImagesFolder();
        if (imagesFolder != null && !imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        // A thermal picture is not copied here: its image file points at the source and its path
        // at the name it will have after copyImageFileFromPicturesToLocalDir.
        if (pictureModel.isThermalPicture()) {
            File source = pictureFile.isDirectory()
                    ? new File(pictureFile.getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC, pictureModel.getName())
                    : pictureFile;
            pictureModel.setImageFile(source);
            pictureModel.setPathToPicture(new File(imagesFolder, pictureModel.getName()).getAbsolutePath());
        } else {
            File source = pictureFile.isDirectory() ? new File(pictureFile, SKETCH_FILE) : pictureFile;
            File target = new File(imagesFolder, NON_THERMAL_PICTURE_FILE);
            if (copy(source, target)) {
                pictureModel.setPathToPicture(target.getAbsolutePath());
            }
        }
    }

    /**
     * Copies the project photo into the project folder and sets it on the project. With copy
     * set (the photo was removed) or without a readable file, the stored photo is deleted.
     */
    @Override
    public synchronized void setProjectImage(ProjectModel projectModel, File imageFile, boolean copy) {
        // A fixed file name, so a new photo overwrites the previous one.
        File target = new File(getProjectFolder(projectModel), PROJECT_PHOTO_FILE);
        if (copy || imageFile == null || !imageFile.exists()) {
            target.delete();
            projectModel.setPathToPicture(null);
        } else if (copy(imageFile, target)) {
            projectModel.setPathToPicture(target.getAbsolutePath());
        }
        projectModel.setModified(true);
        writeProjectFile(projectModel);
    }

    /**
     * Copies a downloaded thermal image (X), its visual image (Y) and, when present, its audio
     * (Z.WAV) from the download folder into the given images folder.
     */
    @Override
    public void copyImageFileFromPicturesToLocalDir(File imagesFolder, PictureModel pictureModel) {
        String name = pictureModel.getName();
        // Files are taken from the folder of the image file set before, else from the download
        // folder below the data directory.
        File sourceFolder = pictureModel.getImageFile() != null
                ? pictureModel.getImageFile().getParentFile()
                : new File(FileUtils.getDataDir(mContext).getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC);
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        // For "IMG_0001X.JPG" this gives "IMG_0001X.JPG", "IMG_0001Y.JPG" and "IMG_0001Z.WAV". A
        // name without "X.JPG" stays unchanged, so all three entries are the same file.
        String[] names = {name, name.replace("X.JPG", "Y.JPG"), name.replace("X.JPG", "Z.WAV")};
        for (String fileName : names) {
            File source = new File(sourceFolder, fileName);
            // Missing companions are skipped, so a picture without audio is copied without it.
            if (source.exists()) {
                copy(source, new File(imagesFolder, fileName));
            }
        }
        // From now on the picture's image file is its own copy, not the downloaded one.
        File copied = new File(imagesFolder, name);
        if (copied.exists()) {
            pictureModel.setImageFile(copied);
        }
    }

    /**
     * Copies one imported file (found in the images folder, else in the download folder) into
     * the camera's folder of the app's pictures directory, and has the media scanner add it.
     */
    @Override
    public void copyImportedImagesToGallery(File imagesFolder, PictureModel pictureModel, String fileName, String galleryFolderName) {
        File source = new File(imagesFolder, fileName);
        // Falls back to the download folder when the images folder has no such file.
        if (!source.exists()) {
            source = new File(FileUtils.getDataDir(mContext).getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC, fileName);
        }
        copyToGallery(source, galleryFolderName);
    }

    /**
     * Prepares a target file: its folder is created and an old file of that name removed.
     */
    @Override
    public void prepareTargetFile(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // A failed delete is only logged; the caller gets no signal.
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "Could not delete " + file.getAbsolutePath());
        }
    }

    // ---------------------------------------------------------------------------------------
    // import from the older apps

    @Override
    public boolean addProjectFromGLMApp(String projectName) {
        // The stamp is read before and set after the import, whether or not anything was imported,
        // so the next call skips project files not modified since.
        boolean imported = importProjects(projectName, Session.getSession().getGLMImportDate(mContext), false);
        Session.getSession().setGLMImportDate(mContext, System.currentTimeMillis());
        return imported;
    }

    @Override
    public boolean addProjectFromFloorPlanApp(String projectName) {
        // true: plans are read in the floor plan app's format.
        boolean imported = importProjects(projectName, Session.getSession().getFloorPlanImportDate(mContext), true);
        Session.getSession().setFloorPlanImportDate(mContext, System.currentTimeMillis());
        return imported;
    }

    @Override
    public boolean addProjectFromGISApp(String projectName) {
        boolean imported = importProjects(projectName, Session.getSession().getGISImportDate(mContext), false);
        Session.getSession().setGISImportDate(mContext, System.currentTimeMillis());
        return imported;
    }

    /**
     * Reads the projects that an older app left in its folder below the data folder that
     * ImportData checked (FileUtils.getRootDataDir(appName)): &lt;appName&gt;/projects/&lt;id&gt;/ in
     * the same layout as this app's projects. Projects already present and folders not changed
     * since the last import are skipped. Floor plan app plans are read in that app's format
     * and stored in this app's format.
     *
     * @return true when at least one project was imported
     */
    private synchronized boolean importProjects(String appName, long lastImportDate, boolean fromFloorPlanApp) {
        // Loads first, so the identifier check below sees every stored project.
        ensureProjectsLoaded();
        File appFolder = new File(FileUtils.getRootDataDir(appName, mContext), appName);
        File sourceProjects = new File(appFolder, PROJECTS_FOLDER);
        boolean imported = false;
        for (File sourceFolder : listFolders(sourceProjects)) {
            File sourceFile = new File(sourceFolder, PROJECT_FILE);
            JSONObject json = FileUtils.jsonObjectFromFile(sourceFile);
            // A file older than the last import stamp is skipped; a stamp of 0 lets every file
            // pass.
            if (json == null || sourceFile.lastModified() < lastImportDate) {
                continue;
            }
            ProjectModel project = ProjectModel.fromJSON(json);
            // Identifiers already in the map are skipped, including projects flagged deleted.
            if (project == null || mProjects.containsKey(project.getIdentifier())) {
                continue;
            }
            File target = getProjectFolder(project);
            // A partly copied folder is removed, so no half project stays behind, and the loop
            // goes on with the next folder.
            if (!copyFolder(sourceFolder, target)) {
                FileUtils.deleteFolder(target);
                continue;
            }
            // Points the project's media folders at the copy inside this app's tree.
            assignProjectFolders(project);
            loadNotesAndTodos(project);
            loadProjectCalculators(project, DEFAULT_SCALE);
            loadProjectPicture(project, DEFAULT_SCALE);
            loadProjectThermo(project, DEFAULT_SCALE);
            // With the floor plan flag, plans are parsed in that app's format; saveProject below
            // writes them back in this app's format.
            loadPlans(project, DEFAULT_SCALE, fromFloorPlanApp);
            loadProjectWalls(project, DEFAULT_SCALE);
            mProjects.put(project.getIdentifier(), project);
            // Rewrites every file of the copied project in this app's format.
            saveProject(project);
            imported = true;
        }
        // One notification for the whole batch, and none when nothing was imported.
        if (imported) {
            notifyProjectListChanged();
        }
        return imported;
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    private void ensureProjectsLoaded() {
        if (mProjectsLoaded) {
            return;
        }
        mProjectsLoaded = true;
        for (File folder : listFolders(getProjectsRoot())) {
            // Folders without a project.json that ProjectModel.fromJSON accepts are skipped.
            ProjectModel project = ProjectModel.fromJSON(FileUtils.jsonObjectFromFile(new File(folder, PROJECT_FILE)));
            if (project == null) {
                continue;
            }
            assignProjectFolders(project);
            loadNotesAndTodos(project);
            loadProjectCalculators(project, DEFAULT_SCALE);
            loadProjectPicture(project, DEFAULT_SCALE);
            loadProjectThermo(project, DEFAULT_SCALE);
            // The lock is already held by this thread, and Java monitors are reentrant, so calling
            // the synchronized loaders here does not block.
            loadProjectPlans(project, DEFAULT_SCALE);
            loadProjectWalls(project, DEFAULT_SCALE);
            mProjects.put(project.getIdentifier(), project);
        }
    }

    private void loadNotesAndTodos(ProjectModel project) {
        loadProjectNote(project, DEFAULT_SCALE);
        loadProjectTodo(project, DEFAULT_SCALE);
    }

    /**
     * Plans flagged as quick sketch are added through a separate method of the project.
     */
    private void loadPlans(ProjectModel projectModel, float scaleFactor, boolean fromFloorPlan) {
        projectModel.getPlans().clear();
        for (File folder : listFolders(new File(getProjectFolder(projectModel), PLANS_FOLDER))) {
            PlanModel plan = PlanModel.fromJSON(
                    FileUtils.jsonObjectFromFile(new File(folder, PLAN_FILE)), scaleFactor, fromFloorPlan);
            if (plan != null) {
                plan.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
                plan.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
                if (plan.isQuickSketch()) {
                    projectModel.addQuickSketchAsPlan(plan);
                } else {
                    projectModel.addPlan(plan);
                }
            }
        }
    }

    /**
     * Notes read here are the project's own, so they take the project's media folders.
     */
    private List<NoteModel> readNotes(ProjectModel project, String folderName) {
        List<NoteModel> notes = new ArrayList<>();
        for (File file : listJsonFiles(new File(getProjectFolder(project), folderName))) {
            JSONObject json = FileUtils.jsonObjectFromFile(file);
            if (json == null) {
                continue;
            }
            // Each note gets its own UndoManager; the stored version decides how fromJSON reads
            // the data.
            NoteModel note = NoteModel.fromJSON(json, new UndoManager(), json.optInt("version", NOTE_DATA_VERSION));
            if (note != null) {
                note.setImagesFolder(project.getImagesFolder());
                note.setAudioFolder(project.getAudioFolder());
                notes.add(note);
            }
        }
        return notes;
    }

    private void writeProjectFile(ProjectModel project) {
        File folder = getProjectFolder(project);
        // mkdirs also creates the projects root when it is missing.
        folder.mkdirs();
        FileUtils.jsonToFile(project.toJSON(), new File(folder, PROJECT_FILE));
    }

    private void writeNotes(ProjectModel project, List<NoteModel> notes, String folderName) {
        for (NoteModel note : notes) {
            writeNote(project, note, folderName);
        }
    }

    private void writeNote(ProjectModel project, NoteModel note, String folderName) {
        File folder = new File(getProjectFolder(project), folderName);
        folder.mkdirs();
        // Stamps the owner before serializing, so the file records which project it belongs to.
        note.setProjectIdentifier(project.getIdentifier());
        FileUtils.jsonToFile(note.toJSON(), new File(folder, note.getIdentifier() + JSON_EXTENSION));
    }

    private void writeCalculator(ProjectModel project, CalculatorModel calculator) {
        File folder = new File(getProjectFolder(project), CALCULATORS_FOLDER);
        folder.mkdirs();
        calculator.setProjectIdentifier(project.getIdentifier());
        FileUtils.jsonToFile(calculator.toJSON(), new File(folder, calculator.getIdentifier() + JSON_EXTENSION));
    }

    private void writePicture(ProjectModel project, PictureModel picture) {
        File folder = itemFolder(project, PICTURES_FOLDER, picture.getIdentifier());
        // Creating the images and audios subfolders creates the item folder with them.
        prepareItemFolder(folder);
        picture.setProjectIdentifier(project.getIdentifier());
        // Media folders already set are kept; only unset ones are pointed into this folder.
        if (picture.getImagesFolder() == null) {
            picture.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
            picture.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
        }
        FileUtils.jsonToFile(picture.toJSON(), new File(folder, PICTURE_FILE));
    }

    private void writeThermo(ProjectModel project, ThermoModel thermo) {
        File folder = itemFolder(project, THERMOS_FOLDER, thermo.getIdentifier());
        prepareItemFolder(folder);
        thermo.setProjectIdentifier(project.getIdentifier());
        if (thermo.getImagesFolder() == null) {
            thermo.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
            thermo.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
        }
        FileUtils.jsonToFile(thermo.toJSON(), new File(folder, THERMO_FILE));
    }

    private void writePlan(ProjectModel project, PlanModel plan) {
        File folder = itemFolder(project, PLANS_FOLDER, plan.getIdentifier());
        prepareItemFolder(folder);
        plan.setProjectIdentifier(project.getIdentifier());
        if (plan.getImagesFolder() == null) {
            plan.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
            plan.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
        }
        FileUtils.jsonToFile(plan.toJSON(), new File(folder, PLAN_FILE));
    }

    private void writeWall(ProjectModel project, WallModel wall) {
        File folder = itemFolder(project, WALLS_FOLDER, wall.getIdentifier());
        prepareItemFolder(folder);
        if (wall.getImagesFolder() == null) {
            wall.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
            wall.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
        }
        // A wall of no plan is written in the form loadProjectWalls reads (fromWallJSON).
        FileUtils.jsonToFile(wall.toWallJSON(), new File(folder, WALL_FILE));
    }

    private void deleteNoteFile(ProjectModel project, NoteModel note, String folderName) {
        // The result of delete is not checked; a missing file is not reported.
        new File(new File(getProjectFolder(project), folderName), note.getIdentifier() + JSON_EXTENSION).delete();
    }

    /**
     * Searches picture, thermo, plan and wall in that order; the first holder whose list lost the
     * note is rewritten, and the search stops there.
     */
    private boolean removeFromAttachedModel(ProjectModel project, NoteModel note) {
        String attachedId = note.getAttachedIdentifier();
        if (attachedId == null) {
            return false;
        }
        PictureModel picture = project.getPictureModelById(attachedId);
        if (picture != null && removeById(picture.getAllNotes(), note.getIdentifier())) {
            writePicture(project, picture);
            return true;
        }
        ThermoModel thermo = project.getThermoById(attachedId);
        if (thermo != null && removeById(thermo.getAllNotes(), note.getIdentifier())) {
            writeThermo(project, thermo);
            return true;
        }
        PlanModel plan = project.getPlanById(attachedId);
        if (plan != null && removeById(plan.getAllNotes(), note.getIdentifier())) {
            writePlan(project, plan);
            return true;
        }
        WallModel wall = project.getWallById(attachedId);
        if (wall != null && removeById(wall.getAllNotes(), note.getIdentifier())) {
            writeWall(project, wall);
            return true;
        }
        return false;
    }

    /**
     * Removes every entry with that identifier, not just the first; the iterator's remove avoids a
     * ConcurrentModificationException during the loop.
     */
    private static boolean removeById(List<NoteModel> notes, String identifier) {
        if (notes == null || identifier == null) {
            return false;
        }
        boolean removed = false;
        for (Iterator<NoteModel> it = notes.iterator(); it.hasNext(); ) {
            if (identifier.equals(it.next().getIdentifier())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private void assignProjectFolders(ProjectModel project) {
        File folder = getProjectFolder(project);
        project.setImagesFolder(subFolder(folder, IMAGES_FOLDER));
        project.setAudioFolder(subFolder(folder, AUDIOS_FOLDER));
    }

    /**
     * Exact, case-sensitive comparison over every project in the map, including those flagged
     * deleted.
     */
    private boolean hasProjectNamed(String name) {
        for (ProjectModel project : mProjects.values()) {
            if (name.equals(project.getName())) {
                return true;
            }
        }
        return false;
    }

    private void notifyProjectListChanged() {
        if (mOnProjectListChangedListener != null) {
            mOnProjectListChangedListener.onProjectListChanged();
        }
    }

    private File getProjectsRoot() {
        return FileUtils.getDirectory(PROJECTS_FOLDER, mContext);
    }

    /**
     * The project identifier is the folder name.
     */
    private File getProjectFolder(ProjectModel project) {
        return new File(getProjectsRoot(), project.getIdentifier());
    }

    private File itemFolder(ProjectModel project, String kind, String identifier) {
        return new File(new File(getProjectFolder(project), kind), identifier);
    }

    /**
     * Both subfolders are created, and with them the item folder itself.
     */
    private static void prepareItemFolder(File folder) {
        subFolder(folder, IMAGES_FOLDER);
        subFolder(folder, AUDIOS_FOLDER);
    }

    /**
     * The mkdirs result is not checked; the File comes back whether or not the folder exists.
     */
    private static File subFolder(File parent, String name) {
        File folder = new File(parent, name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * listFiles returns null when the folder is missing or unreadable, which gives an empty list;
     * the order is whatever listFiles returns.
     */
    private static List<File> listFolders(File parent) {
        List<File> result = new ArrayList<>();
        File[] files = parent.listFiles(FileUtils.getDirFilter());
        if (files != null) {
            for (File file : files) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Same as listFolders, but keeps the files that FileUtils' JSON filename filter accepts.
     */
    private static List<File> listJsonFiles(File parent) {
        List<File> result = new ArrayList<>();
        File[] files = parent.listFiles(FileUtils.getJsonFilenameFilter());
        if (files != null) {
            for (File file : files) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Needs an existing source and an external pictures directory; getExternalFilesDir returns
     * null when shared storage is not available, and then nothing happens.
     */
    private void copyToGallery(File source, String folderName) {
        if (!source.exists()) {
            return;
        }
        File galleryRoot = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (galleryRoot == null) {
            return;
        }
        File galleryFolder = folderName == null || folderName.isEmpty()
                ? galleryRoot : new File(galleryRoot, folderName);
        galleryFolder.mkdirs();
        File target = new File(galleryFolder, source.getName());
        // The media scanner is asked to add the file only after a successful copy.
        if (copy(source, target)) {
            Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan.setData(Uri.fromFile(target));
            mContext.sendBroadcast(scan);
        }
    }

    /**
     * Missing parent folders are created first. An IOException is logged and gives false;
     * otherwise the result is whether the target exists afterwards.
     */
    private static boolean copy(File source, File target) {
        if (source == null || !source.exists()) {
            return false;
        }
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            FileUtils.copyFile(source, target);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            return false;
        }
        return target.exists();
    }

    /**
     * Recursive copy that stops at the first failure, leaving the partial copy for the caller to
     * delete. An empty source folder gives true, an unreadable one false.
     */
    private static boolean copyFolder(File source, File target) {
        if (!target.exists() && !target.mkdirs()) {
            return false;
        }
        File[] children = source.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            File childTarget = new File(target, child.getName());
            boolean copied = child.isDirectory() ? copyFolder(child, childTarget) : copy(child, childTarget);
            if (!copied) {
                return false;
            }
        }
        return true;
    }
}
