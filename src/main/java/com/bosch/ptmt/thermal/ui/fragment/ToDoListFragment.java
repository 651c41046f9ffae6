package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.DataLayerImpl;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.ToDoActivity;
import com.bosch.ptmt.thermal.ui.adapter.TodoCustomAdapter;
import com.bosch.ptmt.thermal.ui.interfaces.TodoAdapterCallback;
import com.bosch.ptmt.thermal.ui.view.FloatingButton;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.tealium.library.Tealium;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToDoListFragment extends BaseListFragment implements AdapterView.OnItemClickListener, TodoAdapterCallback {

    /**
     * Bundle key that tells whether the delete popup was open when the state was saved.
     */
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    /**
     * Written to the bundle only when true, so a missing key reads back as false through
     * getBoolean's default.
     */
    private Boolean isShowingDialog = false;

    /**
     * Request code that onActivityResult answers by rebuilding the adapter.
     */
    private static final int REFRESH_FRAGMENT = 1;

    /**
     * Static, so it holds the note last passed to onTodoDelete across all instances of this
     * fragment.
     */
    private static NoteModel currentTodo;
    private TodoCustomAdapter todoCustomAdapter;
    private RecyclerView recyclerView;
    private ExportSettings exportSettings;
    private ProjectModel currentProject;
    private ConstraintLayout todoBackground;

    /**
     * Consumed once by onResume, which resets it and then reads linkNote and linkProject, so
     * setSnackBarTitle must have been called before this is set true.
     */
    public static boolean returnThermalActivity = false;
    static NoteModel linkNote;
    static ProjectModel linkProject;


    public static ToDoListFragment newInstance() {
        ToDoListFragment toDoListFragment = new ToDoListFragment();

        return toDoListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_to_do_list, container, false);
        ((RetrieveCustomerData) getActivity()).changeTitletoTodo();
        // Captured once per view creation, and refreshPlanList reads only this field; while it is
        // null, every refresh returns an empty list.
        currentProject = getCurrentProject();
        recyclerView = (RecyclerView) view.findViewById(R.id.todo_recyclerview);
        FloatingButton createToDo=(FloatingButton)view.findViewById(R.id.btn_create_todo);
        createToDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                newtoDo();
            }
        });

        // On recreation with the popup open, keeps the soft keyboard hidden.
        if (savedInstanceState != null) {
            isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
            if (Boolean.TRUE.equals(isShowingDialog)) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        todoBackground = (ConstraintLayout) view.findViewById(R.id.noteBackground);

        // The returned list starts with a null placeholder, so nulls are stripped before the empty
        // check; otherwise an empty project would never show the background.
        List<NoteModel> todosList = refreshPlanList();
        if (todosList != null) {
            todosList.removeAll(Collections.singleton(null));
            setTodoBackground(todosList);
        }

        return view;
    }

    /**
     * Saves the note and project that onResume's link snackbar will read when
     * returnThermalActivity is true.
     */
    public static void setSnackBarTitle(NoteModel note, ProjectModel project) {
        linkNote = note;
        linkProject = project;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (Boolean.TRUE.equals(isShowingDialog)) {
            outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }
    }

    public void refreshTodo() {
        List<NoteModel> todosList = refreshPlanList();
        todosList.removeAll(Collections.singleton(null));
        todoCustomAdapter.refreshView(todosList);
    }

    @Override
    public void onPause() {
        // Title is stored before the fragment finishes pausing, while getActivity is still
        // available.
        saveTextTitle();
        super.onPause();
    }


    /**
     * Only on phones, stores the to-do list title in the export settings and saves it.
     */
    private void saveTextTitle() {
        if (!DeviceUtils.isTablet(getActivity())) {
            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.to_do_list));
                exportSettings.store();
            }
        }
    }

    /**
     * Loads the settings lazily and caches them; returns null if nothing is cached yet and the
     * fragment is detached.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null && getActivity() != null) {
            exportSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return exportSettings;
    }

    private void setSnackBar(View layout, String text) {
        Snackbar.make(layout, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * An attached identifier of "0" marks a standalone to-do from the project list: it is removed
     * with deleteTodo and the project is saved here. Any other value, or null, goes through
     * deleteNote with no save call here. Both paths look the project up by the selected project
     * id, not by currentProject.
     */
    @Override
    public void onTodoDelete(NoteModel noteModel) {

        currentTodo = noteModel;
        IProjectManager imgProjMan = ThermalApp.getProjectManager(getActivity());
        if (currentTodo.getAttachedIdentifier() != null && currentTodo.getAttachedIdentifier().equals("0")) {
            imgProjMan.deleteTodo(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), currentTodo);
            imgProjMan.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));
        } else {
            imgProjMan.deleteNote(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), currentTodo);
        }

        // Uses the deleted note's name, for example "Roof check" followed by the delete message.
        String message = noteModel.getName() + " " + getResources().getString(R.string.snackbar_delete_message);
        setSnackBar(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), message);
        // The list is rebuilt from currentProject after the delete, so the background and adapter
        // reflect the remaining notes.
        List<NoteModel> todosList = refreshPlanList();
        todosList.removeAll(Collections.singleton(null));
        setTodoBackground(todosList);
        todoCustomAdapter.refreshView(todosList);
    }

    private void setTodoBackground(List<NoteModel> todosList) {
        // Shows the empty-state layout only when no to-dos remain and the view exists.
        if (todosList.isEmpty()&&todoBackground!=null) {
            todoBackground.setVisibility(View.VISIBLE);
        } else {
            todoBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickToDoListener(NoteModel note) {
        // Opens the editor for an existing to-do; the extras carry its id, its owner's id and a
        // false created flag, plus every argument of this fragment.
        Intent todoActivityIntent = new Intent(getActivity(), ToDoActivity.class);
        todoActivityIntent.putExtras(getArguments());
        todoActivityIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID", note.getIdentifier());
        todoActivityIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID", note.getAttachedIdentifier());
        todoActivityIntent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_CREATED", false);
        startActivity(todoActivityIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        List<NoteModel> todosList = refreshPlanList();
        todosList.removeAll(Collections.singleton(null));
        setTodoBackground(todosList);
        if (recyclerView != null) {
            todoCustomAdapter = new TodoCustomAdapter(getActivity(), todosList, this);
            recyclerView.setAdapter(todoCustomAdapter);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        }
        if (todosList != null) {
            // Counts to-dos after nulls are removed, so three notes report 3 and not 4.
            Map<String, Integer> mesurement = new HashMap<String, Integer>(1);
            mesurement.put("Total number of elements", todosList.size());
            Tealium.getInstance("main").trackView("Todos", mesurement);

            DataLayerImpl dataLayerImpl = new DataLayerImpl("Total number of elements", "", todosList.size());
            Tealium.getInstance("main").trackEvent("Todos", dataLayerImpl.getData());
        }

        if (returnThermalActivity) {
            returnThermalActivity =false;
            PictureModel pic = linkProject.getPictureModelById(linkNote.getAttachedIdentifier());
            // Prefers the picture's thermal name and falls back to its plain name when the thermal
            // name is null or empty.
            String thermalName = (pic.getThermalName() != null && !pic.getThermalName().isEmpty()) ? pic.getThermalName() : pic.getName();
            // String.replace swaps every "X" in the linked_successfully text for the picture name.
            String text = linkNote.getName() + " " + getString(R.string.linked_successfully).replace("X", thermalName);
            setSnackBar(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), text);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent != null) {
            parent.getId();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only REFRESH_FRAGMENT with RESULT_OK rebuilds the grid; any other code or result is
            // ignored.
            case REFRESH_FRAGMENT: {
                if (resultCode == Activity.RESULT_OK) {
                    List<NoteModel> todosList = refreshPlanList();
                    todosList.removeAll(Collections.singleton(null));
                    if (recyclerView != null) {
                        todoCustomAdapter = new TodoCustomAdapter(getActivity(), todosList, this);
                        recyclerView.setAdapter(todoCustomAdapter);
                        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                    }
                }
            }
        }
    }

    private List<NoteModel> refreshPlanList() {
        List<NoteModel> noteList = new ArrayList<NoteModel>();
        if (currentProject != null) {

            // Each load runs only when its category has not been loaded yet, so repeated refreshes
            // do not reload it.
            if (!currentProject.hasTodo()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectTodo(currentProject, 20.0F);
                Log.e("loadProjectTodo", "todosize" + noteList.size());
            }

            for (int index = 0; index < currentProject.getTodo().size(); index++) {
                // Null entries in the project's to-do list are skipped here.
                if (currentProject.getTodo().get(index) != null) {
                    noteList.add(currentProject.getTodo().get(index));
                }
            }

            // These loads have to run before the loops below, which walk the plans, walls,
            // pictures and thermo items.
            if (!currentProject.hasPlans()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20.0F);
            }

            if (!currentProject.hasWalls()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectWalls(currentProject, 20.0F);
            }

            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0F);
            }

            if (!currentProject.hasThermoMeasuring()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20.0F);
            }

            for (PlanModel item : currentProject.getPlans()) {
                List<NoteModel> noteListPlan = item.getAllNotes();
                for (NoteModel note : noteListPlan) {
                    if (note.getNoteType() == NoteType.Todos) {
                        noteList.add(note);
                    }
                }
            }

            for (WallModel item : currentProject.getWalls()) {
                List<NoteModel> noteWallList = item.getAllNotes();
                for (NoteModel note : noteWallList) {
                    if (note.getNoteType() == NoteType.Todos) {
                        noteList.add(note);
                    }
                }
            }

            for (PictureModel item : currentProject.getPictures()) {
                List<NoteModel> noteWallList = item.getAllNotes();
                for (NoteModel note : noteWallList) {
                    if (note.getNoteType() == NoteType.Todos) {
                        noteList.add(note);
                    }
                }
            }

            for (ThermoModel item : currentProject.getThermoList()) {
                List<NoteModel> noteWallList = item.getAllNotes();
                for (NoteModel note : noteWallList) {
                    if (note.getNoteType() == NoteType.Todos) {
                        noteList.add(note);
                    }
                }
            }
            HashMap metaDataMap = new HashMap(1);
            metaDataMap.put("SIZE", noteList.size());
            // Sorting happens before the placeholder is inserted, so the comparator never sees the
            // null and the null stays at index 0.
            Collections.sort(noteList, NoteModel.getComparator(3));
            // Leading null placeholder; callers strip nulls before use
            noteList.add(0, null);
        }
        return noteList;

    }
}
