/*
 * Dialog that asks for a project name, creates a project with it, makes it the selected project
 * and opens the customer-data activity. onCreateView prefills the field from the current picture
 * or from a default project name. It also wires a text watcher that disables saving for blank
 * input. In first-edit mode, the first touch clears the prefilled text. Save trims the name,
 * creates and saves the project, stores its ID as selected, hands it to MainActivity and
 * dismisses.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.Dialog;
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
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;

/**
 * Provides functionality for create new project dialog fragment.
 */

public class CreateProjectDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {
    private ProjectModel selectedItem;
    private View.OnClickListener onClickListener;
    private Button btn_save;
    private Context context;
    /**
     * When true, the first touch on the name field wipes the prefilled text; the touch listener
     * resets it after one use.
     */
    private boolean isEditForFirstTime = false;

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    private void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    /**
     * The context argument is not stored; only the first-edit flag is applied to the new instance.
     */
    public static CreateProjectDialogFragment newInstance(Context context, Boolean isEditForFirstTime) {
        CreateProjectDialogFragment frag = new CreateProjectDialogFragment();
        frag.setEditForFirstTime(isEditForFirstTime);
        return frag;
    }

    private ProjectModel project;
    private PictureModel currentPicture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_dialog_create_project, container);
        // Loads the selected project before the view is filled so the base-class field is set.
        currentProject = getCurrentProject();
        name = (TextView) rootView.findViewById(R.id.txt_project_name);
        headerTitle = (TextView) rootView.findViewById(R.id.change_project_name_heading);
        editTxtName = (EditText) rootView.findViewById(R.id.project_edit_text);
        // For a thermal picture, the thermal name wins when it is non-null and non-empty; for
        // example, a thermal name "" with picture name "IMG1" gives "IMG1".
        if((getCurrentPicture()!=null) && (getCurrentPicture().isThermalPicture())) {
            headerTitle.setText(R.string.add_new_project);
            editTxtName.setText ((getCurrentPicture().getThermalName() != null) && (!getCurrentPicture().getThermalName().isEmpty()) ? getCurrentPicture().getThermalName() : getCurrentPicture().getName());
        }
        else {
            headerTitle.setText(R.string.add_new_project);
            editTxtName.setText(getCurrentPicture() == null ? getResources().getString(R.string.new_project_name) : getCurrentPicture().getName());
        }
        // Puts the cursor after the prefilled text.
        editTxtName.setSelection(editTxtName.getText().length());
        dialogTitleText = (TextView) rootView.findViewById(R.id.dialog_title_text);
        btn_save = (Button) rootView.findViewById(R.id.button_renameProject);
        btn_save.setOnClickListener(this);
        Button btn_cancel = (Button) rootView.findViewById(R.id.button_cancel);
        btn_cancel.setOnClickListener(this);

        editTxtName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Whitespace-only text counts as empty: "  " trims to length 0, so the save button is
            // disabled and greyed.
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().trim().length() > 0) {
                    btn_save.setEnabled(true);
                    btn_save.setBackgroundColor(getResources().getColor(R.color.grid_item_text_color));
                }
                else {
                    btn_save.setEnabled(false);
                    btn_save.setBackgroundColor(Color.GRAY);
                }
            }
        });
        editTxtName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clear the default name on the first touch
                if (isEditForFirstTime()) {
                    editTxtName.setText("");
                    setEditForFirstTime(false);
                }

                // Returns false so the edit text still handles the touch itself, keeping focus and
                // cursor behaviour.
                return false;
            }

        });
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }

    /**
     * Saves the picture's identifier into the state bundle; nothing is written when no picture is
     * set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (currentPicture != null) {
            outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", currentPicture.getIdentifier());
        }
    }

    /**
     * Casts the host to MainActivity, so this only works while attached to that activity.
     */
    private void setCurrentProject(final ProjectModel project) {
        setSelectedItem(project);
        currentProject = project;
        ThermalApp.saveSelectedProjID(currentProject.getIdentifier());
        ((MainActivity) getActivity()).setCurrentProject(project);
    }

    public void setSelectedItem(ProjectModel project) {
        this.selectedItem = project;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                closeDialog();
                break;
            case R.id.button_renameProject:
                final IProjectManager projectManager = ThermalApp.getProjectManager(ThermalApp.getActivity());
                String projectName = editTxtName.getText().toString();
                String trimmedName = projectName.trim();
                // The trimmed name is used for creation and is set again explicitly on the
                // returned project before it is saved.
                ProjectModel project = projectManager.createProjectWithName(trimmedName);
                project.setName(trimmedName);
                project.setModified(true);
                projectManager.saveProject(project);
                // Stores the new project's ID as selected; setCurrentProject below stores it again
                // and also passes the project to MainActivity.
                ThermalApp.saveSelectedProjID(project.getIdentifier());
                projectManager.saveProject(project);
                setCurrentProject(project);
                // The customer-data activity is started before the dialog is dismissed, while
                // getView() still returns the view.
                Intent intent = new Intent(getView().getContext(), RetrieveCustomerData.class);
                getView().getContext().startActivity(intent);
                closeDialog();
                if (context instanceof RetrieveCustomerData) {
                    ((RetrieveCustomerData) getActivity()).closeSoftKeyboard();
                }

                break;
        }
        // Runs for both buttons after their own handling, whenever a listener is set.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Overloads rather than overrides the base setCurrentPlan: only the picture is kept, so the
     * base fields project and currentPlan stay unchanged.
     */
    public void setCurrentPlan(final ProjectModel project, final PictureModel picture) {
        setCurrentPicture(picture);
    }

    private PictureModel getCurrentPicture() {
        return currentPicture;
    }

    private void setCurrentPicture(final PictureModel currentPicture) {
        this.currentPicture = currentPicture;
    }

}
