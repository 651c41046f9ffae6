/*
 * Lets a note be attached to a thermal picture, or shows what the note is already attached to,
 * depending on the attached id in the launching intent. onCreate resolves the project from the
 * app's selected project id and reads three string extras. An attached id of "0" fills a
 * two-column grid with the project's thermal pictures. Any other id hides the grid and shows a
 * clickable label for the plan or picture with that id. Each tap starts another activity with
 * request code 2000, and onActivityResult passes its answer back to this activity's caller and
 * then finishes.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.adapter.ThermalImageListAdapter;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteAttachActivity extends AbstractBaseActivity
{

    /**
     * Intent extra keys: the first two are read in onCreate, and KEY_NOTE_ID is both read and
     * reused as the key when passing the note id on to the next activity.
     */
    public static final String KEY_NOTE_ID_TO_BE_ATTACHED = "com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID_TO_BE_ATTACHED";
    public static final String KEY_NOTE_ATTACHED_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ATTACHED_ID";
    public static final String KEY_NOTE_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID";
    private ListView thermal_picture_list;
    /**
     * Rebuilt from scratch on every refreshPlanList call and handed to the grid adapter.
     */
    private ArrayList<PictureModel> thermoList;
    private TextView text_thermal_picture;

    RecyclerView thermalRecylerView;
    ThermalImageListAdapter thermalAdapter;

    private String noteIdToBeAttached;
    private String attachedId;
    private LinearLayout layout_attach_notes;
    private RelativeLayout layout_no_list;
    private TextView attachedName;
    private String noteModelId;
    private List<PictureModel> pictureList = null;
    /**
     * Set once in onCreate; null when no project matches the selected id, in which case neither
     * the grid nor the label is filled.
     */
    private ProjectModel currentProject;
    private ImageView noteAttachClose;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view is inflated first so that both branches below can fill it before setContentView
        // attaches it at the end.
        View view = View.inflate(this, R.layout.activity_to_do_attach, null);
        currentProject = getCurrentProject();

        thermalRecylerView = (RecyclerView) view.findViewById(R.id.attach_list_recyclerview);
        layout_attach_notes = (LinearLayout) view.findViewById(R.id.layout_attach_list);
        layout_no_list = (RelativeLayout) view.findViewById(R.id.layout_no_list);
        attachedName = (TextView) view.findViewById(R.id.txt_attached_name);

        noteAttachClose = (ImageView) view.findViewById(R.id.img_note_attach_close);
        noteAttachClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only while the app's tracked activity exists and is not destroyed;
                // otherwise the tap does nothing.
                if (null != ThermalApp.getActivity() && !ThermalApp.getActivity().isDestroyed())
                    finish();
            }
        });
        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
        setTitle(getResources().getString(R.string.note_attached_in));

        // The launching intent must carry KEY_NOTE_ATTACHED_ID, because a missing value would make
        // the equals call below throw.
        Bundle attachData = getIntent().getExtras();
        attachedId = attachData.getString(KEY_NOTE_ATTACHED_ID);
        noteIdToBeAttached = attachData.getString(KEY_NOTE_ID_TO_BE_ATTACHED);
        noteModelId = attachData.getString(KEY_NOTE_ID);
        // "0" means the note is not attached yet, so a picture has to be chosen from the list.
        if (attachedId.equals("0"))
        {
            openAttachList();
        }
        else
        {
            showAttachedName();
        }
        setContentView(view);
    }

    /**
     * Without a current project no adapter is set, and the grid stays empty.
     */
    private void openAttachList()
    {
        if(currentProject != null){
            pictureList = refreshPlanList();
            thermalAdapter = new ThermalImageListAdapter(ThermalApp.getActivity(), pictureList);
            thermalRecylerView.setAdapter(thermalAdapter);
            thermalRecylerView.setLayoutManager(new GridLayoutManager(ThermalApp.getActivity(),2));
        }
    }

    /**
     * Collects only the current project's thermal pictures, sorted with comparator 3, and returns
     * an empty list when there is no project.
     */
    private List<PictureModel> refreshPlanList()
    {

        //Get the Thermal images
        thermoList = new ArrayList<PictureModel>();
        if(currentProject != null){

            //load thermal picture
            if(!currentProject.hasThermalList())
                ThermalApp.getProjectManager(ThermalApp.getActivity()).loadProjectPicture(currentProject,20);

            for (int i = 0; i < currentProject.getPictures().size(); i++)
            {
                if (currentProject.getPictures().get(i).isThermalPicture())
                {
                    thermoList.add(currentProject.getPictures().get(i));
                }
            }

            Map<String, Object> aMap = new HashMap<String, Object>(1);
            aMap.put("SIZE", thermoList.size());
            Collections.sort(thermoList, PictureModel.getComparator(3));

            thermoList.add(0, null);
        }
        // removeAll drops every null entry, including the one inserted at index 0, so the adapter
        // receives only picture models.
        thermoList.removeAll(Collections.singleton(null));
        return thermoList;

    }

    /**
     * Also stores the result in currentProject as a side effect; the result is null when the
     * selected id matches no project.
     */
    private ProjectModel getCurrentProject()
    {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Hides the picture list and shows the attached item's name. The id is looked up first as a
     * plan and then as a picture, and if both match, the picture's text and click handler replace
     * the plan's. If neither matches, the label keeps its layout text and gets no click handler.
     */
    private void showAttachedName()
    {
        layout_attach_notes.setVisibility(View.GONE);
        layout_no_list.setVisibility(View.VISIBLE);
        if (currentProject != null)
        {
            final PlanModel plan = currentProject.getPlanById(attachedId);
            if (plan != null)
            {
                // Flags the plan as modified before showing it.
                currentProject.getPlanById(attachedId).setModified(true);
                attachedName.setText(getResources().getString(R.string.added_to) + " " + "\"" +
                        plan.getName() + "\"");
                attachedName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // Quick sketches and regular plans both open PlanActivity with the plan
                        // id, this note's id and the note-activity flag.
                        if (!plan.isQuickSketch())
                        {
                            Intent intent = new Intent(getApplicationContext(), PlanActivity.class);
                            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                            intent.putExtra(KEY_NOTE_ID, noteModelId);
                            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY", true);
                            startActivityForResult(intent, 2000);
                        }
                        else
                        {
                            Intent intent = new Intent(getApplicationContext(), PlanActivity.class);
                            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", plan.getIdentifier());
                            intent.putExtra(KEY_NOTE_ID, noteModelId);
                            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY", true);
                            startActivityForResult(intent, 2000);
                        }
                    }
                });
            }

            final PictureModel picture = currentProject.getPictureModelById(attachedId);
            if (picture != null)
            {
                currentProject.getPictureModelById(attachedId).setModified(true);
                attachedName.setText(getResources().getString(R.string.added_to) + " " + "\"" +
                        picture.getName() + "\"");
                attachedName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // Thermal pictures open ThermalActivity and other pictures open
                        // PictureActivity; in both cases the picture id travels under the
                        // KEY_PLAN_ID key.
                        Intent intent = new Intent(getApplicationContext(),
                                picture.isThermalPicture() ? ThermalActivity.class :
                                        PictureActivity.class);
                        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", picture.getIdentifier());
                        intent.putExtra(KEY_NOTE_ID, noteModelId);
                        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
                        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY", true);
                        startActivityForResult(intent, 2000);
                    }
                });
            }
        }

    }


    /**
     * Opens the tapped thermal picture, passing the id of the note being attached (not
     * noteModelId). currentProject is non-null here because the grid is only filled when a project
     * exists.
     */
    public void onImageClick(PictureModel thermalPictureModel){
        Intent intent = new Intent(getApplicationContext(), ThermalActivity.class);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", thermalPictureModel.getIdentifier());
        intent.putExtra(KEY_NOTE_ID, noteIdToBeAttached);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY", true);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        startActivityForResult(intent, 2000);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK, the returned data must be non-null, since its extras are read straight
        // away.
        if (resultCode == RESULT_OK && (requestCode == 2000 || requestCode == 2000)) {
            Intent intent = getIntent();
            String noteToBeAttachedId = data.getStringExtra("EXTRA_KEY_NOTE_ID");
            String attachedItemId = data.getStringExtra("EXTRA_KEY_ATTACHED_ID");
            // The ids are copied into this activity's own launching intent and returned as the
            // result only when a note id came back; otherwise the activity finishes without
            // setting a result.
            if(noteToBeAttachedId != null){
                intent.putExtra("EXTRA_KEY_NOTE_ID", noteToBeAttachedId);
                intent.putExtra("EXTRA_KEY_ATTACHED_ID",attachedItemId);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
        else if(resultCode == 1){
            setResult(1,getIntent());
            finish();
        }
        else finish();
    }
}
