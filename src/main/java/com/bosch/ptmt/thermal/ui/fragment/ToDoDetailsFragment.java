/*
 * Shows one to-do note's details inside a project screen: the project's name, address, contact
 * data and picture come from the fragment arguments, while the note supplies the editable name and
 * the last-changed date. onCreateView reads the argument Bundle and wires the edit, save and
 * retake buttons. setCurrentTodo, which onResume calls again, stores the project and note and runs
 * restoreDetails to refresh the date and reapply the edit state kept in `mode`. Edit and save
 * clicks go through onClick to onEdit and onSave before an optional outside listener is told.
 * Saving writes the field text into the note and passes it to the project manager's saveTodo.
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
import com.bosch.ptmt.thermal.ui.activity.ToDoActivity;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ToDoDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {

    private TextView planDataHeading;
    private TextView planName;
    private TextView planLastChangedDate;
    private EditText editPlanName;
    private Button btnEdit;
    private Button btnSave;
    private ProjectModel project;
    private NoteModel currentTodo;
    /**
     * Current edit state, written only by setDetailsEditMode and reported by getDetailsMode.
     */
    private boolean isEditMode;
    /**
     * Edit state that restoreDetails reapplies; setDetailsEditMode mirrors isEditMode into it, and
     * setDetailsMode can change it from outside.
     */
    private boolean mode;
    /**
     * Optional outside listener, called after this fragment has handled a click on any of its
     * buttons.
     */
    private View.OnClickListener onClickListener;
    /**
     * Last name passed to setEditPlanName; onCreateView shows it when no note is set or the view
     * is being rebuilt after an orientation change.
     */
    private String todoNameText;
    private boolean isOrientationChange = false;
    /**
     * While true, the first touch on the name field empties it and clears this flag.
     */
    private boolean isEditForFirstTime = false;



    public static ToDoDetailsFragment newInstance() {
        return new ToDoDetailsFragment();
    }

    /**
     * Caches the name and the orientation flag so that onCreateView can put the same text back
     * when the view is recreated.
     */
    public void setEditPlanName(String toDoName, boolean isOrientationChange){
        this.setEditText(R.id.plan_name_edit_text, toDoName);
        todoNameText = toDoName;
        this.isOrientationChange=isOrientationChange;
    }

    public void setPlanDataHeading(String planDataHeading1){
        this.planDataHeading.setText(planDataHeading1);
    }

    public void setPlanName(String planName){
        this.planName.setText(planName);
    }

    public boolean isEditForFirstTime() {
        return isEditForFirstTime;
    }

    public void setEditForFirstTime(boolean editForFirstTime) {
        isEditForFirstTime = editForFirstTime;

    }

    /**
     * Puts the note's stored name back in the field, refreshes the date and leaves edit mode. With
     * a null note only the mode switch runs, because restoreDetails returns early. The view must
     * already exist, since editPlanName and the buttons are used directly.
     */
    public void cancel() {
        if (currentTodo != null) {
            editPlanName.setText(currentTodo.getName());
        }
        restoreDetails(currentTodo);
        setDetailsEditMode(false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The font is loaded from the assets each time the view is built and is applied to most
        // labels below.
        Typeface myfont = Typeface.createFromAsset( getActivity().getAssets(), "fonts/" + "boschsans_medium.ttf" );
        // The arguments must be set before the view is created; every getString below reads from
        // this Bundle.
        Bundle projectBundle = getArguments();
        View rootView = inflater.inflate(R.layout.fragment_plan_detail, container, false);
        TextView projectName = null;
        TextView street = null;
        TextView streetNum=null;
        TextView city = null;
        TextView country = null;
        TextView zip = null;
        TextView customerName = null;

        TextView email = null;
        TextView phone = null;


        LinearLayout linearLayoutOfPlanName = (LinearLayout) rootView.findViewById(R.id.linearLayoutPlanNameEditText);
        // Project Address
        projectName = (TextView) rootView.findViewById(R.id.plan_project_name);
        projectName.setText(projectBundle.getString("project_name"));
        projectName.setTypeface(myfont);

        /* For To do details name heading*/
        planDataHeading = (TextView) rootView.findViewById(R.id.plan_data_heading);
        planDataHeading.setText(getResources().getString(R.string.to_do_list_data));

        street = (TextView) rootView.findViewById(R.id.plan_project_street);
        streetNum = (TextView) rootView.findViewById(R.id.plan_project_street_num);

        TextView projectDataHeading = (TextView) rootView.findViewById(R.id.project_data_heading);
        projectDataHeading.setTypeface(myfont);

        // Street and house number share a line, and the street gets a trailing space only when
        // both are present, e.g. "Main" and "5" give "Main " and "5". A missing part is blanked,
        // and only non-empty parts get the custom font.
        if (projectBundle.getString("street_num") != null && !projectBundle.getString("street_num").isEmpty()) {
            if (projectBundle.getString("street") != null && !projectBundle.getString("street").isEmpty()) {
                street.setText(projectBundle.getString("street") + " ");
                street.setTypeface(myfont);
                streetNum.setText(projectBundle.getString("street_num"));
                streetNum.setTypeface(myfont);

            } else {
                street.setText("");
                streetNum.setText(projectBundle.getString("street_num"));
                streetNum.setTypeface(myfont);

            }
        } else {
            if (projectBundle.getString("street") != null && !projectBundle.getString("street").isEmpty()) {
                street.setText(projectBundle.getString("street"));
                street.setTypeface(myfont);
                streetNum.setText("");
            } else {
                street.setText("");
                streetNum.setText("");

            }
        }

        zip = (TextView) rootView.findViewById(R.id.plan_project_zip);
        city = (TextView) rootView.findViewById(R.id.plan_project_city);
        // Same rule for zip and city, with the zip first, e.g. "12345" and "Berlin" give "12345 "
        // and "Berlin".
        if (projectBundle.getString("city") != null && !projectBundle.getString("city").isEmpty()) {
            if (projectBundle.getString("zip_code") != null && !projectBundle.getString("zip_code").isEmpty()) {
                zip.setText(projectBundle.getString("zip_code") + " ");
                zip.setTypeface(myfont);
                city.setText(projectBundle.getString("city"));
                city.setTypeface(myfont);
            } else {
                zip.setText("");
                city.setText(projectBundle.getString("city"));
                city.setTypeface(myfont);
            }
        } else {
            if (projectBundle.getString("zip_code") != null && !projectBundle.getString("zip_code").isEmpty()) {
                zip.setText(projectBundle.getString("zip_code"));
                zip.setTypeface(myfont);
                city.setText("");
            } else {
                zip.setText("");
                city.setText("");
            }
        }

        country = (TextView) rootView.findViewById(R.id.plan_project_country);
        country.setText(projectBundle.getString("country"));
        country.setTypeface(myfont);

        customerName = (TextView) rootView.findViewById(R.id.plan_project_contact_person);
        customerName.setText(projectBundle.getString("customer_name"));
        customerName.setTypeface(myfont);

        phone = (TextView) rootView.findViewById(R.id.plan_project_contact_phone);
        phone.setText(projectBundle.getString("phone"));
        phone.setTypeface(myfont);


        email = (TextView) rootView.findViewById(R.id.plan_project_contact_email);
        email.setText(projectBundle.getString("email"));
        email.setTypeface(myfont);

        // Plan Name
        planName = (TextView) rootView.findViewById(R.id.plan_name);
        planName.setText(getResources().getString(R.string.to_do_list_name));
        planName.setTypeface(myfont);

        // Last changed Date
        TextView lastChanged = (TextView) rootView.findViewById(R.id.plan_last_changed);
        // The colons are stripped from the shared "last changed" string for this label.
        lastChanged.setText(getResources().getString(R.string.last_changed).replaceAll(":", ""));
        lastChanged.setTypeface(myfont);

        planLastChangedDate = (TextView) rootView.findViewById(R.id.plan_last_changed_date);

        planLastChangedDate.setText(projectBundle.getString("modified_date"));
        planLastChangedDate.setTypeface(myfont);

        projectBundle.getString("project_identifier");

        ImageView imageView = (ImageView) rootView.findViewById(R.id.img_project_picture_plan);
        ImageView camera = (ImageView) rootView.findViewById(R.id.img_camera_plan);

        // A given path is decoded to roughly the size of the image view; if the decode returns
        // null, the image view keeps its layout default.
        if (projectBundle.getString("project_image") != null) {
            Bitmap projImage = decodeFile(projectBundle.getString("project_image"),
                    imageView.getLayoutParams().width,
                    imageView.getLayoutParams().height);
            if (projImage != null) {
                imageView.setImageBitmap(projImage);
                camera.setVisibility(View.GONE);
            }
        } else {
            imageView.setImageResource(R.color.custom_white_background);
            camera.setVisibility(View.VISIBLE);
            camera.setImageResource(R.drawable.ic_card_camera);
        }

        // The camera icon and the retake button end up hidden in every case, so this screen offers
        // no way to change the photo.
        camera.setVisibility(View.GONE);
        Button btnRetakePhoto = (Button) rootView.findViewById(R.id.btn_retake_photo);

        btnRetakePhoto.setOnClickListener(this);
        btnRetakePhoto.setVisibility(View.GONE);
        btnSave = (Button) rootView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        btnEdit = (Button) rootView.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);
        editPlanName = (EditText) rootView.findViewById(R.id.plan_name_edit_text);
        editPlanName.setHint(R.string.to_do_list_name);
        if(currentTodo != null && !isOrientationChange){
            editPlanName.setText(currentTodo.getName());
        }
        else{
            editPlanName.setText(todoNameText);
        }
        // Puts the cursor after the last character.
        editPlanName.setSelection(editPlanName.getText().length());
        editPlanName.setTypeface(myfont);
        editPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save is enabled only for text that is non-empty after trimming, so "   "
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
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch itself (focus, cursor),
                // after the first-time clearing.
                if (isEditForFirstTime){
                    editPlanName.setText("");
                    setEditForFirstTime(false);
                }
                return false;
            }
        });

        // to do hint for todoDetails fragment
        if (currentTodo != null) {
            setEditPlanName(getResources().getString(R.string.to_do_hint), false);

        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_edit:
                onEdit();
                break;
            case R.id.btn_save:
                onSave();
                setEditForFirstTime(false);
                ((ToDoActivity) getActivity()).hideSoftKeyboard();
                break;
        }

        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }


    /**
     * Decodes in two passes. The first reads only the image bounds, and the second decodes with a
     * power-of-two sample size that keeps the result no smaller than the target. A missing file is
     * logged and gives null.
     */
    private Bitmap decodeFile(String imagePath, int WIDTH, int HIGHT) {
        try {
            // Decode image size
            File f = new File(imagePath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(boundsStream, null, o);
            } finally {
                closeQuietly(boundsStream);
            }

            // Find the correct scale value. It should be the power of 2.
            int width_temp = o.outWidth, height_temp = o.outHeight;
            int scale = 1;
            // Halves the size while both halves still reach the target. For a 4000x3000 image and
            // a 500x400 target: 2000x1500 gives scale 2, 1000x750 gives scale 4, and then 375 <
            // 400 stops the loop, so the result is about 1000x750.
            while (true) {
                if (width_temp / 2 < WIDTH
                        || height_temp / 2 < HIGHT)
                    break;
                width_temp /= 2;
                height_temp /= 2;
                scale *= 2;
            }
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream imageStream = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(imageStream, null, o2);
            } finally {
                closeQuietly(imageStream);
            }
        } catch (FileNotFoundException e) {
            Log.e("AbstractBaseFragment", "FileNotFoundException ", e);
        }
        return null;
    }

    /**
     * Logs close failures instead of throwing them, so the finally blocks in decodeFile cannot
     * replace its result with an IOException.
     */
    private static void closeQuietly(FileInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            Log.e("AbstractBaseFragment", "IOException ", e);
        }
    }

    /**
     * Does nothing until a note has been set, so the edit button has no effect without one.
     */
    public void onEdit(){
        if (currentTodo != null) {
            setDetailsEditMode(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored project and note so the date and edit state are refreshed on
        // return. restoreDetails does nothing until both the views and the note exist.
        setCurrentTodo(project, currentTodo);
    }

    public void setCurrentTodo(ProjectModel project, NoteModel todo) {
        this.project = project;
        currentTodo = todo;
        restoreDetails(currentTodo);
    }

    /**
     * Needs the created view. Edit and save swap visibility, and INVISIBLE keeps their space in
     * the layout. Leaving edit mode hides the keyboard. The field is enabled through the
     * base-class helper, and save is enabled only for non-blank text. The state is copied into
     * `mode` so that a later restoreDetails reopens it.
     */
    private void setDetailsEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;

        btnEdit.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
        btnSave.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);

        if(!isEditMode) {
            ((ToDoActivity) getActivity()).hideSoftKeyboard();
        }
        setEditTextEnabled(R.id.plan_name_edit_text, isEditMode);
        editPlanName.setSelection(editPlanName.getText().length());
        btnSave.setEnabled(editPlanName.getText().toString().trim().isEmpty() ? false : true);
        mode = isEditMode;
        if (isEditMode) {
            editPlanName.requestFocus();
            editPlanName.setBackgroundResource(R.drawable.shape);
        } else {
            editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
    }

    public boolean getDetailsMode() {
        return isEditMode;
    }

    /**
     * Sets only the flag read by restoreDetails; isEditMode and the views change at the next
     * restoreDetails, e.g. from onResume.
     */
    public void setDetailsMode(boolean mode) {
        this.mode = mode;
    }


    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Without a note nothing happens. Otherwise edit mode is left even when storeDetails skipped
     * an empty name.
     */
    private void onSave() {
        if (currentTodo != null) {
            storeDetails(currentTodo);
            setDetailsEditMode(false);
        }
    }

    /**
     * Runs only when the view exists (btnEdit is set) and a note is given; otherwise the call has
     * no effect.
     */
    private void restoreDetails(NoteModel to_do) {
        if (btnEdit != null && to_do != null) {
            String date = JsonUtils.formatPlanDate(to_do.getModifiedDate());
            planLastChangedDate.setText(date);

            btnEdit.setEnabled(to_do != null);
            btnSave.setEnabled((to_do.getName().trim().isEmpty() ? false : true));

            // Passing through edit mode before leaving it runs both branches of
            // setDetailsEditMode, so the field is focused once and then ends disabled with the
            // white background.
            if (!mode) {
                setDetailsEditMode(true);
                setDetailsEditMode(false);
            } else {
                setDetailsEditMode(true);
                // The pan input mode applies only when the field actually gains focus, so the
                // keyboard shifts the window instead of resizing it.
                if (editPlanName.requestFocus()) {
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        }
    }

    /**
     * Only a completely empty field is rejected. Spaces are kept untrimmed in the stored name, but
     * save stays disabled while the text is only whitespace.
     */
    private void storeDetails(NoteModel to_do) {
        if(!editPlanName.getText().toString().isEmpty()) {
            to_do.setName(editPlanName.getText().toString());
            to_do.setModified(true);
            // Marks the note as modified before handing it to the project manager together with
            // the current project.
            ThermalApp.getProjectManager(getActivity()).saveTodo(project, to_do);
        }
    }

    /**
     * Returns the trimmed text, unlike storeDetails, which saves it untrimmed; the view must
     * exist.
     */
    public String getTodoName() {
        return editPlanName.getText().toString().trim();
    }
}
