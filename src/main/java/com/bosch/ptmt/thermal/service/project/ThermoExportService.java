package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Service to generate thermo export.
 */
public class ThermoExportService extends IntentService {
    private static final String TAG = "com.bosch.ptmt.thermal.service.project.GLMPicturePdfExportService";
    private File pdfFile;
    private PDF mPDF;
    private ProjectModel currentProject;
    protected AppSettings appSettings;

    /**
     * Creates an IntentService.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public ThermoExportService(String name) {
        super(name);
    }

    public ThermoExportService() {
        super("ThermoExportService");
    }

    /*Creating Pdf and adding details in it */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // This export writes to the app-specific external pictures directory.
        File storageDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String selectedLanguage = workIntent.getStringExtra("language");
        Context contextToUse = updateContext(getApplicationContext(), selectedLanguage);
        // The grid size is fixed at 1 and passed to addThermoPage.
        int gridSize = 1;
        AbstractFactory factory = FactoryProvider.getFactory("CONTENT");
        // When no "CONTENT" factory is returned, nothing is exported and no broadcast is sent.
        if (factory != null) {
            PdfExport content = factory.createExportContent("THERMO", contextToUse);
            if (!storageDir.exists()) {
                storageDir.mkdir();
            }

            Log.e("Service Started", "service");
            // The "PlanId" extra is the ID of the thermo item, looked up with getThermoById below.
            String sPlanId = workIntent.getStringExtra("PlanId");
            workIntent.getBooleanExtra("QuickSketchFlag", false);

            ExportSettings exportSettings = ThermalApp.getSettingsManager(ThermalApp.getActivity()).getExportSettings();
            boolean isProjectNotePicOnly = exportSettings.isExportNotes();
            boolean isProjectTodoPicOnly = exportSettings.isExportTodos();
            exportSettings.isExportWallsWithObjects();
            exportSettings.isExportAreas();
            exportSettings.isExportAngles();
            exportSettings.isExportOnlySelfMeasured();

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setAlpha(229);
            strokePaint.setColor(Color.WHITE);

            // This call also sets currentProject, which the file-creation check below reads.
            ProjectModel project = getCurrentProject();
            ThermoModel thermoModelInstance = project.getThermoById(sPlanId);
            String filename = "";
            // Item names over 80 characters are cut to 80 and given "...". Those dots later become
            // "_", so an 85-character name ends in "___" in the file name.
            if (thermoModelInstance.getName().length() > 80) {
                filename = thermoModelInstance.getName().substring(0, 80) + "...";
            } else {
                filename = thermoModelInstance.getName();
            }

            boolean pageAdded = false;
            // Cleared for each intent, so only currentProject decides whether a file is created.
            mPDF = null;
            /* Adding Name to pdf after Creating new Document */
            if (mPDF == null && currentProject != null) {
                try {
                    String fileName = currentProject.getName();
                    if (fileName.length() > 80)
                        fileName = fileName.substring(0, 80);

                    // Project and item names are joined with "_" and trimmed, and every non-word
                    // character becomes "_". For example, "Site A" and "Wall 1" give
                    // "Site_A_Wall_1.pdf".
                    pdfFile = new File(storageDir,
                            (fileName + "_" + filename).trim().replaceAll("\\W", "_") + ".pdf");

                    // If the stream cannot be opened, mPDF stays null and no page or broadcast
                    // follows.
                    FileOutputStream file = new FileOutputStream(pdfFile);
                    mPDF = new PDF(file);
                } catch (FileNotFoundException e1) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e1);
                } catch (Exception e1) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e1);
                }
            }

            if (mPDF != null) {
                try {
                    // pageAdded becomes true only when both calls return normally, and
                    // finishDocument runs either way.
                    content.openDocument(pdfFile, mPDF);
                    content.addThermoPage(mPDF, thermoModelInstance, contextToUse, false, null, null, gridSize, isProjectNotePicOnly, isProjectTodoPicOnly);
                    pageAdded = true;

                } catch (Exception e1) {
                    Log.e(TAG, "PDF Exception while adding the thermo page ", e1);
                } finally {
                    content.finishDocument();
                }
            }
            // pageAdded can only be true after pdfFile was assigned, so exists() is reached only
            // with a file reference.
            if (pageAdded && pdfFile.exists()) {
                Intent intent = new Intent("PROJECT_PDF_CREATED");
                intent.putExtra("PROJECT_NAME", project.getName());
                intent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                // Because the broadcast is sticky, a receiver registered later still gets the last
                // result.
                sendStickyBroadcast(intent);
            } else {
                Log.e(TAG, "pdfFile doesnot exists ");
            }

            String fontPath = "fonts/bosan03l.ttf";
            String boldfontPath = "fonts/bosan06l.ttf";
            Typeface.createFromAsset(contextToUse.getAssets(), fontPath);
            Typeface bold = Typeface.createFromAsset(contextToUse.getAssets(), boldfontPath);
            TextPaint northElementsTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            northElementsTextPaint.setTypeface(bold);
            northElementsTextPaint.setTextAlign(Paint.Align.LEFT);
            Paint bitmapStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapStrokePaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Looks up the selected project, stores it in currentProject and returns it.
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
     * @param selectedLnaguge local from intent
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
