/*
 * Shows the project data passed in the argument Bundle (name, address, contact, date and image)
 * next to a plan's name, and lets the user rename the plan in place. onCreateView builds the views
 * once from the arguments. setCurrentPlan, which onResume calls again, stores the project and plan
 * and runs restoreDetails, which refreshes the date and buttons through setDetailsEditMode. Clicks
 * on the edit and save buttons toggle edit mode, and saving writes the name through storeDetails
 * to the project manager. The mode, planNameText and isOrientationChange fields carry state into a
 * recreated view.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.activity.PlanActivity;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plan details fragment.
 */
public class PlanDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

	/**
	 * When true, the first touch on the name field clears its text and resets this flag. Saving
	 * also resets it.
	 */
	private boolean isEditForFirstTime = false;
    /**
     * External listener that is told about every click after this fragment has handled it.
     */
    private View.OnClickListener onClickListener;
    /**
     * Set only by setDetailsEditMode and read by getDetailsMode.
     */
    private boolean isEditMode;
    private Button btnEdit;
    private Button btnSave;
    private PlanModel currentPlan;
    /**
     * Written by setDetailsEditMode and setDetailsMode. restoreDetails reads it to decide whether
     * to reopen the editor, so calling setDetailsMode(true) before onResume brings the view back
     * in edit mode.
     */
    private boolean mode;
    private Button btnRetakePhoto;
    private EditText editPlanName;
    private TextView planName;
    private TextView planDataHeading;
    private TextView planLastChangedDate;
    /**
     * Kept so that onCreateView can refill the name field from planNameText instead of the plan's
     * stored name when isOrientationChange is true.
     */
    private String planNameText;
    private boolean isOrientationChange = false;
    private ProjectModel project;

    public static PlanDetailsFragment newInstance() {
        return new PlanDetailsFragment();
    }

    /**
     * Writes the given text into the name field and remembers it, together with the flag, for the
     * next onCreateView.
     */
    public void setEditPlanName(String getName, boolean isOrien) {
        setEditText(R.id.plan_name_edit_text, getName);
        planNameText = getName;
        isOrientationChange = isOrien;
    }

    private void setPlanDataHeading(String str) {
        planDataHeading.setText(str);
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    private void setHintName(String hintName) {
        editPlanName.setHint(hintName);
    }

    private void setPlanName(String name) {
        planName.setText(name);
    }

    /**
     * restoreDetails refreshes the date and button states but does not rewrite the name field.
     * Edit mode is then forced off, which also sets mode to false.
     */
    public void cancel() {
        restoreDetails(currentPlan);
        setDetailsEditMode(false);
    }

    @Override
    public void onClick(View view) {
        // The retake or convert button has no branch here and reaches only the external listener.
        int id = view.getId();
        if (id == R.id.btn_edit) {
            onEdit();
        } else if (id == R.id.btn_save) {
            // The host activity is cast to PlanActivity, so this fragment only works inside that
            // activity.
            onSave();
            ((PlanActivity) getActivity()).hideSoftKeyboard();
        }
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The font is loaded from assets on every view creation and applied to each text view
        // below.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        // The arguments must be present, because every lookup below dereferences them.
        final Bundle args = getArguments();

        // GENERAL SETTINGS
        View view = inflater.inflate(R.layout.fragment_plan_detail, container, false);
        LinearLayout linearLayoutPlan = (LinearLayout) view.findViewById(R.id.linearLayoutPlanNameEditText);
        TextView namePlanProject = (TextView) view.findViewById(R.id.plan_project_name);
        namePlanProject.setText(args.getString("project_name"));
        namePlanProject.setTypeface(font);
        planDataHeading = (TextView) view.findViewById(R.id.plan_data_heading);
        TextView streetPlanProject = (TextView) view.findViewById(R.id.plan_project_street);
        TextView streetNumPlanProject = (TextView) view.findViewById(R.id.plan_project_street_num);
        TextView projectHeading = (TextView) view.findViewById(R.id.project_data_heading);

        // GENERATE ADDRESS
        if (args.getString("street_num") != null
                && !args.getString("street_num").isEmpty()
                && args.getString("street") != null
                && !args.getString("street").isEmpty()) {
            // The street gets a trailing space so it stays apart from the number. For example,
            // street "Main" and number "5" show as "Main " and "5", while only "5" shows as "" and
            // "5".
            streetPlanProject.setText(args.getString("street") + " ");
            streetPlanProject.setTypeface(font);
            streetNumPlanProject.setText(args.getString("street_num"));
            streetNumPlanProject.setTypeface(font);
        } else if (args.getString("street_num") != null
                && !args.getString("street_num").isEmpty()) {
            streetPlanProject.setText("");
            streetNumPlanProject.setText(args.getString("street_num"));
            streetNumPlanProject.setTypeface(font);
        } else if (args.getString("street") != null
                && !args.getString("street").isEmpty()) {
            streetPlanProject.setText(args.getString("street"));
            streetPlanProject.setTypeface(font);
            streetNumPlanProject.setText("");
        } else {
            streetPlanProject.setText("");
            streetNumPlanProject.setText("");

        }
        TextView zipProject = (TextView) view.findViewById(R.id.plan_project_zip);
        TextView cityPlanProject = (TextView) view.findViewById(R.id.plan_project_city);

        if (args.getString("city") != null && !args.getString("city").isEmpty()
                && args.getString("zip_code") != null
                && !args.getString("zip_code").isEmpty()) {
            // The zip code comes first, with a trailing space. For example, "12345" and
            // "Springfield" show as "12345 " and "Springfield". If only one of the two is set, the
            // other view is emptied.
            zipProject.setText(args.getString("zip_code") + " ");
            zipProject.setTypeface(font);
            cityPlanProject.setText(args.getString("city"));
            cityPlanProject.setTypeface(font);
        } else if (args.getString("city") != null && !args.getString("city").isEmpty()) {
            zipProject.setText("");
            cityPlanProject.setText(args.getString("city"));
            cityPlanProject.setTypeface(font);
        } else if (args.getString("zip_code") != null
                && !args.getString("zip_code").isEmpty()) {
            zipProject.setText(args.getString("zip_code"));
            zipProject.setTypeface(font);
            cityPlanProject.setText("");
        } else {
            zipProject.setText("");
            cityPlanProject.setText("");
        }

        TextView countryPlanProject = (TextView) view.findViewById(R.id.plan_project_country);
        countryPlanProject.setText(args.getString("country"));
        countryPlanProject.setTypeface(font);

        TextView contactPersonProject = (TextView) view.findViewById(R.id.plan_project_contact_person);
        contactPersonProject.setText(args.getString("customer_name"));
        contactPersonProject.setTypeface(font);

        TextView phoneNumberProject = (TextView) view.findViewById(R.id.plan_project_contact_phone);
        phoneNumberProject.setText(args.getString("phone"));
        phoneNumberProject.setTypeface(font);

        TextView emailProject = (TextView) view.findViewById(R.id.plan_project_contact_email);
        emailProject.setText(args.getString("email"));
        emailProject.setTypeface(font);

        planName = (TextView) view.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.plan_name));
        planName.setTypeface(font);
        projectHeading.setTypeface(font);

        TextView lastChanged = (TextView) view.findViewById(R.id.plan_last_changed);
        // The colon is removed from the shared label text for this layout.
        lastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":", ""));
        lastChanged.setTypeface(font);

        planLastChangedDate = (TextView) view.findViewById(R.id.plan_last_changed_date);
        // This is the initial date from the arguments. restoreDetails later replaces it with the
        // plan's own date, formatted by JsonUtils.
        planLastChangedDate.setText(args.getString("modified_date"));
        planLastChangedDate.setTypeface(font);

        String projectId = args.getString("project_identifier");

        // IMAGE
        ImageView projectImage = (ImageView) view.findViewById(R.id.img_project_picture_plan);
        ImageView cameraImage = (ImageView) view.findViewById(R.id.img_camera_plan);
        if (args.getString("project_image") != null) {
            // The image is decoded down toward the view's layout size. If the result is null, the
            // view keeps its layout default.
            Bitmap bmp = decodeFile(args.getString("project_image"),
                    projectImage.getLayoutParams().width, projectImage.getLayoutParams().height);
            if (bmp != null) {
                projectImage.setImageBitmap(bmp);
                cameraImage.setVisibility(View.GONE);
            }
        } else {
            projectImage.setImageResource(R.color.custom_white_background);
            cameraImage.setVisibility(View.VISIBLE);
            cameraImage.setImageResource(R.drawable.ic_card_camera);
        }
        cameraImage.setVisibility(View.GONE);

        // SPECIFIC SETTINGS
        btnRetakePhoto = (Button) view.findViewById(R.id.btn_retake_photo);
        btnRetakePhoto.setOnClickListener(this);
        btnRetakePhoto.setVisibility(View.GONE);

        btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        editPlanName = (EditText) view.findViewById(R.id.plan_name_edit_text);

        // The plan's stored name is used unless the view is being rebuilt with a remembered name
        // from setEditPlanName.
        if (currentPlan != null && !isOrientationChange) {
            editPlanName.setText(currentPlan.getName());
        } else {
            editPlanName.setText(planNameText);
        }
        // The cursor is placed at the end of the name.
        editPlanName.setSelection(editPlanName.getText().length());
        editPlanName.setTypeface(font);
        editPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save is enabled only for a name that is non-empty after trimming, so "  "
                // disables it.
                if (editable.toString().trim().length() > 0) {
                    btnSave.setEnabled(true);
                } else {
                    btnSave.setEnabled(false);
                }
            }
        });
        editPlanName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isEditForFirstTime) {
                    editPlanName.setText("");
                    setEditForFirstTime(false);
                }
                // Returning false lets the normal focus and cursor handling of the EditText run
                // after the clear.
                return false;
            }
        });

        // In this branch project must already be set, because it is dereferenced without a check.
        // The convert button is enabled only once the sketch has walls.
        if (currentPlan != null && currentPlan.isQuickSketch()) {
            if (project.isCheckboxDetailedPlan()) {
                btnRetakePhoto.setText(R.string.convert_to_plan);
                btnRetakePhoto.setVisibility(View.VISIBLE);
                btnRetakePhoto.setEnabled(currentPlan.hasWalls());
            }

            // This overwrites any name set above with the default sketch name, and clears the
            // remembered flag.
            setEditPlanName(getResources().getString(R.string.new_sketch), false);
            setPlanDataHeading(getResources().getString(R.string.quick_sketch_data));
            setPlanName(getResources().getString(R.string.quick_sektch_name));
            setHintName(getResources().getString(R.string.quick_sektch_name));
        } else if (currentPlan != null && currentPlan.isPicture()) {
            // Pictures get their own labels but no hint. The retake button stays hidden from the
            // earlier setting.
            setEditPlanName(getResources().getString(R.string.new_picture), false);
            setPlanDataHeading(getResources().getString(R.string.picture_data));
            setPlanName(getResources().getString(R.string.picture_name));
        } else {
            btnRetakePhoto.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The file is decoded in two passes. The first reads only the bounds. The loop then doubles a
     * power-of-two sample size while both halved sides stay at or above the target. Example: a
     * 4000x3000 file with a 500x400 target halves to 2000x1500 (scale 2), then to 1000x750 (scale
     * 4). At the next step 375 is less than 400, so it stops, and the second pass decodes at scale
     * 4, about 1000x750.
     */
    private Bitmap decodeFile(String imgPath, int THUMBNAIL_SIZE_WIDTH, int THUMNAIL_SIZE_HEIGHT) {
        try {
            File f = new File(imgPath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < THUMBNAIL_SIZE_WIDTH || height_tmp / 2 < THUMNAIL_SIZE_HEIGHT) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
            return bitmap;

        } catch (FileNotFoundException e) {
            Log.e(AbstractBaseFragment.class.getSimpleName(), "FileNotFoundException ", e);
        } catch (IOException e) {
            Log.e(AbstractBaseFragment.class.getSimpleName(), "IOException ", e);
        }
        return null;
    }

    public void onEdit() {
        // Edit mode is never entered without a plan.
        if (currentPlan != null) {
            setDetailsEditMode(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored project and plan are reapplied here because any setCurrentPlan call made
        // before the view existed had no effect on the views.
        setCurrentPlan(project, currentPlan);
    }

    /**
     * This may be called before onCreateView. In that case restoreDetails does nothing, because
     * btnEdit is still null.
     */
    public void setCurrentPlan(ProjectModel project, PlanModel plan) {
        this.project = project;
        currentPlan = plan;
        restoreDetails(plan);
    }

    /**
     * The edit and save buttons swap visibility. The views must already exist, because btnEdit,
     * btnSave and editPlanName are used without checks, and the keyboard is hidden through
     * PlanActivity when leaving edit mode.
     */
    private void setDetailsEditMode(boolean editMode) {
        isEditMode = editMode;
        btnEdit.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);

        if (!editMode) {
            ((PlanActivity) getActivity()).hideSoftKeyboard();
        }
        setEditTextEnabled(R.id.plan_name_edit_text, editMode);
        editPlanName.setSelection(editPlanName.getText().length());
        // Save is enabled from the current field text, trimmed, in both modes.
        btnSave.setEnabled(!editPlanName.getText().toString().trim().isEmpty());

        mode = editMode;
        if (editMode) {
            editPlanName.requestFocus();
            editPlanName.setBackgroundResource(R.drawable.shape);
        } else {
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }

    /**
     * This reflects only setDetailsEditMode. setDetailsMode changes mode, not this value.
     */
    public boolean getDetailsMode() {
        return isEditMode;
    }

    public void setDetailsMode(boolean isEdit) {
        mode = isEdit;
    }

    private void restoreDetails(PlanModel plan) {
        // Nothing is done until the views exist and a plan is given.
        if (btnEdit != null && plan != null) {
            String modifiedDate = JsonUtils.formatPlanDate(plan.getModifiedDate());
            planLastChangedDate.setText(modifiedDate);
            btnEdit.setEnabled(plan != null);
            btnSave.setEnabled(!plan.getName().trim().isEmpty());
            // Pass through edit mode once so the views end up in the non-edit state
            if (!mode) {
                setDetailsEditMode(true);
                setDetailsEditMode(false);
            } else {
                // The name field is focused again, and the window is set to pan rather than resize
                // so the focused field stays visible above the soft keyboard.
                setDetailsEditMode(true);
                if (editPlanName.requestFocus()) {
                    if (getActivity() != null) {
                        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    private void onSave() {
        // The name is stored first, then the editor closes, and first-touch clearing is switched
        // off.
        if (currentPlan != null) {
            storeDetails(currentPlan);
            setDetailsEditMode(false);
			setEditForFirstTime(false);
		}
	}

    public void enableConvertButton() {
        // project and currentPlan must be set here. Before the view exists, the button is null and
        // nothing changes.
        if (project.isCheckboxDetailedPlan()) {
            if (btnRetakePhoto != null) {
                btnRetakePhoto.setVisibility(View.VISIBLE);
                btnRetakePhoto.setEnabled(currentPlan.hasWalls());
            }
        }
    }

    /**
     * The returned name is trimmed, while storeDetails saves the untrimmed text.
     */
    public String getPlanName() {
        return editPlanName.getText().toString().trim();
    }

    private void storeDetails(PlanModel plan) {
        // Only the empty check is made here, because the save button already stays disabled for
        // names that are blank after trimming. The plan is marked modified and saved together with
        // its project.
        if (!editPlanName.getText().toString().isEmpty()) {
			plan.setName(editPlanName.getText().toString());
            plan.setModified(true);
            ThermalApp.getProjectManager(getActivity()).savePlan(project, plan);
        }
    }

    public void setIsQuickSketch(boolean isQuickSketch) {
		
	}
}
