/*
 * Shows a project's customer and address details, taken from the fragment's argument Bundle, next
 * to the editable name of one picture, and switches that name between viewing and editing.
 * onCreateView fills the text views, decodes a scaled project image and wires the buttons and name
 * field. onResume hands the stored project and picture to setCurrentPlan, and restoreDetails then
 * refreshes the date and button states. Edit, Save and cancel move through setDetailsEditMode,
 * which needs the views from onCreateView, and Save writes the name back through the project
 * manager. The mode flags and pictureNameText carry state between these calls and across view
 * recreation.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PictureDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

    private Button btnSave;

    private Button btnEdit;

    /**
     * Stays null until setCurrentPlan runs; while it is null, onEdit, onSave and the name filling
     * in onCreateView do nothing.
     */
    private PictureModel currentPicture;

    private ProjectModel project;
    private EditText editPlanName;
    /**
     * Read by restoreDetails, so a resume puts the view back into whichever mode was active
     * before.
     */
    private boolean isEditMode;

    private TextView planName;
    private TextView planLastChangedDate;

    private TextView planDataHeading;

    /**
     * While true, the first touch or click on the name field clears its text. Both of those paths
     * reset it, and so does saving.
     */
    private boolean isEditForFirstTime = false;

    /**
     * External listener to take callbacks on click events.
     */
    private View.OnClickListener onClickListener;
    /**
     * Only stored and returned by its accessors in this class.
     */
    private boolean isPictureCreated;
    /**
     * Text that onCreateView puts in the name field instead of the picture's name when
     * isOrientationChange is set; clearing the field on first edit also clears it.
     */
    private String pictureNameText;
    private boolean isOrientationChange=false;


    /**
     * Creates a new instance
     */
    public static PictureDetailsFragment newInstance() {
        return new PictureDetailsFragment();
    }



    public boolean getDetailsMode() {
        return isEditMode;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    public boolean isEditForFirstTime() {
        return this.isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean isEditFirstTime) {
        this.isEditForFirstTime = isEditFirstTime;
    }

    public void setIsPictureCreated(boolean isPictureCreated) {
        this.isPictureCreated=isPictureCreated;
    }

    public boolean isPictureCreated() {
        return this.isPictureCreated;
    }

    /**
     * Records the name and the flag, so that the next onCreateView fills the field from
     * pictureNameText rather than from the picture.
     */
    public void setEditPlanName(String name,boolean isOrientationChange) {
        setEditText(R.id.plan_name_edit_text, name);
        this.pictureNameText=name;
        this.isOrientationChange=isOrientationChange;
    }

    private void setPlanDataHeading(String planDataHeading) {
        this.planDataHeading.setText(planDataHeading);
    }

    private void setPlanName(String planName) {
        this.planName.setText(planName);
    }

    // restores the shown details and leaves edit mode
    public void cancel() {
        // setDetailsEditMode uses the activity for the keyboard and colors, so the whole cancel is
        // skipped when the fragment is detached.
        if(getActivity()!=null) {
            if(currentPicture!=null) {
                // Thermal pictures show their thermal name when it is non-empty and fall back to
                // the general name otherwise, the same rule onCreateView uses.
                editPlanName.setText(currentPicture.isThermalPicture() && currentPicture.getThermalName() != null && !currentPicture.getThermalName().isEmpty() ? currentPicture.getThermalName() : currentPicture.getName());
            }
            setEditMode(false);
            restoreDetails(currentPicture);
            setDetailsEditMode(false);
        }
    }

    // handles edit, save and clicks on the picture name field
    @Override
    public void onClick(View v) {
        // After the internal handling, every click, including ids with no case here, is also
        // forwarded to the external listener if one is set.
        switch (v.getId()) {
            case R.id.btn_edit:
                onEdit();
                break;

            case R.id.plan_name_edit_text:
                if(isEditForFirstTime()){
                    editPlanName.setText("");
                    pictureNameText="";
                    setEditForFirstTime(false);
                }
                break;

            // Hiding the keyboard casts the host to PictureActivity, so this fragment only works
            // inside that activity.
            case R.id.btn_save:
                onSave();
                setEditForFirstTime(false);
                ((PictureActivity)getActivity()).hideSoftKeyboard();
                break;
        }

        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The font is loaded from assets on every view creation. getArguments must not be null,
        // because bun is dereferenced without a check.
        Typeface myFont = Typeface.createFromAsset(getActivity().getAssets(),"fonts/boschsans_medium.ttf");
        Bundle bun = getArguments();
        View view = inflater.inflate(R.layout.fragment_plan_detail, container, false);

        LinearLayout layoutPlanName = (LinearLayout) view.findViewById(R.id.linearLayoutPlanNameEditText);
        //project TextView
        TextView txtViewPlanProject = (TextView) view.findViewById(R.id.plan_project_name);
        txtViewPlanProject.setText(bun.getString("project_name"));
        txtViewPlanProject.setTypeface(myFont);

        planDataHeading = (TextView) view.findViewById(R.id.plan_data_heading);

         //customer adress Text view
        TextView txtPlanStreet = (TextView) view.findViewById(R.id.plan_project_street);
        TextView txtPlanStreetNumber = (TextView) view.findViewById(R.id.plan_project_street_num);

        //Project Data heading textview
        TextView txtProjectDataheading = (TextView) view.findViewById(R.id.project_data_heading);
        txtProjectDataheading.setTypeface(myFont);

        // Four cases: both parts give street "Main" with a trailing space ("Main ") and number
        // "5", so they read as "Main 5"; with only one part the other view is blanked. Appending
        // "" only turns the value into a string.
        if(bun.getString("street_num")!=null && !bun.getString("street_num").isEmpty() && bun.getString("street")!=null &&!bun.getString("street").isEmpty()) {
            txtPlanStreet.setText(bun.getString("street") + " ");
            txtPlanStreet.setTypeface(myFont);
            txtPlanStreetNumber.setText(bun.getString("street_num")+"");
            txtPlanStreetNumber.setTypeface(myFont);
        }else if(bun.getString("street_num")!=null && !bun.getString("street_num").isEmpty()){
            txtPlanStreet.setText("");
            txtPlanStreetNumber.setText(bun.getString("street_num")+"");
            txtPlanStreetNumber.setTypeface(myFont);
        }else if(bun.getString("street")!=null&&!bun.getString("street").isEmpty()){
            txtPlanStreet.setText(bun.getString("street") + "");
            txtPlanStreet.setTypeface(myFont);
            txtPlanStreetNumber.setText("");
        }else{
            txtPlanStreet.setText("");
            txtPlanStreetNumber.setText("");
        }

        //zip code and city Text view
        TextView txtPlanProjectzip = (TextView) view.findViewById(R.id.plan_project_zip);
        TextView txtPlanProjectCity = (TextView) view.findViewById(R.id.plan_project_city);

        // Same four-way choice for zip and city, with the zip getting a trailing space so it reads
        // ahead of the city.
        if(bun.getString("city")!=null &&!bun.getString("city").isEmpty() && bun.getString("zip_code")!=null&&!bun.getString("zip_code").isEmpty()) {
            txtPlanProjectzip.setText(bun.getString("zip_code") + " ");
            txtPlanProjectzip.setTypeface(myFont);
            txtPlanProjectCity.setText(bun.getString("city")+"");
            txtPlanProjectCity.setTypeface(myFont);
        }else if(bun.getString("city")!=null && !bun.getString("city").isEmpty()){
            txtPlanProjectzip.setText("");
            txtPlanProjectCity.setText(bun.getString("city")+"");
            txtPlanProjectCity.setTypeface(myFont);
        }else if(bun.getString("zip_code")!=null &&!bun.getString("zip_code").isEmpty()){
            txtPlanProjectzip.setText(bun.getString("zip_code")+"");
            txtPlanProjectzip.setTypeface(myFont);
            txtPlanProjectCity.setText("");
        }else{
            txtPlanProjectzip.setText("");
            txtPlanProjectCity.setText("");
        }

        //Country TextView
        TextView txtPlanProjectCountry = (TextView) view.findViewById(R.id.plan_project_country);
        txtPlanProjectCountry.setText(bun.getString("country"));
        txtPlanProjectCountry.setTypeface(myFont);

        //contact person TextView
        TextView txtPlanProjectContactPerson = (TextView) view.findViewById(R.id.plan_project_contact_person);
        txtPlanProjectContactPerson.setText(bun.getString("customer_name"));
        txtPlanProjectContactPerson.setTypeface(myFont);

        //Contact Phone Textview
        TextView txtPlanProjectContactPhone = (TextView) view.findViewById(R.id.plan_project_contact_phone);
        txtPlanProjectContactPhone.setText(bun.getString("phone"));
        txtPlanProjectContactPhone.setTypeface(myFont);

        //Contact Email TextView
        TextView txtPlanProjectContactEmail = (TextView) view.findViewById(R.id.plan_project_contact_email);
        txtPlanProjectContactEmail.setText(bun.getString("email"));
        txtPlanProjectContactEmail.setTypeface(myFont);

        //Plan Name TextView
        planName = (TextView) view.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.plan_name));
        planName.setTypeface(myFont);

        //Last Change TextView
        TextView txtPlanLastChange = (TextView) view.findViewById(R.id.plan_last_changed);
        // Strips every colon from the label, so "Last changed:" is shown as "Last changed".
        txtPlanLastChange.setText(getResources().getString(R.string.last_changed).replaceAll(":",""));
        txtPlanLastChange.setTypeface(myFont);

        //Last Changed dated Textview
        planLastChangedDate = (TextView) view.findViewById(R.id.plan_last_changed_date);
        planLastChangedDate.setText(bun.getString("modified_date"));
        planLastChangedDate.setTypeface(myFont);

        //project Identifier
        String projectIdentifier = bun.getString("project_identifier");

        //project Image Image view
        ImageView imgViewPlanProjectImage = (ImageView) view.findViewById(R.id.img_project_picture_plan);

        ImageView imgViewCamera = (ImageView) view.findViewById(R.id.img_camera_plan);
        // The image is decoded to roughly the size of the image view's layout params. If decoding
        // returns null, the image view is left as inflated.
        if (bun.getString("project_image") != null) {
            Bitmap bitmap = decodeFile(bun.getString("project_image"), imgViewPlanProjectImage.getLayoutParams().width, imgViewPlanProjectImage.getLayoutParams().height);
            if (bitmap != null) {
                imgViewPlanProjectImage.setImageBitmap(bitmap);
                imgViewCamera.setVisibility(View.GONE);
            }
        } else {
            imgViewPlanProjectImage.setImageResource(R.color.custom_white_background);
            imgViewCamera.setVisibility(View.VISIBLE);
            imgViewCamera.setImageResource(R.drawable.ic_card_camera);
        }


        // Runs after both branches above, so the camera icon ends up hidden whatever the project
        // image was.
        imgViewCamera.setVisibility(View.GONE);

        Button btnRetakePhoto = (Button) view.findViewById(R.id.btn_retake_photo);
        btnRetakePhoto.setOnClickListener(this);
        // Hidden, yet still registered. onClick has no case for it, so a click would only reach
        // the external listener.
        btnRetakePhoto.setVisibility(View.GONE);

        // Buttons
        btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        // Edit Texts
        editPlanName = (EditText) view.findViewById(R.id.plan_name_edit_text);

        // Outside an orientation change the field shows the picture's name, using the same
        // thermal-name rule as cancel; otherwise it shows the saved pictureNameText.
        if(currentPicture!=null && !isOrientationChange) {
            if (currentPicture.isThermalPicture()) {
                if (currentPicture.getThermalName() != null && !currentPicture.getThermalName().isEmpty()) {
                    editPlanName.setText(currentPicture.getThermalName());
                } else {
                    editPlanName.setText(currentPicture.getName());
                }
            } else {
                editPlanName.setText(currentPicture.getName());
            }
        }else{
            editPlanName.setText(pictureNameText);
        }
        // Puts the cursor after the last character of the prefilled name.
        editPlanName.setSelection(editPlanName.getText().length());

        editPlanName.setTypeface(myFont);
        editPlanName.setHint(getResources().getString(R.string.picture_name));
        editPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Save is enabled only when the trimmed text is non-empty; for example "   " disables
            // it.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0)
                    btnSave.setEnabled(true);
                else
                    btnSave.setEnabled(false);
            }
        });
        // Returning false leaves the touch to the EditText's own handling, so focus and cursor
        // still behave normally after the clearing.
        editPlanName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isEditForFirstTime()) {
                    editPlanName.setText("");
                    pictureNameText="";
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

       // When a picture is set, the headings switch to picture labels, and setEditPlanName stores
       // the new-picture string in pictureNameText and clears isOrientationChange after the field
       // has already been filled above.
       if(currentPicture!=null){
            btnRetakePhoto.setVisibility(View.GONE);
            setEditPlanName(getResources().getString(R.string.new_picture),false);
            setPlanDataHeading(getResources().getString(R.string.picture_data));
            setPlanName(getResources().getString(R.string.picture_name));
        }
       return view;

    }

    /**
     * Decodes in two passes. The first reads only the bounds; the second decodes with a
     * power-of-two inSampleSize that is doubled while half the size still covers both targets.
     * Example: 4000x3000 with target 500x400 gives 2000x1500 (scale 2), then 1000x750 (scale 4),
     * then stops because 375 < 400, so scale 4 is used.
     */
    private Bitmap decodeFile(String picture, int width, int height) {
        try {
            File f = new File(picture);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(in, null, o);
            } finally {
                closeStream(in);
            }

            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < width || height_tmp / 2 < height) {
                    break;
                }
                // halve the size while it still covers the requested bounds
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(in, null, o2);
            } finally {
                closeStream(in);
            }
        } catch (FileNotFoundException e) {
            // Only a missing file is caught; that case is logged and null is returned.
            Log.e("AbstractBaseFragment", "FileNotFoundException ", e);
        }
        return null;
    }

    /**
     * Logs a failed close instead of throwing, so the finally blocks in decodeFile cannot replace
     * their result with an IOException.
     */
    private static void closeStream(FileInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            Log.e("AbstractBaseFragment", "IOException ", e);
        }
    }

    /**
     * Switch from viewing mode to editing mode
     */
    public void onEdit() {
        // Ignored until a picture has been set.
        if (currentPicture != null) {
            setDetailsEditMode(true);
            setEditMode(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored project and picture once the views exist, so restoreDetails can
        // update the date and button state.
        setCurrentPlan(project, currentPicture);
    }

    /**
     * Update the current plan
     */
    public void setCurrentPlan(ProjectModel project, PictureModel picture) {
        this.project = project;
        this.currentPicture = picture;
        restoreDetails(picture);
    }

    /**
     * Switch edit mode
     */
    public void setDetailsEditMode(boolean isOn) {
        // INVISIBLE rather than GONE keeps both buttons' space in the layout while they swap.
        btnEdit.setVisibility(isOn ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
        if(!isOn){
            ((PictureActivity)getActivity()).hideSoftKeyboard();
        }
        // setEditTextEnabled comes from the base fragment and is given the name field's id
        // together with the on or off state.
        setEditTextEnabled(R.id.plan_name_edit_text, isOn);
        editPlanName.setSelection(editPlanName.getText().length());

        // Uses the same trimmed-text rule as the TextWatcher, so the Save state is right as soon
        // as the mode changes.
        btnSave.setEnabled(!editPlanName.getText().toString().trim().isEmpty());

        if(isOn){
            editPlanName.requestFocus();
            // In edit mode the field gets the shape drawable as its background; leaving edit mode
            // sets a plain white background instead.
            editPlanName.setBackgroundResource(R.drawable.shape);
        }else{
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
        }
    }


    /**
     * Set listener to take call backs for click events
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Save the current plan
     */
    private void onSave() {
        // Without a picture, Save neither stores anything nor leaves edit mode.
        if (currentPicture != null) {
            storeDetails(currentPicture);
            setEditMode(false);
            setDetailsEditMode(false);
        }
    }

    /**
     * Update plan details view with the provided plan
     */
    private void restoreDetails(PictureModel picture) {

        // A null btnEdit means onCreateView has not run yet, so nothing is updated. The later
        // picture != null checks are always true inside this block.
        if (btnEdit != null && picture != null) {

            String modifiedDate = JsonUtils.formatPlanDate(picture.getModifiedDate());
            planLastChangedDate.setText(modifiedDate);
            btnEdit.setEnabled(picture != null);
            if(picture.isThermalPicture()) {
                // Which name decides the Save state depends on the picture type: the thermal name
                // for thermal pictures, the general name otherwise.
                btnSave.setEnabled(picture != null && (picture.getThermalName() != null && !picture.getThermalName().trim().isEmpty()));
            }else{
                btnSave.setEnabled(picture != null && (picture.getName() != null && !picture.getName().trim().isEmpty()));
            }
            // Reapplies whichever mode is current, which also refreshes the Save state from the
            // field's text.
            if (isEditMode) {
                setDetailsEditMode(true);
            } else {
                setDetailsEditMode(false);
            }
        }
    }

    /**
     * Store the edited name in the provided picture and save it
     */
    private void storeDetails(PictureModel picture) {
        // Empty text leaves the picture unchanged and saves nothing. This check does not trim,
        // unlike the Save-button rule.
        if(!editPlanName.getText().toString().isEmpty()) {
            if (picture.isThermalPicture()) {
                picture.setThermalName(editPlanName.getText().toString());
            } else {
                picture.setName(editPlanName.getText().toString());
            }
            picture.setModified(true);
            // The project's modified flag follows whether the current picture has an images
            // folder: null gives false. In onSave currentPicture and picture are the same object.
            if(currentPicture.getImagesFolder() == null) {
                project.setModified(false);
            } else {
                project.setModified(true);
            }
            // The project and picture are written out through the project manager only after the
            // name and modified flags have been set.
            ThermalApp.getProjectManager(getActivity()).savePictureModel(project, picture);
        }
    }

    /**
     * Reads the live field, so it needs onCreateView to have run; the result is trimmed, so "
     * Wall  " gives "Wall".
     */
    public String getPlanName() {
        return editPlanName.getText().toString().trim();
    }
}
