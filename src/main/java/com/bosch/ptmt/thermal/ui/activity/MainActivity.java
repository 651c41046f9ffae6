/*
 * Runs the home screen that shows saved projects in a grid and lets the user create, search,
 * rename, delete, import and share them, and shows the first-run legal and import dialogs.
 * onCreate restores dialog flags from the saved bundle, picks which popups to open and builds the
 * list through refreshProjectList. The same method runs again in onResume and after each create,
 * delete or import, so the grid keeps up with the project manager. currentProject, set through
 * setCurrentProject, is the project that delete, share and PDF export act on. Project-level export
 * turns the chosen IDs into model lists, starts a background export service and ends in mReceiver,
 * which is registered in onResume and unregistered in onPause.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.DataLayerImpl;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.ProjectListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.ThermalProjectListAdapter;
import com.bosch.ptmt.thermal.ui.fragment.EntryCustomerDataTablet;
import com.bosch.ptmt.thermal.ui.fragment.ImportDataDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermalImageListFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.AnalyticsConsentDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.CreateProjectDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.EULADialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.ImportDataMessageDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.ImprintFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.LegalPopupDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.PrivacyFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.RenameItemFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.UserInterviewDialogFragment;
import com.bosch.ptmt.thermal.ui.interfaces.BottomSheetDialogListener;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;
import com.bosch.ptmt.thermal.ui.pdf.impl.PdfRendererFactory;
import com.bosch.ptmt.thermal.ui.view.FloatingButton;
import com.bosch.ptmt.thermal.utils.Animations;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.ExportUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.Procore.AlertDialogueUtil;
import com.tealium.library.Tealium;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the callback target for the project adapters, the import, interview, legal and EULA
 * dialogs and PDF export. Several interface callbacks further down have empty bodies and do
 * nothing in this activity.
 */
public class MainActivity extends AbstractBaseActivity implements IPdfExporter, BottomSheetDialogListener,
        ThermalProjectListAdapter.NewProjectQueryChangedListener, View.OnClickListener,
        AdapterView.OnItemClickListener, EntryCustomerDataTablet.OnFragmentChangedListener, ProjectListAdapter.DeleteListener, ImportDataDialogFragment.ImportDataDialogListener,
        UserInterviewDialogFragment.UserInterviewDialogListener, ImportDataMessageDialogFragment.ImportMessageDialogListener,
        LegalPopupDialogFragment.LegalPopupDialogListener, EULADialogFragment.EULADialogListener {

    /**
     * refreshProjectList replaces this with a new adapter each time it runs, so code must read the
     * field at the moment of use rather than keep its own reference.
     */
    ThermalProjectListAdapter projectListAdapter;
    private FloatingButton createProjectFloatBtn;
    private ProjectListAdapter projectAdapter;
    private AnalyticsConsentDialogFragment mAnalyticsConsentDialogFragment;
    /**
     * Cached in onCreate so the search-collapse handler can recount projects without asking
     * ThermalApp again.
     */
    IProjectManager projectMgr;
    private String projectId;
    /**
     * Holds the last outcome passed to onSearchQueryResult; onResume reads it to choose between
     * showing the grid and showing the no-item text.
     */
    private boolean isEmptyResult = false;
    private AlertDialog alertDialog;
    private CreateProjectDialogFragment rmf;
    /**
     * Model lists for the PDF pages. onCreate fills them from currentProject when that is set.
     * renderPdf walks them in page order. renderPdfNewChooser clears and refills them from the IDs
     * the user picked, so after an export they describe that export's selection.
     */
    private ArrayList<CalculatorModel> calculatorModels;
    private ArrayList<PlanModel> sortedPlans;
    private ArrayList<WallModel> unAttachedWalls;
    private ArrayList<ThermoModel> thermoModels;
    private ArrayList<NoteModel> noteModels;
    private ArrayList<NoteModel> todosModels;
    private Menu search_menu;
    private Toolbar searchtollbar;
    private ProjectModel selectedItem;
    private ImportDataDialogFragment importFragment;
    private UserInterviewDialogFragment mUserInterviewDialogFragment;
    private boolean isDeleteDialogOpen = false;
    /**
     * These dialog-open flags survive recreation through onSaveInstanceState, and onCreate uses
     * them to open the matching dialog again.
     */
    private boolean isImportDialogOpen = false;
    private boolean isUserInterviewDialogOpen = false;
    private MenuItem item_search;
    /**
     * A boxed Boolean that starts as false. It must stay non-null because onSaveInstanceState
     * unboxes it into putBoolean.
     */
    private Boolean mIsFirstTime = false;
    private TextView text_noItemFound, text_guide,text_welcome;
    ImageView img_starter_background;
    RecyclerView projectListRecyclerView;
    private ImageView settingsOption;
    private Boolean searchTextVisible = false;
    /**
     * Progress dialog for data import, kept apart from the export dialog in progress so the two
     * can be dismissed independently.
     */
    private ProgressDialog mProgressDialog;
    private JSONObject targetFolder = new JSONObject();
    private ExportSettings exportSettings;
    /**
     * Static, so every instance of this activity shares it. It is passed to ExportUtils when a PDF
     * finishes and to exportPdfViaMail when a send is cancelled.
     */
    private static String filePath;
    /**
     * Progress dialog for PDF export. Callers outside the export code dismiss it: mReceiver,
     * sendPdf and onPause.
     */
    private ProgressDialog progress;
    private ArrayList<PictureModel> picplans;
    /**
     * Project count last seen by refreshBackgroundImage.
     */
    int totalNoOfProjects=0;
    private LegalPopupDialogFragment legalPopupDialogFragment;
    private boolean isLegalPopupDialogOpen = false;
    /**
     * True while the search action view is expanded. It decides whether an empty filter result
     * shows the no-item text and whether onResume recomputes the starter background.
     */
    private boolean isSearch = false;
    private boolean isEULAPopUpOpen = false;
    private EULADialogFragment eulaDialogFragment;
    public static ProjectModel chosenProject;
    private ProjectModel currentProject;
    /**
     * setLocale holds the user's language key, saved before exportPdf switches resources to
     * English. setLocaleKey records which export language caused the switch. Both stay null when
     * no switch happened.
     */
    private String setLocale=null, setLocaleKey=null;
    Context context;

    // Handles the PDF export and Procore upload results
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action this receiver gets first closes the export progress dialog. For the two
            // template-logo actions registered in onResume, that is the only effect.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                // Export locked the screen orientation, so it is released back to the sensor
                // before the share step runs.
                ThermalApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(getApplicationContext(), "PDF done", Toast.LENGTH_SHORT).show();
                if (intent != null) {
                    // setLocale gives the share step the language key that was active before
                    // exportPdf switched to English, so that step can restore it.
                    ExportUtils.handleShareFileCreated(intent, filePath, currentProject, ThermalApp.getActivity(),
                            setLocale, appSettings);
                }
            }
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // The message is built from the name of the adapter's static selectedItem with spaces
            // turned into underscores. A project named "Attic Loft" gives "Document titled
            // Attic_Loft_Picture" followed by the message extra.
            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction()) && intent != null) {
                String uploadResult = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                String uploadMessage = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                AlertDialogueUtil.displayAlertDialogue(ThermalApp.getActivity(), uploadResult,
                        "Document titled " + ThermalProjectListAdapter.selectedItem.getName().replace(' ', '_') + "_Picture" + uploadMessage);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_main);

        text_noItemFound = (TextView) findViewById(R.id.tv_no_item_project);
        text_guide = (TextView) findViewById(R.id.txt_guide);
        img_starter_background = (ImageView) findViewById(R.id.img_rocket);
        text_welcome=(TextView)findViewById(R.id.txt_welcome);
        settingsOption = (ImageView)findViewById(R.id.settings);
        createProjectFloatBtn = (FloatingButton) findViewById(R.id.btn_create_project);
        createProjectFloatBtn.setOnClickListener(this);
        // Restores the dialog and search flags only after a recreation; on a fresh launch all of
        // them keep their false defaults.
        if (savedInstanceState != null) {
            isImportDialogOpen = savedInstanceState.getBoolean("IMPORT_POPUP_OPEN");
            isUserInterviewDialogOpen = savedInstanceState.getBoolean("USER_INTERVIEW_POPUP_OPEN");
            mIsFirstTime = savedInstanceState.getBoolean("FIRST_TIME");
            isLegalPopupDialogOpen = savedInstanceState.getBoolean("IS_LEGAL_POPUP_OPEN");
            isEULAPopUpOpen = savedInstanceState.getBoolean("IS_EULA_POPUP_OPEN");
            searchTextVisible = savedInstanceState.getBoolean("SEARCH_TEXT_VISIBLE");
        }

        // The lists are created new in each onCreate, so they never carry models over from an
        // earlier instance.
        sortedPlans=new ArrayList<>();
        picplans=new ArrayList<>();
        unAttachedWalls = new ArrayList<>();
        thermoModels = new ArrayList<>();
        calculatorModels= new ArrayList<>();
        noteModels= new ArrayList<>();
        todosModels= new ArrayList<>();

        if(currentProject!=null) {
            if (!currentProject.hasPlans()) {
                ThermalApp.getProjectManager(ThermalApp.getActivity()).loadProjectPlans(currentProject, 200.0F);
            }
            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(ThermalApp.getActivity()).loadProjectPicture(currentProject, 200.0F);
            }
            if (!currentProject.hasThermoMeasuring()) {
                ThermalApp.getProjectManager(ThermalApp.getActivity()).loadProjectThermo(currentProject, 200.0F);
            }
            if (!currentProject.hasNote()) {
                ThermalApp.getProjectManager(ThermalApp.getActivity()).loadProjectNote(currentProject, 200.0F);
            }
            if (!currentProject.hasTodo()) {
                ThermalApp.getProjectManager(ThermalApp.getActivity()).loadProjectTodo(currentProject, 200.0F);
            }

            thermoModels.addAll(currentProject.getThermoList());

            sortedPlans.addAll(currentProject.getPlans());
            picplans.addAll(currentProject.getPictures());
            noteModels.addAll(currentProject.getNote());
            todosModels.addAll(currentProject.getTodo());

            Collections.sort(thermoModels);

            Collections.sort(sortedPlans);
            Collections.sort(picplans);
            Collections.sort(noteModels);
            Collections.sort(todosModels);
        }
        // Set an actionBar a project toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set searchToolbar
        setSearchToolbar();

        final Intent intent = getIntent();
        if (intent != null) {
            // dialogHidden is a millisecond timestamp that is read as a Date; zero means no "don't
            // show" status is stored.
            long dialogHidden = Session.getSession().getDontShowDialogStatus(MainActivity.this);
            boolean firstTime = intent.getBooleanExtra("FIRST_TIME", false);
            boolean launchFromOldApp = intent.getBooleanExtra("LAUNCH_FROM_OLD_APP", false);
            if (firstTime) {
                mIsFirstTime = firstTime;
            }
            Date date = new Date(dialogHidden);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Add days to calendar.
            calendar.add(Calendar.DAY_OF_YEAR, 14);

            // Example: if the status was stored at noon on day 1, the cutoff is noon on day 15.
            // Opening the screen after that time writes 0. The dialogHidden != 0 test skips this
            // write when nothing is stored, because the epoch plus 14 days is always in the past.
            Date currentdate = new Date();

            // Reset the "don't show dialog" status once 14 days have passed.
            if (currentdate.after(calendar.getTime()) && dialogHidden != 0) {
                Session.getSession().setDontShowDialogStatus(MainActivity.this, 0L);
            }
            // The EULA dialog opens when it was visible before a recreation or has never been
            // agreed to. onAgreeLicense stores the agreement, so after that it opens only when
            // restoring.
            if (isEULAPopUpOpen || !Session.getSession().getEULAPopupDialogStatus(MainActivity.this)) {
                openEULAPopup();
            }

            // Import is offered only once the EULA has been agreed: either on a launch with
            // LAUNCH_FROM_OLD_APP, or when the import dialog was open before recreation. The
            // user-interview branch does nothing.
            if (Session.getSession().getEULAPopupDialogStatus(MainActivity.this)) {
                if (launchFromOldApp || isImportDialogOpen) {
                    importData();
                } else if (isUserInterviewDialogOpen) {
                }
            }
            // Reset old app flag
            intent.putExtra("FIRST_TIME", false);
            // getIntent returns the same Intent after a configuration change. Clearing both extras
            // stops a rotation from treating the launch as first-time or from reopening import for
            // the old-app case.
            intent.putExtra("LAUNCH_FROM_OLD_APP", false);
        }
        // Tablets keep their orientation and may restore a pending delete. Phones get the action
        // bar header and are locked to portrait.
        if (DeviceUtils.isTablet(this)) {
            if (savedInstanceState != null) {
                isDeleteDialogOpen = savedInstanceState.getBoolean("DELETE_POPUP_OPEN");
            }
            // isDeleteDialogOpen can only be true here if it was read from a bundle, so
            // savedInstanceState is non-null when it is read. The restored project is deleted at
            // once, without a confirmation dialog.
            if (isDeleteDialogOpen && savedInstanceState.getString("deleteProjectId") != null) {
                // The list is built first because setCurrentProject calls into projectListAdapter,
                // which is still null until refreshProjectList runs.
                refreshProjectList();
                ProjectModel project = ThermalApp.getProjectManager(MainActivity.this).
                        getProjectById(savedInstanceState.getString("deleteProjectId"));
                setCurrentProject(project);
                callDelete(currentProject);
            }
        } else {
            setupActionBar(true, ConstantsUtils.MAINACTIVITY_HEADER);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            /**
             * Make the overflow menu show even on devices with a hardware menu key.
             **/
            try {
                // Writing false into the private static field changes how later menu-key checks
                // answer. Any reflection failure, such as the field not existing on a platform
                // build, is only logged and the default behaviour stays.
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class
                        .getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
                Log.e("AbstractBaseActivity", "Exception ", e);
            }
        }

        settingsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });


        // If WiFi is on and the ftpClose flag in the WifiFTP preferences is true, the current
        // network is disabled and the configuration saved, so the device leaves that network.
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager.isWifiEnabled()) {
            SharedPreferences ftpPreferences = getSharedPreferences("WifiFTP", MODE_PRIVATE);
            if (ftpPreferences.getBoolean("ftpClose", false)) {
                // Disconnect from the current WiFi network
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                mWifiManager.disableNetwork(wifiInfo.getNetworkId());
                mWifiManager.saveConfiguration();
            }
        }

        projectMgr = ThermalApp.getProjectManager(this);
        List<ProjectModel> projects = projectMgr.getProjects();
        ArrayList<ProjectModel> projectArrayList = new ArrayList<>(projects);
        // The starter background is sized to the full project count before the grid is built, so a
        // first launch with no projects shows the welcome views straight away.
        refreshBackgroundImage(projectArrayList);
        // Initialize the project list
        refreshProjectList();
    }

    /**
     * Opens the rename dialog for a project. The "renameModel" argument tells the fragment that a
     * project, not another model type, is being renamed.
     */
    public void renameProjectPopup() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        RenameItemFragment renameItemFragment = RenameItemFragment.newInstance(this,false);
        Bundle bundle = new Bundle();
        bundle.putString("renameModel","Project Model");
        renameItemFragment.setArguments(bundle);
        renameItemFragment.show(fragmentTransaction, "imageDialog");
    }

    /**
     * Only redraws the current adapter. It does not reload projects from the manager, so new or
     * deleted projects appear only after refreshProjectList.
     */
    public void refreshHomeScreen() {
        projectListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each dialog key is written only when that dialog is visible at save time. A missing key
        // reads back as false in onCreate, so closed dialogs are not reopened.
        super.onSaveInstanceState(outState);
        if (importFragment != null && importFragment.isVisible()) {
            isImportDialogOpen = true;
            outState.putBoolean("IMPORT_POPUP_OPEN", true);
        }
        if (mUserInterviewDialogFragment != null && mUserInterviewDialogFragment.isVisible()) {
            isUserInterviewDialogOpen = true;
            outState.putBoolean("USER_INTERVIEW_POPUP_OPEN", true);
        }
        outState.putBoolean("FIRST_TIME",mIsFirstTime);
        if (legalPopupDialogFragment != null && legalPopupDialogFragment.isVisible()) {
            isLegalPopupDialogOpen = true;
            outState.putBoolean("IS_LEGAL_POPUP_OPEN",true);
        }
        if (eulaDialogFragment != null && eulaDialogFragment.isVisible()) {
            isEULAPopUpOpen = true;
            outState.putBoolean("IS_EULA_POPUP_OPEN", true);
        }

        outState.putBoolean("FIRST_TIME",mIsFirstTime);
    }

    @Override
    public void onClick(View v) {
        // A new dialog is created for each tap. The new project comes back through
        // onProjectCreate.
        if(v.getId() == R.id.btn_create_project) {
            // display the dialog to create a new project
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            CreateProjectDialogFragment rmf =
                    CreateProjectDialogFragment.newInstance(MainActivity.this,Boolean.FALSE);
            rmf.show(fragmentTransaction, "projectDialog");
        }
    }

    private void setSearchToolbar() {

        // The search wiring and initSearchView run only when the layout contains the search
        // toolbar.
        searchtollbar = (Toolbar) findViewById(R.id.searchtoolbar);
        if (searchtollbar != null) {
            searchtollbar.inflateMenu(R.menu.menu_search);
            search_menu = searchtollbar.getMenu();
            searchtollbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The circular reveal animation is used on API 21 and above; older devices
                    // just hide the toolbar.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Animations.animCircleReveal(R.id.searchtoolbar, 1, true, false, MainActivity.this);
                    } else {
                        searchtollbar.setVisibility(View.GONE);
                    }
                }
            });
            item_search = search_menu.findItem(R.id.action_filter_search);
            MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // While the search view is expanded, the search menu item and the welcome
                    // views are hidden so the filtered grid has the screen to itself.
                    item_search.setVisible(false);
                    isSearch=true;

                    text_guide.setVisibility(View.GONE);
                    text_welcome.setVisibility(View.GONE);
                    img_starter_background.setVisibility(View.GONE);
                    return true;  // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Brings back the create button that onOptionsItemSelected hid and clears the
                    // no-item text. The starter background is then recomputed from the full
                    // project list, not the filtered one.
                    createProjectFloatBtn.setVisibility(View.VISIBLE);
                    text_noItemFound.setVisibility(View.GONE);
                    isSearch=false;
                    if (projectMgr != null) {
                        List<ProjectModel> projectModels = projectMgr.getProjects();
                        ArrayList<ProjectModel> modelCopy = new ArrayList<>(projectModels);
                        refreshBackgroundImage(modelCopy);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Animations.animCircleReveal(R.id.searchtoolbar, 1, true, false, MainActivity.this);

                    } else {
                        searchtollbar.setVisibility(View.GONE);
                    }
                    return true;  // Return true to collapse action view
                }
            });
            initSearchView();
        }
    }

    /*
    Sets up the SearchView that filters the project list.
     */
    private void initSearchView() {
        // Restyles the SearchView's own child views, looked up by their framework IDs. The close
        // button gets a search icon and is disabled, so it cannot clear the query.
        final SearchView mSearchView = (SearchView) search_menu.findItem(R.id.action_filter_search).getActionView();

        mSearchView.setSubmitButtonEnabled(false);
        View searchplate = mSearchView.findViewById(R.id.search_plate); //here's the "underline"
        searchplate.setBackground(null);
        ImageView searchIcon = (ImageView) mSearchView.findViewById(R.id.search_voice_btn);
        searchIcon.setImageResource(R.drawable.search); //change the voice icon
        ImageView searchIcon2 = (ImageView) mSearchView.findViewById(R.id.search_mag_icon);
        searchIcon2.setImageResource(R.drawable.settings); //change the mag icon

        EditText et = (EditText) mSearchView.findViewById(R.id.search_src_text);
        int cursorColor = getResources().getColor(R.color.grid_item_text_color);
        // Tints the existing cursor drawables before the cursor resource is replaced by reflection
        // below.
        MainActivity.setCursorDrawableColor(et, cursorColor);
        String searchString = getResources().getString(R.string.search) + "..";
        et.setHint(searchString);
        et.setHintTextColor(Color.DKGRAY);
        ImageView closeButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_search);
        closeButton.setEnabled(false);
        et.setBackgroundColor(getResources().getColor(R.color.bosch_title_background));
        et.setTextColor(getResources().getColor(R.color.black));
        try {
            // Points the private cursor resource field at the app's cursor drawable. A failure
            // only prints the stack trace and leaves the platform cursor.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(et, R.drawable.search_cursor); // set cursor manually
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter's filter runs on every keystroke and again on submit, so the grid narrows
        // while the user types.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                projectListAdapter.getFilter().filter(query);
                // Submitting also drops focus from the query field.
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                projectListAdapter.getFilter().filter(newText);
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        projectListAdapter.notifyDataSetChanged();
        // One receiver is registered with four filters, one call each. The single
        // unregisterReceiver in onPause removes all of them, so these calls must stay paired with
        // that one.
        registerReceiver(mReceiver, new IntentFilter("TEMPLATE_LOGO__CREATE_ERROR"));
        registerReceiver(mReceiver, new IntentFilter("TEMPLATE_LOGO_CREATE_OK"));
        registerReceiver(mReceiver, new IntentFilter("PROJECT_PDF_CREATED"));
        registerReceiver(mReceiver, new IntentFilter("PROCORE_UPLOAD_RESULT"));
        // Rebuilds the grid so projects changed on other screens appear. This replaces the adapter
        // that was just notified above.
        refreshProjectList();

        saveTitleText();

        List<ProjectModel> projects = ThermalApp.getProjectManager(this).getProjects();
        ArrayList<ProjectModel> modelCopy = new ArrayList<>(projects);
        // A global flag set outside this class requests a restart so the new language takes
        // effect. It is cleared after the restart is started, so only one restart happens.
        if (ConstantsUtils.MainActivity_Locale) {
            recreateActivity();
            ConstantsUtils.MainActivity_Locale = false;
        }

        // Reapplies the last search outcome. The adapter's isSearchEmpty is reset to false each
        // time an empty result is shown.
        if (isEmptyResult) {
            projectListRecyclerView.setVisibility(View.GONE);
            text_noItemFound.setVisibility(View.VISIBLE);
            projectListAdapter.isSearchEmpty = false;
        } else {
            projectListRecyclerView.setVisibility(View.VISIBLE);
            text_noItemFound.setVisibility(View.GONE);
        }
        // When no search is active, the background is recomputed and the no-item text hidden,
        // which overrides the empty-result branch above. For example, with isEmptyResult true and
        // search collapsed, the text ends up hidden.
        if (!isSearch) {
            refreshBackgroundImage(modelCopy);
            text_noItemFound.setVisibility(View.GONE);
        }
        // Sends the total project count to Tealium twice, once as a view and once as an event,
        // both under the "Project" name.
        if (projects != null) {
            Map<String, Integer> map = new HashMap<>(1);
            map.put("Total number of elements", projects.size());
            Tealium.getInstance("main").trackView("Project", map);

            DataLayerImpl dataLayerImpl = new DataLayerImpl("Total number of elements","",projects.size() );
            Tealium.getInstance("main").trackEvent("Project", dataLayerImpl.getData());
        }
    }

    private void recreateActivity() {
        // Starts a fresh instance and finishes this one. overridePendingTransition(0, 0)
        // suppresses the switch animation, so the restart looks seamless.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Shows the starter background only when there are no projects.
     *
     * @param projects
     */
    private void refreshBackgroundImage(ArrayList<ProjectModel> projects) {
        // With zero projects the guide, welcome text and rocket image are shown; with one or more
        // they are hidden.
        totalNoOfProjects = projects.size();
        if (projects.size() == 0) {
            text_guide.setVisibility(View.VISIBLE);
            text_welcome.setVisibility(View.VISIBLE);
            img_starter_background.setVisibility(View.VISIBLE);
        } else {
            text_guide.setVisibility(View.GONE);
            text_welcome.setVisibility(View.GONE);
            img_starter_background.setVisibility(View.GONE);
        }
    }

    private void saveTitleText() {
        // Phones only: the title name in the export settings is blanked and stored each time the
        // screen resumes or pauses. On tablets it is kept.
        if (!DeviceUtils.isTablet(
                getApplicationContext())) {
            ExportSettings titleExportSettings = getExportSettings();
            if (titleExportSettings != null) {
                titleExportSettings.setTitleName("");
                titleExportSettings.store();
            }
        }
    }

    /**
     * Reads the TextView's private cursor resource ID and loads that drawable twice. It tints both
     * copies with SRC_IN, which keeps the shape and replaces the colour, and writes the pair into
     * the editor's private cursor array. Any Throwable, including missing fields on a platform
     * build, is swallowed and the cursor stays unchanged.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    private ExportSettings getExportSettings() {
        // The settings are fetched once and then served from the field, so every caller shares one
        // ExportSettings instance and its stored changes.
        if (exportSettings == null) {
            exportSettings = ThermalApp.getSettingsManager(MainActivity.this).getExportSettings();
        }
        return exportSettings;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The import progress dialog is cancelled here so it does not outlive the activity window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        System.gc();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 99 marks the navigation drawer as learned in the default preferences and
        // opens the customer-data screen. Request code 10 coming back cancelled retries the PDF by
        // mail, but only when filePath is set.
        if (resultCode == 99) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("navigation_drawer_learned", true);
            editor.apply();
            Intent intent = new Intent(this, RetrieveCustomerData.class);
            startActivity(intent);
        } else if (requestCode == 10) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (filePath != null) {
                    exportPdfViaMail(filePath, currentProject.getName());
                }
            }
        }
    }

    @Override
    public void onActionBarItemClick(View view) {
        // The base class handles the click first. This activity adds the import, video tutorial
        // and contact buttons; any other ID does nothing here.
        super.onActionBarItemClick(view);
        switch (view.getId()) {

            case R.id.btn_nav_import:
                importData();
                break;
            case R.id.icon_nav_video:
                createVideoTutorial();
                break;
            case R.id.icon_nav_contact_us:
                createContactUs();
                break;
            default:
                break;

        }
    }

    /**
     * The project is made current before the next screen starts, so its ID has already been saved
     * through ThermalApp when that screen opens.
     */
    private void navigateToProjectOverviewScreen(ProjectModel chosenItem) {
        Intent intent = new Intent(this, RetrieveCustomerData.class);
        setCurrentProject(chosenItem);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Closes the export dialog, stores the title, and removes every filter registered in
        // onResume. Unregistering a receiver that is not registered throws, so this only works
        // because onResume always runs first.
        if (progress != null) progress.dismiss();
        saveTitleText();
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public void onProjectCreate(final ProjectModel chosenItem) {
        onNewProject(chosenItem);
        refreshProjectList();
        navigateToProjectOverviewScreen(chosenItem);
    }

    public ProjectModel getCurrentProject() {
        return currentProject;
    }

    /**
     * Stamps the creation time before saving, so the stored project carries it from the start.
     */
    private void onNewProject(ProjectModel createdProject) {
        IProjectManager projectManager = ThermalApp.getProjectManager(MainActivity.this);
        createdProject.setCreatedDate(new Date());
        projectManager.saveProject(createdProject);
        setCurrentProject(createdProject);
    }

    /**
     * Rebuilds the whole grid: updates the thermal-image checkbox flags on each project, sorts a
     * copy of the list and attaches a new adapter. The column count is then set from device type
     * and orientation.
     */
    private void refreshProjectList() {
        IProjectManager projectManager = ThermalApp.getProjectManager(MainActivity.this);
        List<ProjectModel> projects = projectManager.getProjects();

        /**
         * To know if user has uploaded his own logo
         * with OWN_LOGO_UPLOADED=1 if the user has uploaded logo
         * else OWN_LOGO_UPLOADED=0.*/
        Map<String, Integer> logoMap = new HashMap<>(1);
        // The logo flag is 1 when the export settings use the user's own logo and 0 otherwise.
        if (getExportSettings().isShouldUseOwnLogo()) {
            logoMap.put("OWN_LOGO_UPLOADED", 1);
        } else {
            logoMap.put("OWN_LOGO_UPLOADED", 0);
        }
        /* Analytics: current project list count*/
        Map<String, Integer> projectCountMap = new HashMap<>(1);
        int projectCount = projectManager.getProjects().size();
        projectCountMap.put("Thermal_Test_Project_COUNT", projectCount);
        // Users whose role is not 1, 7 or 8 always get the thermal-image checkbox. Those three
        // roles get it only if the project has a thermal list; for example, a role-7 project
        // without thermal images gets false.
        for (int loopIndex = 0; loopIndex < projectManager.getProjects().size(); loopIndex++) {
            ProjectModel project = projectManager.getProjects().get(loopIndex);
            // Roles 1, 7 and 8 show the checkbox only when the project has thermal images
            if ((project.getUserRole() != 1 && project.getUserRole() != 7 && project.getUserRole() != 8) ||
                    project.hasThermalList()) {
                project.setCheckboxThermalImages(true);
            } else {
                project.setCheckboxThermalImages(false);
            }
        }
        projectListRecyclerView = (RecyclerView) findViewById(R.id.projectListRecyclerView);
        // setHasFixedSize is allowed because the item count changes only through a new adapter,
        // never by resizing in place.
        projectListRecyclerView.setHasFixedSize(true);
        projectListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The copy is sorted with comparator 3, so the order of the manager's own list is not
        // changed.
        ArrayList<ProjectModel> projectModelCopy = new ArrayList<>(projects);
        Collections.sort(projectModelCopy, ProjectModel.getComparator(3));
        projectListAdapter = new ThermalProjectListAdapter(this, projectModelCopy);
        projectListAdapter.setNewProjectListener(this);
        projectListRecyclerView.setAdapter(projectListAdapter);
        // Phones use two columns. Tablets use five in landscape and three in portrait.
        if(!DeviceUtils.issTabletDevice(this)) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            projectListRecyclerView.setLayoutManager(layoutManager);
        }
        else if(DeviceUtils.isLandscape(this)) {
            projectListRecyclerView.setLayoutManager(new GridLayoutManager(this,5));
        }
        else {
            projectListRecyclerView.setLayoutManager(new GridLayoutManager(this,3));
        }
        projectListRecyclerView.setVisibility(View.VISIBLE);
        projectListAdapter.notifyDataSetChanged();
    }

    public void setCurrentProject(final ProjectModel chosenItem) {
        // chosenItem must be non-null and projectListAdapter must already exist. The selection is
        // shown in the grid, kept as currentProject and saved by ID through ThermalApp.
        projectListAdapter.setSelectedItem(chosenItem);
        this.currentProject = chosenItem;
        ThermalApp.saveSelectedProjID(chosenItem.getIdentifier());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_project_search, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            createProjectFloatBtn.setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animations.animCircleReveal(R.id.searchtoolbar, 1, true, true, MainActivity.this);
            } else {
                searchtollbar.setVisibility(View.GONE);
            }
            item_search.expandActionView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean importData() {
        // Phones are locked to portrait while the dialog is open. onImportMessageDialogDismiss
        // releases the lock after a successful import message.
        if (!DeviceUtils.isTablet(MainActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A visible import dialog is dismissed before a new one is shown, so two never stack. The
        // new fragment replaces the field that onSaveInstanceState checks.
        if (importFragment != null && importFragment.isVisible()) {
            importFragment.dismiss();
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        importFragment = ImportDataDialogFragment.newInstance(MainActivity.this);
        importFragment.setListener(MainActivity.this);
        importFragment.show(fragmentTransaction, "dialog");
        return true;
    }

    /**
     * Shows the licence agreement dialog in the same way as importData: phones are locked to
     * portrait, any visible copy is dismissed, and this activity is the listener.
     */
    private void openEULAPopup() {
        if (!DeviceUtils.isTablet(MainActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (eulaDialogFragment != null && eulaDialogFragment.isVisible()) {
            eulaDialogFragment.dismiss();
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        eulaDialogFragment = EULADialogFragment.newInstance(MainActivity.this);
        eulaDialogFragment.setListener(MainActivity.this);
        eulaDialogFragment.show(fragmentTransaction, "eula_dialog");
    }

    /**
     * Adds up thermal images and thermo measurements over all projects and checks the total
     * against three. For example, projects holding 1 and 2 such items give 3, so the result is
     * true. With no projects the total is 0 and the result is false.
     */
    private boolean isConditionSatisfied() {
        int thermoElementCount = 0;
        IProjectManager projectManager = ThermalApp.getProjectManager(MainActivity.this);
        if (null != projectManager && projectManager.getProjects().size() > 0) {
            for (int loopIndex = 0; loopIndex < projectManager.getProjects().size(); loopIndex++) {
                ProjectModel projectModel = projectManager.getProjects().get(loopIndex);
                thermoElementCount = thermoElementCount + countOfThermoElements(projectModel);
            }
        }
        return (thermoElementCount >= 3);
    }

    private int countOfThermoElements(ProjectModel projectModel) {
        // Counts thermal image IDs plus thermo measurement IDs for one project.
        int thermalImagesCount = projectModel.getThermalIdentifiers().size();
        int thermoCount = projectModel.getThermoIdentifiers().size();
        return (thermalImagesCount + thermoCount);
    }

    private boolean createImprint() {
        // Opens the online imprint page when the device is online and not on the access point
        // named in the SSID check. Otherwise it shows the built-in imprint: an activity on phones
        // and a dialog on tablets. If no browser handles the URL, the error is only logged.
        wifiInfo = wifiManager.getConnectionInfo();

        if (DeviceUtils.isDeviceConnectedToInternet(this)
                && (wifiInfo == null || !wifiInfo.getSSID().contains("GTC"))) { // Check the mobile is connected to the Internet and not to the GTC access point
            // Check the Orientation.
            if (!DeviceUtils.isTablet(MainActivity.this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.url_imprint_mm))));
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        } else {

            if (!DeviceUtils.isTablet(MainActivity.this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                startActivity(new Intent(MainActivity.this,
                        ImprintActivity.class));
            } else {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                ImprintFragment imprintFragment = ImprintFragment.newInstance(MainActivity.this);
                imprintFragment.show(fragmentTransaction, "dialog");
            }
        }
        return true;
    }

    private boolean createPrivacy() {
        // Follows the same online or offline rule as createImprint, but for the privacy page and
        // the privacy activity or dialog.
        wifiInfo = wifiManager.getConnectionInfo();

        if (DeviceUtils.isDeviceConnectedToInternet(this)
                && (wifiInfo == null || !wifiInfo.getSSID().contains("GTC"))) { // Check the mobile is connected to the Internet and not to the GTC access point
            // Check the Orientation.
            if (!DeviceUtils.isTablet(MainActivity.this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.url_privacy_mm))));
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        } else {
            if (!DeviceUtils.isTablet(MainActivity.this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                startActivity(new Intent(MainActivity.this,
                        PrivacyActivity.class));
            } else {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                PrivacyFragment privacyFragment = PrivacyFragment.newInstance(MainActivity.this);
                privacyFragment.show(fragmentTransaction, "dialog");
            }
        }
        return true;
    }

    private boolean createLicenseInfo(int menuid) {
        // Opens the legal documents screen with "open" set to false. The menu ID argument is not
        // read.
        Intent intent = new Intent(MainActivity.this,
                LegalDocumentsActivity.class);
        intent.putExtra("open", false);
        startActivity(intent);
        return true;
    }

    private boolean createContactUs() {
        // Builds the support mail body from the app version, device manufacturer, model, OS
        // release and the display country of the app locale. Each value goes on its own line after
        // a localised label, and the app name is the subject.
        PackageManager packageManager = getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String sdk = Build.VERSION.RELEASE;
        String country = appSettings.getLocale().getDisplayCountry();
        // Check the Orientation.
        if (!DeviceUtils.isTablet(MainActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        sendEmail(packageManager, ThermalApp.getAppName(MainActivity.this), this.getResources().getString(R.string.app_version) + ": " + version + "\n" +
                this.getResources().getString(R.string.model) + ": " + manufacturer + "\n" +
                this.getResources().getString(R.string.model_no) + ": " + model + "\n" +
                this.getResources().getString(R.string.os_version) + ": " + sdk + "\n" +
                this.getResources().getString(R.string.contact) + ": " + country);
        return true;
    }

    private void sendEmail(PackageManager packageManager, String emailSubject, String emailText) {
        // Uses ACTION_SENDTO with a mailto URI, so only mail apps qualify. resolveActivity is
        // checked first, so a device without a mail app shows a toast instead of throwing.
        String mailToUri = "mailto:" + getResources().getString(R.string.contact_us_mail_address);
        Uri to = Uri.parse(mailToUri);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(to);
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);// subject for the mail
        intent.putExtra(Intent.EXTRA_TEXT, emailText); //text body for the mail
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_header)));
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_email_app),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean createVideoTutorial() {
        // Check the Orientation.
        if (!DeviceUtils.isTablet(MainActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        try {
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.tutorials.example/videotutorial.html" ) ) );
        } catch ( ActivityNotFoundException e ) {
            Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.tutorials.example/videotutorial.html" ) ) );
        }
        return true;
    }


    @Override
    public void callDelete(ProjectModel project) {
        // Makes the project current, deletes it through the manager and rebuilds the grid and
        // background from the list that remains. A snackbar then names the deleted project.
        setCurrentProject(project);
        IProjectManager projectManager = ThermalApp.getProjectManager(MainActivity.this);
        if (projectManager != null) {
            projectManager.deleteProject(project);
        }
        List<ProjectModel> projects = projectManager.getProjects();
        refreshProjectList();

        ArrayList<ProjectModel> projectArrayList = new ArrayList<>(projects);
        refreshBackgroundImage(projectArrayList);

        ThermalImageListFragment.setSnackBar(getWindow().getDecorView().findViewById(android.R.id.content),
                project.getName() + " " + getResources().getString(R.string.snackbar_delete_message));
    }

    /**
     * Position-based clicks and deletes have empty bodies; deletion happens through callDelete.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onDeleteProject(int position) {

    }



    @Override
    public void onStartImport() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.import_progress_msg), true);
                mProgressDialog.setCancelable(false);
            }
        });

    }

    @Override
    public void onImportSuccess(final boolean isDataModified, final String fileName) {
        // Clears the import flag and closes the import progress dialog on the UI thread.
        isImportDialogOpen = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Only an import that changed data shows the result message and rebuilds the grid;
                // an import with no changes just closes the progress dialog.
                if (isDataModified) {
                    if (getApplicationContext() != null) {
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        //call the import dialog
                        ImportDataMessageDialogFragment dialogFragment = ImportDataMessageDialogFragment.newInstance(fileName, true);
                        dialogFragment.setListener(MainActivity.this);
                        dialogFragment.show(fragmentTransaction, "import_dialog");
                        // Refresh the home screen adapter
                        refreshProjectList();
                    }
                }
            }
        });
    }

    @Override
    public void onImportDialogDismiss() {

    }


    @Override
    public void onUserConfirmation() {
        // Clears the interview flag and sends the interview mail through sendEmail with the
        // localised subject and body.
        isUserInterviewDialogOpen = false;
        sendEmail(getPackageManager(), getResources().getString(R.string.interview_popup_mail_subject),
                getResources().getString(R.string.interview_popup_mail_content));
    }

    @Override
    public void onUserDismiss() {
        isUserInterviewDialogOpen = false;
    }

    @Override
    public void onImportMessageDialogDismiss() {
        // Releases the portrait lock that importData set, once the import result message is
        // closed.
        ThermalApp.getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onAgreeLicense() {
        // Stores the agreement in the session, so the next onCreate does not open the EULA dialog
        // again unless it was visible at recreation.
        isEULAPopUpOpen = false;
        Session.getSession().setEULAPopupDialogStatus(MainActivity.this, true);
    }

    @Override
    public void onOpenLicense() {
        createLicenseInfo(R.id.action_license_agreement);
    }

    @Override
    public void onOpenPrivacy() {
        Intent intent = new Intent(MainActivity.this,
                ThermalPrivacyActivity.class);
        intent.putExtra("open", false);
        startActivity(intent);
    }

    @Override
    public void onSearchQueryResult(boolean isEmptyResult) {
        // The outcome is stored so onResume can reapply it. The no-item text appears only while
        // search is active, which keeps it hidden when filtering happens without the search view
        // expanded.
        this.isEmptyResult = isEmptyResult;
        if (isEmptyResult) {
            projectListRecyclerView.setVisibility(View.GONE);
            if (isSearch) {
                text_noItemFound.setVisibility(View.VISIBLE);
            }
            projectListAdapter.isSearchEmpty = false;
        } else {
            projectListRecyclerView.setVisibility(View.VISIBLE);
            text_noItemFound.setVisibility(View.GONE);
        }
    }

    /**
     * The image, note, share, yes/no and rename callbacks have empty bodies in this activity.
     */
    @Override
    public void onDeleteImage(PictureModel picture) {

    }

    @Override
    public void onDeleteNote(NoteModel note) {

    }

    @Override
    public void onShareNote(NoteModel note) {

    }

    @Override
    public void onYesButtonClicked() {

    }

    @Override
    public void onNoButtonClicked() {

    }

    @Override
    public void onShareSingleImage(PictureModel picture) {

    }

    @Override
    public void onRename(int type) {

    }

    @Override
    public void onShareProject(ProjectModel item) {
        // The project is made current first, because the export chooser and the later exportPdf
        // work on currentProject. The chooser instance is created only to get its class for
        // startNextActivity; setup goes through the static initialize call.
        setCurrentProject(item);
        ProjectExportOptionsChooserActivity pExportOptionsChooser = new ProjectExportOptionsChooserActivity();
        ProjectExportOptionsChooserActivity.initialize(this, getString(R.string.project_level_export));
        startNextActivity(pExportOptionsChooser.getClass());
    }

    @Override
    public boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings settings) {
        boolean noExceptions = false;
        try {
            noExceptions = pdfRenderer.addProjectPage(currentProject);
            //First page
            Iterator sortedPlanslist = sortedPlans.iterator();

            PlanModel planModels = null;
            while(sortedPlanslist.hasNext()){
                planModels = (PlanModel)sortedPlanslist.next();
                // Plan pages are added only while every earlier page has succeeded and the plan
                // has walls. The later sections overwrite noExceptions with each page's own
                // result.
                if (noExceptions && planModels!=null && planModels.hasWalls()) {
                    noExceptions = pdfRenderer.addPlanPage(planModels, settings,200.0F);
                }
            }
            //Image page
            Iterator picturePlanlist = picplans.iterator();
            PictureModel pictureModels = null;
            while(picturePlanlist.hasNext()){
                pictureModels = (PictureModel) picturePlanlist.next();
                if (pictureModels != null) {
                    noExceptions = pdfRenderer.addPictureplan(pictureModels, settings,200.0F);
                }
            }
            //Unattached Wall page
            Iterator walllist = unAttachedWalls.iterator();
            WallModel walls = null;
            while(walllist.hasNext()){
                walls = (WallModel) walllist.next();
                if (walls != null) {
                    noExceptions = pdfRenderer.addUnAttachedWall(walls, settings,200.0F, true);
                }
            }
            //Thermal page
            Iterator templist = thermoModels.iterator();
            ThermoModel model = null;
            while(templist.hasNext()){
                model = (ThermoModel) templist.next();
                if (model != null) {
                    noExceptions = pdfRenderer.addThermoModel(model, settings,200.0F);
                }
            }

            pdfRenderer.close();
            // Once close returns, the result is true whatever the individual pages returned. It is
            // false only when one of the catches below runs.
            noExceptions = true;
        } catch (OutOfMemoryError e) {
            Log.e("ProjectDetailsFragment", "OutOfMemoryError ", e);
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e("ProjectDetailsFragment", " NullPointerException ");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("ProjectDetailsFragment", "Exception ", e);
        }
        return noExceptions;
    }

    @Override
    public boolean sendPdf(Activity context, IPdfRenderer pdfRenderer) {
        try {
            Uri outUri = FileUtils.getFileURI(pdfRenderer.getPdfFile());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_STREAM, outUri);
            sendIntent.setType("application/pdf");
            // setFlags replaces the whole flag set, so on API 24 and above only the read grant
            // remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.email_header)));
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                return true;
            }
            Toast.makeText(context.getApplicationContext(),
                    getResources().getString(R.string.no_email_app),
                    Toast.LENGTH_SHORT).show();
            return true;
        }  catch (ActivityNotFoundException e) {
            Log.e("ProjectDetailsFragment", "ActivityNotFoundException ", e);
            return false;
        }

    }

    @Override
    public boolean renderPdfMaterial(IPdfRenderer pdfRenderer, ExportSettings exportSettings, ArrayList<String> sortedPlans, ArrayList<String> sortedActivePlans, ArrayList<String> sortedPictures, boolean isMaterialCalculatorSelected) {
        boolean noExceptions = false;
        try {
            // Renders only the material calculator page, then closes the renderer. Out-of-memory
            // errors and null pointers are logged and give false.
            noExceptions = pdfRenderer.addMaterialcalculator(exportSettings, 200.0F, null,null,null,false);

            pdfRenderer.close();
            noExceptions = true;
        } catch (OutOfMemoryError e) {
            Log.e("ProjectDetailsFragment", "OutOfMemoryError ", e);
        } catch (NullPointerException e) {
            Log.e("ProjectDetailsFragment", " NullPointerException ");
            e.printStackTrace();
        }

        return noExceptions;
    }

    @Override
    public void exportPdfMaterial(final ExportSettings exportSettings) {
        final IPdfRenderer pdfRenderer =  PdfRendererFactory.createPdfRenderer(ThermalApp.getActivity());
        // This local dialog hides the progress field, so mReceiver and onPause do not see it. Only
        // the UI-thread callback below closes it.
        final ProgressDialog progress = ProgressDialog.show(ThermalApp.getActivity(), "", getString(R.string.exporting_to_pdf), true);

        // On API 18 and above the orientation is locked as it is. Older versions choose the sensor
        // variant that matches the current orientation, so a rotation cannot recreate the activity
        // during rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ThermalApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ThermalApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                ThermalApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean noExceptions = renderPdfMaterial(pdfRenderer, exportSettings,null,null,null,false);
                ThermalApp.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        ThermalApp.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        if(noExceptions) {
                            if(!sendPdf(ThermalApp.getActivity(), pdfRenderer)) {
                                Toast.makeText(ThermalApp.getActivity(), getResources().getString(R.string.failed_to_send_pdf), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(ThermalApp.getActivity(), getResources().getString(R.string.failed_to_create_pdf), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void exportPdf(final Activity activity, final ExportSettings settings, final ArrayList<String> sortedAutoActivePlans, final ArrayList<String> sortedManualActivePlans,
                          final ArrayList<String> sortedWalls, final ArrayList<String> sortedThermoMeasurements, final ArrayList<String> sortedPictures,final ArrayList<String> sortedCalculators, final ArrayList<String> sortedThermalImages, final Boolean isMaterialCalculatorSelected, final Boolean notescheck, final Boolean todoscheck, final ArrayList<String> sortedNotes, final ArrayList<String> sortedTodos, final ArrayList<String> sortedTitlePages) {
        // The tablet check's result is not used.
        DeviceUtils.isTablet(activity);

        if (activity != null) {
            // Stored in the progress field so that mReceiver, sendPdf and onPause can close it
            // when the export ends.
            progress = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.exporting_to_pdf) , true);
            Configuration configtrans = new Configuration();
            // For Thai, Arabic, Farsi and Korean app locales, the current language key is saved in
            // setLocale and resources are switched to English for the export. For example, with
            // the Korean locale, setLocaleKey becomes the Korean export key and the default
            // language key is set. The original key is restored on failure below, or handed to the
            // share step through mReceiver.
            if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_thai_export))){
                setLocaleKey = getResources().getString(R.string.lang_thai_export);
                setLocale = appSettings.getLanguageKey();
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                configtrans.locale = locale;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                activity.getResources().updateConfiguration(configtrans, null);
            } else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_arabic_export))){
                setLocaleKey = getResources().getString(R.string.lang_arabic_export);
                setLocale = appSettings.getLanguageKey();
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                configtrans.locale = locale;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                activity.getResources().updateConfiguration(configtrans, null);
            } else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_farsi_export))){
                setLocaleKey = getResources().getString(R.string.lang_farsi_export);
                setLocale = appSettings.getLanguageKey();
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                configtrans.locale = locale;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                activity.getResources().updateConfiguration(configtrans, null);
            } else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_ko))){
                setLocaleKey = getResources().getString(R.string.lang_ko);
                setLocale = appSettings.getLanguageKey();
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                configtrans.locale = locale;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                activity.getResources().updateConfiguration(configtrans, null);
            }
            final IPdfRenderer pdfRenderer = PdfRendererFactory.createPdfRenderer(activity);
            if (progress != null && !progress.isShowing()) {
                progress = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.exporting_to_pdf), true);
            }
            // Locks orientation as exportPdfMaterial does, so the activity is not recreated while
            // the service runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }

            // If the chooser path fails, the dialog is closed, orientation unlocked, the saved
            // language restored if a switch happened, and a failure toast shown.
            if (!renderPdfNewChooser(activity, pdfRenderer, settings, sortedAutoActivePlans, sortedManualActivePlans, sortedWalls, sortedThermoMeasurements, sortedPictures,sortedCalculators, sortedThermalImages, isMaterialCalculatorSelected, notescheck, todoscheck, sortedNotes, sortedTodos, sortedTitlePages)) {
                progress.dismiss();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (setLocale != null) {
                    Locale locale = new Locale(setLocale);
                    Locale.setDefault(locale);
                    configtrans.locale = locale;
                    appSettings.setLanguageKey(setLocale);
                    activity.getResources().updateConfiguration(configtrans, null);
                }
                Toast.makeText(activity, getResources().getString(R.string.failed_to_create_pdf), Toast.LENGTH_LONG).show();
            }
        }

    }

    private boolean renderPdfNewChooser(Activity activity, IPdfRenderer pdfRenderer, ExportSettings settings, ArrayList<String> sortedAutoActivePlans,
                                        ArrayList<String> sortedManualActivePlans, ArrayList<String> sortedWalls, ArrayList<String> sortedThermoMeasurements, ArrayList<String> sortedPictures, ArrayList<String> sortedCalculators, ArrayList<String> sortedThermalImages, Boolean isMaterialCalculatorSelected, Boolean notescheck, Boolean todoscheck, ArrayList<String> sortedNotes, ArrayList<String> sortedTodos, ArrayList<String> sortedTitlePages) {
        boolean noExceptions = false;
        try {
            noExceptions = pdfRenderer.addProjectPage(currentProject);
            //First page
            sortedPlans.clear();
            picplans.clear();
            unAttachedWalls.clear();
            thermoModels.clear();
            calculatorModels.clear();
            noteModels.clear();
            todosModels.clear();

            // Auto-active plans are added first and manual ones after, so the plan order follows
            // the two argument lists in that order.
            Iterator sortedAutoPlanslist = sortedAutoActivePlans.iterator();
            PlanModel planModels = null;
            String autoPlanIDs = null;
            while(sortedAutoPlanslist.hasNext()){
                autoPlanIDs = (String)sortedAutoPlanslist.next();
                planModels = currentProject.getPlanById(autoPlanIDs);
                sortedPlans.add(planModels);
            }
            Iterator sortedmanualPlanslist = sortedManualActivePlans.iterator();
            while(sortedmanualPlanslist.hasNext()){
                autoPlanIDs = (String)sortedmanualPlanslist.next();
                planModels = currentProject.getPlanById(autoPlanIDs);
                sortedPlans.add(planModels);
            }

            //Image page
            Iterator sortedPicturelist = sortedPictures.iterator();
            PictureModel pictureModels = null;
            String pictureIDs = null;
            while(sortedPicturelist.hasNext()){
                pictureIDs = (String) sortedPicturelist.next();
                pictureModels = currentProject.getPictureModelById(pictureIDs);
                picplans.add(pictureModels);
            }
            //Unattached Wall page
            Iterator sortedWallList = sortedWalls.iterator();
            String wallIDs = null;
            while(sortedWallList.hasNext()){
                wallIDs = (String) sortedWallList.next();
                WallModel walls = currentProject.getWallById(wallIDs);
                unAttachedWalls.add(walls);
            }

            //Calculator page
            Iterator sortedCalculatorsList = sortedCalculators.iterator();
            String calculatorIDs = null;
            while(sortedCalculatorsList.hasNext()){
                calculatorIDs = (String) sortedCalculatorsList.next();
                CalculatorModel calculatormodel = currentProject.getCalculatorById(calculatorIDs);
                calculatorModels.add(calculatormodel);
            }

            //Thermal page
            Iterator templist = sortedThermoMeasurements.iterator();
            ThermoModel model = null;
            String thermoIDs = null;
            while(templist.hasNext()){
                thermoIDs = (String) templist.next();
                model = currentProject.getThermoById(thermoIDs);
                thermoModels.add(model);
            }

            //Note code
            Iterator notelist = sortedNotes.iterator();
            NoteModel noteModel = null;
            String noteIDs = null;
            while(notelist.hasNext()){
                noteIDs = (String) notelist.next();
                noteModel = currentProject.getNoteById(noteIDs);
                noteModels.add(noteModel);
            }

            //Todo code
            Iterator todolist = sortedTodos.iterator();
            NoteModel todoModel = null;
            String todoIDs = null;
            while(todolist.hasNext()){
                todoIDs = (String) todolist.next();
                todoModel = currentProject.getTodoById(todoIDs);
                noteModels.add(todoModel);
            }

            // Read after exportPdf may have switched to English, so the service receives the
            // locale in effect at that point.
            Locale locals = DeviceUtils.getLocal(activity);
            Intent intent = new Intent(activity, PDFExportService.class);
            intent.putExtra("ProjectID", currentProject.getIdentifier());
            intent.putExtra("SortedPlans", sortedAutoActivePlans);
            intent.putExtra("SortedPictures", sortedPictures);
            intent.putExtra("SortedThermalImages", sortedThermalImages);
            intent.putExtra("notescheck",notescheck);
            intent.putExtra("todocheck",todoscheck);
            intent.putExtra("sortedNotes",sortedNotes);
            intent.putExtra("sortedTodos",sortedTodos);
            intent.putExtra("isProjectLevelExport",true);
            intent.putExtra("language",locals.toString());
            // startService returns at once, so the renderer is closed and true returned before the
            // export has finished.
            activity.startService(intent);

            pdfRenderer.close();
            noExceptions = true;
        } catch (OutOfMemoryError e) {
            Log.e("ProjectDetailsFragment", "OutOfMemoryError ", e);
        } catch (NullPointerException e) {
            Log.e("ProjectDetailsFragment", " NullPointerException ");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("ProjectDetailsFragment", "Exception ", e);
        }
        return noExceptions;
    }

    @Override
    public void exportPdf(ExportSettings settings) {

    }
}
