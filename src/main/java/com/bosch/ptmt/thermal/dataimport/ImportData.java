/*
 * Imports projects from a named source folder on external storage into the app through the project
 * manager. fetchOLDAppProjects first checks that the folder has entries, then locks the screen
 * orientation and fires onStartImportData. It then starts a worker thread that picks the import
 * method by the exact source name and reports the outcome through the listener. The worker reads
 * the context and listener fields, so setListener must be called before the fetch for any callback
 * to arrive.
 */
package com.bosch.ptmt.thermal.dataimport;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;

public class ImportData {

    public interface onImportCompletedListener {
        // call this method to activate before starting importing app
        void onStartImportData();

        // call this method when completed importing
        void onDataImportSuccess(boolean success, String appName);
        void onDataImportDismiss();
    }

    private Context mContext;


    /**
     * A null context falls back to ThermalApp.getActivity(). The worker later casts this context
     * to Activity, so it must be one.
     */
    public ImportData(Context context) {
        if(context == null) {
            mContext = ThermalApp.getActivity();
        } else {
            mContext = context;
        }
    }

    private onImportCompletedListener listener;

    /**
     * @param appName is the project folder name to check for
     *                proceeds to loading the app
     */
    public void fetchOLDAppProjects(final String appName) {
        // An empty name returns with no toast and no callback. appName must not be null.
        if (!appName.equals("")) {
            // When external storage is not writable, the method also returns without notifying the
            // listener.
            if (FileUtils.isExternalStorageWritable()) {
                File rootFile = FileUtils.getRootDataDir(appName, mContext);
                // Import goes ahead only when the folder exists and listing it yields at least one
                // entry. A missing folder or an empty listing takes the toast branch instead.
                if (rootFile != null && rootFile.exists() && rootFile.list() != null && rootFile.list().length > 0) {
                    // From API 18 the current orientation can be locked directly. Older versions
                    // get the sensor variant of whichever orientation is showing, so the screen
                    // cannot flip between portrait and landscape while importing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ThermalApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        int orientation =
                                ThermalApp.getActivity().getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            ThermalApp.getActivity()
                                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else
                            ThermalApp.getActivity()
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    // fire an event to activate the start of importing data
                    if(listener != null) {
                        listener.onStartImportData();
                    }
                    // Every callback inside run reaches the listener on this worker thread, not
                    // the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            IProjectManager projectManger = ThermalApp.getProjectManager((Activity) mContext);
                            boolean imported = false;
                            // Without a project manager the worker ends with no callback, even
                            // though onStartImportData has already fired.
                            if (projectManger != null) {
                                // Names are matched exactly, case included. Any other name skips
                                // the import and is reported as a failure.
                                switch (appName) {
                                    case "GLM measure&document": {
                                        imported = projectManger.addProjectFromGLMApp(appName);
                                        break;
                                    }
                                    case "GIS measure&document": {
                                        imported = projectManger.addProjectFromGISApp(appName);
                                        break;
                                    }
                                    case "GLM floor plan": {
                                        imported = projectManger.addProjectFromFloorPlanApp(appName);
                                        break;
                                    }
                                    default:
                                        imported = false;
                                }

                                if (listener != null) {
                                    listener.onDataImportSuccess(imported, appName);
                                    // A failed import also gets onDataImportDismiss; a successful
                                    // one only reports success.
                                    if (!imported)
                                        listener.onDataImportDismiss();
                                }
                            }
                        }
                    }).start();
                } else {
                    // With a null context this branch shows nothing and makes no callback.
                    if (mContext != null) {
                        Toast.makeText(mContext, R.string.no_items_found, Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onDataImportDismiss();
                        }
                    }
                }
            }
        }
    }

    public onImportCompletedListener getListener() {
        return listener;
    }

    public void setListener(onImportCompletedListener listener) {
        this.listener = listener;
    }
}
