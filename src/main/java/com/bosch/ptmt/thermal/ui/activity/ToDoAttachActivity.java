/*
 * Lets the user pick a thermal picture of the current project to attach to a to-do, or shows which
 * item a to-do is already attached to. onCreate loads the selected project through ThermalApp and
 * reads the ids from the intent. An attached id of "0" opens a two-column grid of the project's
 * thermal pictures; any other id makes showAttachedName display an "added to" label that links to
 * the plan, wall or picture screen. Every screen started from here uses request code 2000, and
 * onActivityResult passes the note and attached ids back to the caller and finishes this activity
 * on every result.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.adapter.ThermalImageListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ToDoAttachActivity extends AbstractBaseActivity implements  AdapterView.OnItemClickListener {
    private ListView plan_list;
    private ListView sketch_list;
    private ListView picture_list;
    private ListView wall_list;
    private ListView thermo_list;
    private ListView thermal_picture_list;
    private TextView text_plan;
    private TextView text_sketch;
    private TextView text_picture;
    private TextView text_wall;
    private TextView text_thermo;
    private TextView text_thermal_picture;
    private List<PlanModel> plansList = null;
    private List<PlanModel> sketchList = null;
    private List<WallModel> wallList = null;
    private List<PictureModel> pictureList = null;
    private ArrayList<PictureModel> thermoList;
    public static final String KEY_TODO_ATTACHED_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ATTACHED_ID";
    public static final String KEY_TODO_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID";
    public static final String KEY_TODO_PROJECT_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_TODO_PROJECT_ID";
    /**
     * The value "0" means the to-do is not attached to anything yet; onCreate uses it to choose
     * between the picker grid and the attached-name label.
     */
    private String attachedId;
    /**
     * Sent as the note id when opening an already attached item from the label.
     */
    private String todoModelId;
    private TextView attachedName;
    private ProjectModel currentProject;
    /**
     * Sent as the note id when a thermal picture is chosen from the grid in onImageClick.
     */
    private String todoIdToBeAttached;
    RecyclerView thermalRecylerView;
    ThermalImageListAdapter thermalAdapter;
    public static final String KEY_TODO_ID_TO_BE_ATTACHED = "com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID_TO_BE_ATTACHED";
    /**
     * Its value also serves as the extra name for the "opened from a to-do" flag in outgoing
     * intents. The wall screen instead receives a WallViewActivity-prefixed key.
     */
    private static final String TODO_ACTIVITY = "com.bosch.ptmt.thermal.ui.activity.TODO_ACTIVITY";
    private LinearLayout layout_attach_todo;
    private RelativeLayout layout_no_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated by hand and its views are looked up on that View, so they can be
        // populated before setContentView runs at the end of onCreate.
        final View view = View.inflate(this, R.layout.activity_to_do_attach, null);
        // Also assigns the field and may yield null; openAttachList and showAttachedName skip
        // their work in that case.
        currentProject = getCurrentProject();
        thermalRecylerView = (RecyclerView)view.findViewById(R.id.attach_list_recyclerview);
        layout_attach_todo = (LinearLayout) view.findViewById(R.id.layout_attach_list);
        layout_no_list = (RelativeLayout) view.findViewById(R.id.layout_no_list);
        attachedName = (TextView) view.findViewById(R.id.txt_attached_name);
        ImageView closeButton = (ImageView) view.findViewById(R.id.img_note_attach_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The caller must supply extras and KEY_TODO_ATTACHED_ID; a null attached id makes the
        // equals call below throw.
        Bundle b = getIntent().getExtras();
        attachedId = b.getString(KEY_TODO_ATTACHED_ID);
        todoIdToBeAttached = b.getString(KEY_TODO_ID_TO_BE_ATTACHED);
        todoModelId = b.getString(KEY_TODO_ID);
        boolean fromTodo = b.getBoolean(TODO_ACTIVITY);
        if (attachedId.equals("0")) {
            openAttachList();
        } else {
            showAttachedName();
        }
        setContentView(view);
    }

    @Override
    public void onActionBarItemClick(View view) {
        switch (view.getId()) {
            case R.id.icon_nav_close:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    /**
     * Opens the chosen thermal picture with the to-do id to attach and the project id; the outcome
     * returns through onActivityResult under request code 2000.
     */
    public void onImageClick(PictureModel pictureModel)
    {
        Intent i = new Intent(getApplicationContext(), ThermalActivity.class);
        i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", pictureModel.getIdentifier());
        i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", todoIdToBeAttached);
        i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());

        i.putExtra(TODO_ACTIVITY, true);
        startActivityForResult(i, 2000);

    }
    /**
     * Builds the sorted list of the project's thermal pictures, or an empty list when there is no
     * current project.
     */
    private List<PictureModel> refreshPlanList() {

        thermoList = new ArrayList<>();

        if (currentProject != null) {

            // Pictures are loaded through the project manager first when the project has no
            // thermal list yet, so the loop below sees them.
            if(!currentProject.hasThermalList())
                ThermalApp.getProjectManager(ThermalApp.getActivity()).loadProjectPicture(currentProject, 20.0F);
            // Only pictures flagged as thermal are kept. For example, pictures A (thermal), B
            // (plain) and C (thermal) yield [A, C] before sorting.
            for(int i =0; i<currentProject.getPictures().size();i++)
                if(currentProject.getPictures().get(i).isThermalPicture())
                    thermoList.add((currentProject.getPictures().get(i)));
            HashMap<String, Object> map = new HashMap<>(1);
            map.put("SIZE", thermoList.size());

            Collections.sort(thermoList, PictureModel.getComparator(3));
            // The null placed at index 0 is removed again by removeAll below, so the returned list
            // holds only the sorted thermal pictures.
            thermoList.add(0, null);

        }
        thermoList.removeAll(Collections.singleton(null));
        return thermoList;
    }
    private void openAttachList() {

        if (currentProject != null) {

            pictureList = refreshPlanList();

            thermalAdapter = new ThermalImageListAdapter(ThermalApp.getActivity(), pictureList);
            thermalRecylerView.setAdapter(thermalAdapter);
            // Two columns of thermal picture tiles; nothing is shown if there is no current
            // project.
            thermalRecylerView.setLayoutManager(new GridLayoutManager(ThermalApp.getActivity(), 2));
        }
    }
    private ProjectModel getCurrentProject() {
        // Looks the project up by the id ThermalApp holds as selected and caches it in the field
        // as well as returning it.
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**** Method for Setting the Height of the ListView dynamically.
     **** Hack to fix the issue of not showing all the items of the ListView
     **** when placed inside a ScrollView  ****/
    private static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView == null)
            return;
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int listViewHeight = 0;
        int adaptercount = listAdapter.getCount();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < adaptercount; i++) {
            // The previous row view is passed back in as the convert view, so the adapter can
            // reuse one view while measuring.
            listItem = listAdapter.getView(i, listItem, listView);
            listItem.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            listViewHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams parms = listView.getLayoutParams();
        parms.height = listViewHeight + (listView.getDividerHeight() * Math.max(0, adaptercount - 1));
        listView.setLayoutParams(parms);
        listView.requestLayout();
    }
    /**
     * Hides the picker and shows the label instead. The id is tried as a plan, a wall, a thermo
     * model and a picture, in that order. Each match marks that model modified and replaces the
     * label text and click listener, so if the id matched more than one kind, the last match
     * decides.
     */
    private void showAttachedName() {
        layout_attach_todo.setVisibility(View.GONE);
        layout_no_list.setVisibility(View.VISIBLE);
        if (currentProject != null) {
            PlanModel plan = currentProject.getPlanById(attachedId);
            if (plan != null) {
                currentProject.getPlanById(attachedId).setModified(true);
                String title = getResources().getString(R.string.added_to) + " \"" + plan.getName() + "\"";
                attachedName.setText(title);
                attachedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Either branch opens PlanActivity with the plan id and the to-do id.
                        if (!plan.isQuickSketch()) {
                            Intent i = new Intent(getApplicationContext(), PlanActivity.class);
                            i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                            i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", todoModelId);
                            i.putExtra(TODO_ACTIVITY, true);
                            startActivityForResult(i, 2000);
                        } else {
                            Intent i = new Intent(getApplicationContext(), PlanActivity.class);
                            i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                            i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", todoModelId);

                            i.putExtra(TODO_ACTIVITY, true);
                            startActivityForResult(i, 2000);
                        }
                    }
                });

            }

            WallModel wall = currentProject.getWallById(attachedId);
            if (wall != null) {
                currentProject.getWallById(attachedId).setModified(true);
                String title = getResources().getString(R.string.added_to) + " \"" + wall.getName() + "\"";
                attachedName.setText(title);
                attachedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The wall screen takes extra names prefixed with WallViewActivity, unlike
                        // the other screens opened here.
                        Intent i = new Intent(getApplicationContext(), WallViewActivity.class);
                        i.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_WALL_ID", wall.getIdentifier());
                        i.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_PROJECT_ID", currentProject.getIdentifier());
                        i.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_NOTE_ID", todoModelId);

                        i.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.TODO_ACTIVITY", true);
                        startActivityForResult(i, 2000);
                    }
                });

            }
            ThermoModel thermal = currentProject.getThermoById(attachedId);
            if (thermal != null) {
                currentProject.getThermoById(attachedId).setModified(true);
                String title = getResources().getString(R.string.added_to) + " \"" + thermal.getName() + "\"";
                attachedName.setText(title);
                attachedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // no action for thermo models
                    }
                });
            }
            PictureModel picture = currentProject.getPictureModelById(attachedId);
            if (picture != null) {
                currentProject.getPictureModelById(attachedId).setModified(true);
                String title = getResources().getString(R.string.added_to) + " \"" + picture.getName() + "\"";
                attachedName.setText(title);
                attachedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i;
                        // Thermal pictures open in ThermalActivity and all other pictures in
                        // PictureActivity; both get the to-do and project ids.
                        if (picture.isThermalPicture()) {
                            i = new Intent(getApplicationContext(), ThermalActivity.class);
                            i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", picture.getIdentifier());
                        }
                        else {
                            i = new Intent(getApplicationContext(), PictureActivity.class);
                            i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", picture.getIdentifier());
                        }
                        i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", todoModelId);
                        i.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());

                        i.putExtra(TODO_ACTIVITY, true);
                        startActivityForResult(i, 2000);
                    }
                });

            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success from a screen opened here, data must be non-null. The note and attached ids
        // are copied onto this activity's own launch intent and returned as the result, but only
        // when a note id came back.
        if ((resultCode == RESULT_OK) && (requestCode == 2000)) {

            Intent intent = getIntent();
            String id = data.getStringExtra("EXTRA_KEY_NOTE_ID");
            String attachedItemId = data.getStringExtra("EXTRA_KEY_ATTACHED_ID");
            if (id != null) {
                intent.putExtra("EXTRA_KEY_NOTE_ID", id);
                intent.putExtra("EXTRA_KEY_ATTACHED_ID", attachedItemId);
                setResult(RESULT_OK, intent);
            }

            // The activity finishes even when no note id was returned, leaving the default
            // canceled result for the caller.
            this.finish();

        } else if (resultCode == 1) {
            // A result code of 1 is passed straight through to the caller with this activity's
            // launch intent.
            setResult(1, getIntent());
            this.finish();
        } else {
            // Any other result closes this screen without setting a result, so the caller sees a
            // canceled result.
            this.finish();
        }

    }
}
