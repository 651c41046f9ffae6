/*
 * Lets the user pick a company, then a project, then a folder and optionally a subfolder from a
 * remote API, and reports the choice as a JSON string. In onItemSelected, each spinner choice
 * clears the deeper selections and requests the next level through ProcoreApiUtil.get. Each
 * response handler first runs a cleanUpBefore... method that resets the deeper spinners and the
 * Done button, then parses the JSON into KeyValueEntity items and fills the next spinner. The
 * selected* fields are the shared state that onDoneButtonClicked reads; it needs company, project
 * and level-one folder and hands the result to the host activity's listener. onClick then closes
 * the dialog and tells the optional dismiss listener whether the user cancelled.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.procore.KeyValueEntity;
import com.bosch.ptmt.thermal.utils.Procore.ProcoreApiUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for both buttons and as item-selected listener for all four spinners,
 * telling the sources apart by view id.
 */
public class ProcoreTargetFolderFragment extends AbstractDialogFragment implements View.OnClickListener,  AdapterView.OnItemSelectedListener
{
    /**
     * Optional; when set, it is told false on a completed Done and true on Cancel, just before the
     * dialog is dismissed.
     */
    onProcoreTargetFolderDismissListner procoreTargetFolderDismissListener;

    public onProcoreTargetFolderDismissListner getProcoreTargetFolderDismissListnerr() {
        return procoreTargetFolderDismissListener;
    }

    public void setProcoreTargetFolderDismissListner(onProcoreTargetFolderDismissListner procoreTargetFolderDismissListener)
    {
        this.procoreTargetFolderDismissListener = procoreTargetFolderDismissListener;
    }

    /**
     * Taken from the host activity in onAttach; receives the JSON string built by
     * onDoneButtonClicked.
     */
    ontargetFolderSelectedEventListener targetFolderSelectedEventListener;

    public interface onProcoreTargetFolderDismissListner {
        void onDialogDismiss(boolean cancel);
    }

    public interface ontargetFolderSelectedEventListener {
        void targetFolderSelectedEvent(String procoreTargetFolder);
    }

    /**
     * Bundle key under which newInstance stores the fixed dialog title.
     */
    private static final String KEY_TITLE = "title";

    /**
     * Static, so it is shared by every instance and holds the value passed to the most recent
     * newInstance call.
     */
    private static String EXPORT_KEY_TITLE = "";

    private Spinner companySpinner;

    private Spinner projectSpinner;

    private Spinner levelOneFolderSpinner;

    private Spinner levelTwoFolderSpinner;

    /**
     * The current choice at each level. Each one is cleared whenever a shallower level changes or
     * reloads, so values from an earlier company or project are not carried into the result.
     */
    private KeyValueEntity selectedCompany;

    private KeyValueEntity selectedProject;

    private KeyValueEntity selectedlevelOneFolder;

    private KeyValueEntity selectedlevelTwoFolder;

    private Button btnDone;

    private Button btnCancel;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            // The host activity must implement the selection listener; otherwise attaching fails
            // with a ClassCastException that names the activity.
            targetFolderSelectedEventListener = (ontargetFolderSelectedEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ontargetFolderSelectedEventListener");
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    public static ProcoreTargetFolderFragment newInstance(Context context, String exportTitle)
    {
        ProcoreTargetFolderFragment screen = new ProcoreTargetFolderFragment();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, "Select Procore Target Folder");
        args.putInt("content", R.layout.activity_procore_target_folder);
        screen.setArguments(args);

        EXPORT_KEY_TITLE = exportTitle;

        return screen;
    }

    @Override
    void onCreated(){
        // Required selections start as null, so the required check in onDoneButtonClicked also
        // catches levels that have not been chosen yet.
        selectedCompany = null;
        selectedProject = null;
        selectedlevelOneFolder = null;
        selectedlevelTwoFolder = new KeyValueEntity();

        // Requested before the spinner fields are assigned; the response handlers look the views
        // up again by id themselves.
        getCompanies();

        projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
        companySpinner = (Spinner) findViewById(R.id.spinner_procore_company);
        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);

        Button btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setOnClickListener(this);

        Button btnCancel = (Button) findViewById(R.id.procore_button_cancel);
        btnCancel.setOnClickListener(this);

        companySpinner = (Spinner) findViewById(R.id.spinner_procore_company);
        projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);

        // All four spinners share this fragment as listener, and onItemSelected switches on the
        // spinner id.
        companySpinner.setOnItemSelectedListener(this);
        projectSpinner.setOnItemSelectedListener(this);
        levelOneFolderSpinner.setOnItemSelectedListener(this);
        levelTwoFolderSpinner.setOnItemSelectedListener(this);

    }

    public void getCompanies() {
        // Fetches the company list; the response handler resets the lower levels before filling
        // the company spinner.
        ProcoreApiUtil.get(getActivity(), ProcoreApiUtil.getBaseUrl() + "/vapid/companies", new ProcoreApiUtil.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                cleanUpBeforeSetCompaniesInSpinner();
                setCompaniesInSpinner(response);
            }
        });
    }

    /**
     * Disables Done and removes the adapters from the project spinner and both folder spinners, so
     * nothing from a previous company stays selectable. Views are looked up again by id rather
     * than taken from the fields.
     */
    public void cleanUpBeforeSetCompaniesInSpinner() {
        btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setEnabled(false);

        selectedProject = null;
        selectedlevelOneFolder = null;
        selectedlevelTwoFolder = null;

        projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
        projectSpinner.setAdapter(null);

        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelOneFolderSpinner.setAdapter(null);

        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Expects a top-level JSON array of objects. An item missing "id" or "name" still gets an
     * entry, with a null key or value. A parse error is printed and leaves the spinner unchanged,
     * because setAdapter is only reached after the whole array has parsed.
     */
    public void setCompaniesInSpinner(String procoreCompanies)
    {

        Log.d("ProcoreTargetFolderFragment", "Procore Companies: " + procoreCompanies);

        ArrayList<KeyValueEntity> companies = new ArrayList<>();
        try {
            JSONArray companiesJsonArray = new JSONArray(procoreCompanies);
            int companyArrayLength = companiesJsonArray.length();
            for (int idx = 0; idx < companyArrayLength; idx++) {
                JSONObject jsonObject = companiesJsonArray.getJSONObject(idx);

                String key = null;
                if (jsonObject.has("id")){
                    key = jsonObject.getString("id");
                }
                String value = null;
                if (jsonObject.has("name")){
                    value = jsonObject.getString("name");
                }

                companies.add(new KeyValueEntity(key, value));
            }
            companySpinner = (Spinner) findViewById(R.id.spinner_procore_company);
            // A non-empty adapter makes the spinner select its first item and report it to
            // onItemSelected, which starts loading projects for that company.
            ArrayAdapter<KeyValueEntity> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, companies);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            companySpinner.setAdapter(dataAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the projects of one company. A null or empty id, for example from a company object
     * without "id", only logs, and no request is sent.
     */
    public void getProjects(String companyId) {
        String url = ProcoreApiUtil.getBaseUrl() + "/vapid/projects?company_id=" + companyId;
        if ((companyId == null) || (companyId.isEmpty())){
            Log.d("ProcoreTargetFolderFragment", "CompanyId is null or empty");
        } else {
            ProcoreApiUtil.get(getActivity(), url, new ProcoreApiUtil.OnResponseListener() {
                @Override
                public void onResponse(String response) {
                    cleanUpBeforeSetProjectsInSpinner();
                    setProjectsInSpinner(response);
                }
            });
        }
    }

    /**
     * Keeps selectedProject, which onItemSelected has already set, and clears only the folder
     * levels below it.
     */
    public void cleanUpBeforeSetProjectsInSpinner() {
        btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setEnabled(false);

        selectedlevelOneFolder = null;
        selectedlevelTwoFolder = null;

        levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
        levelOneFolderSpinner.setAdapter(null);

        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Same parsing rules as for companies: a top-level array, null key or value for missing
     * fields, and no adapter change on a parse error.
     */
    public void setProjectsInSpinner(String procoreProjects)
    {
        Log.d("ProcoreTargetFolderFragment", "Procore Projects: " + procoreProjects);

        ArrayList<KeyValueEntity> projects = new ArrayList<>();
        try {
            JSONArray projectsJsonArray = new JSONArray(procoreProjects);
            int projectsArrayLength = projectsJsonArray.length();
            for (int idx = 0; idx < projectsArrayLength; idx++) {
                JSONObject jsonObject = projectsJsonArray.getJSONObject(idx);

                String key = null;
                if (jsonObject.has("id")){
                    key = jsonObject.getString("id");
                }
                String value = null;
                if (jsonObject.has("name")){
                    value = jsonObject.getString("name");
                }

                projects.add(new KeyValueEntity(key, value));
            }
            projectSpinner = (Spinner) findViewById(R.id.spinner_procore_project);
            ArrayAdapter<KeyValueEntity> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, projects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            projectSpinner.setAdapter(dataAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs selectedCompany to be non-null, since its key is read first. The request is skipped
     * only when that key is null or empty; projectId goes into the query as given.
     */
    public void getFolders(String projectId) {
        String companyId = selectedCompany.getKey();
        String url = ProcoreApiUtil.getBaseUrl() + "/vapid/folders?project_id=" + projectId;
        if ((companyId == null) || (companyId.isEmpty())){
            Log.d("ProcoreTargetFolderFragment", "CompanyId is null or empty");
        } else {
            ProcoreApiUtil.get(getActivity(), url, new ProcoreApiUtil.OnResponseListener() {
                @Override
                public void onResponse(String response) {
                    cleanUpBeforeSetFoldersInSpinner();
                    setFoldersInSpinner(response);
                }
            });
        }
    }

    /**
     * Enables Done as soon as the folder list arrives, even when the list is empty; onClick still
     * keeps the dialog open until a level-one folder is selected.
     */
    public void cleanUpBeforeSetFoldersInSpinner() {
        btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setEnabled(true);

        selectedlevelTwoFolder = null;

        levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);
        levelTwoFolderSpinner.setAdapter(null);
    }

    /**
     * Expects an object whose "folders" member is an array; that member is turned into text and
     * parsed again as a JSONArray. A missing "folders" key throws JSONException, which is printed,
     * and the level-one spinner then keeps no adapter.
     */
    public void setFoldersInSpinner(String procoreFolders) {
        Log.d("ProcoreTargetFolderFragment", "Procore Folders: " + procoreFolders);

        try {
            ArrayList<KeyValueEntity> folders = new ArrayList<>();
            JSONObject foldersJsonObject = new JSONObject(procoreFolders);
            JSONArray foldersJsonArray = new JSONArray(foldersJsonObject.get("folders").toString());
            int foldersArrayLength = foldersJsonArray.length();
            for (int idx = 0; idx < foldersArrayLength; idx++) {
                JSONObject jsonObject = foldersJsonArray.getJSONObject(idx);

                String key = null;
                if (jsonObject.has("id")){
                    key = jsonObject.getString("id");
                }
                String value = null;
                if (jsonObject.has("name")){
                    value = jsonObject.getString("name");
                }

                folders.add(new KeyValueEntity(key, value));
            }
            levelOneFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelOneFolder);
            ArrayAdapter<KeyValueEntity> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, folders);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Filling this spinner selects its first folder, which in turn requests that folder's
            // subfolders.
            levelOneFolderSpinner.setAdapter(dataAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The folder id goes into the path and the project id into the query; the same company-key
     * guard as in getFolders decides whether a request is sent.
     */
    public void getSubFolders(String projectId, String folderId){
        String companyId = selectedCompany.getKey();
        String url = ProcoreApiUtil.getBaseUrl() + "/vapid/folders/" + folderId + "?project_id=" + projectId;
        if ((companyId == null) || (companyId.isEmpty())){
            Log.d("ProcoreTargetFolderFragment", "CompanyId is null or empty");
        } else {
            ProcoreApiUtil.get(getActivity(), url, new ProcoreApiUtil.OnResponseListener() {
                @Override
                public void onResponse(String response) {
                    cleanUpBeforeSetSubFoldersInSpinner();
                    setSubFoldersInSpinner(response);
                }
            });
        }
    }

    /**
     * Only re-enables Done; the level-two spinner keeps its old adapter until the new response
     * parses and replaces it.
     */
    public void cleanUpBeforeSetSubFoldersInSpinner() {
        btnDone = (Button) findViewById(R.id.procore_button_done);
        btnDone.setEnabled(true);
    }

    /**
     * Same shape as the level-one response: an object with a "folders" array of id and name pairs.
     */
    public void setSubFoldersInSpinner(String procoreSubFolders) {
        Log.d("ProcoreTargetFolderFragment", "Procore Sub-Folders: " + procoreSubFolders);

        try {
            ArrayList<KeyValueEntity> subfolders = new ArrayList<>();
            JSONObject subfoldersJsonObject = new JSONObject(procoreSubFolders);
            JSONArray foldersJsonArray = new JSONArray(subfoldersJsonObject.get("folders").toString());
            int foldersArrayLength = foldersJsonArray.length();
            for (int idx = 0; idx < foldersArrayLength; idx++) {
                JSONObject jsonObject = foldersJsonArray.getJSONObject(idx);

                String key = null;
                if (jsonObject.has("id")){
                    key = jsonObject.getString("id");
                }
                String value = null;
                if (jsonObject.has("name")){
                    value = jsonObject.getString("name");
                }

                subfolders.add(new KeyValueEntity(key, value));
            }
            levelTwoFolderSpinner = (Spinner) findViewById(R.id.spinner_procore_levelTwoFolder);

            ArrayAdapter<KeyValueEntity> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, subfolders);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Its first item becomes selectedlevelTwoFolder through onItemSelected, so the deeper
            // folder is reported unless this list is empty.
            levelTwoFolderSpinner.setAdapter(dataAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.procore_button_done:
                // onDoneButtonClicked returns nothing, so the required check is repeated here to keep
                // the dialog open when no selection was delivered.
                onDoneButtonClicked();
                if ((selectedCompany == null) || (selectedProject == null) || (selectedlevelOneFolder == null)) {
                    break;
                }

                // Reports a completed selection (false) only after the required check above has
                // passed.
                if (procoreTargetFolderDismissListener != null) {
                    procoreTargetFolderDismissListener.onDialogDismiss(false);
                }

                this.dismiss();
                break;
            // Cancel reports true and closes without calling the selection listener.
            case R.id.procore_button_cancel:
                if (procoreTargetFolderDismissListener != null) {
                    procoreTargetFolderDismissListener.onDialogDismiss(true);
                }

                this.dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * Builds a flat JSON object holding the company and project ids and names, plus one
     * folderId/folderName pair. That pair is the subfolder when one with a non-null key is
     * selected, otherwise the level-one folder. Example: company 7 "North", project 3 "Site",
     * folder 10 "Docs" and subfolder 11 "Photos" give folderId "11" and folderName "Photos"; with
     * an empty subfolder list they give folderId "10" and "Docs". A missing required level shows a
     * toast instead.
     */
    public void onDoneButtonClicked() {

        if ((selectedCompany == null) || (selectedProject == null) || (selectedlevelOneFolder == null))
        {
            Toast.makeText(getActivity(), "Company, Project and Folder are required", Toast.LENGTH_SHORT).show();
        }
        else
        {
            String companyId = selectedCompany.getKey();
            String companyName = selectedCompany.getValue();
            String projectId = selectedProject.getKey();
            String projectName = selectedProject.getValue();
            String folderId = selectedlevelOneFolder.getKey();
            String folderName = selectedlevelOneFolder.getValue();
            String subFolderId = null;
            String subFolderName = null;

            if (selectedlevelTwoFolder != null){
                subFolderId = selectedlevelTwoFolder.getKey();
                subFolderName = selectedlevelTwoFolder.getValue();
            }

            JSONObject json = new JSONObject();
            try {
                json.put("companyId", companyId);
                json.put("companyName", companyName);
                json.put("projectId", projectId);
                json.put("projectName", projectName);
                if (subFolderId != null){
                    json.put("folderId", subFolderId);
                    json.put("folderName", subFolderName);
                }
                else{
                    json.put("folderId", folderId);
                    json.put("folderName", folderName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The listener was captured in onAttach, so this runs only while the fragment has been
            // attached to a conforming activity.
            targetFolderSelectedEventListener.targetFolderSelectedEvent(json.toString());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Each branch stores the chosen item, clears every deeper selection and requests the next
        // level; picking a level-two folder ends the chain without a request.
        switch (adapterView.getId()) {
            case R.id.spinner_procore_company:
                selectedCompany = (KeyValueEntity) adapterView.getSelectedItem();
                selectedProject = null;
                selectedlevelOneFolder = null;
                selectedlevelTwoFolder = null;
                // A company item with a null or empty key makes getProjects send no request, so
                // the project spinner is not refreshed for it.
                getProjects(selectedCompany.getKey());
                break;
            case R.id.spinner_procore_project:
                selectedProject = (KeyValueEntity) adapterView.getSelectedItem();
                selectedlevelOneFolder = null;
                selectedlevelTwoFolder = null;
                getFolders(selectedProject.getKey());
                break;
            case R.id.spinner_procore_levelOneFolder:
                selectedlevelOneFolder = (KeyValueEntity) adapterView.getSelectedItem();
                selectedlevelTwoFolder = null;
                // Reads selectedProject, which is set by the time this spinner has items, because
                // the spinner is only filled by the response to a project's folder request.
                getSubFolders(selectedProject.getKey(), selectedlevelOneFolder.getKey());
                break;
            case R.id.spinner_procore_levelTwoFolder:
                selectedlevelTwoFolder = (KeyValueEntity) adapterView.getSelectedItem();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
