/*
 * Builds a one-page PDF for one thermal image of the currently selected project when the service
 * receives an intent, and announces the file with a sticky broadcast. onHandleIntent creates a
 * locale-specific context through updateContext, asks the content factory for the thermal
 * exporter, loads the project through getCurrentProject, names and opens the output file in the
 * app's external Pictures folder, and has the exporter write the thermal page. getCurrentProject
 * has to run before naming, since it fills currentProject, which the naming step reads. mPDF is
 * cleared at the start of every intent, so each intent writes its own document.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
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

/**
 * Exports a single thermal image of the current project as PDF
 */
public class GTCThermalPdfExportService extends IntentService {
    private static final String TAG = GTCThermalPdfExportService.class.getName();
    private ProjectModel currentProject;


    private File pdfFile;
    protected AppSettings appSettings;
    /**
     * Document for the intent being handled; it is reassigned on each intent rather than carried
     * over.
     */
    private PDF mPDF;
    public GTCThermalPdfExportService() {
        super("GTCThermalPdfExportService");
    }

    /**
     * Lets a subclass choose the name of the worker thread on which IntentService runs
     * onHandleIntent.
     */
    public GTCThermalPdfExportService(String name) {
        super(name);
    }


    /**
     * Post "PROJECT_PDF_CREATED" as soon as generation is done
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        File exportFolder = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The intent must carry a "language" extra, because updateContext passes it to new Locale,
        // which throws NullPointerException on null.
        Context updatedContext = updateContext(getApplicationContext(), intent.getStringExtra("language"));
        // Without a content factory the method does nothing and sends no broadcast.
        AbstractFactory factory = FactoryProvider.getFactory("CONTENT");
        PdfExport mPdfExport = null;
        final String key = "THERMAL";
        if (factory != null) {
            mPdfExport = factory.createExportContent(key, updatedContext);

            if (!exportFolder.exists()) {
                exportFolder.mkdir();
            }
            Log.e("Service Started", "service");
            String planId = intent.getStringExtra("PlanId");
            final boolean quickSketchFlag = intent.getBooleanExtra("QuickSketchFlag", false);
            // settings
            ExportSettings exportSettings = ThermalApp.getSettingsManager(ThermalApp.getActivity()).getExportSettings();
            boolean exportNotes = exportSettings.isExportNotes();
            boolean exportTodos = exportSettings.isExportTodos();
            boolean exportWallsWithObjects = exportSettings.isExportWallsWithObjects();
            boolean exportAreas = exportSettings.isExportAreas();
            boolean exportAngles = exportSettings.isExportAngles();
            boolean exportOnlySelfMeasured = exportSettings.isExportOnlySelfMeasured();


            Paint greyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            greyPaint.setStyle(Paint.Style.FILL);
            greyPaint.setAlpha(229);
            greyPaint.setColor(Color.WHITE);
            final ProjectModel projectModel = getCurrentProject();
            final PictureModel pictureModel = projectModel.getPictureModelById(planId);
            String pictureName;
            // The thermal name is preferred when it is non-empty; otherwise the picture's ordinary
            // name is used. Either is cut to its first 80 characters plus an ellipsis when longer,
            // so a 100-character name becomes 83 characters.
            if (pictureModel.getThermalName() != null && !pictureModel.getThermalName().isEmpty()) {
                pictureName = pictureModel.getThermalName();
                if (pictureName.length() > 80)
                    pictureName = pictureModel.getThermalName().substring(0, 80) + "...";
                else
                    pictureName = pictureModel.getThermalName();
            } else {
                pictureName = pictureModel.getName();
                if (pictureName.length() > 80)
                    pictureName = pictureModel.getName().substring(0, 80) + "...";
            }
            // Because mPDF is cleared here, the check below opens a new document whenever the
            // project was found, whatever the previous intent left behind.
            mPDF = null;
            if (mPDF == null && currentProject != null) {
                try {
                    String projectName = currentProject.getName();
                    if (projectName.length() > 80)
                        projectName = projectName.substring(0, 80);
                    // The name joins project and picture names, trims them and replaces every
                    // character other than letters, digits and underscore; project "My House" with
                    // thermal name "Wall 2" gives "My_House_Wall_2.pdf", and a truncation ellipsis
                    // becomes three underscores.
                    pdfFile = new File(exportFolder, (projectName + "_" + pictureName).trim().replaceAll("\\W", "_") + ".pdf");
                    FileOutputStream os = new FileOutputStream(pdfFile);
                    mPDF = new PDF(os);
                } catch (FileNotFoundException fnf) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", fnf);
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e);
                }
            }
            // pageFailed is set only when writing the page throws; if no document could be opened
            // it stays false, and the broadcast then depends only on whether the file exists.
            boolean pageFailed = false;
            if (mPDF != null) {
                try {
                    // The exporter is bound to the file and PDF before the thermal page is added;
                    // finishDocument runs in finally so the document is closed even when the page
                    // call throws.
                    mPdfExport.openDocument(pdfFile, mPDF);
                    mPdfExport.addThermalImagePage(mPDF, pictureModel, updatedContext, false, null, null
                            , 1, exportNotes, exportTodos);
                } catch (Exception e) {
                    pageFailed = true;
                    Log.e(TAG, "PDF Exception while writing the thermal page ", e);
                } finally {
                    mPdfExport.finishDocument();
                }
            }


            // The file is present once its stream was opened above; it is only reported when the
            // page was written without an exception.
            if (!pageFailed && pdfFile.exists()) {
                Intent localIntent =
                        new Intent("PROJECT_PDF_CREATED");
                localIntent.putExtra("PROJECT_NAME", projectModel.getName());
                localIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                localIntent.putExtra("PLAN_ID", planId);

                // A sticky broadcast stays stored after sending, so a receiver registered after
                // the export finishes still gets the file path, project name and plan id.
                sendStickyBroadcast(localIntent);
            } else {
                Log.e(TAG, "pdfFile doesnot exists ");
            }


            Typeface tfHeading = Typeface.createFromAsset(updatedContext.getAssets(), "fonts/bosan03l.ttf");
            Typeface tfSeparator = Typeface.createFromAsset(updatedContext.getAssets(), "fonts/bosan06l.ttf");
            TextPaint textPaintSections = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaintSections.setTypeface(tfSeparator);
            textPaintSections.setTextAlign(Paint.Align.LEFT);


            Paint separatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            separatorPaint.setStyle(Paint.Style.FILL);
        }
    }


    /**
     * Reads the selected project id from ThermalApp, looks up the project, stores it in
     * currentProject and returns it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity())
                .getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * update context according to selected language
     *
     * @param context
     * @param language
     * @return
     */
    private Context updateContext(Context context, String language) {
        // Copies the application's current configuration and changes only its locale, so the
        // returned context resolves strings and assets in the requested language; the tag is used
        // as given, e.g. "de" gives new Locale("de").
        Context cxt = null;
        Resources resources = getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        Configuration newConfig = new Configuration(config);
        newConfig.setLocale(new Locale(language));
        cxt = context.createConfigurationContext(newConfig);
        return cxt;

    }
}
