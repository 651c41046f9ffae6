/*
 * Dialog for editing the currently selected project's customer and address details on a tablet.
 * onCreated looks up the project by the app's selected ID, fills one field per property and wires
 * the close and create buttons. Create collects the trimmed field values, writes them into the
 * project through editProject, saves it with the project manager, then restarts the host activity
 * so it shows the saved data. Popup and delete-dialog flags, list position and search text are
 * written in onSaveInstanceState and read back in onCreate to survive recreation. onStart and
 * onResume size the window by orientation, and the onTouch/onItemSelected pair records a role only
 * after a real touch.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.Contacts;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.ui.adapter.ContactListAdapter;

import java.util.ArrayList;
import java.util.Date;

public class EditCustomerDataTablet extends AbstractDialogFragment implements
        AdapterView.OnItemSelectedListener, View.OnTouchListener {

    /**
     * Request code matched in onActivityResult; a matching OK result is forwarded to the target
     * fragment.
     */
    private static final int DATEPICKER_FRAGMENT = 1;
    private static final String STATE_POPUP_OPEN = "POPUP_OPEN";
    private static final String STATE_POPUP_OPEN_DETAIL = "POPUP_DETAIL";
    private static final String STATE_POSITION = "POSITION";
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    private static final String SEARCH_STRING = "SEARCH_STRING";
    private boolean isDetailPopUpOpen = false;
    private boolean userSelect = false;
    private ListView listView;
    private PopupWindow popupWindowContacts;
    private View contactsView;
    private LoadContact loadContact;
    private boolean keyboardOpen;
    private SharedPreferences preferences;
    private SharedPreferences.Editor nsuserdefaults;
    private ProjectModel project;
    private EditText zipCode;
    private EditText city;
    private EditText country;
    private EditText customerName;
    private EditText streetName;
    private EditText streetNo;
    private EditText phone;
    private EditText emailAddress;
    private int userRole;
    private ImageView createButton;
    private EditText textProjectName;
    private ImageView closeButton;
    private ArrayList<Contacts> contactInfos = null;
    /**
     * Static, so the value is shared by every instance of this dialog and also survives recreation
     * through the saved state.
     */
    private static int position;
    private Typeface mFont_boschsans_regular;
    private Cursor phones;
    private RelativeLayout rlProgressBar;
    private Contacts contactData = new Contacts();
    private ContactListAdapter adapter;
    private boolean isPopUpOpen = false;
    private boolean isDeleteDialogOpen = false;
    private String search_string = "";

    private static final String KEY_TITLE = "title";

    /**
     * The "content" argument carries the layout resource id for the dialog's body.
     */
    public static EditCustomerDataTablet newInstance(Context context) {
        EditCustomerDataTablet f = new EditCustomerDataTablet();
        Bundle args = new Bundle();
        args.putInt("content", R.layout.fragment_create_customer_data);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys are only written when the contacts popup was showing. Otherwise the flags
        // read as false and the position as 0.
        if (savedInstanceState != null) {
            isPopUpOpen = savedInstanceState.getBoolean(STATE_POPUP_OPEN);
            isDetailPopUpOpen = savedInstanceState
                    .getBoolean(STATE_POPUP_OPEN_DETAIL);
            position = savedInstanceState.getInt(STATE_POSITION, 0);
            isDeleteDialogOpen = savedInstanceState
                    .getBoolean(DELETE_POPUP_OPEN);
            search_string = savedInstanceState.getString(SEARCH_STRING);
        }
        // Opens the private preferences file and keeps an editor for it.
        preferences = getActivity().getSharedPreferences("MMPreferences",
                Context.MODE_PRIVATE);
        nsuserdefaults = preferences.edit();
        nsuserdefaults.apply();
        // Starts with the soft keyboard hidden and lets the window resize when the keyboard does
        // appear.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // State is saved and the popup closed only when it is showing. The restored flags then
        // tell the new instance it had been open.
        if (popupWindowContacts != null && popupWindowContacts.isShowing()) {
            outState.putBoolean(STATE_POPUP_OPEN, isPopUpOpen);
            outState.putBoolean(STATE_POPUP_OPEN_DETAIL, isDetailPopUpOpen);
            outState.putInt(STATE_POSITION, position);
            outState.putString(SEARCH_STRING, search_string);
            popupWindowContacts.dismiss();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    void onCreated() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every field below is filled from this project, so a project must exist for the selected
        // ID.
        project = ThermalApp.getProjectManager(getActivity()).getProjectById(
                ThermalApp.getSelectedprojID());
        createButton = (ImageView) findViewById(R.id.create_project_option);
        closeButton = (ImageView) findViewById(R.id.ic_close);
        textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
        // Dismisses the dialog and asks for the keyboard to be hidden.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
                closeSoftKeyboard();

            }
        });
        textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
        // The listener is registered before the field references below are assigned. It only reads
        // them when tapped, after onCreated has finished.
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String projectNumber = textProjectName.getText().toString()
                        .trim();
                String street = streetName.getText().toString().trim();
                String streetNUmber = streetNo.getText().toString().trim();
                String zip = zipCode.getText().toString().trim();
                String cityName = city.getText().toString().trim();
                String phoneNumber = phone.getText().toString().trim();
                String email = emailAddress.getText().toString().trim();
                String selectCountry = country.getText().toString().trim();
                String contactPerson = customerName.getText().toString().trim();
                getprojectDetails();
                IProjectManager projectMgr = ThermalApp
                        .getProjectManager(getActivity());
                textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
                // The typed name is saved. When the field is left blank, a non-blank stored project
                // name is kept instead, and it is saved untrimmed.
                if (projectNumber.length() == 0 && project.getName().trim().length() > 0) {
                    textProjectName.setText(project.getName());
                    textProjectName.setSelection(project.getName().length());
                    projectNumber = textProjectName.getText().toString();
                }
                // All fields are written even when blank, so clearing the email field stores an
                // empty email.
                editProject(project, projectNumber, street, streetNUmber, zip,
                        cityName, contactPerson, selectCountry, phoneNumber,
                        email);
                // After saving, the host activity is finished and restarted with its own intent,
                // so it reloads and shows the updated project.
                projectMgr.saveProject(project);
                closeSoftKeyboard();
                dismiss();
                getActivity().finish();
                getActivity().startActivity(getActivity().getIntent());
            }
        });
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
        customerName = (EditText) findViewById(R.id.editConatctPerson);
        customerName.setText(project.getCustomerName());

        disableUserSelectedFeatures();
        setCustomFont();
        // Keeps the project's stored role unless a touch-driven selection in onItemSelected
        // replaces it before saving.
        userRole = project.getUserRole();
        // After recreation with the contacts popup or delete dialog open, the keyboard is kept
        // hidden.
        if (isPopUpOpen) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        if (isDeleteDialogOpen) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Copies each value into the model, replaces its created date with the current time, carries
     * over the current userRole and marks the project modified so the save is recognised as a
     * change.
     */
    private void editProject(ProjectModel projectModel, String name,
                             String streetName, String streetNo, String zipCode, String city,
                             String contactPerson, String country, String phone,
                             String emailAddress) {
        projectModel.setCreatedDate(new Date());
        projectModel.setName(name);
        projectModel.setStreet(streetName);
        projectModel.setStreetNo(streetNo);
        projectModel.setZipCode(zipCode);
        projectModel.setCity(city);
        projectModel.setCustomerName(contactPerson);
        projectModel.setCountry(country);
        projectModel.setCreatedDate(new Date());
        projectModel.setPhone(phone);
        projectModel.setEmail(emailAddress);
        projectModel.setUserRole(userRole);
        projectModel.setModified(true);
    }

    /**
     * Returns the stored project name.
     */
    private String getprojectDetails() {
        String address = "";
        address = project.getName();
        return address;
    }

    /**
     * Sets the activity window to hide the keyboard and clears the keyboardOpen flag.
     */
    public void closeSoftKeyboard() {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        keyboardOpen = false;
    }

    private void disableUserSelectedFeatures() {

    }

    /**
     * When the system reports that no rationale is needed, an explanation dialog is shown first
     * and the permission is requested only after OK. Otherwise it is requested straight away. Both
     * paths use request code 40.
     */
    private void requestContactsPermission() {
        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            showMessageOKCancel(getString(R.string.request_contacts_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    40);
                        }
                    });
            return;
        }
        requestPermissions(
                new String[]{Manifest.permission.READ_CONTACTS},
                40);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
    }

    /**
     * The cancel button has no listener, so it only closes the message.
     */
    private void showMessageOKCancel(String message,
                                     DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    private void setCustomFont() {

    }

    /**
     * In portrait the dialog takes the full width and wraps its height. Landscape sizing happens
     * in onResume.
     */
    @Override
    public void onStart() {
        super.onStart();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Sends the result to the target fragment with an empty intent, so a target must have been set
     * with setTargetFragment.
     */
    private void sendResult(int resultCode) {
        Intent intent = new Intent();
        getTargetFragment().onActivityResult(getTargetRequestCode(),
                resultCode, intent);
    }

    /**
     * In landscape the window gets a fixed size from the popup_min_width and popup_height
     * dimensions, and the keyboard is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            int width = getResources().getDimensionPixelSize(
                    R.dimen.popup_min_width);
            int height = getResources().getDimensionPixelSize(
                    R.dimen.popup_height);
            getDialog().getWindow().setLayout(width, height);
        }
    }

    /**
     * For request code 1 with RESULT_OK, the "delete" extra is passed on as the result code. This
     * requires the returned intent to carry extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DATEPICKER_FRAGMENT && resultCode == Activity.RESULT_OK) {
            sendResult(data.getExtras().getInt("delete"));
        }
    }

    /**
     * Only counts as a choice when onTouch set userSelect first, so programmatic selections leave
     * userRole alone. Example: touch, then select position 2, sets userRole to 2 and clears the
     * flag, so the next programmatic change is ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int selectedRole,
                               long id) {
        if (userSelect) {
            userRole = selectedRole;
            userSelect = false;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touch is still handled normally by the touched view.
        userSelect = true;
        return false;
    }

    /**
     * Fixes the activity's orientation: on API 18 and later it locks to the current orientation;
     * earlier, it requests the sensor-driven variant of whichever orientation is current.
     */
    class LoadContact extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity()
                            .setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    getActivity()
                            .setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
