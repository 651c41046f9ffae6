/*
 * Shows a naming dialog for a picture, keeping the picture in its own currentPicture field and the
 * project in the inherited currentProject. On save, if no picture is set, a new PictureModel is
 * built, added to the project and opened in PictureActivity. If a picture is set, it is renamed
 * and saved through the project manager. Both paths then close the dialog. Thermal pictures are
 * edited through their thermal name and other pictures through their plain name. The picture id is
 * saved under KEY_PLAN_ID and resolved again with getPictureModelById when the view is recreated.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;

import java.util.Date;

public class PicturesDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener
{
    private Button btn_save;

    private View.OnClickListener onClickListener;

    //Clears the default picture name on the first touch of the name field.
    private boolean isEditForFirstTime = false;

    /**
     * When null, saving creates a new picture; it is set only through setCurrentPlan.
     */
    private PictureModel currentPicture;



    public boolean isEditForFirstTime()
    {
        return isEditForFirstTime;
    }

    private void setEditForFirstTime(boolean isEditForFirstTime)
    {
        this.isEditForFirstTime = isEditForFirstTime;
    }

    /**
     * isEditTxtText must not be null, because it is unboxed into the boolean flag that clears the
     * field at the first touch.
     */
    public static PicturesDialogFragment newInstance(Context mContext, Boolean isEditTxtText)
    {
        PicturesDialogFragment fragment = new PicturesDialogFragment();
        fragment.setEditForFirstTime(isEditTxtText);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_pictures_detail, container);

        currentProject = this.getCurrentProject();

        name = (TextView) view.findViewById(R.id.picture_name);
        // The read-only name label is hidden, so the name is shown and edited only in editTxtName.
        name.setVisibility(View.GONE);

        headerTitle = (TextView) view.findViewById(R.id.sketch_heading_text);

        // Thermal pictures show their thermal name, falling back to the plain name
        editTxtName = (EditText) view.findViewById(R.id.picture_edit_text);
        if(getCurrentPicture() != null && getCurrentPicture().isThermalPicture())
        {
            headerTitle.setText(R.string.thermal_name_title);
            // A null or empty thermal name falls back to the plain name. For example, a thermal
            // picture with no thermal name opens showing its plain name.
            editTxtName.setText (getCurrentPicture().getThermalName()!= null && !getCurrentPicture().getThermalName().isEmpty() ? getCurrentPicture().getThermalName() : getCurrentPicture().getName());
        }
        else
        {
            headerTitle.setText(R.string.thermal_name_title);
            // Non-thermal pictures show their existing name, or the new_picture default string
            // when there is no picture yet.
            if (getCurrentPicture() != null)
            {
                editTxtName.setText(this.getCurrentPicture().getName());
            }
            else
            {
                editTxtName.setText(getResources().getString(com.bosch.ptmt.thermal.R.string.new_picture));
            }
        }

        // Places the cursor after the prefilled text.
        editTxtName.setSelection(editTxtName.getText().length());


        dialogTitleText = (TextView) view.findViewById(R.id.dialog_title_text);

        btn_save = (Button) view.findViewById(R.id.saveButton_picture);

        btn_save.setOnClickListener(this);

        Button btn_cancel = (Button) view.findViewById(R.id.cancelButton_picture);
        btn_cancel.setOnClickListener(this);

        editTxtName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only the enabled state changes here; "  " trims to length 0 and disables save.
                if (s.toString().trim().length() > 0)
                {
                    btn_save.setEnabled(true);
                }
                else
                {
                    btn_save.setEnabled(false);
                }
            }
        });

        editTxtName.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // The flag is reset so the clearing happens only at the first touch, and returning
                // false keeps normal EditText touch handling.
                if (isEditForFirstTime)
                {
                    editTxtName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        if (savedInstanceState != null)
        {
            // Resolution goes through setCurrentPlan, and only when the id still maps to a picture
            // in the current project.
            String planId = savedInstanceState.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID");
            if (currentProject != null && planId != null)
            {
                PictureModel plan = currentProject.getPictureModelById(planId);
                if (plan != null)
                {
                    this.setCurrentPlan(currentProject, plan);
                }
            }
        }

        // remove background of Dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (currentPicture != null)
        {
            // Written under KEY_PLAN_ID, the same key that onCreateView reads on recreation.
            outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", currentPicture.getIdentifier());
        }
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.saveButton_picture:
                // A null current picture means this dialog is creating a picture; otherwise it is
                // renaming an existing one.
                if (this.getCurrentPicture() == null)
                {
                    createPictureModelDetails();
                }
                else
                {
                    updatePictureDetails();
                }
                setEditForFirstTime(false);
                // Both the create and the update paths reach closeDialog; the keyboard is then
                // closed only for a RetrieveCustomerData host.
                closeDialog();

                // close keyboard after done with details screen
                if (getActivity() instanceof RetrieveCustomerData)
                {
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                }

                break;

            case R.id.cancelButton_picture:
                closeDialog();
                break;
        }

        if (onClickListener != null)
        {
            onClickListener.onClick(v);
        }
    }



    private void updatePictureDetails()
    {
        String renameName = "";

        if(getCurrentPicture().isThermalPicture())
        {
            // The blank check uses trimmed text, but the stored value is the untrimmed text. "
            // Roof " is therefore saved with its spaces, while blank input sets the thermal name
            // to the current plain name.
            renameName = editTxtName.getText().toString().trim().length() > 0 ? editTxtName.getText().toString() : this.getCurrentPicture().getName();
            this.getCurrentPicture().setThermalName(renameName);
        }
        else
        {
            // Blank input falls back to the literal "New Picture".
            renameName = editTxtName.getText().toString().trim().length() > 0 ? editTxtName.getText().toString() : "New Picture";
            this.getCurrentPicture().setName(renameName);
        }


        // The picture and the project are both flagged as modified before savePictureProject
        // writes currentProject.
        this.getCurrentPicture().setModified(true);
        IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        this.getCurrentProject().setModified(true);

        projectManager.savePictureProject(currentProject);

    }

    private void createPictureModelDetails()
    {

        // The name follows the same blank rule as a rename: untrimmed text if any non-space
        // character exists, else "New Picture". The creation time is the current moment.
        String newTag = editTxtName.getText().toString().trim().length() > 0 ? editTxtName.getText().toString() : "New Picture";

        PictureModel plan = PictureModel.newInstance(newTag, new Date(), false);


        // The picture records its project's identifier and is added to that project before
        // PictureActivity is opened with both ids.
        plan.setProjectIdentifier(this.getCurrentProject().getIdentifier());

        this.getCurrentProject().addPictureModel(plan);

        goToPictureActivity(this.getCurrentProject().getIdentifier(), plan.getIdentifier());

    }

    private void goToPictureActivity(String projectId, String pictureId)
    {
        Intent intent = new Intent(getActivity(), PictureActivity.class);
        // The picture id travels under KEY_PLAN_ID, and two separate extras both mark the picture
        // as newly created.
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", projectId);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", pictureId);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", true);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.activity.KEY_PICTURE_CREATED",true);
        startActivity(intent);
    }


    /**
     * Sets the current picture for this dialog
     *
     * @param plan the picture model
     */
    public void setCurrentPlan(ProjectModel project, PictureModel plan)
    {
        // Only the picture is stored; currentProject comes from getCurrentProject in onCreateView.
        this.setCurrentPicture(plan);
    }

    private PictureModel getCurrentPicture()
    {
        return currentPicture;
    }

    private void setCurrentPicture(PictureModel plan)
    {
        this.currentPicture = plan;
    }

}
