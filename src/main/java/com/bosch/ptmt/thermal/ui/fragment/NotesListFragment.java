/*
 * Builds one list of notes for the selected project, shows it in a two-column grid, and lets the
 * user search, open, create and delete notes. The project's own notes are joined with the
 * text-type notes found on its plans, walls, pictures and thermal measurements. refreshNoteList
 * loads any missing project parts, sorts the list and puts a null placeholder at index 0; callers
 * strip the nulls before handing the list to a fresh ThermalNotesListAdapter. The search query and
 * the no-results label are kept across recreation through instance state. Static fields set from
 * outside before onResume trigger a one-time "linked" snackbar.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.DataLayerImpl;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.adapter.NotesListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.ProjectListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.ThermalNotesListAdapter;
import com.bosch.ptmt.thermal.ui.interfaces.NoteAdapterCallback;
import com.bosch.ptmt.thermal.ui.view.FloatingButton;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.tealium.library.Tealium;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsable to list notes created inside project
 */
public class NotesListFragment extends BaseListFragment
        implements NoteAdapterCallback, SearchView.OnQueryTextListener {

    /**
     * Request code given to the delete dialog when it targets this fragment.
     */
    private static final int REFRESH_FRAGMENT = 1;
    private static final int EMPTY_PLAN_LIST = 1;
    /**
     * Instance-state key for the delete-dialog flag; onSaveInstanceState writes it only when the
     * flag is true, so a restored bundle without it reads false.
     */
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    private ProjectModel currentProject;
    private NotesListAdapter noteAdapter;
    /**
     * Static so the nested MyDialogFragment can read it; the dialog's message and its delete
     * action both use this value.
     */
    private static NoteModel currentNote;
    private FloatingButton createNoteFloatBtn;
    /**
     * Set through setSnackBarTitle and read in onResume only while returnThermalActivity is true.
     */
    static NoteModel linkNote;
    static ProjectModel linkProject;
    private ExportSettings exportSettings;
    public static View planView;
    /**
     * onResume clears this before building the snackbar, so each time it is set the "linked"
     * message shows once.
     */
    public static boolean returnThermalActivity;
    private Boolean searchTextVisible;
    private Boolean isShowingDialog = false;
    /**
     * Filled from the search view in onPause, and on tablets from the saved bundle in
     * onCreateView.
     */
    private volatile String searchQuery;
    private SearchView search_view;
    private TextView searchText;
    /**
     * Last list built by refreshNoteList, with a null placeholder at index 0 until a caller strips
     * it.
     */
    private ArrayList<NoteModel> preparedNotesList;
    private ConstraintLayout noteBackground;
    private RecyclerView thermalRecylerView;
    private ThermalNotesListAdapter notesListAdapter;
    private ProjectListAdapter projectAdapter;

    public NotesListFragment() {
        // Starts false, so the no-results label stays hidden unless saved state says otherwise.
        searchTextVisible = false;
    }

    public static NotesListFragment newInstance() {
        return new NotesListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_notes_list, container, false);

        thermalRecylerView = (RecyclerView) rootView.findViewById(R.id.note_recyclerview);

        createNoteFloatBtn = (FloatingButton) rootView.findViewById(R.id.btn_create_note);
        createNoteFloatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newNote();
            }
        });
        noteBackground = (ConstraintLayout) rootView.findViewById(R.id.noteBackground);
        ((RetrieveCustomerData) getActivity()).changeTitletoNotes();
        // Resolved here so that refreshNoteList has a project when onResume runs later.
        currentProject = getCurrentProject();

        ImageView imageCreateIcon = (ImageView) rootView.findViewById(R.id.imageCreateIcon);
        RelativeLayout noImageCreateIcon = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoNotes);

        TextView title = (TextView) rootView.findViewById(R.id.label_plan_name);

        // Tablets restore the last query; phones instead clear the permanent-menu-key flag so the
        // overflow menu appears.
        if (DeviceUtils.isTablet(getActivity())) {
            if (savedInstanceState != null) {
                searchQuery = savedInstanceState.getString("queryValue");
            }
        } else {
            // Pretend there is no hardware menu key so the overflow menu is shown
            ViewConfiguration config;
            try {
                config = ViewConfiguration.get(getActivity());
                // Reflection on a private platform field; any failure is only logged and the view
                // is still built.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                Log.e("NotesListFragment ", "Exception ", ex);
            }
        }
        // On recreation the keyboard is kept hidden if the delete dialog was open, so it does not
        // pop up over the restored dialog.
        if (savedInstanceState != null) {

            isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
            if (isShowingDialog) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            searchTextVisible = savedInstanceState.getBoolean("SEARCH_TEXT_VISIBLE");
        }
        searchText = (TextView) rootView.findViewById(R.id.search_result_text_notes);
        if (searchTextVisible) {
            searchText.setVisibility(View.VISIBLE);
        } else {
            searchText.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a true flag is written; a missing key restores as false.
        if (isShowingDialog) {
            outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }
        if (search_view != null) {
            outState.putString("queryValue", search_view.getQuery().toString());
        }
        // The label flag is saved only when the label is visible, e.g. a "no results" message
        // shown at rotation is shown again after recreation.
        if (searchText != null && searchText.getVisibility() == View.VISIBLE) {
            searchTextVisible = true;
            outState.putBoolean("SEARCH_TEXT_VISIBLE", searchTextVisible);
        }
    }

    /**
     * Shows the delete confirmation with this fragment as target and REFRESH_FRAGMENT as request
     * code, so the dialog can report back through onActivityResult.
     */
    private void onDeleteNote(NoteModel noteData) {
        MyDialogFragment newFragment1 = new MyDialogFragment();
        newFragment1.setNoteData(noteData);
        newFragment1.setTargetFragment(this, REFRESH_FRAGMENT);
        newFragment1.show(getFragmentManager(), "MyDialog");

    }

    /**
     * Static nested class, as the framework needs to recreate dialog fragments without an outer
     * instance.
     */
    public static class MyDialogFragment extends DialogFragment {

        NoteModel noteData;

        void setNoteData(NoteModel noteData) {
            this.noteData = noteData;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());
            // Message is the localized question followed by the note name, e.g. "<question>
            // Kitchen?".
            builder.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + " " + currentNote.getName() + "?");
            builder.setTitle(R.string.delete_note_dialog);
            builder.setCancelable(true);
            builder.setPositiveButton(
                    R.string.delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                            // A note whose attached identifier equals "0" goes to
                            // deleteUnattachedNote and the project is then saved explicitly; any
                            // other note, including one with a null identifier, goes to
                            // deleteNote.
                            if (currentNote.getAttachedIdentifier() != null && currentNote.getAttachedIdentifier().equals("0")) {
                                projectManager.deleteUnattachedNote(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), currentNote);
                                projectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));
                            } else {
                                projectManager.deleteNote(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), currentNote);
                            }
                            // Result code 130 is set on the activity, and the target fragment's
                            // onActivityResult is called directly with RESULT_OK and a "delete"
                            // extra.
                            getActivity().setResult(130);
                            Intent i1 = new Intent().putExtra("delete", 130);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i1);
                        }
                    }
            );
            builder.setNegativeButton(
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
            return builder.create();
        }
    }

    @Override
    public void onPause() {
        // Title is reset and the query captured before super.onPause, while the views are still in
        // place.
        saveTextTitle();
        if (search_view != null) {
            searchQuery = search_view.getQuery().toString();
        }
        super.onPause();
    }

    /**
     * Only on phones: resets the export title to the default new-note name and stores it; skipped
     * when settings cannot be obtained because no activity is attached.
     */
    private void saveTextTitle() {
        if (!DeviceUtils.isTablet(getActivity())) {
            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.new_note_name));
                exportSettings.store();
            }
        }
    }

    /**
     * Rebuilds the list and replaces the adapter; it changes neither the empty background nor the
     * layout manager, which onResume sets.
     */
    public void refreshNotes() {
        List<NoteModel> newNotesList = refreshNoteList();
        newNotesList.removeAll(Collections.singleton(null));
        notesListAdapter = new ThermalNotesListAdapter(getActivity(), newNotesList, NotesListFragment.this);
        thermalRecylerView.setAdapter(notesListAdapter);
        notesListAdapter.notifyDataSetChanged();
    }

    private ExportSettings getExportSettings() {
        // Fetched lazily and cached; stays null while the fragment has no activity, so callers
        // must check for null.
        if (exportSettings == null && getActivity() != null) {
            exportSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return exportSettings;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<NoteModel> newNotesList = refreshNoteList();
        // Removes the placeholder and any other null so the adapter sees only real notes.
        newNotesList.removeAll(Collections.singleton(null));
        // With no notes the empty-state background is shown over the grid.
        if (newNotesList.isEmpty() && noteBackground != null) {
            noteBackground.setVisibility(View.VISIBLE);
        } else {
            noteBackground.setVisibility(View.INVISIBLE);
        }
        notesListAdapter = new ThermalNotesListAdapter(getActivity(), newNotesList, NotesListFragment.this);
        thermalRecylerView.setAdapter(notesListAdapter);
        // Two notes per row.
        thermalRecylerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        if (newNotesList!=null) {
            // Analytics view and event carry the note count, e.g. five notes send {"Total number
            // of elements": 5}.
            Map<String,Object> map=new HashMap<>(1);
            map.put("Total number of elements", newNotesList.size());
            Tealium.getInstance("main").trackView("Notes", map);
            DataLayerImpl dataLayer = new DataLayerImpl("Total number of elements","",newNotesList.size());
            Tealium.getInstance("main").trackEvent("Notes", dataLayer.getData());
        }
        if(returnThermalActivity){
            returnThermalActivity=false;
            // Message uses the linked picture's thermal name when it is non-empty, otherwise its
            // plain name, substituted for "X" in the localized text, e.g. note "Note 1" and
            // picture "IMG_3" give "Note 1 " plus the text with "IMG_3".
            PictureModel linkedPicture = linkProject.getPictureModelById(linkNote.getAttachedIdentifier());
            String imgName;
            if (linkedPicture.getThermalName() != null && !linkedPicture.getThermalName().isEmpty())
                imgName = linkedPicture.getThermalName();
            else
                imgName = linkedPicture.getName();
            String linkedTxt1 = getString(R.string.linked_successfully);
            String finalStr1 = linkedTxt1.replace("X", imgName);
            String linkedTxt = linkNote.getName() + " " + finalStr1;
            View view = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            setSnackBar(view, linkedTxt);
        }
    }

    /**
     * Stores the note and project that onResume reads when returnThermalActivity is true.
     */
    public static void setSnackBarTitle(NoteModel note, ProjectModel mCurrentProject) {
        linkNote = note;
        linkProject = mCurrentProject;
    }

    /**
     * Keeps the adapter's highlighted item and the field in step; projectAdapter must already be
     * set.
     */
    private void setCurrentProject(ProjectModel project) {
        projectAdapter.setSelectedItem(project);
        currentProject = project;
    }

    /**
     * Without a project, the previous list is reused, or a list holding only the placeholder is
     * made on the first call.
     */
    private List<NoteModel> refreshNoteList() {
        ArrayList<NoteModel> noteList = new ArrayList<NoteModel>();
        if (currentProject != null) {
            // Each part of the project is loaded only if missing, before its list is read below.
            if (!currentProject.hasNote()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectNote(currentProject, 20f);
            }
            // Every non-null project-level note is kept whatever its type.
            for (int index = 0; index < currentProject.getNote().size(); index++) {
                if (currentProject.getNote().get(index) != null) {
                    Log.e("noteList", "noteList" + noteList.size());
                    noteList.add(currentProject.getNote().get(index));
                }
            }
            if (!currentProject.hasPlans()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20f);
            }
            if (!currentProject.hasWalls()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectWalls(currentProject, 20f);
            }
            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20f);
            }
            if (!currentProject.hasThermoMeasuring()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20f);
            }
            // From plans, walls, pictures and thermal measurements only notes of type Text are
            // added.
            for (int index = 0; index < currentProject.getPlans().size(); index++) {
                List<NoteModel> planNoteList = currentProject.getPlans().get(index).getAllNotes();

                for (NoteModel thermoNote : planNoteList
                        ) {
                    if (thermoNote.getNoteType().equals(NoteType.Text))
                        noteList.add(thermoNote);
                }
            }
            for (int index = 0; index < currentProject.getWalls().size(); index++) {
                List<NoteModel> noteListW = currentProject.getWalls().get(index).getAllNotes();
                for (NoteModel noteModel : noteListW) {
                    if (noteModel.getNoteType().equals(NoteType.Text))
                        noteList.add(noteModel);
                }
            }
            for (int index = 0; index < currentProject.getPictures().size(); index++) {
                List<NoteModel> noteListP = currentProject.getPictures().get(index).getAllNotes();
                for (NoteModel noteModel : noteListP) {
                    if (noteModel.getNoteType().equals(NoteType.Text))
                        noteList.add(noteModel);
                }
            }
            for (int index = 0; index < currentProject.getThermoList().size(); index++) {
                List<NoteModel> noteListT = currentProject.getThermoList().get(index).getAllNotes();
                for (NoteModel noteModel : noteListT) {
                    if (noteModel.getNoteType().equals(NoteType.Text))
                        noteList.add(noteModel);
                }
            }
            // Copies, sorts, then inserts the null placeholder at 0, e.g. three notes give a list
            // of size four with null first.
            preparedNotesList = new ArrayList<>();
            preparedNotesList.addAll(noteList);
            Map<String, Object> event = new HashMap<>(1);
            event.put("SIZE", preparedNotesList.size());
            Collections.sort(preparedNotesList, NoteModel
                    .getComparator(3));
            // Placeholder entry at the top of the list
            preparedNotesList.add(0, null);
        } else if (preparedNotesList == null) {
            preparedNotesList = new ArrayList<>();
            preparedNotesList.add(null);
        }

        // The search view is wired only when the list holds more than the placeholder, i.e. at
        // least one note.
        if (preparedNotesList.size() != 1) {
            search_view = (SearchView) getActivity().findViewById(R.id.search_view);
            search_view.setOnQueryTextListener(this);
            search_view.clearFocus();
            search_view.setFocusable(false);

            // Looks up the platform's internal search plate id by name and paints it white when
            // found.
            int search_plate_id = search_view.getContext().getResources()
                    .getIdentifier("android:id/search_plate", null, null);
            View search_plate = search_view.findViewById(search_plate_id);
            if (search_plate != null) {
                search_plate.setBackgroundColor(Color.WHITE);
            }
        }
        // The field itself is returned, so a caller's removeAll also strips the placeholder from
        // preparedNotesList.
        return preparedNotesList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the search view's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Both branches pass the text to the current adapter's filter; when the filter reports
        // zero matches, the no-results label is shown, otherwise it is hidden.
        if (!newText.isEmpty() && !newText.equals(null)) {
            notesListAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {

                    if (count == 0) {
                        searchText.setVisibility(View.VISIBLE);
                    } else {
                        searchText.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            notesListAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {

                    if (count == 0) {
                        searchText.setVisibility(View.VISIBLE);
                    } else {
                        searchText.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        // Returning false leaves the search view's own suggestion handling in place.
        return false;
    }

    @Override
    public void onNoteCallback(NoteModel note) {
        // Opens the note editor with a copy of the fragment arguments plus the note's id and
        // attached id, flagged as not newly created.
        Intent intent = new Intent(getActivity(), NoteActivity.class);
        intent.putExtras(getArguments());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", note.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID", note.getAttachedIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_CREATED", false);
        startActivity(intent);
    }

    @Override
    public void onNoteDelete(NoteModel note) {
        // Deletes at once without the confirmation dialog, using the same "0" attached-identifier
        // branch as MyDialogFragment.
        IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        if (note.getAttachedIdentifier() != null && note.getAttachedIdentifier().equals("0")) {
            projectManager.deleteUnattachedNote(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), note);
            projectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));
        } else {
            projectManager.deleteNote(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), note);
        }
        getActivity().setResult(130);
        Intent i1 = new Intent().putExtra("delete", 130);
        // Snackbar reads as the note name followed by the localized delete message.
        String deleteText = note.getName() + " " + getResources().getString(R.string.snackbar_delete_message);
        View view = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        setSnackBar(view, deleteText);
        // The list is rebuilt after deletion so the grid and the empty state reflect the removal;
        // here the background is hidden with GONE.
        List<NoteModel> list = refreshNoteList();
        list.removeAll(Collections.singleton(null));
        if (list.isEmpty() && noteBackground != null) {
            noteBackground.setVisibility(View.VISIBLE);
        } else {
            noteBackground.setVisibility(View.GONE);
        }
        notesListAdapter = new ThermalNotesListAdapter(getActivity(), list, NotesListFragment.this);
        thermalRecylerView.setAdapter(notesListAdapter);
        notesListAdapter.notifyDataSetChanged();
    }

    /**
     * Static so it can be called without a fragment instance; shows a short snackbar anchored to
     * the given view.
     */
    public static void setSnackBar(View view, String saveMesssage) {
        Snackbar mSnackBar = Snackbar.make(view, saveMesssage, Snackbar.LENGTH_SHORT);
        mSnackBar.show();
        View snackBarView = mSnackBar.getView();

    }
}
