/*
 * Takes the project manager through the whole life of a project on disk: save, reload, rename and
 * delete. It also covers copying a downloaded thermal pair into a picture, keeping a deleted
 * picture in the camera's gallery folder, and importing a project from another app's handed-over
 * folder. Assertions made after a reload check what was written to disk, not objects still held in
 * memory. Robolectric's application provides the context, and its files, cache and external
 * directories are where everything is written.
 */
package com.bosch.ptmt.thermal.project.impl;

import android.content.Context;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.utils.UndoManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Projects live in files/projects on Robolectric's file system; every "reload" is a new manager
 * that reads them from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectManagerImplTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void projectWithNoteTodoAndThermalPictureIsSavedReloadedRenamedAndDeleted() {
        IProjectManager manager = ProjectManagerImpl.newInstance(context);
        ProjectModel project = manager.createProjectWithName("Attic");
        NoteModel note = new NoteModel("Leak", new CGPoint(), NoteType.Text, new UndoManager(),
                project.getImagesFolder(), project.getAudioFolder(), "0");
        NoteModel todo = new NoteModel("Call roofer", new CGPoint(), NoteType.Todos, new UndoManager(),
                project.getImagesFolder(), project.getAudioFolder(), "0");
        PictureModel thermal = PictureModel.newInstance("IMG_0001X.JPG", new Date(), true);
        project.addNote(note);
        project.addTodo(todo);
        project.addPictureModel(thermal);
        // A single saveProject is expected to store the note, the to-do and the picture together,
        // as the reload finds all three by identifier.
        manager.saveProject(project);
        String id = project.getIdentifier();

        IProjectManager reloadedManager = ProjectManagerImpl.newInstance(context);
        ProjectModel reloaded = reloadedManager.getProjectById(id);
        assertEquals("Attic", reloaded.getName());
        assertEquals("Leak", reloaded.getNoteById(note.getIdentifier()).getName());
        assertEquals("Call roofer", reloaded.getTodoById(todo.getIdentifier()).getName());
        assertTrue(reloaded.getPictureModelById(thermal.getIdentifier()).isThermalPicture());

        reloaded.setName("Basement");
        // Renaming changes only the object in memory; saveProject writes the new name, and a third
        // manager reads it back.
        reloadedManager.saveProject(reloaded);
        assertEquals("Basement", ProjectManagerImpl.newInstance(context).getProjectById(id).getName());

        // deleteProject reports success with true, and afterwards a fresh manager must return null
        // for the identifier instead of a leftover project.
        assertTrue(reloadedManager.deleteProject(reloaded));
        assertNull(ProjectManagerImpl.newInstance(context).getProjectById(id));
    }

    @Test
    public void downloadedThermalPairIsCopiedIntoThePicture() throws Exception {
        // The download folder holds an X and a Y file sharing the base name IMG_0002, and their
        // contents x and y tell the copies apart.
        File download = new File(context.getFilesDir(), ".GTC_TEMP");
        FileUtils.writeStringToFile(new File(download, "IMG_0002X.JPG"), "x", "UTF-8");
        FileUtils.writeStringToFile(new File(download, "IMG_0002Y.JPG"), "y", "UTF-8");
        PictureModel thermal = PictureModel.newInstance("IMG_0002X.JPG", new Date(), true);
        // The images folder follows the layout projects/p/pictures/<picture identifier>/images.
        File images = new File(context.getFilesDir(), "projects/p/pictures/" + thermal.getIdentifier() + "/images");
        thermal.setImagesFolder(images);
        IProjectManager manager = ProjectManagerImpl.newInstance(context);

        // Together the two calls are expected to point the picture at the X file inside its images
        // folder and copy the Y partner next to it with its content intact.
        manager.setPlanPictureImage(thermal, context.getFilesDir());
        manager.copyImageFileFromPicturesToLocalDir(thermal.getImagesFolder(), thermal);

        assertEquals(new File(images, "IMG_0002X.JPG").getAbsolutePath(), thermal.getPathToPicture());
        assertEquals("y", FileUtils.readFileToString(new File(images, "IMG_0002Y.JPG"), "UTF-8"));
    }

    @Test
    public void deletedPictureIsKeptInTheGalleryFolderOfItsCamera() throws Exception {
        IProjectManager manager = ProjectManagerImpl.newInstance(context);
        ProjectModel project = manager.createProjectWithName("Loft");
        PictureModel thermal = PictureModel.newInstance("IMG_0003X.JPG", new Date(), true);
        thermal.setDeviceName("GTC_400C");
        // A real file is written to the cache directory and the picture's path is set to it, so
        // there is something for the delete to keep.
        File image = new File(context.getCacheDir(), "IMG_0003X.JPG");
        FileUtils.writeStringToFile(image, "x", "UTF-8");
        thermal.setPathToPicture(image.getAbsolutePath());
        project.addPictureModel(thermal);

        // With the last argument true, deleting is expected to leave a copy under the external
        // pictures directory, in a subfolder named after the picture's device name.
        manager.deletePictureModel(project, thermal, true);

        File gallery = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        assertTrue(new File(gallery, "GTC_400C/IMG_0003X.JPG").exists());
    }

    @Test
    public void olderAppProjectIsImportedOnce() throws Exception {
        IProjectManager oldApp = ProjectManagerImpl.newInstance(context);
        ProjectModel project = oldApp.createProjectWithName("Garage");
        // The project folder is copied into the handed-over folder's projects directory and then
        // deleted from the app's own store, so the only copy left is the one to import.
        File projectsDir = new File(context.getFilesDir(), "projects");
        File handedOver = new File(context.getFilesDir(), "GLM measure&document/projects");
        FileUtils.copyDirectoryToDirectory(new File(projectsDir, project.getIdentifier()), handedOver);
        oldApp.deleteProject(project);

        IProjectManager manager = ProjectManagerImpl.newInstance(context);
        // The first import returns true and restores the project under its identifier, while the
        // second returns false and adds nothing, leaving one project in all.
        assertTrue(manager.addProjectFromGLMApp("GLM measure&document"));
        assertEquals("Garage", manager.getProjectById(project.getIdentifier()).getName());
        assertFalse(manager.addProjectFromGLMApp("GLM measure&document"));
        assertEquals(1, manager.getProjects().size());
    }
}
