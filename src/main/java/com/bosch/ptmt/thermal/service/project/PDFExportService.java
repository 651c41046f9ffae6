/*
 * Exports the selected project to a PDF in the app's internal files directory, on the
 * IntentService worker thread. onHandleIntent reads sort orders and checkbox flags from the intent
 * and export flags from ExportSettings. A single export names the file from the project and the
 * grid image held in DialogUtil, while a multi export uses the project alone. All lists and flags
 * then go to the factory-made PdfExport in one addProjectDetailsPage call. A sticky
 * "PROJECT_PDF_CREATED" broadcast follows only when that call returns normally and the file
 * exists. DialogUtil.isMultiExport is shared state: it picks the naming and is then reset to
 * false, so each multi export must set it again.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Service to create pdf for project
 */
public class PDFExportService extends IntentService {

    private File pdfFile;
    /**
     * Set back to null in the finally block after each document, so the null check at file
     * creation holds on the next intent.
     */
    private PDF mPDF;
    private TextPaint paintText;
    private ProjectModel currentProject;

    /**
     * Creating an Intent service
     */
    public PDFExportService() {
        super("PDFExportService");
    }

    /*Creating Pdf and adding details in it */
    @Override
    protected void onHandleIntent(Intent workIntent) {

        // The activity is only used to reach the settings manager.
        Activity activity = ThermalApp.getActivity();
        Context baseContext = getApplicationContext();
        // The locale comes from the device through DeviceUtils.getLocal rather than from an intent
        // extra. Its toString form is handed to new Locale.
        Context contextToUse = updateContext(baseContext, DeviceUtils.getLocal(baseContext).toString());
        ExportSettings exportSettings = ThermalApp.getSettingsManager(activity).getExportSettings();
        WindowManager windowManager = (WindowManager) contextToUse.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The display rotation is read once and forwarded to addProjectDetailsPage.
        int rotation = display.getRotation();
        AbstractFactory factory = FactoryProvider.getFactory("CONTENT");
        if (factory != null) {
            PdfExport content = factory.createExportContent("PROJECT", contextToUse);
            // The "ProjectID" extra is forwarded unchanged to addProjectDetailsPage.
            String sProjectName = workIntent.getStringExtra("ProjectID");
            ArrayList<String> sortedPlanListWithoutDefault = workIntent.getStringArrayListExtra("SortedPlans");
            // These lists start empty here and are only handed to addProjectDetailsPage.
            ArrayList<String> sortedPlanListIds = new ArrayList<>();
            ArrayList<String> sortedPlanListLabels = new ArrayList<>();
            ArrayList<String> sectionPicturesIds = new ArrayList<>();
            ArrayList<String> sectionPicturesNames = new ArrayList<>();
            ArrayList<String> sortedPhotoList = workIntent.getStringArrayListExtra("SortedPictures");
            ArrayList<String> sortedThermoImagesList = workIntent.getStringArrayListExtra("SortedThermalImages");
            Boolean sortCheckproject = false;
            ArrayList<String> SortedThermoImageType = new ArrayList<>();
            ArrayList<String> sectionNotesIds = new ArrayList<String>();
            ArrayList<String> sortedProjectNotes = workIntent.getStringArrayListExtra("sortedNotes");
            ArrayList<String> sortedProjectTodos = workIntent.getStringArrayListExtra("sortedTodos");
            ArrayList<String> sectionThermalImages = new ArrayList<>();
            Boolean ShowNotes = workIntent.getBooleanExtra("notescheck",false);
            Boolean ShowTodos = workIntent.getBooleanExtra("todocheck",false);
            workIntent.getBooleanExtra("photoscheck", true);
            // With a checkbox off, its sorted list is emptied and an empty list is passed on.
            // getStringArrayListExtra returns null when an extra is absent, so the caller must
            // send "sortedNotes" and "sortedTodos".
            if(!ShowNotes)
                sortedProjectNotes.clear();
            if(!ShowTodos)
                sortedProjectTodos.clear();

            currentProject = getCurrentProject();
            // Internal app storage, unlike the external pictures directory that the other two
            // export services use.
            File storageDir = getApplicationContext().getFilesDir();

            if (!storageDir.exists()) {
                storageDir.mkdir();
            }


            // This second lookup reads the same selected project ID, and its result supplies the
            // name in the broadcast.
            ProjectModel project = getCurrentProject();
            // These read the same extras as ShowNotes and ShowTodos, and these values are the ones
            // passed on.
            Boolean isProjectNotes = workIntent.getBooleanExtra("notescheck", false);
            Boolean isProjectTodos = workIntent.getBooleanExtra("todocheck", false);
            boolean isProjectLevelExport = workIntent.getBooleanExtra("isProjectLevelExport", false);
            // The remaining flags come from the stored export settings rather than from the
            // intent.
            Boolean isWallsWithObjects = exportSettings.isExportWallsWithObjects();
            Boolean isAreas = exportSettings.isExportAreas();
            Boolean isAngles = exportSettings.isExportAngles();
            Boolean isOnlywalls = exportSettings.isExportOnlySelfMeasured();
            Boolean isProjectNotePicOnly = exportSettings.isExportNotes();
            Boolean isProjectTodoPicOnly = exportSettings.isExportTodos();

            // mPDF is null on entry because the finally block below resets it after each document.
            if (mPDF == null && currentProject != null) {
                try {
                    String fileName = currentProject.getName();
                    if (fileName.length() > 80)
                        fileName = fileName.substring(0, 80);

                    // For a single export, the name gets the grid image's thermal name, or its
                    // plain name when the thermal name is null or empty. For example, "Site" and
                    // "IMG1" give "Site_IMG1.pdf". Unlike the multi branch, only path separators
                    // are replaced here.
                    if (!DialogUtil.isMultiExport) {

                        String identifier;
                        if (DialogUtil.gridImage.getThermalName() != null && !DialogUtil.gridImage.getThermalName().isEmpty()) {
                            identifier = DialogUtil.gridImage.getThermalName();
                        } else {
                            identifier = DialogUtil.gridImage.getName();
                        }
                        fileName = fileName + "_" + identifier;
                        pdfFile = new File(storageDir, fileName.replace(File.separatorChar, '_') + ".pdf");
                        // If a PDF with this name already exists, it is deleted and the path is
                        // rebuilt to the same name, so the new export replaces the old file.
                        if (pdfFile.exists()) {
                            pdfFile.delete();
                            fileName = currentProject.getName();
                            if (fileName.length() > 80)
                                fileName = fileName.substring(0, 80);
                            fileName = fileName + "_" + identifier;
                            pdfFile = new File(storageDir, fileName.replace(File.separatorChar, '_') + ".pdf");
                        }

                    } else {
                        // A multi export trims the project name and turns every non-word character
                        // into "_". For example, " My Site " gives "My_Site.pdf".
                        pdfFile = new File(storageDir, fileName.trim().replaceAll("\\W", "_") + ".pdf");
                    }


                    // The flag is reset before the stream opens, so the next export defaults to
                    // single mode even if opening fails.
                    DialogUtil.isMultiExport = false;
                    FileOutputStream file = new FileOutputStream(pdfFile);
                    // This service passes 0 as a second constructor argument, while the other
                    // export services use the one-argument form.
                    mPDF = new PDF(file, 0);

                } catch (FileNotFoundException e1) {
                    Log.e(FileUtils.TAG, "PDF FileNotFoundException while creating a new page ", e1);

                } catch (Exception e1) {
                    Log.e(FileUtils.TAG, "PDF Exception while creating a new page ", e1);

                }
            }

            // pagesBuilt becomes true only when addProjectDetailsPage returns without throwing. An
            // exception leaves a file on disk but sends no broadcast.
            boolean pagesBuilt = false;
            if (mPDF != null) {
                try {
                    content.openDocument(pdfFile, mPDF);

                    content.addProjectDetailsPage(mPDF, exportSettings, currentProject, sProjectName, sortedPlanListWithoutDefault, sortedPlanListLabels, sortedPhotoList, sortedPlanListIds, sectionPicturesNames, sortedThermoImagesList, SortedThermoImageType, sectionThermalImages, sectionNotesIds, isProjectNotes, isProjectTodos, isWallsWithObjects, isAreas, isAngles, isOnlywalls, sortCheckproject, rotation, sortedProjectNotes, sortedProjectTodos, isProjectNotePicOnly, isProjectTodoPicOnly, isProjectLevelExport, sectionPicturesIds);
                    pagesBuilt = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // finishDocument runs whether or not page building threw, and clearing mPDF
                    // readies the instance for the next intent.
                    content.finishDocument();
                    mPDF = null;
                }
            }
            if (pagesBuilt && pdfFile != null && pdfFile.exists()) {
                Intent intent = new Intent("PROJECT_PDF_CREATED");
                intent.putExtra("PROJECT_NAME", project.getName());
                intent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                // A "TEMPLATE_LOGO__CREATE_ERROR" broadcast goes out on each successful export,
                // just before the sticky result.
                sendBroadcast(new Intent("TEMPLATE_LOGO__CREATE_ERROR"));
                sendStickyBroadcast(intent);
            } else {
                Log.e(FileUtils.TAG, "pdfFile doesnot exists ");
            }
        }
    }

    /**
     * Looks up the selected project, stores it in currentProject and returns it. The file-creation
     * step checks the field for null.
     */
    private ProjectModel getCurrentProject() {
        IProjectManager project = ThermalApp.getProjectManager(ThermalApp.getActivity());
        currentProject = project.getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * TO get updated locale with base context locale
     *
     * @param context         base context
     * @param selectedLnaguge local setting
     * @return updated context
     */
    private Context updateContext(Context context, String selectedLnaguge) {
        // get base configuration
        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        // The base configuration is copied, so the locale change affects only the returned
        // context.
        final Configuration configuration1 = new Configuration(configuration);
        //update locale
        configuration1.setLocale(new Locale(selectedLnaguge));
        //create updated context with locale from base
        return context.createConfigurationContext(configuration1);
    }

}
