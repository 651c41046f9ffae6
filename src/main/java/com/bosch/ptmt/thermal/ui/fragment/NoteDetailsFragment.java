/*
 * Shows a project's address, contact details and picture, taken from the fragment's argument
 * bundle, next to a note name field that switches between view and edit mode through Edit and Save
 * buttons. onCreateView builds every view once. The host then passes the project and note through
 * setCurrentNote, which onResume repeats, and restoreDetails fills the date and picks the mode
 * from the shared mode flag. Save writes the field text into the note and persists it through the
 * project manager before returning to view mode. Each click is handled here first and then passed
 * on to an optional outside listener.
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
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves as the click listener for its own Edit, Save and retake buttons, so onClick dispatches on
 * the view id.
 */
public class NoteDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {
    private EditText editPlanName;
    private Button btnEdit;
    private Button btnSave;
    /**
     * Reported by getDetailsMode; only setDetailsEditMode changes it.
     */
    private boolean isEditMode;
    private ProjectModel project;
    private NoteModel currentNote;
    private View.OnClickListener onClickListener;
    private TextView planDataHeading, planName, planLastChangedDate;
    /**
     * Read by restoreDetails to decide whether to reopen in edit mode; both setDetailsEditMode and
     * setDetailsMode write it, so it can differ from isEditMode.
     */
    private boolean mode;
    /**
     * Name last given to setEditPlanName; onCreateView falls back to it when there is no note or
     * after an orientation change.
     */
    private String noteNameText;
    /**
     * While true, the next touch on the name field clears its text once.
     */
    private boolean isEditForFirstTime = false;
    /**
     * When true, onCreateView shows noteNameText instead of the note's own name.
     */
    private boolean isOrientationChange = false;

    public static NoteDetailsFragment newInstance() {
        return new NoteDetailsFragment();
    }

    /**
     * Sets the given name in the note name field and remembers it
     *
     * @param planName name to show in the note name field
     * @param isOrientation whether the name is set after an orientation change
     */
    public void setEditPlanName(String planName, boolean isOrientation) {
        setEditText(R.id.plan_name_edit_text, planName);
        // Kept so a rebuilt view can show the same text again.
        noteNameText = planName;
        isOrientationChange = isOrientation;
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;
    }

    public void setPlanDataHeading(String planHeading) {
        // Only valid after onCreateView has assigned planDataHeading; earlier calls throw a
        // NullPointerException.
        planDataHeading.setText(planHeading);
    }

    public void setPlanName(String planName) {
        this.planName.setText(planName);
    }

    public void cancel() {
        // Discards unsaved edits by reloading the fields from currentNote, then forces view mode
        // even if restoreDetails reopened edit mode.
        restoreDetails(currentNote);
        setDetailsEditMode(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The font is loaded from assets on each view creation and applied to most of the text
        // views below.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
        // The arguments must be set, since every field below reads them; a missing key gives a
        // null string.
        Bundle planDetails = getArguments();
        View view = inflater.inflate(R.layout.fragment_plan_detail, container, false);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPlanNameEditText);

        TextView planProjectName = (TextView) view.findViewById(R.id.plan_project_name);
        planProjectName.setText(planDetails.getString("project_name"));
        planProjectName.setTypeface(typeface);

        planDataHeading = (TextView) view.findViewById(R.id.plan_data_heading);
        planDataHeading.setText(getResources().getString(R.string.note_data));

        TextView planProjectStreet = (TextView) view.findViewById(R.id.plan_project_street);
        TextView planProjectStreetNum = (TextView) view.findViewById(R.id.plan_project_street_num);

        TextView planProjectDataHeading = (TextView) view.findViewById(R.id.project_data_heading);

        planProjectDataHeading.setTypeface(typeface);

        // Street and number share one line, so a trailing space is added only when both are
        // present: "Main" and "5" show as "Main 5", while a lone number shows without the space.
        if (planDetails.getString("street_num") != null && !planDetails.getString("street_num").isEmpty() && planDetails.getString("street") != null && !planDetails.getString("street").isEmpty()) {
            planProjectStreet.setText((planDetails.getString("street")) + " ");
            planProjectStreet.setTypeface(typeface);
            planProjectStreetNum.setText(planDetails.getString("street_num"));
            planProjectStreetNum.setTypeface(typeface);
        } else if (planDetails.getString("street_num") != null && !planDetails.getString("street_num").isEmpty()) {
            planProjectStreet.setText("");
            planProjectStreetNum.setText(planDetails.getString("street_num"));
            planProjectStreetNum.setTypeface(typeface);
        } else if (planDetails.getString("street") != null && !planDetails.getString("street").isEmpty()) {
            planProjectStreet.setText(planDetails.getString("street"));
            planProjectStreet.setTypeface(typeface);
            planProjectStreetNum.setText("");
        } else {
            planProjectStreet.setText("");
            planProjectStreetNum.setText("");
        }

        TextView planProjectZip = (TextView) view.findViewById(R.id.plan_project_zip);
        TextView planProjectCity = (TextView) view.findViewById(R.id.plan_project_city);

        // Zip and city follow the same pattern with the zip first: "10115" and "Berlin" show as
        // "10115 Berlin".
        if (planDetails.getString("city") != null && !planDetails.getString("city").isEmpty() && planDetails.getString("zip_code") != null && !planDetails.getString("zip_code").isEmpty()) {
            planProjectZip.setText((planDetails.getString("zip_code")) + " ");
            planProjectZip.setTypeface(typeface);
            planProjectCity.setText(planDetails.getString("city"));
            planProjectCity.setTypeface(typeface);
        } else if (planDetails.getString("city") != null && !planDetails.getString("city").isEmpty()) {
            planProjectZip.setText("");
            planProjectCity.setText(planDetails.getString("city"));
            planProjectCity.setTypeface(typeface);
        } else if (planDetails.getString("zip_code") != null && !planDetails.getString("zip_code").isEmpty()) {
            planProjectZip.setText(planDetails.getString("zip_code"));
            planProjectZip.setTypeface(typeface);
            planProjectCity.setText("");
        } else {
            planProjectZip.setText("");
            planProjectCity.setText("");
        }

        TextView planProjectCountry = (TextView) view.findViewById(R.id.plan_project_country);
        planProjectCountry.setText(planDetails.getString("country"));
        planProjectCountry.setTypeface(typeface);

        TextView planProjectContactPerson = (TextView) view.findViewById(R.id.plan_project_contact_person);
        planProjectContactPerson.setText(planDetails.getString("customer_name"));
        planProjectContactPerson.setTypeface(typeface);

        TextView planProjectContactPhone = (TextView) view.findViewById(R.id.plan_project_contact_phone);
        planProjectContactPhone.setText(planDetails.getString("phone"));
        planProjectContactPhone.setTypeface(typeface);

        TextView planProjectContactEmail = (TextView) view.findViewById(R.id.plan_project_contact_email);
        planProjectContactEmail.setText(planDetails.getString("email"));
        planProjectContactEmail.setTypeface(typeface);

        planName = (TextView)view.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.note_name));
        planName.setTypeface(typeface);

        TextView planLastChanged =  (TextView) view.findViewById(R.id.plan_last_changed);
        // Colons are stripped from the label text, so "Last changed:" becomes "Last changed".
        planLastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":", ""));
        planLastChanged.setTypeface(typeface);

        planLastChangedDate = (TextView) view.findViewById(R.id.plan_last_changed_date);
        planLastChangedDate.setText(planDetails.getString("modified_date"));
        planLastChangedDate.setTypeface(typeface);

        final String projectId = planDetails.getString("project_identifier");

        ImageView imageView = (ImageView) view.findViewById(R.id.img_project_picture_plan);
        ImageView imgCard = (ImageView) view.findViewById(R.id.img_camera_plan);

        if (planDetails.getString("project_image") != null) {
            // Decodes at the image view's layout size; on a null bitmap the view keeps whatever
            // the layout gave it.
            Bitmap bitmap = decodeFile(planDetails.getString("project_image"),
                    imageView.getLayoutParams().width,
                    imageView.getLayoutParams().height);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imgCard.setVisibility(View.GONE);
            }
        } else {
            imageView.setImageResource(R.color.custom_white_background);
            imgCard.setVisibility(View.VISIBLE);
            imgCard.setImageResource(R.drawable.ic_card_camera);
        }

        // The camera icon ends hidden whatever the branch above set, and the retake button is
        // hidden too.
        imgCard.setVisibility(View.GONE);
        Button retakePhoto = (Button)view.findViewById(R.id.btn_retake_photo);
        retakePhoto.setOnClickListener(this);
        retakePhoto.setVisibility(View.GONE);

        btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        btnEdit = (Button) view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        editPlanName = (EditText) view.findViewById(R.id.plan_name_edit_text);
        editPlanName.setHint(R.string.note_name);
        // An existing note's name wins unless the view is rebuilt after an orientation change, in
        // which case the remembered text is shown.
        if (currentNote != null && !isOrientationChange) {
            editPlanName.setText(currentNote.getName());
        } else {
            editPlanName.setText(noteNameText);
        }
        // Puts the cursor after the last character.
        editPlanName.setSelection(editPlanName.getText().length());
        editPlanName.setTypeface(typeface);
        editPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save stays enabled only while the trimmed text is non-empty, so "   " disables
                // it.
                if (editable.toString().trim().length()>0) {
                    btnSave.setEnabled(true);
                } else {
                    btnSave.setEnabled(false);
                }
            }
        });

        editPlanName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isEditForFirstTime) {
                editPlanName.setText("");
                setEditForFirstTime(false);}
                // Returning false lets the touch continue to the field, so focus and cursor
                // placement still happen.
                return false;
            }
        });

        if(currentNote != null) {
            // When a note is already set, the field is overwritten with the new-note string,
            // replacing the text chosen above.
            setEditPlanName(getResources().getString(R.string.new_note), false);
        }
        return view;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_edit:
                onEdit();
                break;
            case R.id.btn_save:
                onSave();
                // After saving, the first-touch clearing no longer applies.
                setEditForFirstTime(false);
                ((NoteActivity) getActivity()).hideSoftKeyboard();
                break;
        }

        // The outside listener sees every click, including Edit and Save, after the internal
        // handling has run.
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    /**
     * Decodes in two passes: first only the bounds, then with a power-of-two sample size. Example:
     * a 2000x1500 image for a 400x300 view halves to 1000x750 and then to 500x375 (scale 4);
     * another halving would give 250 < 400, so it stops and decodes at about 500x375. Returns null
     * when the file is missing.
     */
    private Bitmap decodeFile(String imagePath, int viewWidth, int viewHeight) {
        try {
            File file = new File(imagePath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(in, null, o);
            } finally {
                closeStream(in);
            }
            int width_tmp = o.outWidth
                    , height_tmp = o.outHeight;
            int scale = 1;

            // Halves only while both halved sides stay at least the view size, so the decoded
            // bitmap is not smaller than the view unless the source already is.
            while (true) {

                if (width_tmp / 2 < viewWidth
                        || height_tmp / 2 < viewHeight) {
                    break;
                }

                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;

            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in, null, o2);
            } finally {
                closeStream(in);
            }

        } catch (FileNotFoundException e) {
            // A missing file yields null, which the caller treats as no picture.
            Log.e("NoteDetailsFragment ", "FileNotFoundException ", e);
            return null;
        }
    }

    /**
     * Close failures are only logged, so the finally blocks never replace the decode result with
     * an exception.
     */
    private static void closeStream(FileInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            Log.e("NoteDetailsFragment ", "IOException ", e);
        }
    }

    /**
     * Take action on Edit button click.
     * Set details fragments to edit mode having controls for edit and save operation
     */
    public void onEdit() {
        // Ignored until a note has been set.
        if (currentNote != null) {
            setDetailsEditMode(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored project and note so the fields refresh on resume; before the first
        // setCurrentNote both are null and restoreDetails does nothing.
        setCurrentNote(project, currentNote);
    }

    /**
     * Sets the current project and note and shows the note's details
     *
     */
    public void setCurrentNote(ProjectModel project, NoteModel note) {
        this.project = project;
        currentNote = note;
        // Takes effect only once the views exist; before that restoreDetails returns without
        // changes.
        restoreDetails(currentNote);
    }

    /**
     * Sets controls to edit mode when enabled.
     *
     * @param editModeEnabled Mode enabled or disabled
     */
    private void setDetailsEditMode(boolean editModeEnabled) {
        isEditMode = editModeEnabled;
        // Edit and Save swap places; INVISIBLE keeps their layout space, so nothing shifts.
        btnEdit.setVisibility(editModeEnabled ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(editModeEnabled ? View.VISIBLE : View.INVISIBLE);

        if (!editModeEnabled) {
            ((NoteActivity) getActivity()).hideSoftKeyboard();
        }

        setEditTextEnabled(R.id.plan_name_edit_text, editModeEnabled);
        editPlanName.setSelection(editPlanName.getText().length());
        // Save follows the current trimmed text, not the note's stored name.
        btnSave.setEnabled(!editPlanName.getText().toString().trim().isEmpty());
        mode = editModeEnabled;

        if (editModeEnabled) {
            editPlanName.requestFocus();
            // The field gets the shape background while editing and a plain white one in view
            // mode.
            editPlanName.setBackgroundResource(R.drawable.shape);
        } else {
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }

    public boolean getDetailsMode() {
        return isEditMode;
    }

    public void setDetailsMode(boolean bool) {
        // Changes only the flag restoreDetails reads next; buttons and isEditMode stay as they
        // are.
        mode = bool;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Take action on Save button click.
     * Sets details fragments to view mode having controls for edit operation
     */
    private void onSave() {
        if (currentNote != null) {
            storeDetails(currentNote);
            setDetailsEditMode(false);
        }
    }

    /**
     * Sets field values from the properties of note model
     */
    private void restoreDetails(NoteModel note) {
        // Does nothing before onCreateView has assigned btnEdit or when there is no note.
        if (btnEdit != null && note != null) {
            // The note's formatted modified date replaces the date taken from the arguments.
            String date = JsonUtils.formatPlanDate(note.getModifiedDate());
            planLastChangedDate.setText(date);

            // The note is non-null here, so Edit is enabled.
            btnEdit.setEnabled(note != null);
            btnSave.setEnabled(!(note.getName().trim().isEmpty()));
            if(!mode) {
                // Running true and then false goes through both paths of setDetailsEditMode,
                // ending in view mode with the keyboard hidden, the white background and a
                // refreshed Save state.
                setDetailsEditMode(true);
                setDetailsEditMode(false);
            } else {
                setDetailsEditMode(true);
                if(editPlanName.requestFocus()) {
                    // Once the field has focus, the window pans to keep it visible above the
                    // keyboard instead of resizing.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        }
    }

    /**
     * Saves field values to the properties of note model
     */
    private void storeDetails(NoteModel note){
        // Unlike the Save button check, the text is not trimmed here: whitespace-only text counts
        // as non-empty and is stored as typed.
        if (!editPlanName.getText().toString().isEmpty()) {
            note.setName(editPlanName.getText().toString());
            note.setModified(true);
            // Marks the note modified and persists it under the current project, which may be null
            // if setCurrentNote passed none.
            ThermalApp.getProjectManager(getActivity()).saveNote(project, note);
        }
    }

    public String getNoteName() {
        // Returns the trimmed field text; calls made before onCreateView throw a
        // NullPointerException.
        return editPlanName.getText().toString().trim();
    }
}
