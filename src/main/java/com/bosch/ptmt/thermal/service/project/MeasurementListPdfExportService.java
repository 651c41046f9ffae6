/*
 * Builds a PDF of the selected project's measurement list on the IntentService worker thread. Its
 * text resources come from the language in the intent's "language" extra. onHandleIntent resolves
 * the project through getCurrentProject and writes the file into the app's external pictures
 * directory. The factory-made PdfExport fills the file and finishes it. A sticky
 * "PROJECT_PDF_CREATED" broadcast, which also carries a single-export flag, announces the result.
 * The pdfFile, mPDF and currentProject fields carry state between these steps within one intent,
 * and pdfFile is set back to null when page building throws, which stops the broadcast.
 */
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

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.pdf.PdfExport;
import com.bosch.ptmt.thermal.pdf.factory.AbstractFactory;
import com.bosch.ptmt.thermal.pdf.factory.FactoryProvider;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Service to generate Measurement list PDF export.
 */
public class MeasurementListPdfExportService extends IntentService {

    private static final String TAG = "MeasurementListPdfExportService";
    private File pdfFile;
    private PDF mPDF;
    private ProjectModel currentProject;

    /**
     * The name only labels the IntentService worker thread.
     */
    public MeasurementListPdfExportService(String name) {
        super(name);
    }

    /**
     * The platform needs this no-argument constructor to create a service declared in the
     * manifest.
     */
    public MeasurementListPdfExportService() {
        super("MeasurementListPdfExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This export writes to the app-specific external pictures directory, not to internal
        // storage.
        File storageDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String selectedLanguage = intent.getStringExtra("language");
        // The returned context resolves resources in the requested locale. It is used for the
        // factory content and for the label in the file name.
        Context contextToUse = updateContext(getApplicationContext(), selectedLanguage);
        // The grid size is fixed at 1 and passed straight to addMeasurementList.
        int gridSize = 1;
        // When no "CONTENT" factory is returned, the request does nothing: no file is created and
        // no broadcast is sent.
        AbstractFactory factory = FactoryProvider.getFactory("CONTENT");
        if (factory != null) {
            PdfExport content = factory.createExportContent("MEASUREMENT_LIST", contextToUse);
            if (!storageDir.exists()) {
                storageDir.mkdir();
            }

            // Only the side effect is needed here, because currentProject is set from the app-wide
            // selected project ID.
            getCurrentProject();
            Log.e("Service Started", "service");

            ThermalApp.getSettingsManager(ThermalApp.getActivity()).getExportSettings();

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setAlpha(229);
            strokePaint.setColor(Color.WHITE);

            // Both fields are cleared for each intent, so the mPDF null check below always holds
            // and only currentProject decides whether a file is created.
            mPDF = null;
            pdfFile = null;
            if (mPDF == null && currentProject != null) {
                try {
                    String fileName = currentProject.getName();
                    // Project names longer than 80 characters are cut to their first 80 before the
                    // separator replacement.
                    if (fileName.length() > 80)
                        fileName = fileName.substring(0, 80);
                    fileName = fileName.replace(File.separatorChar, '_');

                    // Only the localized label has its non-word characters turned into "_". The
                    // project name only has path separators turned into "_". For example, "Hall" with label "Measurement
                    // list" gives "Hall_Measurement_list.pdf".
                    pdfFile = new File(storageDir,
                            fileName + "_" + contextToUse.getResources().getString(
                                    R.string.measurement_list).replaceAll("\\W", "_") + ".pdf");

                    // Opening the stream creates or truncates the file. If it throws, mPDF stays
                    // null, page building is skipped and no broadcast follows.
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

                    // openDocument must come before addMeasurementList. The finally block reaches
                    // finishDocument whether or not adding the list throws.
                    content.openDocument(pdfFile, mPDF);
                    // The false, the two nulls and the grid size are fixed for this export, and
                    // the project is the one stored in currentProject.
                    content.addMeasurementList(mPDF, contextToUse, false, null, null, gridSize, currentProject);

                } catch (Exception e1) {
                    Log.e(TAG, "PDF Exception while adding the measurement list ", e1);
                    // Clearing pdfFile makes the check below skip the broadcast, even if a partly
                    // written file is on disk.
                    pdfFile = null;
                } finally {
                    content.finishDocument();
                }
            }
            // The PDF is announced only when the reference is non-null and the file is present on
            // disk.
            if (pdfFile != null && pdfFile.exists()) {
                Intent intent1 = new Intent("PROJECT_PDF_CREATED");
                intent1.putExtra("PROJECT_NAME", currentProject.getName());
                intent1.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                // Only this export service puts this flag on its result broadcast.
                intent1.putExtra("MEASUREMENT_LIST_SINGLE_EXPORT", true);
                Log.d(TAG, "onHandleIntent: " + pdfFile.getAbsolutePath());
                // Because the broadcast is sticky, a receiver registered later still gets the last
                // PROJECT_PDF_CREATED intent.
                sendStickyBroadcast(intent1);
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
     * Looks up the project by ThermalApp's selected project ID, stores it in currentProject and
     * returns it. The file-creation step checks the stored value for null.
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
        // The base configuration is copied, so the locale change applies only to the new context
        // and not to the application's own Configuration.
        final Configuration configuration1 = new Configuration(configuration);
        //update locale
        configuration1.setLocale(new Locale(selectedLnaguge));
        //create updated context with locale from base
        return context.createConfigurationContext(configuration1);
    }
}
