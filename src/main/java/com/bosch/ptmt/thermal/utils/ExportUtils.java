/*
 * Handles the steps after a PDF or share file has been produced. One path opens the generated PDF
 * in a viewer and falls back to emailing it. Another applies a language carried by the result and
 * clears the sticky broadcast that delivered it. The PDF path is read from the "PDF_FILE_PATH"
 * extra. Each method casts the Context to Activity on some path, so callers should pass an
 * Activity.
 */
package com.bosch.ptmt.thermal.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ExportUtils {

    /**
     * Wraps the single file's URI in a list and sends it with ACTION_SEND_MULTIPLE, using
     * projectName as the subject and the new-task flag. If context is not an Activity, the cast
     * throws ClassCastException.
     */
    public static void exportPdfViaMail(String imagePath, String projectName, Context context) {
        File pdfFile = new File(imagePath);
        ArrayList<Uri> uriList = new ArrayList<>();
        uriList.add(FileUtils.getFileURI(pdfFile));
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, projectName);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uriList);
        emailIntent.setType("text/html");
        ((Activity) context).startActivity(emailIntent);
    }

    /**
     * Opens the PDF only if the path is present and the file exists. With a viewer available it
     * starts one for result with request code 10; without one it shows a toast and mails the file
     * instead. A null path or a missing file goes straight to removing the sticky broadcast.
     */
    public static void handleImageToPdfShare(final Intent intent, String resultMessage, ProjectModel currentProject, Context context, AppSettings appSettings) {
        if (intent != null) {
            final String resultPath = intent.getStringExtra("PDF_FILE_PATH");
            final Intent openFileIntent;
            try {
                if (resultPath != null) {
                    File sharedPdfFile = new File(resultPath);
                    if (sharedPdfFile.exists()) {
                        openFileIntent = new Intent(Intent.ACTION_VIEW);
                        openFileIntent.setType("application/pdf");
                        // The viewer lookup uses only the PDF MIME type with MATCH_DEFAULT_ONLY,
                        // and a count of zero triggers the mail fallback.
                        if (ThermalApp.getActivity().getPackageManager().queryIntentActivities(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                            Uri sharedPdfFileUri;
                            sharedPdfFileUri = FileUtils.getFileURI(sharedPdfFile);
                            // From Android N on, the viewer needs read permission granted on the
                            // file URI; setFlags replaces any flags set earlier.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            openFileIntent.setDataAndType(sharedPdfFileUri, "application/pdf");
                            ((Activity) context).startActivityForResult(openFileIntent, 10);
                        } else {
                            Toast.makeText(ThermalApp.getActivity(),
                                    R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                            ExportUtils.exportPdfViaMail(resultPath, currentProject.getName(), context);
                        }
                    }
                }
                ThermalApp.getActivity().removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
                Toast.makeText(ThermalApp.getActivity(),
                        R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                ThermalApp.getActivity().removeStickyBroadcast(intent);
            }
        }
    }

    /**
     * A non-null comeFromActivity is used as a language code: it becomes the default Locale, is
     * saved to appSettings and is applied to the Activity's resources. A null value leaves the
     * language unchanged. The sticky broadcast is removed in both cases.
     */
    public static void handleShareFileCreated(final Intent intent, String resultMessage, ProjectModel currentProject, final Context context, final String comeFromActivity, AppSettings appSettings) {
        if (intent != null) {
            intent.getStringExtra("PDF_FILE_PATH");
            try {
                if (comeFromActivity != null) {
                    Configuration configuration = new Configuration();
                    Locale localeInner = new Locale(comeFromActivity);
                    Locale.setDefault(localeInner);
                    configuration.locale = localeInner;
                    appSettings.setLanguageKey(comeFromActivity);
                    ((Activity) context).getResources().updateConfiguration(configuration, null);
                }
                ThermalApp.getActivity().removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
            }
        }
    }
}
