/*
 * Imports the thermal images chosen by the caller into the selected project, on the IntentService
 * worker thread. onHandleIntent takes the current Wi-Fi SSID as the device name and passes the IDs
 * in "SELECTED_THERMAL_ITEMS" through newThermalImage, which runs createNewThermal on each one in
 * reverse order. It then deletes the temp folder, asks the media scanner to rescan and signals
 * in-app receivers with a local broadcast. createNewThermal builds a PictureModel dated from the
 * "SELECTED_THERMAL_ITEMS_MAP" extra, adds it to the project and creates its pictures, images and
 * audios folders. It copies files through the project manager and saves the project. The activity
 * and appSettings fields must be set in onHandleIntent and newThermalImage before createNewThermal
 * reads them.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Service to add thermal image to project
 */
public class ThermalImportService extends IntentService {
    private static final String TAG = "ThermalImportService";
    /**
     * Taken from ThermalApp at the start of each intent. It supplies the project manager,
     * settings, display size and note name string.
     */
    private Activity activity;
    /**
     * Loaded in newThermalImage and read by createNewThermal to decide whether the extra gallery
     * copies are made.
     */
    private AppSettings appSettings;
    /**
     * Reset before each duplicate check. It is set when the picture already has a note with the
     * same attached identifier.
     */
    boolean noteExist=false;

    public ThermalImportService() {
        super("ThermalImportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        /*  To get temp directory path for thermal imports */
        File tempDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/.GTC_TEMP");
        // Any exception stops the rest of the import; the temp folder is still deleted and the
        // local broadcast still sent.
        try {
            activity = ThermalApp.getActivity();
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getSSID wraps a UTF-8 SSID in double quotes, and the substring drops the first and
            // last character to remove them. An SSID shorter than two characters makes substring
            // throw, and the catch below then ends the import.
            String deviceSSd = wifi.getConnectionInfo().getSSID().substring(1, wifi.getConnectionInfo().getSSID().length() - 1);


            // newThermalImage reverses this list in place before processing it.
            ArrayList<String> selectedThermalItems = intent.getStringArrayListExtra("SELECTED_THERMAL_ITEMS");

            /* function to create new thermal image */
            newThermalImage(selectedThermalItems, deviceSSd, intent, tempDir);
            /* Delete temp import folder */
            FileUtils.deleteFolder(tempDir);

            // On KitKat and later, the temp folder's URI is sent for a scan. Older versions get a
            // media-mounted broadcast for the internal files directory instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(tempDir);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } else {
                this.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED, Uri
                        .parse("file://"
                                + getApplicationContext().getFilesDir()
                                .getAbsolutePath())));
            }

            // A scan of the app's external pictures directory is requested on every API level.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()))));

            Intent localIntent = new Intent("com.bosch.Thermal.BROADCAST");
            // Broadcasts the Intent to receivers in this app.
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
            // The failure path sends the same local intent as success, so receivers cannot tell
            // the two apart by the action.
            FileUtils.deleteFolder(tempDir);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.bosch.Thermal.BROADCAST"));
        }
    }


    /**
     * Create new thermal image and save it in local memory.
     **/
    private void newThermalImage(final List<String> filterImageList, String deviceSSd, Intent intent, File tempDir) {

        // Read once per batch and kept in the field for createNewThermal.
        appSettings = ThermalApp.getSettingsManager(activity).getAppSettings();
        // Reversing changes the caller's list, and items are then imported last to first. For
        // example, [a, b, c] adds c, then b, then a.
        Collections.reverse(filterImageList);
        for (int i = 0; i < filterImageList.size(); i++) {
            createNewThermal(filterImageList.get(i), deviceSSd, intent, tempDir);
        }

    }

    /**
     * Creating new thermal image by copying image in pictures folder and adding image to project
     *
     * @param currentThermal current thermal id
     * @param deviceSSd      is wifi ssid
     */
    private void createNewThermal(String currentThermal, String deviceSSd, Intent intent, File tempdir) {

        IProjectManager projectManager = ThermalApp.getProjectManager(activity);
        // The date map is read again for each image. When an ID has no entry, the picture is
        // stamped with the current time.
        HashMap<String, Date> imageMap = (HashMap<String, Date>) intent.getSerializableExtra("SELECTED_THERMAL_ITEMS_MAP");
        Date capturingDate = imageMap.get(currentThermal);

        PictureModel pictureModel;
        if (capturingDate == null) {
            pictureModel = PictureModel.newInstance(currentThermal, new Date(), true);
        } else {
            pictureModel = PictureModel.newInstance(currentThermal, capturingDate, true);
        }

        pictureModel.setDeviceName(deviceSSd);
        pictureModel.setModified(true);
        // The project is looked up again for each image by the app-wide selected project ID, and
        // the picture is added before its folders exist.
        ProjectModel currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        currentProject.addPictureModel(pictureModel);
        currentProject.setModified(true);

        // The layout is projects/<project id>/pictures/<picture id>/ with images and audios
        // subfolders. mkdir creates only the last level, so the parent directories must already
        // exist.
        File projectRoot = FileUtils.getDirectory("projects/" + currentProject.getIdentifier(), getApplicationContext());
        File picturesFolder = new File(projectRoot, "pictures/" + pictureModel.getIdentifier());
        if (!picturesFolder.exists()) {
            picturesFolder.mkdir();
        }

        File imagesFolder = new File(picturesFolder, "images");

        if (deviceSSd.contains("GTC")) {

            // For SSIDs containing "GTC", a folder named after the SSID is created in the app's
            // external pictures directory.
            File root = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), deviceSSd);
            if (!root.exists()) {
                root.mkdir();
            }

        }

        if (!imagesFolder.exists()) {
            imagesFolder.mkdir();
        }

        File audiosFolder = new File(picturesFolder, "audios");
        if (!audiosFolder.exists()) {
            audiosFolder.mkdir();
        }

        pictureModel.setAudioFolder(audiosFolder);
        pictureModel.setImagesFolder(imagesFolder);
        File dataDir = FileUtils.getDataDir(getApplicationContext());


        // The picture image is first set from the app data directory, and then the file is copied
        // into the picture's images folder.
        projectManager.setPlanPictureImage(pictureModel, new File(dataDir.toString()));
        //update the thermal to image folder
        projectManager.copyImageFileFromPicturesToLocalDir(pictureModel.getImagesFolder(), pictureModel);

        // With the label setting on, up to three names derived from the picture name are copied to
        // the gallery. They are the name itself, the name with "X.JPG" replaced by "Y.JPG", and,
        // for SSIDs containing "600C", the name with "X.JPG" replaced by "Z.WAV". For example,
        // "IR_0001X.JPG" gives "IR_0001Y.JPG" and "IR_0001Z.WAV".
        if (appSettings.isShowGtcLabel()) {

            String gtcThermalAmbientFile = pictureModel.getName();
            projectManager.copyImportedImagesToGallery(pictureModel.getImagesFolder(), pictureModel, gtcThermalAmbientFile, deviceSSd);


            String gtcThermalObjectFile = pictureModel.getName().replace("X.JPG", "Y.JPG");
            projectManager.copyImportedImagesToGallery(pictureModel.getImagesFolder(), pictureModel, gtcThermalObjectFile, deviceSSd);

            if (deviceSSd.contains("600C")) {

                String gtcAudioFile = pictureModel.getName().replace("X.JPG", "Z.WAV");
                projectManager.copyImportedImagesToGallery(pictureModel.getImagesFolder(), pictureModel, gtcAudioFile, deviceSSd);


                if (pictureModel.getPathToPicture() != null) {

                    // The note's audio path is the .WAV beside the picture file. The existence
                    // check below looks in the .GTC_TEMP folder of the internal files directory
                    // instead.
                    String filePath = pictureModel.getPathToPicture().replace("X.JPG", "Z.WAV");

                    File file = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/.GTC_TEMP/" + gtcAudioFile);

                    if (file.exists()) {

                        // The new text note sits at the display centre. For example, a 1080 by
                        // 1920 display gives (540, 960).
                        Point displaySize = new Point();
                        DeviceUtils.getDisplaySizeBasedOnOrientation(activity, displaySize);

                        int displayWidth = displaySize.x;
                        int displayHeight = displaySize.y;
                        NoteModel newNote = pictureModel.createNoteAtPosition(
                                activity.getResources().getString(R.string.new_note_name), new CGPoint(displayWidth / 2.0f, displayHeight / 2.0f), NoteType.Text);

                        for (NoteElementModel noteElement : newNote.getNoteElements()) {
                            noteElement.setAudioFilePath(filePath);
                        }
                        List<NoteModel> notes = pictureModel.getAllNotes();
                        noteExist = false;

                        // A note whose attached identifier matches the new one stops a second note
                        // from being added.
                        for (NoteModel noteModel : notes) {

                            if (noteModel.getAttachedIdentifier().equals(newNote.getAttachedIdentifier())) {
                                noteExist = true;
                                break;
                            }
                        }

                        if(!noteExist) {
                            pictureModel.addNote(newNote);
                            // Clearing the undo actions keeps the imported note out of the
                            // picture's undo history.
                            pictureModel.getUndoManager().removeAllActions();
                        }
                    }
                }
            }
        }

        pictureModel.setModified(true);
        // The project is saved once for each image, after its files and any note are in place.
        projectManager.savePictureProject(currentProject);
    }
}
