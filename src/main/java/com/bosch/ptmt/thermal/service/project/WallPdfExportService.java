/*
 * Builds a two-page PDF for one wall, one page per wall side, in the app's external pictures
 * folder and announces the file with a sticky broadcast. onHandleIntent reads the "language",
 * "PlanId" and "WallId" extras and makes a locale-specific context through updateContext. It gets
 * the "WALL" content exporter from the "CONTENT" factory, loads the selected project through
 * getCurrentProject, and finds the wall in its plan or in the project. getCurrentProject also
 * fills currentProject, which the file-naming step checks. The pdfFile and mPDF fields carry the
 * open document between steps, and mPDF is cleared in the finally block so the next request opens
 * a new one.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.WallSlopeModel;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

public class WallPdfExportService extends IntentService {
    protected AppSettings appSettings;
    private static final String TAG = "WallPdfExportService";
    private File pdfFile;
    private ProjectModel currentProject;
    private PDF mPDF;

    public WallPdfExportService(String name) {
        super(name);
    }

    public WallPdfExportService() {
        super("WallPdfExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Target folder for the PDF; it is app-specific external storage, so the file is removed
        // with the app's data.
        File mStorageDir = getApplicationContext().getApplicationContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        Context contextLocale = updateContext(getApplicationContext(),
                intent.getStringExtra("language"));
        // If no "CONTENT" factory is returned, the whole request is dropped: no file, no
        // broadcast, no log entry.
        AbstractFactory factory = FactoryProvider.getFactory("CONTENT");
        if (factory != null) {
            PdfExport contentFactory = factory.createExportContent("WALL", contextLocale);
            // mkdir creates only the last path level and is called only when the folder is
            // missing.
            if (!mStorageDir.exists()) {
                mStorageDir.mkdir();
            }
            // These settings decide whether notes and to-dos are drawn, and both addWallPage calls
            // receive them.
            ExportSettings exportSetting = ThermalApp.getSettingsManager(
                    ThermalApp.getActivity()).getExportSettings();
            boolean isNotes = exportSetting.isExportNotes();
            boolean isTodo = exportSetting.isExportTodos();
            Log.e("Service Started", "service");
            String planId = intent.getStringExtra("PlanId");
            boolean isQuickSketch = intent.getBooleanExtra(
                    "QuickSketchFlag", false);
            String wallID = intent.getStringExtra("WallId");
            ProjectModel project = getCurrentProject();
            PlanModel plan = project.getPlanById(planId);
            // A plan's walls are kept in the plan; the project holds only the walls of no plan.
            WallModel wall = plan != null ? plan.getWallById(wallID) : project.getWallById(wallID);
            if (wall == null) {
                Log.e(TAG, "No wall found for export");
                return;
            }
            String wallName = wall.getName();
            // Long wall names are cut to 80 characters plus "...", so a 100-character name becomes
            // 83 characters; the dots turn into underscores in the file name.
            if (wallName.length() > 80) {
                wallName = wallName.substring(0, 80) + "...";
            }
            // A file and PDF are made only when none is open and a project was loaded;
            // getCurrentProject above sets currentProject, so that call must come first.
            if (this.mPDF == null && this.currentProject != null) {
                try {
                    String name = "";
                    name = this.currentProject.getName();
                    if (name.length() > 80) {
                        name = name.substring(0, 80);
                    }
                    // The name is the project name (at most 80 characters), "_" and the wall name,
                    // trimmed; then every character outside [A-Za-z0-9_] becomes "_", so project
                    // "Haus A" and wall "Wand-1" give "Haus_A_Wand_1.pdf", and letters such as "ä"
                    // also become "_".
                    name = (name + "_" + wallName).trim();
                    name = name.replaceAll("\\W", "_");
                    name = name + ".pdf";
                    this.pdfFile = new File(mStorageDir, name);
                    // FileOutputStream truncates an existing file of the same name, so exporting
                    // the same wall again replaces the earlier PDF.
                    FileOutputStream fileOutputStream = new FileOutputStream(this.pdfFile);
                    this.mPDF = new PDF(fileOutputStream);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
                } catch (Exception e2) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e2);
                }
            }
            boolean exportFailed = false;
            if (this.mPDF != null) {
                WallSideModel wallSideModel = null;
                WallSlopeModel wallSlopeModel = null;
                try {
                    contentFactory.openDocument(this.pdfFile, this.mPDF);
                    if (wall != null) {
                        // The wall's current side and slope models are saved here so they can be
                        // put back after the two temporary side models below are rendered.
                        wallSideModel = wall.getWallSideModel();
                        wallSlopeModel = wallSideModel.getSlopeModel();
                        // Each side gets its own WallSideModel whose slope model is pointed back
                        // at it and recalculated from it before its page is drawn.
                        WallSideModel wallSideFirst = new WallSideModel(wall, WallSideSelection.First);
                        wallSideFirst.getSlopeModel().setWallSideModel(wallSideFirst);
                        wallSideFirst.getSlopeModel().updateWithWallSideModel(wallSideFirst);
                        // The first side is drawn with page number 1, and the value this call
                        // returns plus one numbers the second side's page.
                        int pageNuber = contentFactory.addWallPage(this.mPDF,
                                contextLocale, false, null, wall, wallSideFirst, 1, plan,
                                null, isNotes, isTodo);
                        WallSideModel wallSideSecond = new WallSideModel(wall, WallSideSelection.Second);
                        wallSideSecond.getSlopeModel().setWallSideModel(wallSideSecond);
                        wallSideSecond.getSlopeModel().updateWithWallSideModel(wallSideSecond);
                        contentFactory.addWallPage(this.mPDF, contextLocale, false, null,
                                wall, wallSideSecond, pageNuber + 1, plan, null, isNotes, isTodo);
                        // restore the wall's original side and slope models
                        wallSideModel.setSlopeModel(wallSlopeModel);
                        // This restore is reached only if both pages render. On an exception the
                        // catch below logs it and restores the models.
                        wallSlopeModel.updateWithWallSideModel(wallSideModel);
                        wall.setWallSideModel(wallSideModel);
                    }
                } catch (Exception e3) {
                    Log.e(TAG, "PDF Exception while adding a wall page ", e3);
                    exportFailed = true;
                    // The saved models are restored only if both were captured; an exception
                    // before or while saving them leaves the wall as it is.
                    if (wallSideModel != null && wallSlopeModel != null) {
                        wallSideModel.setSlopeModel(wallSlopeModel);
                        wallSlopeModel.updateWithWallSideModel(wallSideModel);
                        wall.setWallSideModel(wallSideModel);
                    }
                } finally {
                    // finishDocument runs whether or not a page failed, and mPDF is cleared so the
                    // next request builds a new PDF instead of appending to this one.
                    contentFactory.finishDocument();
                    this.mPDF = null;
                }
            }
            // A failed page render is not announced. Otherwise the success test is file existence.
            if (!exportFailed && this.pdfFile.exists()) {
                // Receivers get the action "PROJECT_PDF_CREATED" with the project name, the
                // absolute file path and, under the "PLAN_ID" key, the wall ID.
                Intent pdfStatusIntent = new Intent("PROJECT_PDF_CREATED");
                pdfStatusIntent.putExtra("PROJECT_NAME", project.getName());
                pdfStatusIntent.putExtra("PDF_FILE_PATH", this.pdfFile.getAbsolutePath());
                pdfStatusIntent.putExtra("PLAN_ID", wallID);
                // A sticky broadcast is kept by the system after delivery, so a receiver
                // registered later still gets the last result.
                sendStickyBroadcast(pdfStatusIntent);
            } else {
                Log.e(TAG, "pdfFile does not exists ");
            }
        }
    }

    /**
     * Looks up the project whose ID ThermalApp reports as selected and stores it in
     * currentProject; the PDF file is created only once this field is set.
     */
    private ProjectModel getCurrentProject() {
        String projID = ThermalApp.getSelectedprojID();
        this.currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(projID);
        return this.currentProject;
    }

    /**
     * Copies the app's current configuration, sets only its locale and returns a context built on
     * the copy, so resources read through it come in that language while the app's own
     * configuration stays unchanged; a null language makes new Locale throw NullPointerException.
     */
    private Context updateContext(Context context, String language) {
        Resources resources = getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        Configuration config = new Configuration(configuration);
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
