/*
 * Builds a one-page PDF for one picture of the currently selected project when the service
 * receives an intent, then announces the finished file with a sticky broadcast. onHandleIntent
 * runs the whole job: it makes a locale-specific context through updateContext, gets a picture
 * exporter from the content factory, loads the project through getCurrentProject, names and opens
 * the output file, and has the exporter write the page. getCurrentProject must run before the file
 * is created, because it fills the currentProject field that the naming step reads. The mPDF field
 * holds the open document only while one intent is handled.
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
 * Exports a single picture of the current project as PDF
 */
public class GLMPicturePdfExportService extends IntentService {
    private static final String TAG = GLMPicturePdfExportService.class.getName();
    private ProjectModel currentProject;

    /**
     * Document being written for the current intent; it is null between intents, so the next
     * intent creates a new one.
     */
    private PDF mPDF;
    private File pdfFile;
    protected AppSettings appSettings;

    public GLMPicturePdfExportService() {
        super("GLMPicturePdfExportService");
    }


    /**
     * Post "PROJECT_PDF_CREATED" as soon as generation is done
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        File exportFolder = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The intent must carry a "language" extra, because updateContext passes it to new Locale,
        // which throws NullPointerException on null.
        Context updatedContext=updateContext(getApplicationContext(),intent.getStringExtra("language"));
        // Without a content factory the method does nothing and sends no broadcast.
        AbstractFactory factory = FactoryProvider.getFactory("CONTENT");
        PdfExport mPdfExport = null;
        final String key = "PICTURE";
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
            // PlanId selects the picture within the project; picture names longer than 80
            // characters are cut to 80 and given an ellipsis.
            final PictureModel pictureModel = projectModel.getPictureModelById(planId);
            String pictureName = pictureModel.getName();
            if (pictureName.length() > 80)
                pictureName = pictureModel.getName().substring(0, 80) + "...";
            // A document is opened only when the project was found; if opening the stream fails,
            // mPDF stays null and no page is written.
            if (mPDF == null && currentProject != null) {
                try {
                    String projectName = currentProject.getName();
                    if (projectName.length() > 80)
                        projectName = projectName.substring(0, 80);
                    // The name joins project and picture names, trims them and replaces every
                    // character other than letters, digits and underscore; project "My House" with
                    // picture "Room 1" gives "My_House_Room_1.pdf", and a truncation ellipsis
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
            boolean pageAdded = false;
            if (mPDF != null) {
                try {
                    // The exporter is bound to the file and PDF before the page is added;
                    // finishDocument runs in finally so the document is closed even when the page
                    // call throws, and pageAdded is set only after that call returns.
                    mPdfExport.openDocument(pdfFile, mPDF);
                    mPdfExport.addPicturePage(mPDF, pictureModel, updatedContext, false, null, null
                            , 1, exportNotes, exportTodos);
                    pageAdded = true;
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while adding the picture page ", e);
                } finally {
                    mPdfExport.finishDocument();
                    mPDF = null;
                }
            }



            // The file exists as soon as the stream above was opened. This checks that the file
            // was created and that the picture page was added to it.
            if (pageAdded && pdfFile.exists()) {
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
    private Context updateContext(Context context,String language)
    {
        // Copies the application's current configuration and changes only its locale, so the
        // returned context resolves strings and assets in the requested language; the tag is used
        // as given, e.g. "de" gives new Locale("de").
        Context cxt=null;
        Resources resources=getApplicationContext().getResources();
        Configuration config= resources.getConfiguration();
        Configuration newConfig=new Configuration(config);
        newConfig.setLocale(new Locale(language));
        cxt=context.createConfigurationContext(newConfig);
        return cxt;

    }
}
