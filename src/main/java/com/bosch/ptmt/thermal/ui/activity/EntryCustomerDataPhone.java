/*
 * Lets the user enter a project name and customer contact details, either to create a new project
 * or to edit the currently selected one. The integer extra "Calling Activity" picks the mode: 120
 * fills the fields from the selected project and edits it in place, and any other value prefills a
 * default name and creates a new project. When the create icon is tapped, the field texts are
 * trimmed, written onto a model by editProject and saved through the project manager. The activity
 * then finishes with result 99 for a new project or 120 for an edit. A blank project name blocks
 * saving and shows an error on that field until its text changes. Separate helpers ask for
 * contacts permission with request code 40, and the permission result opens a contact-import
 * dialog when the device has contacts.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.ui.fragment.ImportContactDialogFragment;
import com.tealium.library.Tealium;

import java.util.Date;
import java.util.HashMap;

/**
 * The item-selection callbacks are empty, and onTouch only records that the user touched a view.
 */
public class EntryCustomerDataPhone extends AbstractBaseActivity implements AdapterView.OnItemSelectedListener, View.OnTouchListener{

    /**
     * Read once in onCreate and checked again by the save handler and by editProject, so the same
     * mode decides both how the fields are filled and how the project is saved.
     */
    private int callingActivity;

    final Context context = this;
    private EditText textProjectName;
    private EditText streetNo;
    private EditText streetName;
    private EditText zipCode;
    private EditText city;
    private EditText country;
    private EditText phone;
    private EditText emailAddress;
    private EditText firstName;
    private EditText lastName;
    private EditText customerName;
    private ProjectModel project;
    private ImageView createButton;
    private ImageView closeButton;
    private SharedPreferences preferences;
    private SharedPreferences.Editor nsuserdefaults;
    /**
     * Role written to every saved project. It starts at 9 and is replaced by the stored role only
     * in edit mode when the project is non-null, so new projects are saved with 9.
     */
    private int userRole=9;
    private boolean userSelect = false;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_customer_data_phone);
        NestedScrollView scrollView;

        closeButton = (ImageView) findViewById(R.id.ic_close);
        createButton = (ImageView) findViewById(R.id.create_project_option);

        // Hides the soft keyboard before finishing so it does not stay on screen; nothing typed is
        // saved.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeSoftKeyboard();
                finish();
            }
        });

        scrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
        scrollView.setVerticalScrollBarEnabled(true);
        // A fade duration of zero keeps the scroll bar drawn instead of letting it fade out.
        scrollView.setScrollBarFadeDuration(0);

        // Defaults to 0 when the extra is absent, which selects the create mode.
        callingActivity = getIntent().getIntExtra("Calling Activity", 0);
        // The selected project is loaded in both modes.
        project = ThermalApp.getProjectManager(this).getProjectById(ThermalApp.getSelectedprojID());

        // 120: opened to edit the details of an existing project
        if (callingActivity == 120) {
            textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
            // A name that is blank after trimming leaves the field as laid out; otherwise the
            // cursor is placed after the last character so typing continues at the end.
            if (project.getName().trim().length() > 0) {
                textProjectName.setText(project.getName());
                textProjectName.setSelection(project.getName().length());
            }
            streetName = (EditText) findViewById(R.id.editStreet);
            streetName.setText(project.getStreet());
            zipCode = (EditText) findViewById(R.id.editZip);
            zipCode.setText(project.getZipCode());
            streetNo = (EditText) findViewById(R.id.editStreetNo);
            streetNo.setText(project.getStreetNo());
            city = (EditText) findViewById(R.id.editCity);
            city.setText(project.getCity());
            country = (EditText) findViewById(R.id.editCountry);
            country.setText(project.getCountry());
            phone = (EditText) findViewById(R.id.editPhone);
            phone.setText(project.getPhone());
            emailAddress = (EditText) findViewById(R.id.editEmail);
            emailAddress.setText(project.getEmail());
            firstName = (EditText) findViewById(R.id.editText_FirstName);
            firstName.setText(project.getFirstName());
            lastName = (EditText) findViewById(R.id.editTextLastName);
            lastName.setText(project.getLastName());
            customerName = (EditText) findViewById(R.id.editConatctPerson);
            customerName.setText(project.getCustomerName());
        } else {
            textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
            streetName = (EditText) findViewById(R.id.editStreet);
            streetNo = (EditText) findViewById(R.id.editStreetNo);
            zipCode = (EditText) findViewById(R.id.editZip);
            city = (EditText) findViewById(R.id.editCity);
            country = (EditText) findViewById(R.id.editCountry);
            phone = (EditText) findViewById(R.id.editPhone);
            emailAddress = (EditText) findViewById(R.id.editEmail);
            customerName = (EditText) findViewById(R.id.editConatctPerson);
            firstName = (EditText) findViewById(R.id.editText_FirstName);
            lastName = (EditText) findViewById(R.id.editTextLastName);
            // New projects start with a default name resource and the cursor at its end, so the
            // name is already non-blank and saving works without typing anything.
            textProjectName.setText(R.string.new_project_name);
            textProjectName.setSelection(textProjectName.getText().length());
        }

        // In edit mode the project's stored role is copied so saving keeps it rather than
        // resetting it to the default.
        if (getBaseContext() != null) {
            if(callingActivity == 120) {
                if (project != null) {
                    userRole = project.getUserRole();
                }
            }
        }

        findViewById(R.id.create_project_option).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Every value is trimmed, so whitespace-only input is saved as an empty string.
                String projectName = textProjectName.getText().toString().trim();
                String street = streetName.getText().toString().trim();
                String streetnum = streetNo.getText().toString().trim();
                String zipcode = zipCode.getText().toString().trim();
                String cityname = city.getText().toString().trim();
                String phonenum = phone.getText().toString().trim();
                String email = emailAddress.getText().toString().trim();
                String fname = firstName.getText().toString().trim();
                String lname = lastName.getText().toString().trim();
                String countryname = country.getText().toString().trim();
                String customername = customerName.getText().toString().trim();
                // getprojectDetails returns the same trimmed name, so an empty result means the
                // name is blank. For example, "   " becomes "" and sets the required error instead
                // of saving.
                String projectDetail = getprojectDetails();
                IProjectManager projectManager = ThermalApp.getProjectManager(EntryCustomerDataPhone.this);
                if (!projectDetail.isEmpty()) {
                    if(callingActivity != 120) {
                        // A fresh model is created by name, filled, saved and reported with result
                        // 99. Because the mode is not 120, editProject also stamps its created
                        // date.
                        ProjectModel model = projectManager.createProjectWithName(projectName);
                        editProject(model,projectName,street,streetnum,zipcode,cityname,customername,countryname,phonenum,email,fname,lname);
                        projectManager.saveProject(model);
                        setResult(99);
                        finish();
                    } else{
                        // Edit mode writes onto the loaded project object itself, so its created
                        // date is kept; result 120 tells the caller that an existing project
                        // changed.
                        editProject(project,projectName,street,streetnum,zipcode,cityname,customername,countryname,phonenum,email,fname,lname);
                        projectManager.saveProject(project);
                        setResult(120);
                        finish();
                    }

                } else {
                    textProjectName.setError(getResources().getString(R.string.required));
                }

            }
        });

        // Any change to the name clears the required error set by the save handler; the other two
        // callbacks do nothing.
        textProjectName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textProjectName.setError(null);

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        // The editor is kept in a field for later writes to "MMPreferences".
        preferences = getSharedPreferences("MMPreferences", MODE_PRIVATE);
        nsuserdefaults = preferences.edit();
    }

    /**
     * Overwrites every customer field and the role on the given model and marks it modified. The
     * created date is set to now only when a new project is created; edits keep the stored date.
     * The caller must save the model afterwards.
     */
    private void editProject(ProjectModel project, String projectName, String street,String streetnum,String zipcode,String cityname,String customername,String countryname, String phonenum,String email,String fname,String lname) {
        if (callingActivity != 120) project.setCreatedDate(new Date());
        project.setName(projectName);
        project.setStreet(street);
        project.setStreetNo(streetnum);
        project.setZipCode(zipcode);
        project.setCity(cityname);
        project.setCustomerName(customername);
        project.setCountry(countryname);
        if (callingActivity != 120) project.setCreatedDate(new Date());
        project.setPhone(phonenum);
        project.setEmail(email);
        project.setFirstName(fname);
        project.setLastName(lname);
        project.setUserRole(userRole);
        project.setModified(true);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Queries every contact, sorted by display name, only to count them. The cursor is closed
     * right after, and the dialog receives this activity rather than the rows. Zero rows show a
     * toast instead of the dialog, and a null cursor does nothing.
     */
    private void openContacts() {
        Cursor empCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (empCursor != null) {
            if (empCursor.getCount() == 0) {
                Toast.makeText(this, getResources().getString(R.string.no_contacts), Toast.LENGTH_LONG).show();
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                ImportContactDialogFragment.newInstance(this).show(transaction, "dialog");
            }
            empCursor.close();
        }
    }

    /**
     * When the system reports that no rationale is needed, an OK/Cancel message is shown first and
     * only OK triggers the request; otherwise the permission is requested directly. Both paths use
     * code 40, which onRequestPermissionsResult handles.
     */
    private void requestContactsPermission() {

        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {

            showMessageOKCancel(getString(R.string.request_contacts_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                    40);
                        }
                    });
            return;
        }
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                40);
    }

    public void onclick(View view) {

        final int viewId = view.getId();

        switch (viewId) {
            default:
                break;
        }
    }

    /**
     * Cancel has a null listener, so it only closes the dialog without requesting anything.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), onClickListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Sends a "Project" view event with an empty data map to the tracker instance named "main"
        // each time the screen resumes.
        HashMap<String, String> timestampData = new HashMap<String, String>(1);
        Tealium.getInstance("main").trackView("Project", timestampData);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 40: {

                // Only the first result is checked because a single permission is requested. A
                // null or empty result array counts as denied and shows the toast.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    openContacts();

                } else {
                    Toast.makeText(this, getString(R.string.contacts_permission_denied), Toast.LENGTH_SHORT).show();
                }

                break;
            }
            default:
                // Other request codes are passed to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActionBarItemClick(View v) {

        // The toolbar close icon behaves like the close button: it hides the keyboard and finishes
        // without saving.
        switch (v.getId()) {
            case R.id.icon_nav_close:
                closeSoftKeyboard();
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating a menu resource here.
        return true;
    }

    /**
     * Trimmed project name; the save handler treats an empty result as a missing name.
     */
    private String getprojectDetails() {
        return textProjectName.getText().toString().trim();
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the touched view still handles it as
        // usual.
        userSelect = true;
        return false;
    }

}
