package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bosch.ptmt.thermal.ui.fragment.ProcoreTargetFolderFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the Procore target-folder screen. The chosen folder goes back to the caller (request 301)
 * as the extras companyId, companyName, projectId, projectName, folderId and folderName with
 * RESULT_OK; Cancel returns RESULT_CANCELED. Done without a complete selection keeps the screen open.
 */
public class ProcoreTargetFolderActivity extends Activity implements ProcoreTargetFolderFragment.ontargetFolderSelectedEventListener,
        ProcoreTargetFolderFragment.onProcoreTargetFolderDismissListner, DialogInterface.OnCancelListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager has restored the screen already.
        String tag = ProcoreTargetFolderFragment.class.getName();
        ProcoreTargetFolderFragment targetFolderFragment = (ProcoreTargetFolderFragment) getFragmentManager().findFragmentByTag(tag);
        if (targetFolderFragment == null) {
            targetFolderFragment = ProcoreTargetFolderFragment.newInstance(this, null);
            targetFolderFragment.show(getFragmentManager(), tag);
        }
        targetFolderFragment.setProcoreTargetFolderDismissListner(this);
        targetFolderFragment.setOnCancelListener(this);
    }

    @Override
    public void targetFolderSelectedEvent(String procoreTargetFolder) {
        try {
            JSONObject targetFolder = new JSONObject(procoreTargetFolder);
            Intent result = new Intent();
            for (String key : new String[]{"companyId", "companyName", "projectId", "projectName", "folderId", "folderName"}) {
                result.putExtra(key, targetFolder.optString(key, null));
            }
            setResult(RESULT_OK, result);
        } catch (JSONException e) {
            Log.e("ProcoreTargetFolderActivity", "targetFolderSelectedEvent: ", e);
        }
    }

    @Override
    public void onDialogDismiss(boolean cancel) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
